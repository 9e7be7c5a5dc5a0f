/*
 * Generates SM2 and RSA PKCS#10 requests and checks them through P10RequestUtil's getters:
 * subject, signature algorithm name, public key and signature. check verifies the signature itself
 * with SignatureUtil2 over the DER request info. The SM2 test also expects isP10SignValid to fail
 * with code 850007 in its message, and a last test builds a compressed SM2 point and expects it to
 * be refused when turned into a key.
 */
package cfca.util;

import static org.junit.jupiter.api.Assertions.*;

import cfca.TestData;
import cfca.org.bouncycastle.asn1.pkcs.CertificationRequest;
import cfca.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import java.security.KeyPair;
import java.security.PublicKey;
import org.junit.jupiter.api.Test;

class P10RequestUtilTest {

    /** The request's fields, and the check isP10SignValid makes behind the licence: its own key and signature. */
    static void check(String p10, KeyPair keys, String alg) throws Exception {
        assertEquals("CN=CFCA", P10RequestUtil.getSubjectFromP10Request(p10));
        assertEquals(alg, P10RequestUtil.getSignAlgFromP10Request(p10));
        CertificationRequestInfo info = CertificationRequest.getInstance(Base64.decode(p10))
                .getCertificationRequestInfo();
        PublicKey key = P10RequestUtil.getPubKeyFromSubPubKeyInfo(info.getSubjectPublicKeyInfo());
        // The key recovered from the request must equal the generated public key byte for byte.
        assertArrayEquals(keys.getPublic().getEncoded(), key.getEncoded());
        byte[] signature = P10RequestUtil.getSignatureFromP10Request(p10);
        // The signature covers the DER of the CertificationRequestInfo, not the whole request.
        byte[] src = info.getEncoded("DER");
        SignatureUtil2 v = new SignatureUtil2();
        assertTrue(v.p1VerifyMessage(alg, src, signature, key, TestData.SESSION));
        // Flipping the last bit of the signed bytes must make the same signature fail.
        src[src.length - 1] ^= 1;
        assertFalse(v.p1VerifyMessage(alg, src, signature, key, TestData.SESSION));
    }

    @Test
    void sm2Request() throws Exception {
        P10RequestUtil u = new P10RequestUtil();
        String p10 = u.generateSM2PKCS10Request(new Mechanism("SM2"), TestData.SESSION);
        // getKeyPair returns the pair made by the generate call just before it on the same
        // instance.
        check(p10, u.getKeyPair(), "SM3withSM2");
        PKIException e = assertThrows(PKIException.class, () -> P10RequestUtil.isP10SignValid(p10));
        assertTrue(e.getMessage().contains("850007"), e.getMessage());
    }

    @Test
    void rsaRequest() throws Exception {
        P10RequestUtil u = new P10RequestUtil();
        String p10 = u.generateRSAPKCS10Request(new Mechanism("RSA"), 1024, TestData.SESSION);
        check(p10, u.getKeyPair(), "SHA1withRSAEncryption");
    }

    @Test
    void compressedSm2PointIsRefused() {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(
                cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_ecPublicKey, X9ObjectIdentifiers.sm2PubKey);
        // 33 bytes led by 2 is the compressed point form: a parity marker and a 32-byte x with no
        // y.
        byte[] point = new byte[33];
        point[0] = 2;
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(alg, point);
        assertThrows(PKIException.class, () -> P10RequestUtil.getPubKeyFromSubPubKeyInfo(spki));
    }
}
