/*
 * Decrypts ciphertext that EnvelopFileParser located in a file, without loading it whole. Each
 * overload builds a Step (block cipher, RC4 or JNI) and hands it to decrypt, which walks the node
 * and writes each chunk's output, then the cipher's final output. Constructed nodes are walked
 * depth-first, so the value bytes of their primitive segments are fed in file order. The overloads
 * that take a RandomAccessFile read through it and leave it open; the others open the node's file
 * and close it afterwards.
 */
package cfca.asn1.parser;

import cfca.asn1.parser.BigFileEncrypt.Step;
import cfca.org.bouncycastle.crypto.BlockCipher;
import cfca.org.bouncycastle.crypto.StreamCipher;
import cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;

import cryptokit.jni.JNISymAlg;

import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 大文件解密：密文为文件中的一个节点（原始OCTET STRING，或由其分片构成），按GlobalVariable.BIG_FILE_BUFFER
 * 分块读出解密，原文写入输出流；带RandomAccessFile的形式经所给文件依次读节点的各分片
 */
public class BigFileDecrypt {

    /**
     * 分组算法（SM4、DESede）PKCS7填充解密；param为null时ECB模式，否则CBC模式
     */
    public static void bigFileBlockDecrypt(byte[] key, BlockCipher engine, CBCParam param, ASN1Node node,
            OutputStream out) throws Exception {
        decrypt(BigFileEncrypt.block(false, key, engine, param), node, out);
    }

    /**
     * 用已初始化的分组密码解密
     */
    public static void bigFileBlockDecrypt(PaddedBufferedBlockCipher cipher, ASN1Node node, OutputStream out,
            RandomAccessFile raf) throws Exception {
        decrypt(BigFileEncrypt.block(cipher), node, out, raf);
    }

    public static void bigFileRC4Decrypt(StreamCipher rc4, byte[] key, ASN1Node node, OutputStream out)
            throws Exception {
        rc4.init(false, new KeyParameter(key));
        decrypt(BigFileEncrypt.stream(rc4), node, out);
    }

    /**
     * 用已初始化的RC4解密
     */
    public static void bigFileRC4Decrypt(StreamCipher rc4, ASN1Node node, OutputStream out, RandomAccessFile raf)
            throws Exception {
        decrypt(BigFileEncrypt.stream(rc4), node, out, raf);
    }

    /**
     * 经JNI层解密，nid为JNISymAlg的算法号，param在ECB模式及RC4时为null
     */
    public static void bigFileDecrypt_JNI(int nid, byte[] key, CBCParam param, ASN1Node node, OutputStream out)
            throws Exception {
        decrypt(jni(nid, key, param), node, out);
    }

    public static void bigFileDecrypt_JNI(int nid, byte[] key, CBCParam param, ASN1Node node, OutputStream out,
            RandomAccessFile raf) throws Exception {
        decrypt(jni(nid, key, param), node, out, raf);
    }

    private static Step jni(int nid, byte[] key, CBCParam param) throws Exception {
        // A null CBCParam gives a null IV to JNISymAlg, the form used with the ECB and RC4
        // algorithm numbers.
        return BigFileEncrypt.jni(new JNISymAlg(nid, false, key, param == null ? null : param.getIv()));
    }

    private static void decrypt(Step step, ASN1Node node, OutputStream out) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(node.f, "r")) {
            decrypt(step, node, out, raf);
        }
    }

    private static void decrypt(Step step, ASN1Node node, OutputStream out, RandomAccessFile raf) throws Exception {
        read(step, node, out, raf, new byte[GlobalVariable.BIG_FILE_BUFFER]);
        // doFinal runs once, after every segment has been fed; for padded block ciphers this is
        // where the last block and its padding are handled.
        out.write(step.doFinal());
    }

    private static void read(Step step, ASN1Node node, OutputStream out, RandomAccessFile raf, byte[] buf)
            throws Exception {
        // A node with children is read only through them; an indefinite-length node never holds
        // its end marker as a child, so only real segments reach the cipher.
        if (!node.childNodes.isEmpty()) {
            for (ASN1Node child : node.childNodes) {
                read(step, child, out, raf, buf);
            }
            return;
        }
        raf.seek(node.valueStart);
        for (long left = node.end - node.valueStart; left > 0;) {
            // Reads at most one buffer at a time; for example, a 10-byte value with a 4-byte
            // buffer is fed as 4, 4 and 2 bytes.
            int n = (int) Math.min(buf.length, left);
            raf.readFully(buf, 0, n);
            out.write(step.update(buf, 0, n));
            left -= n;
        }
    }
}
