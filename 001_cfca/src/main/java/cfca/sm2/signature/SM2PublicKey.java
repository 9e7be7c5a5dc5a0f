/*
 * Wraps an SM2 public point and encodes it as a DER SubjectPublicKeyInfo with algorithm
 * id-ecPublicKey and the SM2 curve OID as parameter. getEncoded rebuilds the 65-byte uncompressed
 * point from the normalized affine coordinates on every call.
 */
package cfca.sm2.signature;

import cfca.internal.tool.BigIntegerUtil;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.org.bouncycastle.math.ec.ECPoint;

import java.security.PublicKey;

/**
 * SM2公钥
 */
public class SM2PublicKey implements PublicKey {

    private final ECPublicKeyParameters pubParam;

    public SM2PublicKey(ECPublicKeyParameters pubParam) {
        this.pubParam = pubParam;
    }

    public ECPublicKeyParameters getECPublicKeyParameters() {
        return pubParam;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    /**
     * SubjectPublicKeyInfo：id-ecPublicKey，参数为SM2曲线OID，公钥为 04||X||Y
     */
    public byte[] getEncoded() {
        ECPoint q = pubParam.getQ().normalize();
        byte[] point = new byte[65];
        // 0x04 tags an uncompressed point; x follows at offset 1 and y at offset 33, 32 bytes
        // each.
        point[0] = 0x04;
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(q.getAffineXCoord().toBigInteger()), 0, point, 1, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(q.getAffineYCoord().toBigInteger()), 0, point, 33, 32);
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                cfca.sm2rsa.common.X9ObjectIdentifiers.sm2PubKey);
        try {
            return new SubjectPublicKeyInfo(algId, point).getEncoded("DER");
        } catch (Exception e) {
            return null;
        }
    }
}
