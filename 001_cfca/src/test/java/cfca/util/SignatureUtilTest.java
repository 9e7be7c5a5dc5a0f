/*
 * Signs and verifies a short text with SignatureUtil and SignatureUtil2 in PKCS#1 and PKCS#7 form,
 * using one SM2 key and certificate made once for the class. The PKCS#1 cases check SM2 and RSA
 * signatures as Base64 and as raw bytes, and against content with one changed byte. The PKCS#7
 * cases cover attached and detached signatures, the signer certificate and content the verifier
 * exposes afterwards, and refusal of an RSA mechanism. The last test packages an SM2 signature
 * made directly by the session and inspects its ASN.1 fields one by one.
 */
package cfca.util;

import static org.junit.jupiter.api.Assertions.*;

import cfca.TestData;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.SignedData;
import cfca.org.bouncycastle.asn1.cms.SignerInfo;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;
import java.security.KeyPair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureUtilTest {
    static final Session S = TestData.SESSION;
    static final byte[] DATA = "content to be signed".getBytes();
    /**
     * Differs from DATA only in the case of the last letter, so it has the same length and one
     * changed byte.
     */
    static final byte[] OTHER = "content to be signeD".getBytes();
    static KeyPair sm2;
    static X509Cert cert;

    @BeforeAll
    static void signer() throws Exception {
        sm2 = TestData.sm2Keys();
        cert = TestData.caCert("CN=signer,O=T,C=CN", sm2);
    }

    @Test
    void p1SignAndVerify() throws Exception {
        KeyPair rsa = TestData.rsaKeys();
        Object[][] cases = {{"SM3withSM2", sm2}, {"SHA256withRSAEncryption", rsa}};
        for (Object[] c : cases) {
            String alg = (String) c[0];
            KeyPair k = (KeyPair) c[1];
            byte[] b64 = new SignatureUtil().p1SignMessage(alg, DATA, k.getPrivate(), S);
            // p1SignMessage returns Base64, so the session's verifySign is given the decoded raw
            // bytes.
            byte[] raw = Base64.decode(b64);
            assertTrue(S.verifySign(new Mechanism(alg), k.getPublic(), DATA, raw), alg);
            SignatureUtil2 v = new SignatureUtil2();
            assertTrue(v.p1VerifyMessage(alg, DATA, b64, k.getPublic(), S), alg);
            // p1VerifyMessage must accept the signature both Base64-encoded and raw.
            assertTrue(v.p1VerifyMessage(alg, DATA, raw, k.getPublic(), S), alg);
            assertFalse(v.p1VerifyMessage(alg, OTHER, b64, k.getPublic(), S), alg);
        }
    }

    @Test
    void p7AttachedAndDetached() throws Exception {
        SignatureUtil2 u = new SignatureUtil2();
        byte[] attached = u.p7SignMessageAttach("SM3withSM2", DATA, sm2.getPrivate(), cert, S);
        byte[] der = Base64.decode(attached);
        for (byte[] p7 : new byte[][]{attached, der}) {
            // A fresh verifier for each form, so getSignerCert and getSourceData can only reflect
            // this verification.
            SignatureUtil2 v = new SignatureUtil2();
            assertTrue(v.p7VerifyMessageAttach(p7, S));
            assertArrayEquals(cert.getEncoded(), v.getSignerCert().getEncoded());
            assertArrayEquals(DATA, v.getSourceData());
        }
        assertArrayEquals(cert.getEncoded(), CertUtil.getSignerCertFromP7SignData(attached).getEncoded());
        // ISO-8859-1 maps each byte to one char and back, so replacing the text inside the DER
        // changes only those bytes and keeps every length; the signature then no longer matches.
        String s = new String(der, "ISO-8859-1");
        byte[] tampered = s.replace(new String(DATA), new String(OTHER)).getBytes("ISO-8859-1");
        assertFalse(u.p7VerifyMessageAttach(tampered, S));

        byte[] detached = u.p7SignMessageDetach("SM3withSM2", DATA, sm2.getPrivate(), cert, S);
        assertTrue(u.p7VerifyMessageDetach(DATA, detached, S));
        assertTrue(u.p7VerifyMessageDetach(DATA, Base64.decode(detached), S));
        // After a detached verification the signer certificate is still available, although the
        // content came from the caller.
        assertArrayEquals(cert.getEncoded(), u.getSignerCert().getEncoded());
        assertFalse(u.p7VerifyMessageDetach(OTHER, detached, S));
    }

    @Test
    void p7RefusesOtherMechanisms() throws Exception {
        KeyPair rsa = TestData.rsaKeys();
        X509Cert rsaCert = TestData.caCert("CN=rsa", rsa);
        // Signing PKCS#7 with an RSA mechanism must raise PKIException.
        assertThrows(PKIException.class, () -> new SignatureUtil2().p7SignMessageAttach("SHA256withRSAEncryption",
                DATA, rsa.getPrivate(), rsaCert, S));
    }

    @Test
    void packageSignatureMadeElsewhere() throws Exception {
        // A raw SM2 signature made by the session, then packaged without signing again.
        byte[] rs = S.sign(new Mechanism("SM3withSM2"), sm2.getPrivate(), DATA);
        PKCS7SignedData2 p7 = new PKCS7SignedData2(null);
        // In this attached form, with a null content type, the package takes sm2Data as its
        // encapsulated type, as the asserts below check.
        byte[] attached = p7.packageSM2SignedData(true, null, DATA, rs, new X509Cert[]{cert});
        SignatureUtil2 v = new SignatureUtil2();
        assertTrue(v.p7VerifyMessageAttach(attached, S));
        assertArrayEquals(DATA, v.getSourceData());
        ContentInfo ci = ContentInfo.getInstance(attached);
        assertEquals(PKCSObjectIdentifiers.sm2SignedData, ci.getContentType());
        SignedData sd = SignedData.getInstance(ci.getContent());
        // SignedData and SignerInfo must both be version 1.
        assertEquals(1, sd.getVersion().getValue().intValue());
        assertEquals(PKCSObjectIdentifiers.sm2Data, sd.getEncapContentInfo().getContentType());
        SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
        assertEquals(1, si.getVersion().getValue().intValue());
        assertEquals(PKCSObjectIdentifiers.sm3, si.getDigestAlgorithm().getAlgorithm());
        assertEquals(PKCSObjectIdentifiers.SM2_sign, si.getDigestEncryptionAlgorithm().getAlgorithm());

        // With false, the content is left out and the given OID becomes the encapsulated content
        // type; the verifier then takes DATA from the caller.
        byte[] detached = p7.packageSM2SignedData(false, "1.2.840.113549.1.7.1", DATA, rs, new X509Cert[]{cert});
        SignedData dsd = SignedData.getInstance(ContentInfo.getInstance(detached).getContent());
        assertEquals("1.2.840.113549.1.7.1", dsd.getEncapContentInfo().getContentType().getId());
        assertNull(dsd.getEncapContentInfo().getContent());
        assertTrue(new SignatureUtil2().p7VerifyMessageDetach(DATA, detached, S));
    }
}
