/*
 * Fixes big integers into a 32-byte big-endian field.
 */
package cfca.internal.tool;

import java.math.BigInteger;

public class BigIntegerUtil {

    /**
     * 大整数转为32字节无符号大端字节数组
     */
    public static byte[] asUnsigned32ByteArray(BigInteger n) {
        byte[] bytes = n.toByteArray();
        byte[] ret = new byte[32];
        // A 33-byte result has a leading sign byte and keeps its last 32 bytes; the value 1
        // becomes 31 zero bytes followed by 0x01.
        if (bytes.length > 32) {
            System.arraycopy(bytes, bytes.length - 32, ret, 0, 32);
        } else {
            System.arraycopy(bytes, 0, ret, 32 - bytes.length, bytes.length);
        }
        return ret;
    }
}
