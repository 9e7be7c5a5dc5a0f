/*
 * Wraps another library's SM4 block cipher behind the repackaged library's BlockCipher interface,
 * so it can sit inside that library's CBC and padding wrappers. init must run before processBlock,
 * and each processBlock call transforms one 16-byte block.
 */
package cfca.sm.algorithm;

import cfca.org.bouncycastle.crypto.BlockCipher;
import cfca.org.bouncycastle.crypto.CipherParameters;
import cfca.org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4分组密码（16字节分组），分组运算交给bcprov-jdk18on的SM4实现
 */
public class SM4Engine implements BlockCipher {

    private final org.bouncycastle.crypto.engines.SM4Engine engine = new org.bouncycastle.crypto.engines.SM4Engine();

    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        if (!(params instanceof KeyParameter)) {
            throw new IllegalArgumentException("invalid parameter passed to SM4 init");
        }
        // Only the raw key bytes pass across: the repackaged KeyParameter is rebuilt as the other
        // library's KeyParameter class.
        engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    public String getAlgorithmName() {
        return "SM4";
    }

    public int getBlockSize() {
        return 16;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public void reset() {
        engine.reset();
    }
}
