/*
 * Signs the same short message with SM3withSM2 many times, using a key loaded from an SM2 file,
 * and prints each signature in which R or S is 29 bytes or fewer once its leading zero bytes are
 * dropped.
 */
package cfca.test;

import cfca.util.Base64;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.security.PrivateKey;

public class RSTest {

    /**
     * Count of reported signatures, starting at 1 and kept across calls of calRealBytes.
     */
    private static int number = 1;

    public static void main(String[] args) throws Exception {
        // The library is initialized before a session is opened on it, and that session is passed
        // to every signing call.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        SignatureUtil util = new SignatureUtil();
        PrivateKey priKey = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");
        for (int i = 0; i < 50000000; i++) {
            byte[] sign = util.p1SignMessage("SM3withSM2", "hello".getBytes("UTF-8"), priKey, session);
            calRealBytes(sign, i);
        }
    }

    /**
     * 统计签名值中R、S去掉前导零字节后的实际长度，任一不超过29字节时输出
     */
    private static void calRealBytes(byte[] sign, double index) throws Exception {
        // The signature arrives as Base64; the decoded bytes must be at least 64 long, with R in
        // bytes 0 to 31 and S in bytes 32 to 63.
        byte[] rs = Base64.decode(sign);
        int r = 32;
        int s = 32;
        // Example: if the first nonzero byte of R is at index 3, r = 32 - 3 = 29, which is
        // reported; an all-zero half keeps its default of 32.
        for (int i = 0; i < 32; i ++) {
            if (rs[i] != 0) {
                r = 32 - i;
                break;
            }
        }
        // Same scan over S, but measured from 64: a first nonzero byte at index 35 gives s = 64 -
        // 35 = 29.
        for (int i = 32; i < 64; i ++) {
            if (rs[i] != 0) {
                s = 64 - i;
                break;
            }
        }
        if (r <= 29 || s <= 29) {
            // The ratio uses the count after the increment; at index = 0, double division gives
            // Infinity rather than an error.
            System.out.println("No." + number ++ + " :R= " + r + " S= " + s + " " + number / index);
        }

    }
}
