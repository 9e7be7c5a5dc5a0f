/*
 * Holds the SM2 curve domain parameters as hex strings in the order p, a, b, n, Gx, Gy, parsed
 * once into BigIntegers when the class loads. The getters return either the shared BigInteger or a
 * 32-byte unsigned array. Each string is 64 hex digits, which fits the fixed 32-byte offsets used
 * by SM2Crypto's getP, getA and getB.
 */
package cfca.sm.algorithm;

import cfca.internal.tool.BigIntegerUtil;

import java.math.BigInteger;

/**
 * SM2相关系数
 */
public class SM2Util {
	/**
	 * 椭圆曲线P、A、B、N、Gx、Gy
	 */
	public static String[] sm2_param = new String[] {
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" };
	/**
	 * P：表示确定域的狭义切Fp的阶数，它是个素数
	 */
	private static BigInteger p = new BigInteger(sm2_param[0], 16);
	/**
	 * A、B：确定椭圆方程的两个系数
	 */
	private static BigInteger a = new BigInteger(sm2_param[1], 16);
	private static BigInteger b = new BigInteger(sm2_param[2], 16);
	/**
	 * N：基点G的阶，它是个素数
	 */
	private static BigInteger n = new BigInteger(sm2_param[3], 16);
	/**
	 * Gx、Gy：基点G的坐标
	 */
	private static BigInteger Gx = new BigInteger(sm2_param[4], 16);
	/**
	 * Each field reads a fixed index of sm2_param, so reordering that array would silently swap
	 * curve parameters.
	 */
	private static BigInteger Gy = new BigInteger(sm2_param[5], 16);

	/**
	 * 获取基点的x坐标转化为整数
	 * 
	 * @return 基点的x坐标转化为整数
	 */
	public static BigInteger getBigIntegerGx() {
		// BigInteger is immutable, so handing out the shared instance cannot change the stored
		// value.
		return Gx;
	}

	/**
	 * 获取基点的y坐标转化为整数
	 * 
	 * @return 基点的y坐标转化为整数
	 */
	public static BigInteger getBigIntegerGy() {
		return Gy;
	}

	/**
	 * 素数转化为字节数组
	 * 
	 * @return 素数转化为字节数组
	 */
	public static byte[] getP() {
		// Encoding to exactly 32 bytes keeps the array width stable even when leading bytes of the
		// value are zero.
		return BigIntegerUtil.asUnsigned32ByteArray(p);
	}

	/**
	 * a系数转化为字节数组
	 * 
	 * @return a系数转化为字节数组
	 */
	public static byte[] getA() {
		return BigIntegerUtil.asUnsigned32ByteArray(a);
	}

	/**
	 * b系数转化为字节数组
	 * 
	 * @return b系数转化为字节数组
	 */
	public static byte[] getB() {
		return BigIntegerUtil.asUnsigned32ByteArray(b);
	}

	/**
	 * 基点阶素数转化为字节数组
	 * 
	 * @return 基点阶素数转化为字节数组
	 */
	public static byte[] getN() {
		return BigIntegerUtil.asUnsigned32ByteArray(n);
	}

	/**
	 * 基点x坐标转化为字节数组
	 * 
	 * @return 基点x坐标转化为字节数组
	 */
	public static byte[] getGx() {
		return BigIntegerUtil.asUnsigned32ByteArray(Gx);
	}

	/**
	 * 基点y坐标转化为字节数组
	 * 
	 * @return 基点y坐标转化为字节数组
	 */
	public static byte[] getGy() {
		return BigIntegerUtil.asUnsigned32ByteArray(Gy);
	}
}
