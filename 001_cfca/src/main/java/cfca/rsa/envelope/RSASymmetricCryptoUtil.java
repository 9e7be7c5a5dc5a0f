/*
 * Provides the symmetric and RSA operations of the RSA digital envelope. Keys and IVs come from
 * fresh SecureRandom instances. cryptoUtil runs one in-memory DESede or RC4 operation through
 * either JNISymAlg or a BouncyCastle engine. rsaEncrypt wraps or unwraps the symmetric key with
 * the JDK RSA cipher. Failures are reported as PKIException, with a code for each operation.
 */
package cfca.rsa.envelope;

import cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cfca.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNISymAlg;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * RSA数字信封的对称加解密（DESede、RC4）及对称密钥的RSA加解密
 */
public class RSASymmetricCryptoUtil {

    /**
     * DESede为24字节，RC4为16字节
     */
    public static byte[] generateSecretKey(String symmetricAlgorithm) {
        // Any name containing DESede gets 24 bytes, three 8-byte DES keys; every other name, RC4
        // included, gets 16.
        byte[] key = new byte[symmetricAlgorithm.indexOf("DESede") != -1 ? 24 : 16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] generateIV() {
        // Eight bytes, the DES block size that CBC needs.
        byte[] iv = new byte[8];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * DESede/ECB/PKCS7Padding、DESede/CBC/PKCS7Padding（IV取自CBCParam）或RC4加解密
     */
    public static byte[] cryptoUtil(boolean useJNI, boolean encrypt, byte[] key, byte[] data, Mechanism mechanism)
            throws PKIException {
        String type = mechanism.getMechanismType();
        try {
            if ("RC4".equals(type)) {
                if (useJNI) {
                    return JNISymAlg.crypt(JNISymAlg.NID_rc4, encrypt, key, null, data);
                }
                RC4Engine rc4 = new RC4Engine();
                rc4.init(encrypt, new KeyParameter(key));
                // RC4 output is exactly as long as its input.
                byte[] out = new byte[data.length];
                rc4.processBytes(data, 0, data.length, out, 0);
                return out;
            }
            boolean cbc = "DESede/CBC/PKCS7Padding".equals(type);
            if (!cbc && !"DESede/ECB/PKCS7Padding".equals(type)) {
                throw new PKIException("850100", "不支持的机制:" + type);
            }
            // CBC needs the mechanism to carry a CBCParam; if it is missing, the call fails here
            // and is reported as 850103.
            byte[] iv = cbc ? ((CBCParam) mechanism.getParam()).getIv() : null;
            if (useJNI) {
                return JNISymAlg.crypt(cbc ? JNISymAlg.NID_des_ede3_cbc : JNISymAlg.NID_des_ede3_ecb, encrypt, key, iv,
                        data);
            }
            return SM2SymmetricCryptoUtil.process(SM2SymmetricCryptoUtil.blockCipher(encrypt, new DESedeEngine(), key, iv),
                    data);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850103", "对称加解密失败 " + type, e);
        }
    }

    /**
     * RSA/ECB/PKCS1Padding：公钥加密，私钥解密
     */
    public static byte[] rsaEncrypt(boolean encrypt, Key key, byte[] data) throws PKIException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The flag picks the cipher mode, so the key given must suit it: public to encrypt,
            // private to decrypt.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new PKIException("850109", encrypt ? "RSA加密失败" : "RSA解密失败", e);
        }
    }

    /**
     * JNI层的RSA加解密：运算与rsaEncrypt相同
     */
    public static byte[] rsaEncrypt_JNI(boolean encrypt, Key key, byte[] data) throws PKIException {
        return rsaEncrypt(encrypt, key, data);
    }
}
