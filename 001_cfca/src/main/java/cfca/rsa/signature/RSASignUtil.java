/*
 * Verifies RSA signatures through the JDK Signature API.
 */
package cfca.rsa.signature;

import cfca.sm2rsa.common.PKIException;

import java.security.PublicKey;
import java.security.Signature;

/**
 * RSA验签
 */
public class RSASignUtil {

    /**
     * @param digestAlgorithm MD5、SHA1、SHA256 或 SHA512
     */
    public static boolean verifySign(String digestAlgorithm, PublicKey pubKey, byte[] data, byte[] signature)
            throws PKIException {
        try {
            // The digest name is joined to the scheme, so SHA256 becomes SHA256withRSA; a
            // signature that does not match returns false, while errors are reported as code
            // 850400.
            Signature verifier = Signature.getInstance(digestAlgorithm + "withRSA");
            verifier.initVerify(pubKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            throw new PKIException("850400", "RSA验签失败", e);
        }
    }
}
