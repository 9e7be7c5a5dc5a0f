// Stand-in for cryptokit.jni.JNISymAlg of the native crypto kit (a JNI layer over OpenSSL that cannot be had):
// OpenSSL's symmetric ciphers by NID, done with the JDK (DESede, ARCFOUR) and bcprov-jdk18on (SM4).
package cryptokit.jni;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JNISymAlg {

    public static final int NID_rc4 = 5;
    public static final int NID_des_ede3_ecb = 33;
    public static final int NID_des_ede3_cbc = 44;
    public static final int NID_ChinaSM4_ECB = 1133;
    public static final int NID_ChinaSM4_CBC = 1134;

    // kept private, never registered with java.security.Security
    private static final Provider BC = new BouncyCastleProvider();

    private final Cipher cipher;

    public JNISymAlg(int nid, boolean encrypt, byte[] key, byte[] iv) throws Exception {
        if (!JNIInit.isInitialized()) {
            throw new IllegalStateException("cryptokit not initialized");
        }
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        switch (nid) {
        case NID_rc4:
            cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(mode, new SecretKeySpec(key, "ARCFOUR"));
            break;
        case NID_des_ede3_ecb:
            cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            break;
        case NID_des_ede3_cbc:
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
            break;
        case NID_ChinaSM4_ECB:
            cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
            cipher.init(mode, new SecretKeySpec(key, "SM4"));
            break;
        case NID_ChinaSM4_CBC:
            cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
            cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
            break;
        default:
            throw new Exception("unsupported cipher NID: " + nid);
        }
    }

    public byte[] update(byte[] in, int off, int len) {
        byte[] out = cipher.update(in, off, len);
        return out == null ? new byte[0] : out;
    }

    public byte[] doFinal() throws Exception {
        return cipher.doFinal();
    }

    public static byte[] crypt(int nid, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        return new JNISymAlg(nid, encrypt, key, iv).cipher.doFinal(data);
    }
}
