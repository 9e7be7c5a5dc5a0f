/*
 * Holds an SM2 private scalar d and, optionally, the matching public key. It exposes d as a
 * 32-byte RAW encoding and as the 96-byte d||x||y layout that getInstance reads back. The public
 * key is mutable state set through setSM2PublicKey; when it is absent, getD_pubKey_Bytes derives
 * the point from d, so both paths yield the same layout.
 */
package cfca.sm2.signature;

import cfca.internal.tool.BigIntegerUtil;
import cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.org.bouncycastle.math.ec.ECPoint;
import cfca.util.KeyUtil;

import java.security.PrivateKey;
import java.util.Arrays;

/**
 * SM2私钥，可携带对应的公钥
 */
public class SM2PrivateKey implements PrivateKey {

    private final ECPrivateKeyParameters priParam;

    /**
     * Stays null until set; nothing here checks that it matches d.
     */
    private SM2PublicKey sm2PublicKey;

    public SM2PrivateKey(ECPrivateKeyParameters priParam) {
        this.priParam = priParam;
    }

    public ECPrivateKeyParameters getECPrivateKeyParameters() {
        return priParam;
    }

    public SM2PublicKey getSM2PublicKey() {
        return sm2PublicKey;
    }

    public void setSM2PublicKey(SM2PublicKey sm2PublicKey) {
        this.sm2PublicKey = sm2PublicKey;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "RAW";
    }

    /**
     * 私钥d，32字节
     */
    public byte[] getEncoded() {
        return BigIntegerUtil.asUnsigned32ByteArray(priParam.getD());
    }

    /**
     * 私钥及公钥坐标 d||x||y，各32字节；未携带公钥时由d计算
     */
    public byte[] getD_pubKey_Bytes() {
        // Without a stored public key the point is recomputed on every call as G multiplied by d
        // on the key's own curve.
        ECPoint q = sm2PublicKey != null ? sm2PublicKey.getECPublicKeyParameters().getQ()
                : priParam.getParameters().getG().multiply(priParam.getD());
        // Normalizing gives affine coordinates, which are needed before x and y can be read.
        q = q.normalize();
        // Layout: bytes 0–31 hold d, 32–63 hold x and 64–95 hold y.
        byte[] ret = new byte[96];
        System.arraycopy(getEncoded(), 0, ret, 0, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(q.getAffineXCoord().toBigInteger()), 0, ret, 32, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(q.getAffineYCoord().toBigInteger()), 0, ret, 64, 32);
        return ret;
    }

    /**
     * 由 d||x||y 构造私钥
     */
    public static SM2PrivateKey getInstance(byte[] dPubKey) {
        // Reads the same three 32-byte slices. Input shorter than 96 bytes gives zero-filled
        // slices, or an exception once a start offset passes the array end.
        return KeyUtil.getSM2PrivateKey(Arrays.copyOfRange(dPubKey, 0, 32), Arrays.copyOfRange(dPubKey, 32, 64),
                Arrays.copyOfRange(dPubKey, 64, 96));
    }
}
