/*
 * Reads the ASN.1 structure of an SM2 key file and recovers its certificate and private key. The
 * private constructor keeps the encrypted-key and certificate octets. getPrivateKey derives an SM4
 * key and IV from the password, decrypts the private key and attaches the certificate's public key
 * to it.
 */
package cfca.sm.algorithm;

import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKIException;
import cfca.util.KeyUtil;
import cfca.x509.certificate.X509Cert;

import java.util.Arrays;

/**
 * SM2私钥文件（.SM2）结构：
 * SEQUENCE { INTEGER 1, SEQUENCE { sm2Data, AlgorithmIdentifier SM4-CBC, OCTET STRING 加密私钥 },
 * SEQUENCE { sm2Data, OCTET STRING 证书 } }
 * 私钥由口令的SM3杂凑值加密：前16字节为密钥，后16字节为IV
 */
public class SM2Pfx {

    private ASN1OctetString encryptedPrivateKey;

    private ASN1OctetString certificate;

    private SM2Pfx(ASN1Sequence seq) {
        // Element 0, the version, is not read.
        ASN1Sequence priInfo = ASN1Sequence.getInstance(seq.getObjectAt(1));
        ASN1Sequence certInfo = ASN1Sequence.getInstance(seq.getObjectAt(2));
        this.encryptedPrivateKey = ASN1OctetString.getInstance(priInfo.getObjectAt(2));
        this.certificate = ASN1OctetString.getInstance(certInfo.getObjectAt(1));
    }

    public static SM2Pfx getInstance(Object obj) {
        // An object that is already an SM2Pfx is returned unchanged.
        if (obj instanceof SM2Pfx) {
            return (SM2Pfx) obj;
        }
        return new SM2Pfx(ASN1Sequence.getInstance(obj));
    }

    public X509Cert getPublicCert() throws PKIException {
        return new X509Cert(certificate.getOctets());
    }

    public SM2PrivateKey getPrivateKey(String password) throws PKIException {
        byte[] d;
        try {
            byte[] hash = new byte[32];
            SM3Digest sm3 = new SM3Digest();
            byte[] pwd = password.getBytes("UTF-8");
            sm3.update(pwd, 0, pwd.length);
            sm3.doFinal(hash, 0);

            d = SM2SymmetricCryptoUtil.process(SM2SymmetricCryptoUtil.blockCipher(false, new SM4Engine(),
                    Arrays.copyOfRange(hash, 0, 16), Arrays.copyOfRange(hash, 16, 32)), encryptedPrivateKey.getOctets());
        } catch (Exception e) {
            // Any failure in hashing or decryption, a wrong password included, is reported with
            // code 850306.
            throw new PKIException("850306", "SM2文件口令错误或文件损坏", e);
        }
        // Certificate errors after decryption come from X509Cert and are not wrapped in the 850306
        // error.
        SM2PublicKey certKey = (SM2PublicKey) getPublicCert().getPublicKey();
        SM2PrivateKey priKey = KeyUtil.getSM2PrivateKey(d, null, null);
        // The public half comes from the certificate, so the returned key carries both halves.
        priKey.setSM2PublicKey(certKey);
        return priKey;
    }
}
