package cfca.system;

/**
 * 安全管控
 */
public class SecurityContext {

    private static String version = "3.1.1.2";
    /**
     * Process-wide static flag; a change applies to every later signing in this JVM, not to one
     * caller.
     */
    private static boolean useZValue = true;

    /**
     * 获取SDK版本号
     *
     * @return SDK版本号
     */
    public static String getVersion() {
        return version;
    }

    /**
     * 设置签名时是否使用Z值
     *
     * @param useZValueFlag true 使用, false 不使用
     */
    public static void setUseZValue(boolean useZValueFlag) {
        useZValue = useZValueFlag;
    }

    /**
     * 获取签名时是否使用Z值
     */
    public static boolean getUseZValue() {
        return useZValue;
    }
}
