/*
 * Signs and verifies with SM2. sign and verify first compute e = SM3(Z||M) through hashWithZ,
 * where Z binds the user ID, the curve constants and the public point; signByHash and verifyByHash
 * then work on that 32-byte e. Signatures travel as 64 bytes r||s, and rsToDER and derToRS convert
 * them to and from the DER sequence used in PKCS#7. Only SM2PrivateKey and SM2PublicKey are
 * accepted; other keys raise PKIException 850300.
 */
package cfca.sm2.signature;

import cfca.internal.tool.BigIntegerUtil;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.DERSequence;
import cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.org.bouncycastle.math.ec.ECPoint;
import cfca.sm.algorithm.SM2Util;
import cfca.sm.algorithm.SM3Digest;
import cfca.sm2rsa.common.PKIException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM2签名与验签（GM/T 0003），签名值为64字节 r||s
 */
public class SM2SignUtil {

    /** 默认用户标识 */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /**
     * Shared by all calls; each signature draws a fresh nonce k from it.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * 计算 SM3(Z||M)，Z由用户标识（null为默认）和公钥得出
     */
    public static byte[] hashWithZ(byte[] src, byte[] userId, SM2PublicKey pubKey) {
        // A null ID selects the default, so signer and verifier must both pass null or the same ID
        // to get the same Z.
        if (userId == null) {
            userId = DEFAULT_USER_ID;
        }
        ECPoint q = pubKey.getECPublicKeyParameters().getQ().normalize();
        SM3Digest z = new SM3Digest();
        // ENTL is the ID length in bits as two big-endian bytes: the 16-byte default gives 128,
        // written as 0x00 then 0x80.
        int entl = userId.length * 8;
        z.update((byte) (entl >> 8 & 0xff));
        z.update((byte) (entl & 0xff));
        z.update(userId, 0, userId.length);
        // The curve constants come from SM2Util, not from the key's own domain parameters.
        update(z, SM2Util.getA());
        update(z, SM2Util.getB());
        update(z, SM2Util.getGx());
        update(z, SM2Util.getGy());
        update(z, BigIntegerUtil.asUnsigned32ByteArray(q.getAffineXCoord().toBigInteger()));
        update(z, BigIntegerUtil.asUnsigned32ByteArray(q.getAffineYCoord().toBigInteger()));
        byte[] zValue = new byte[32];
        z.doFinal(zValue, 0);
        // A second digest computes e = SM3(Z || message); Z itself is never returned.
        SM3Digest digest = new SM3Digest();
        update(digest, zValue);
        update(digest, src);
        byte[] e = new byte[32];
        digest.doFinal(e, 0);
        return e;
    }

    private static void update(SM3Digest digest, byte[] data) {
        digest.update(data, 0, data.length);
    }

    public static byte[] sign(byte[] src, byte[] userId, PrivateKey priKey) throws PKIException {
        SM2PrivateKey key = toPrivateKey(priKey);
        SM2PublicKey pubKey = key.getSM2PublicKey();
        if (pubKey == null) {
            // With no stored public key, the key is rebuilt from d||x||y, with the point derived
            // from d, and the public key is read from the rebuilt key.
            pubKey = SM2PrivateKey.getInstance(key.getD_pubKey_Bytes()).getSM2PublicKey();
        }
        return signByHash(hashWithZ(src, userId, pubKey), key);
    }

    public static boolean verify(byte[] src, byte[] userId, byte[] rs64, PublicKey pubKey) throws PKIException {
        return verifyByHash(hashWithZ(src, userId, toPublicKey(pubKey)), rs64, pubKey);
    }

    /**
     * 对32字节摘要签名
     */
    public static byte[] signByHash(byte[] hash, PrivateKey priKey) throws PKIException {
        SM2PrivateKey key = toPrivateKey(priKey);
        ECDomainParameters domain = key.getECPrivateKeyParameters().getParameters();
        BigInteger n = domain.getN();
        BigInteger d = key.getECPrivateKeyParameters().getD();
        // The hash is read as an unsigned big-endian integer e.
        BigInteger e = new BigInteger(1, hash);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                // Rejection sampling: draw as many random bits as n has and retry until 1 ≤ k ≤
                // n−1.
                k = new BigInteger(n.bitLength(), random);
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            BigInteger x1 = domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            // r = (e + x1) mod n, where x1 is the x coordinate of k·G.
            r = e.add(x1).mod(n);
            // r = 0 and r + k = n are rejected. Setting s to zero before continue makes the
            // do-while condition true, so a new k is drawn.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                s = BigInteger.ZERO;
                continue;
            }
            // s = (1 + d)^−1 · (k − r·d) mod n. The final mod keeps s non-negative when k − r·d is
            // negative; s = 0 repeats the loop.
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        // Both values are below n and fill 32 bytes each: r at offset 0, s at offset 32.
        byte[] rs = new byte[64];
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(r), 0, rs, 0, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(s), 0, rs, 32, 32);
        return rs;
    }

    /**
     * 验证32字节摘要的签名
     */
    public static boolean verifyByHash(byte[] hash, byte[] rs64, PublicKey pubKey) throws PKIException {
        // Malformed signatures return false rather than throwing; only a non-SM2 key raises
        // PKIException.
        if (rs64 == null || rs64.length != 64) {
            return false;
        }
        ECPublicKeyParameters param = toPublicKey(pubKey).getECPublicKeyParameters();
        ECDomainParameters domain = param.getParameters();
        BigInteger n = domain.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs64, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs64, 32, 64));
        // r and s must each lie in [1, n−1].
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // t = (r + s) mod n; t = 0 would drop the public-key term t·Q, so it is rejected.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // Computes s·G + t·Q; for a valid signature its x coordinate equals the x1 used when
        // signing.
        ECPoint point = domain.getG().multiply(s).add(param.getQ().multiply(t)).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger x1 = point.getAffineXCoord().toBigInteger();
        // The signature is accepted when (e + x1) mod n equals r.
        return new BigInteger(1, hash).add(x1).mod(n).equals(r);
    }

    /**
     * 64字节 r||s 转为DER编码的 SEQUENCE { INTEGER r, INTEGER s }
     */
    public static byte[] rsToDER(byte[] rs64) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Parsing as unsigned keeps a first byte of 0x80 or more from making r or s negative. DER
        // then prepends 0x00 where needed, so an INTEGER can take 33 bytes.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs64, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs64, 32, 64))));
        return new DERSequence(v).getEncoded("DER");
    }

    /**
     * DER编码的 SEQUENCE { INTEGER r, INTEGER s } 转为64字节 r||s
     */
    public static byte[] derToRS(byte[] der) {
        // Only the first two elements are read, each as a positive value written into a 32-byte
        // slot: r at 0, s at 32.
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        byte[] rs = new byte[64];
        for (int i = 0; i < 2; i++) {
            byte[] v = BigIntegerUtil.asUnsigned32ByteArray(ASN1Integer.getInstance(seq.getObjectAt(i)).getPositiveValue());
            System.arraycopy(v, 0, rs, 32 * i, 32);
        }
        return rs;
    }

    /**
     * Type check shared by every public method that takes a PrivateKey.
     */
    private static SM2PrivateKey toPrivateKey(PrivateKey priKey) throws PKIException {
        if (!(priKey instanceof SM2PrivateKey)) {
            throw new PKIException("850300", "不是SM2私钥");
        }
        return (SM2PrivateKey) priKey;
    }

    private static SM2PublicKey toPublicKey(PublicKey pubKey) throws PKIException {
        if (!(pubKey instanceof SM2PublicKey)) {
            throw new PKIException("850300", "不是SM2公钥");
        }
        return (SM2PublicKey) pubKey;
    }
}
