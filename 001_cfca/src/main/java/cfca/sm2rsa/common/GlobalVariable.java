package cfca.sm2rsa.common;

/**
 * 全局参数
 */
public class GlobalVariable {

    /** 大文件分块处理的缓冲区大小 */
    public static final int BIG_FILE_BUFFER = 64 * 1024;
}
