/*
 * Tests a mechanism name by exact match; the SM4 names and null are rejected.
 */
package cfca.sm2rsa.common;

/**
 * RSA数字信封可用的对称算法
 */
public class SymmetricAlgorithm {

    /**
     * DESede/ECB/PKCS7Padding、DESede/CBC/PKCS7Padding及RC4为真
     */
    public static boolean isValidValue(String value) {
        return "DESede/ECB/PKCS7Padding".equals(value) || "DESede/CBC/PKCS7Padding".equals(value)
                || "RC4".equals(value);
    }
}
