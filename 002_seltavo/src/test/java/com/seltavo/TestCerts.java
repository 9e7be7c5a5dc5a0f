package com.seltavo;

import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.DERBitString;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DERSequence;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.org.bouncycastle.asn1.x509.Extension;
import cfca.org.bouncycastle.asn1.x509.ExtensionsGenerator;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.org.bouncycastle.asn1.x509.TBSCertificate;
import cfca.org.bouncycastle.asn1.x509.Time;
import cfca.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** SM2 keys, certificates and config files for the tests, made through the library. */
public class TestCerts {

    public static final Session SESSION = new BCSoftLib();

    private static long serial = System.currentTimeMillis();

    public static KeyPair sm2Keys() throws Exception {
        return SESSION.generateKeyPair(new Mechanism("SM2"), 256);
    }

    /** An SM3withSM2 certificate with a subject key identifier; a CA when subject equals issuer. */
    public static X509Cert cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, int years)
            throws Exception {
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.sm3_with_SM2, DERNull.INSTANCE);
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial++)));
        gen.setSignature(sigAlg);
        gen.setIssuer(new X500Name(issuer));
        gen.setSubject(new X500Name(subject));
        long now = System.currentTimeMillis();
        gen.setStartDate(new Time(new Date(now - 3600000L)));
        gen.setEndDate(new Time(new Date(now + years * 365L * 86400000L)));
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());
        gen.setSubjectPublicKeyInfo(spki);
        ExtensionsGenerator ext = new ExtensionsGenerator();
        byte[] ski = MessageDigest.getInstance("SHA-1").digest(spki.getPublicKeyData().getBytes());
        ext.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
        ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        gen.setExtensions(ext.generate());
        TBSCertificate tbs = gen.generateTBSCertificate();
        byte[] rs = SESSION.sign(new Mechanism("SM3withSM2"), issuerKey, tbs.getEncoded("DER"));
        ASN1EncodableVector sig = new ASN1EncodableVector();
        sig.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
        sig.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(new DERSequence(sig).getEncoded("DER")));
        return new X509Cert(Certificate.getInstance(new DERSequence(v)));
    }

    /** A self-signed certificate and its key, valid one year: {X509Cert, PrivateKey}. */
    public static Object[] selfSigned(String subject) throws Exception {
        KeyPair kp = sm2Keys();
        return new Object[] {cert(subject, kp.getPublic(), subject, kp.getPrivate(), 1), kp.getPrivate()};
    }

    /** The module's config.properties with "KEY=value" lines replaced, written to the file; returns its path. */
    public static String config(Path file, String... replaced) throws Exception {
        List<String> out = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("config.properties"), StandardCharsets.UTF_8)) {
            for (String r : replaced) {
                if (line.startsWith(r.substring(0, r.indexOf('=') + 1))) {
                    line = r;
                }
            }
            out.add(line);
        }
        Files.write(file, out, StandardCharsets.UTF_8);
        return file.toAbsolutePath().toString();
    }
}
