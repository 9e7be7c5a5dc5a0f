/*
 * Implements SM2 public-key encryption and decryption. The ciphertext is laid out as C1 (two
 * 32-byte coordinates), then the XOR-masked message, then a 32-byte SM3 check value C3. init_enc
 * picks a random scalar and derives the shared point p2 from the recipient's public key. init_dec
 * only stores the private scalar, and decrypt rebuilds p2 from the C1 it reads from the input.
 * Both directions use the same mutable fields: reSet seeds two SM3 digests from p2, nextKey
 * stretches the key stream in 32-byte blocks, and dofinal closes C3 and then reseeds everything.
 */
package cfca.sm.algorithm;

import cfca.internal.tool.BigIntegerUtil;
import cfca.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.org.bouncycastle.math.ec.ECCurve;
import cfca.org.bouncycastle.math.ec.ECFieldElement;
import cfca.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * SM2加密算法实现
 */
public class SM2Crypto {
	/**
	 * 计数器
	 */
	private int ct = 1;
	/**
	 * P2椭圆曲线点
	 */
	private ECPoint p2;
	/**
	 * C1椭圆曲线点
	 */
	private ECPoint c1 = null;
	/**
	 * SM3杂凑算法摘要值
	 */
	private SM3Digest sm3keybase;
	/**
	 * SM3杂凑算法C3值
	 */
	private SM3Digest sm3c3;
	/**
	 * 加密KEY
	 */
	private byte[] key = new byte[32];
	/**
	 * 密钥偏移
	 */
	private byte keyOff = 0;
	/**
	 * 用户私钥
	 */
	private BigInteger userD;

	/**
	 * 初始化动态参数
	 */
	private void reSet() {
		// Fresh digests are made on each reset. sm3keybase holds x2||y2 as the fixed prefix of
		// every key block, while sm3c3 starts C3 = SM3(x2 || message || y2) with x2 only; the
		// message and y2 are added later by encrypt/decrypt and dofinal.
		sm3keybase = new SM3Digest();
		sm3c3 = new SM3Digest();

		byte[] p = BigIntegerUtil.asUnsigned32ByteArray((p2.getX()
				.toBigInteger()));
		sm3keybase.update(p, 0, p.length);
		sm3c3.update(p, 0, p.length);

		p = BigIntegerUtil.asUnsigned32ByteArray(p2.getY().toBigInteger());
		sm3keybase.update(p, 0, p.length);
		// The counter restarts at 1 and the first 32-byte key block is produced at once, so keyOff
		// 0 always points into a full block.
		ct = 1;
		nextKey();
	}

	/**
	 * 下一个密钥
	 */
	private void nextKey() {
		// Each key block is SM3 over x2||y2 followed by the counter as 4 big-endian bytes. Copying
		// sm3keybase keeps the prefix reusable; for example, ct = 2 appends 00 00 00 02.
		SM3Digest sm3keycur = new SM3Digest(sm3keybase);
		sm3keycur.update((byte) (ct >> 24 & 0xff));
		sm3keycur.update((byte) (ct >> 16 & 0xff));
		sm3keycur.update((byte) (ct >> 8 & 0xff));
		sm3keycur.update((byte) (ct & 0xff));
		sm3keycur.doFinal(key, 0);
		keyOff = 0;
		ct++;
	}

	/**
	 * 加密密钥
	 * 
	 * @param userKey 用户公钥
	 */
	public void init_enc(ECPoint userKey) {
		// A freshly generated key pair supplies the random scalar k, and its public point k·G
		// becomes C1.
		AsymmetricCipherKeyPair keyPair = new SM2().ecc_key_pair_generator.generateKeyPair();
		ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keyPair
				.getPrivate();
		ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keyPair.getPublic();

		BigInteger k = ecpriv.getD();
		c1 = ecpub.getQ();
		// This is the shared point k·PB; the recipient reaches the same point as dB·C1 in decrypt.
		p2 = userKey.multiply(k);
		reSet();
	}

	/**
	 * 数据加密
	 * 
	 * @param sourceData 源数据
	 * @return 加密后的字节数组
	 */
	public byte[] encrypt(byte[] sourceData) {
		
		// The method works on a copy so that the XOR below leaves the caller's array untouched.
		byte[] data = sourceData.clone();
		
		/***
		 * SM3杂凑算法摘要值更新
		 */
		sm3c3.update(data, 0, data.length);
		
		/**
		 * SM2加密算法
		 */
		for (int i = 0; i < data.length; i++) {
			// When all 32 bytes of the current block are used, the next counter block is derived.
			// For example, a 40-byte message uses block ct=1 for bytes 0..31 and ct=2 for bytes
			// 32..39.
			if (keyOff == key.length) {
				nextKey();
			}
			data[i] ^= key[keyOff++];
		}

		/**
		 * 结果数据
		 */
		byte[] ret = new byte[64 + data.length
				+ 32];
		// The output is C1x||C1y||C2||C3. For a 10-byte message, ret is 106 bytes, with C2 at
		// 64..73 and C3 at 74..105.
		byte[] c1X = BigIntegerUtil.asUnsigned32ByteArray((c1.getX()
				.toBigInteger()));
		byte[] c1Y = BigIntegerUtil.asUnsigned32ByteArray((c1.getY()
				.toBigInteger()));
		/**
		 * 复制c1x
		 */
		System.arraycopy(c1X, 0, ret, 0, 32);
		
		/**
		 * 复制c1y
		 */
		System.arraycopy(c1Y, 0, ret, 32, 32);
		
		/**
		 * 复制data
		 */
		System.arraycopy(data, 0, ret, 64, data.length);
		
		byte[] c3 = new byte[32];
		// dofinal appends y2, finishes C3, and reseeds the digests and counter, which returns the
		// instance to its state right after init_enc.
		dofinal(c3);
		
		/**
		 * 复制c3
		 */
		System.arraycopy(c3, 0, ret, (64 + data.length),
				32);
		
		/**
		 * 返回加密后的字节数组
		 */
		return ret;
	}

	/**
	 * 初始化解密数据
	 * 
	 * @param userD 用户私钥
	 */
	public void init_dec(BigInteger userD) {
		// This must be called before decrypt, which multiplies C1 by this scalar.
		this.userD = userD;
	}

	/**
	 * 获得加密的椭圆曲线点
	 * 
	 * @param x X轴
	 * @param y Y轴
	 * @return 椭圆曲线点
	 */
	private ECPoint getECPoint(BigInteger x, BigInteger y) {
		// The SM2 curve is rebuilt from SM2Util's parameters on every call, and x and y are taken
		// as field elements modulo p.
		BigInteger ecc_p = new BigInteger(1, SM2Util.getP());

		ECFieldElement ecc_X_fieldelement = new ECFieldElement.Fp(ecc_p, x);
		ECFieldElement ecc_Y_fieldelement = new ECFieldElement.Fp(ecc_p, y);

		BigInteger ecc_a = new BigInteger(1, SM2Util.getA());
		BigInteger ecc_b = new BigInteger(1, SM2Util.getB());
		ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
		return new ECPoint.Fp(ecc_curve, ecc_X_fieldelement, ecc_Y_fieldelement);
	}

	/**
	 * 判断坐标是否满足SM2椭圆曲线方程
	 * 
	 * @param x X轴
	 * @param y Y轴
	 * @return 点在曲线上返回true
	 */
	private boolean isOnCurve(BigInteger x, BigInteger y) {
		BigInteger ecc_p = new BigInteger(1, SM2Util.getP());
		// Coordinates outside 0..p-1 are rejected before the equation check.
		if (x.signum() < 0 || x.compareTo(ecc_p) >= 0 || y.signum() < 0
				|| y.compareTo(ecc_p) >= 0) {
			return false;
		}
		BigInteger ecc_a = new BigInteger(1, SM2Util.getA());
		BigInteger ecc_b = new BigInteger(1, SM2Util.getB());
		// This checks that y² ≡ x³ + a·x + b (mod p).
		BigInteger lhs = y.multiply(y).mod(ecc_p);
		BigInteger rhs = x.multiply(x).multiply(x).add(ecc_a.multiply(x))
				.add(ecc_b).mod(ecc_p);
		return lhs.equals(rhs);
	}

	/**
	 * 数据解密
	 * 
	 * @param encryptData 被加密的数据
	 * @return 解密后的数据
	 * @throws Exception C3校验失败
	 */
	public byte[] decrypt(byte[] encryptData) throws Exception {
		byte[] data = encryptData.clone();

		// The shortest accepted input is 96 bytes (64 for C1 and 32 for C3), which decrypts to an
		// empty message.
		if (data.length < 64 + 32) {
			throw new Exception(
					"can not decrypted use SM2 encryp/decrypt,please check if the data is right");
		}

		byte[] c1X_byte = new byte[32];
		byte[] c1Y_byte = new byte[32];

		System.arraycopy(data, 0, c1X_byte, 0, 32);
		System.arraycopy(data, 32, c1Y_byte, 0, 32);

		BigInteger ecc_c1X = new BigInteger(1, c1X_byte);
		BigInteger ecc_c1Y = new BigInteger(1, c1Y_byte);

		// C1 is checked against the curve before it is multiplied by the private scalar.
		if (!isOnCurve(ecc_c1X, ecc_c1Y)) {
			throw new Exception(
					"can not decrypted use SM2 encryp/decrypt,please check if the data is right");
		}

		// For example, a 106-byte input leaves 10 bytes of masked message.
		int encryptedLen = data.length - 64 - 32;

		byte[] encrypted = new byte[encryptedLen];
		System.arraycopy(data, 64, encrypted, 0, encryptedLen);

		ECPoint c1 = getECPoint(ecc_c1X, ecc_c1Y);

		p2 = c1.multiply(userD);

		// reSet derives the key stream and the C3 prefix from the recovered p2, mirroring what
		// init_enc sets up.
		reSet();

		for (int i = 0; i < encryptedLen; i++) {
			if (keyOff == key.length) {
				nextKey();
			}
			encrypted[i] ^= key[keyOff++];
		}

		// C3 is recomputed over the unmasked plaintext, matching what encrypt hashed.
		sm3c3.update(encrypted, 0, encryptedLen);
		byte[] c3 = new byte[32];
		dofinal(c3);

		byte[] old_c3 = new byte[32];
		System.arraycopy(data, (64 + encryptedLen), old_c3, 0,
				32);
		
		// The plaintext is returned only when C3 matches; otherwise the same generic exception as
		// the earlier checks is thrown.
		if (Arrays.equals(c3, old_c3)) {
			return encrypted;
		} else {
			throw new Exception(
					"can not decrypted use SM2 encryp/decrypt,please check if the data is right");
		}
	}

	/**
	 * 最终轮迭压缩
	 * 
	 * @param c3 C3杂凑值输出
	 */
	private void dofinal(byte[] c3) {
		byte[] p = BigIntegerUtil.asUnsigned32ByteArray((p2.getY()
				.toBigInteger()));
		
		/**
		 * SM3杂凑算法摘要值更新并输出
		 */
		sm3c3.update(p, 0, p.length);
		sm3c3.doFinal(c3, 0);
		reSet();
	}
}
