/*
 * Encrypts a file chunk by chunk into an output stream, and supplies the Step adapters that
 * BigFileDecrypt also uses. Each public method builds a Step for a BouncyCastle block cipher with
 * PKCS7 padding, an RC4 stream cipher or a JNISymAlg. encrypt then feeds it every chunk read from
 * the file and finishes with a single doFinal. A Step must receive all of its update calls before
 * doFinal.
 */
package cfca.asn1.parser;

import cfca.org.bouncycastle.crypto.BlockCipher;
import cfca.org.bouncycastle.crypto.StreamCipher;
import cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;

import cryptokit.jni.JNISymAlg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 大文件加密：按GlobalVariable.BIG_FILE_BUFFER分块读原文，密文写入输出流
 */
public class BigFileEncrypt {

    /**
     * 分块加解密的一步，与JNISymAlg同形
     */
    interface Step {
        /**
         * Returns only the bytes this call produced; a block cipher may hold back an incomplete
         * block for later.
         */
        byte[] update(byte[] in, int off, int len) throws Exception;

        byte[] doFinal() throws Exception;
    }

    /**
     * 分组算法（SM4、DESede）PKCS7填充加密；param为null时ECB模式，否则CBC模式
     */
    public static void bigFileBlockEncrypt(byte[] key, BlockCipher engine, CBCParam param, File f, OutputStream out)
            throws Exception {
        encrypt(block(true, key, engine, param), f, out);
    }

    /**
     * RC4加密
     */
    public static void bigFileRC4Encrypt(StreamCipher rc4, byte[] key, File f, OutputStream out) throws Exception {
        rc4.init(true, new KeyParameter(key));
        encrypt(stream(rc4), f, out);
    }

    /**
     * 经JNI层加密，nid为JNISymAlg的算法号，iv在ECB模式及RC4时为null
     */
    public static void bigFileEncrypt_JNI(int nid, byte[] key, byte[] iv, File f, OutputStream out)
            throws Exception {
        encrypt(jni(new JNISymAlg(nid, true, key, iv)), f, out);
    }

    private static void encrypt(Step step, File f, OutputStream out) throws Exception {
        byte[] buf = new byte[GlobalVariable.BIG_FILE_BUFFER];
        try (InputStream in = new FileInputStream(f)) {
            // FileInputStream.read may fill less than the buffer, so only the first n bytes are
            // passed on.
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(step.update(buf, 0, n));
            }
        }
        out.write(step.doFinal());
    }

    static Step block(boolean encrypt, byte[] key, BlockCipher engine, CBCParam param) {
        // A null CBCParam is passed on as a null IV, the ECB case.
        return block(SM2SymmetricCryptoUtil.blockCipher(encrypt, engine, key, param == null ? null : param.getIv()));
    }

    static Step block(final PaddedBufferedBlockCipher cipher) {
        return new Step() {
            public byte[] update(byte[] in, int off, int len) throws Exception {
                // The array is sized for the largest possible output and then trimmed to the count
                // processBytes reports, so a call can return fewer bytes than it was given, or
                // none.
                byte[] out = new byte[cipher.getUpdateOutputSize(len)];
                return Arrays.copyOf(out, cipher.processBytes(in, off, len, out, 0));
            }

            public byte[] doFinal() throws Exception {
                // getOutputSize(0) covers whatever is still buffered plus padding; copyOf trims to
                // what doFinal actually wrote.
                byte[] out = new byte[cipher.getOutputSize(0)];
                return Arrays.copyOf(out, cipher.doFinal(out, 0));
            }
        };
    }

    static Step stream(final StreamCipher cipher) {
        return new Step() {
            public byte[] update(byte[] in, int off, int len) {
                byte[] out = new byte[len];
                cipher.processBytes(in, off, len, out, 0);
                return out;
            }

            // A stream cipher buffers nothing, so there is nothing left to flush.
            public byte[] doFinal() {
                return new byte[0];
            }
        };
    }

    static Step jni(final JNISymAlg alg) {
        return new Step() {
            public byte[] update(byte[] in, int off, int len) {
                return alg.update(in, off, len);
            }

            public byte[] doFinal() throws Exception {
                return alg.doFinal();
            }
        };
    }
}
