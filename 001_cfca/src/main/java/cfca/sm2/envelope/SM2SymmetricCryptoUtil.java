/*
 * Provides SM4 in ECB or CBC mode with PKCS7 padding, either through a native JNI routine or
 * through the pure-Java path blockCipher then process. It also provides SM2 public-key encryption
 * for the symmetric key. cryptoUtil picks the mode from the Mechanism name and, for CBC, reads the
 * IV from its CBCParam; errors from either path surface as PKIException 850103. generateSecretKey
 * and generateIV each return 16 random bytes.
 */
package cfca.sm2.envelope;

import cfca.org.bouncycastle.crypto.BlockCipher;
import cfca.org.bouncycastle.crypto.BufferedBlockCipher;
import cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.org.bouncycastle.crypto.params.KeyParameter;
import cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sm.algorithm.SM2Crypto;
import cfca.sm.algorithm.SM4Engine;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNISymAlg;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM2数字信封的对称加解密（SM4）及对称密钥的SM2加解密
 */
public class SM2SymmetricCryptoUtil {

    /**
     * 16 bytes is both the SM4 key size and its block size, which is why generateIV can reuse this
     * method.
     */
    public static byte[] generateSecretKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] generateIV() {
        return generateSecretKey();
    }

    /**
     * SM4/ECB/PKCS7Padding 或 SM4/CBC/PKCS7Padding（IV取自CBCParam）加解密
     */
    public static byte[] cryptoUtil(boolean useJNI, boolean encrypt, byte[] key, byte[] data, Mechanism mechanism)
            throws PKIException {
        // Only these two exact names pass; any other name, including the DESede ones or a
        // different letter case, raises 850100 before the key or data is used.
        String type = mechanism.getMechanismType();
        boolean cbc = "SM4/CBC/PKCS7Padding".equals(type);
        if (!cbc && !"SM4/ECB/PKCS7Padding".equals(type)) {
            throw new PKIException("850100", "不支持的机制:" + type);
        }
        // For CBC the param must be a CBCParam; otherwise a ClassCastException is thrown here,
        // outside the try, so it is not wrapped as 850103.
        byte[] iv = cbc ? ((CBCParam) mechanism.getParam()).getIv() : null;
        try {
            // The native route selects the SM4 mode by an NID constant and gets a null IV for ECB.
            if (useJNI) {
                return JNISymAlg.crypt(cbc ? JNISymAlg.NID_ChinaSM4_CBC : JNISymAlg.NID_ChinaSM4_ECB, encrypt, key, iv,
                        data);
            }
            return process(blockCipher(encrypt, new SM4Engine(), key, iv), data);
        } catch (Exception e) {
            throw new PKIException("850103", "SM4加解密失败", e);
        }
    }

    /**
     * 已初始化的PKCS7填充分组密码：iv为null时ECB模式，否则CBC模式
     */
    public static PaddedBufferedBlockCipher blockCipher(boolean encrypt, BlockCipher engine, byte[] key, byte[] iv) {
        // A null iv selects ECB by using the bare engine. A non-null iv wraps the engine in CBC
        // and must match the 16-byte block size.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(iv == null ? engine : new CBCBlockCipher(engine));
        cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        return cipher;
    }

    /**
     * 用已初始化的分组密码处理全部数据
     */
    public static byte[] process(BufferedBlockCipher cipher, byte[] data) throws Exception {
        // getOutputSize is an upper bound. Encrypting 20 bytes reserves 32, and decrypting 32
        // bytes also reserves 32 though removing the padding may leave 20, so the result is
        // trimmed to the count actually written.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        // doFinal adds the padding, or on decryption strips it and throws on bad padding; its
        // count is added to the bytes already produced.
        len += cipher.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    /**
     * SM2加解密：公钥加密，私钥解密
     */
    public static byte[] sm2Encrypt(boolean encrypt, Key key, byte[] data) throws PKIException {
        // A key of the wrong class for the direction, such as a private key when encrypting, fails
        // its cast and is reported as 850107.
        try {
            SM2Crypto crypto = new SM2Crypto();
            if (encrypt) {
                // Encryption needs only the public point Q, and decryption below needs only the
                // scalar d.
                crypto.init_enc(((SM2PublicKey) key).getECPublicKeyParameters().getQ());
                return crypto.encrypt(data);
            }
            crypto.init_dec(((SM2PrivateKey) key).getECPrivateKeyParameters().getD());
            return crypto.decrypt(data);
        } catch (Exception e) {
            throw new PKIException("850107", encrypt ? "SM2加密失败" : "SM2解密失败", e);
        }
    }

    /**
     * JNI层的SM2加解密：运算与sm2Encrypt相同
     */
    public static byte[] sm2Encrypt_JNI(boolean encrypt, Key key, byte[] data) throws PKIException {
        return sm2Encrypt(encrypt, key, data);
    }
}
