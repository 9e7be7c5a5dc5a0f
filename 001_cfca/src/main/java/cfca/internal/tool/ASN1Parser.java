/*
 * Small helpers for text or binary ASN.1 input: a Base64 detector and whitespace strippers used
 * before decoding, plus wrappers for DER encoding and parsing with BouncyCastle.
 */
package cfca.internal.tool;

import cfca.org.bouncycastle.asn1.ASN1Encodable;
import cfca.org.bouncycastle.asn1.ASN1Primitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASN1Parser {

    /**
     * 判断数据是否为Base64编码：非空，且只含Base64字符、'='及回车换行
     */
    public static boolean isBase64Encode(byte[] data) {
        // Null or empty input is not Base64; otherwise a single byte outside the set gives false,
        // so text containing spaces or tabs is treated as binary.
        if (data == null || data.length == 0) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            boolean valid = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/' || b == '=' || b == '\r' || b == '\n';
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * 去掉Base64数据中的回车、换行及空白
     */
    public static byte[] convertBase64(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // Spaces and tabs are also dropped, unlike delete0a0d, which removes only CR and LF.
            if (b != '\r' && b != '\n' && b != ' ' && b != '\t') {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * 去掉数据中的回车(0x0d)和换行(0x0a)
     */
    public static byte[] delete0a0d(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0x0a && data[i] != 0x0d) {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    public static byte[] writeDERObj2Bytes(ASN1Encodable obj) throws IOException {
        // Converts to the primitive form first so that getEncoded can be asked for DER form.
        return obj.toASN1Primitive().getEncoded("DER");
    }

    public static ASN1Primitive writeBytes2DERObj(byte[] data) throws IOException {
        // Null in gives null out; otherwise the bytes are parsed as an ASN.1 object.
        if (data == null) {
            return null;
        }
        return ASN1Primitive.fromByteArray(data);
    }
}
