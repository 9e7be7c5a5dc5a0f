/*
 * Carries the IV for CBC mechanisms; the array is stored and returned without copying.
 */
package cfca.sm2rsa.common;

/**
 * CBC模式参数
 */
public class CBCParam {

    private byte[] iv;

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
