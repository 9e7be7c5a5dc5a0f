/*
 * The library's checked exception; a given code is prefixed to the message as "code message" and
 * kept for getErrCode.
 */
package cfca.sm2rsa.common;

/**
 * 密码库统一异常，带错误码时消息中包含错误码
 */
public class PKIException extends Exception {

    /**
     * Null when the exception is built from a message alone.
     */
    private String errCode;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String errCode, String message) {
        super(errCode + " " + message);
        this.errCode = errCode;
    }

    public PKIException(String errCode, String message, Throwable cause) {
        super(errCode + " " + message, cause);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
