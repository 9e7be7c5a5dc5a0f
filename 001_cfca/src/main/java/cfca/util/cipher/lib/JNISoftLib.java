/*
 * Same as BCSoftLib, but useJNI is set, so the SM4, DESede and RC4 paths pass true to the
 * symmetric utilities.
 */
package cfca.util.cipher.lib;

/**
 * JNI软件算法库会话：对称加解密经由JNI层，需先调用JNIInit.initOpenSSL()
 */
public class JNISoftLib extends BCSoftLib {

    public JNISoftLib() {
        this.useJNI = true;
    }
}
