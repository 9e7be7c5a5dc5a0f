/*
 * Builds the keys, certificates, CRLs, .SM2 files and key stores the tests need, signing through
 * one shared BCSoftLib session. cert assembles a V3 TBS structure, signs its DER bytes with the
 * issuer key and wraps both into a Certificate; crl does the same for a CRL. sm2File encrypts the
 * private key under a password-derived SM4 key and packs it with the certificate, and keyStore
 * goes through the JDK KeyStore. A static serial counter, seeded from the clock, gives each
 * certificate a distinct serial.
 */
package cfca;

import cfca.internal.tool.ASN1Parser;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.DERBitString;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.asn1.DERSequence;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.org.bouncycastle.asn1.x509.DistributionPoint;
import cfca.org.bouncycastle.asn1.x509.DistributionPointName;
import cfca.org.bouncycastle.asn1.x509.Extension;
import cfca.org.bouncycastle.asn1.x509.ExtensionsGenerator;
import cfca.org.bouncycastle.asn1.x509.GeneralName;
import cfca.org.bouncycastle.asn1.x509.GeneralNames;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.org.bouncycastle.asn1.x509.TBSCertList;
import cfca.org.bouncycastle.asn1.x509.TBSCertificate;
import cfca.org.bouncycastle.asn1.x509.Time;
import cfca.org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import cfca.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sm.algorithm.SM3Digest;
import cfca.sm.algorithm.SM4Engine;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

/**
 * Makes the keys, certificates, .SM2 files and CRLs the tests use, through the library's own classes.
 */
public class TestData {

    public static final Session SESSION = new BCSoftLib();

    /**
     * Incremented once per certificate, so certificates made in one run never share a serial.
     */
    private static long serial = System.currentTimeMillis();

    public static KeyPair sm2Keys() throws Exception {
        // The 256 is passed for form only; BCSoftLib's SM2 branch does not read keyBits.
        return SESSION.generateKeyPair(new Mechanism("SM2"), 256);
    }

    public static KeyPair rsaKeys() throws Exception {
        return SESSION.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    /** A certificate signed with SM3withSM2 when the issuer key is SM2, else SHA256withRSA. */
    public static X509Cert cert(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey,
                                boolean ca, String crlPoint) throws Exception {
        // The signature algorithm follows the issuer key type, not the subject key, so an RSA
        // subject under an SM2 issuer gets SM3withSM2.
        boolean sm2 = issuerKey instanceof SM2PrivateKey;
        AlgorithmIdentifier sigAlg = sm2 ? new AlgorithmIdentifier(X9ObjectIdentifiers.sm3_with_SM2, DERNull.INSTANCE)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial++)));
        gen.setSignature(sigAlg);
        gen.setIssuer(new X500Name(issuer));
        gen.setSubject(new X500Name(subject));
        // Validity begins one hour (3,600,000 ms) back to allow for clock skew. It ends 365 days
        // ahead, which is 31,536,000,000 ms; that exceeds the int range, hence the long literals.
        gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600000L)));
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 86400000L)));
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded());
        gen.setSubjectPublicKeyInfo(spki);
        ExtensionsGenerator ext = new ExtensionsGenerator();
        // The key identifier is the first 20 of the 32 SM3 bytes of the public key bit string.
        byte[] ski = new byte[20];
        SM3Digest sm3 = new SM3Digest();
        byte[] keyBits = spki.getPublicKeyData().getBytes();
        sm3.update(keyBits, 0, keyBits.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        System.arraycopy(hash, 0, ski, 0, 20);
        ext.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
        // Basic constraints are marked critical and carry the ca flag.
        ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // With a non-null crlPoint, one distribution point is added, holding only that URI as its
        // full name.
        if (crlPoint != null) {
            DistributionPointName name = new DistributionPointName(
                    new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlPoint)));
            ext.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(name, null, null)}));
        }
        gen.setExtensions(ext.generate());
        TBSCertificate tbs = gen.generateTBSCertificate();
        // The signature covers the DER TBS bytes, and sigAlg appears both inside the TBS and
        // beside it, as the Certificate SEQUENCE{tbs, algorithm, signature} requires.
        byte[] signature = sign(tbs.getEncoded("DER"), issuerKey);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(signature));
        return new X509Cert(Certificate.getInstance(new DERSequence(v)));
    }

    /** A self-signed CA certificate. */
    public static X509Cert caCert(String subject, KeyPair keys) throws Exception {
        // Subject and issuer names match, and the pair's private key signs its own public key.
        return cert(subject, keys.getPublic(), subject, keys.getPrivate(), true, null);
    }

    /** An SM2 signature as DER SEQUENCE { r, s }, or an RSA one. */
    public static byte[] sign(byte[] data, PrivateKey key) throws Exception {
        // Non-SM2 keys are signed with SHA256withRSA. For SM2 keys the session's signature is
        // rewrapped as DER SEQUENCE{r, s}, the form a certificate or CRL holds. The SM2 path
        // follows the SecurityContext Z-value setting.
        if (!(key instanceof SM2PrivateKey)) {
            return SESSION.sign(new Mechanism("SHA256withRSAEncryption"), key, data);
        }
        return SM2SignUtil.rsToDER(SESSION.sign(new Mechanism("SM3withSM2"), key, data));
    }

    /** The DER bytes of an .SM2 file holding the key and its certificate under the password. */
    public static byte[] sm2File(X509Cert cert, SM2PrivateKey key, String password) throws Exception {
        // The SM3 digest of the UTF-8 password is split into bytes 0-15 and 16-31, which go to
        // blockCipher as its key material for SM4 encryption of the encoded private key.
        byte[] hash = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        byte[] pwd = password.getBytes("UTF-8");
        sm3.update(pwd, 0, pwd.length);
        sm3.doFinal(hash, 0);
        byte[] encrypted = SM2SymmetricCryptoUtil.process(SM2SymmetricCryptoUtil.blockCipher(true, new SM4Engine(),
                Arrays.copyOfRange(hash, 0, 16), Arrays.copyOfRange(hash, 16, 32)), key.getEncoded());
        ASN1EncodableVector pri = new ASN1EncodableVector();
        pri.add(PKCSObjectIdentifiers.sm2Data);
        pri.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104.2")));
        pri.add(new DEROctetString(encrypted));
        ASN1EncodableVector pub = new ASN1EncodableVector();
        pub.add(PKCSObjectIdentifiers.sm2Data);
        pub.add(new DEROctetString(cert.getEncoded()));
        // Resulting layout: SEQUENCE{INTEGER 1, SEQUENCE{sm2Data, algorithm, encrypted key},
        // SEQUENCE{sm2Data, certificate DER}}.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(1));
        v.add(new DERSequence(pri));
        v.add(new DERSequence(pub));
        return new DERSequence(v).getEncoded("DER");
    }

    /** The data as a stream in two parts, whose available() counts only the first part, as a network stream may. */
    public static InputStream inTwoParts(byte[] data) {
        // The split is at length/2; e.g. 101 bytes give parts of 50 and 51.
        // SequenceInputStream.available() reports only the current part.
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, data.length / 2),
                new ByteArrayInputStream(data, data.length / 2, data.length - data.length / 2));
    }

    /** A DER CRL of the issuer revoking the given serials, signed as {@link #cert} signs. */
    public static byte[] crl(X509Cert issuer, PrivateKey issuerKey, BigInteger... revoked) throws Exception {
        V2TBSCertListGenerator gen = new V2TBSCertListGenerator();
        AlgorithmIdentifier sigAlg = issuerKey instanceof SM2PrivateKey
                ? new AlgorithmIdentifier(X9ObjectIdentifiers.sm3_with_SM2, DERNull.INSTANCE)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        // Signed with the same algorithm choice as cert, and the issuer name is copied from the
        // issuer certificate's subject.
        gen.setSignature(sigAlg);
        gen.setIssuer(issuer.getSubjectX500Name());
        gen.setThisUpdate(new Time(new Date()));
        for (int i = 0; i < revoked.length; i++) {
            // Each serial gets one entry with the current time as its revocation date.
            gen.addCRLEntry(new ASN1Integer(revoked[i]), new Time(new Date()), 0);
        }
        TBSCertList tbs = gen.generateTBSCertList();
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(sign(tbs.getEncoded("DER"), issuerKey)));
        return ASN1Parser.writeDERObj2Bytes(new DERSequence(v));
    }

    /** A "PKCS12" or "JKS" key store holding the key and its certificate under the alias, both guarded by the password. */
    public static byte[] keyStore(String type, PrivateKey key, X509Cert cert, String alias, String password)
            throws Exception {
        // The certificate is re-read by the JDK's CertificateFactory so that the JDK KeyStore can
        // hold it. load(null, null) starts an empty store, and the one password protects both the
        // key entry and the stored file.
        java.security.cert.Certificate jdkCert = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert.getEncoded()));
        java.security.KeyStore ks = java.security.KeyStore.getInstance(type);
        ks.load(null, null);
        ks.setKeyEntry(alias, key, password.toCharArray(), new java.security.cert.Certificate[]{jdkCert});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }
}
