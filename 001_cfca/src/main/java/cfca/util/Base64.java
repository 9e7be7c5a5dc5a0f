/*
 * Forwards Base64 encoding and decoding to the repackaged library encoder; decode accepts either
 * bytes or a String and returns the raw bytes.
 */
package cfca.util;

/**
 * Base64编解码
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return cfca.org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return cfca.org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(String data) {
        return cfca.org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
