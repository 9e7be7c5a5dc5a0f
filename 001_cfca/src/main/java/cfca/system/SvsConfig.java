/*
 * Holds one process-wide SM2 signature format code in a static field, starting at 3; the setter
 * keeps it within 1, 2 or 3 by storing 3 for any other value.
 */
package cfca.system;

public class SvsConfig {

    private static int SIGN_FORMAT = 3;

    /**
     * 获取SM2签名格式（该接口只用于SM2签名时所用）
     *
     * @return 签名格式（1、2 或 3）
     */
    public static int getSignFormat() {
        return SIGN_FORMAT;
    }

    /**
     * 设置SM2签名格式（该接口只用于SM2签名时所用）
     *
     * @param signFormat 签名格式（1、2，其余值按3处理）
     */
    public static void setSignFormat(int signFormat) {
        if (signFormat == 1) {
            SIGN_FORMAT = 1;
        } else if (signFormat == 2) {
            SIGN_FORMAT = 2;
        } else {
            SIGN_FORMAT = 3;
        }
    }
}
