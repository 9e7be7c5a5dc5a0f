/*
 * Loads private keys from PKCS#12, SM2 container and JKS sources, generates key pairs and
 * symmetric keys through a caller-supplied Session, and builds SM2 key objects from raw big-endian
 * byte arrays. The PFX and SM2 loaders accept a file path, a stream or a byte array, and the JKS
 * loaders a path or a stream; each overload runs the same parse-then-decrypt steps on input from a
 * different source. The SM2 and JKS loaders wrap any failure in a PKIException that keeps only the
 * cause's message, while the key-pair generators swallow errors and return null. The two SM2
 * builders rebuild the curve domain from SM2Util.sm2_param on every call, and getSM2PrivateKey
 * reuses getSM2PublicKey to attach an optional public key.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.InitKeyStore;
import cfca.internal.tool.PKCS12;
import cfca.org.bouncycastle.asn1.ASN1InputStream;
import cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.org.bouncycastle.math.ec.ECCurve;
import cfca.org.bouncycastle.math.ec.ECFieldElement;
import cfca.org.bouncycastle.math.ec.ECPoint;
import cfca.sm.algorithm.SM2Pfx;
import cfca.sm.algorithm.SM2Util;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;

public class KeyUtil {

    /**
     * PFX文件提取私钥.
     * <p>
     * 根据PFX数据流提取私钥
     *
     * @param inputStream PFX数据流
     * @param pfxPWD      PFX文件密码
     * @return PrivateKey   PFX中的私钥
     * @throws PKIException 解析或解密失败
     */

    public static PrivateKey getPrivateKeyFromPFX(InputStream inputStream, String pfxPWD) throws PKIException {
        // Order matters: load parses the container, decrypt then unlocks it with the password, and
        // getPrivateKey is read only after decryption. A null pfxPWD fails at toCharArray with a
        // NullPointerException before anything is decrypted.
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(inputStream);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getPrivateKey();
    }

    /**
     * Same load, decrypt, extract sequence as the stream overload, except that PKCS12 reads the
     * file at pfxPath itself.
     */
    public static PrivateKey getPrivateKeyFromPFX(String pfxPath, String pfxPWD) throws PKIException {
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxPath);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getPrivateKey();
    }

    /**
     * Same load, decrypt, extract sequence for PFX bytes already in memory.
     */
    public static PrivateKey getPrivateKeyFromPFX(byte[] pfxData, String pfxPWD) throws PKIException {
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxData);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getPrivateKey();
    }


    /**
     * SM2文件提取私钥.
     * <p>
     * 根据SM2文件提取私钥
     *
     * @param sm2Path SM2文件路径
     * @param sm2PWD  SM2文件密码
     * @return SM2PrivateKey   SM2文件中的私钥
     * @throws PKIException 文件读取、解析或解密失败
     */
    public static SM2PrivateKey getPrivateKeyFromSM2(String sm2Path, String sm2PWD) throws PKIException {
        // Declared outside the try so that the finally block can close it; it stays null if the
        // failure happens before parsing starts, and then nothing is closed there.
        ASN1InputStream ais = null;
        try {
            FileInputStream fis = new FileInputStream(sm2Path);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            // The file stream is closed before decoding begins, so the finally block deals only
            // with the ASN.1 stream.
            fis.close();
            // The content may be Base64 text rather than binary DER; when ASN1Parser detects
            // Base64, the bytes pass through convertBase64 and then Base64.decode so that the
            // ASN.1 parser receives binary data.
            boolean isB64 = ASN1Parser.isBase64Encode(data);
            if (isB64) {
                data = ASN1Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ais = new ASN1InputStream(bis);
            // Only the first ASN.1 object in the data is read and interpreted as an SM2Pfx
            // structure; any bytes after it are not read.
            SM2Pfx sm2Pfx = SM2Pfx.getInstance(ais.readObject());

            // The password is applied inside SM2Pfx.getPrivateKey; any exception from parsing or
            // decrypting reaches the catch below and becomes a PKIException carrying only the
            // original message, without the original exception type or stack.
            return sm2Pfx.getPrivateKey(sm2PWD);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        } finally {
            if (ais != null) {
                try {
                    ais.close();
                } catch (IOException e) {
                    // Throwing from finally replaces whatever the try block returned or threw, so
                    // a close failure turns even a successful load into a PKIException.
                    throw new PKIException(e.getMessage());
                }
            }
        }

    }
	public static SM2PrivateKey getPrivateKeyFromSM2(InputStream is, String sm2PWD) throws PKIException {
		ASN1InputStream ais = null;
		try {
			// readAllBytes needs Java 9 or later. The caller's stream is closed here even on
			// success, so the caller cannot reuse it afterwards.
			byte[] data = is.readAllBytes();
			is.close();
			boolean isB64 = ASN1Parser.isBase64Encode(data);
			if (isB64) {
				data = ASN1Parser.convertBase64(data);
				data = Base64.decode(data);
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ais = new ASN1InputStream(bis);
			SM2Pfx sm2Pfx = SM2Pfx.getInstance(ais.readObject());
			return sm2Pfx.getPrivateKey(sm2PWD);
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		} finally {
			if (ais != null) {
				try {
					ais.close();
				} catch (IOException e) {
					throw new PKIException(e.getMessage());
				}
			}
		}

	}
    /**
     * Same detect, decode, parse and decrypt path as the file overload but with no I/O, so only
     * the ASN.1 stream needs closing.
     */
    public static SM2PrivateKey getPrivateKeyFromSM2(byte[] sm2Data, String sm2PWD) throws PKIException {
        ASN1InputStream ais = null;
        try {
            boolean isB64 = ASN1Parser.isBase64Encode(sm2Data);
            if (isB64) {
                sm2Data = ASN1Parser.convertBase64(sm2Data);
                sm2Data = Base64.decode(sm2Data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(sm2Data);
            ais = new ASN1InputStream(bis);
            SM2Pfx sm2Pfx = SM2Pfx.getInstance(ais.readObject());
            return sm2Pfx.getPrivateKey(sm2PWD);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        } finally {
            if (ais != null) {
                try {
                    ais.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage());
                }
            }
        }

    }



    public static PrivateKey getPrivateKeyFromJKS(String jksFilePath, String jksPWD, String alias) throws PKIException {
        try {
            // InitKeyStore opens the store with jksPWD, and the same password is then used as the
            // entry's key password, so an entry whose key password differs from the store password
            // fails to recover. An alias that is absent makes getKey return null, and null is
            // returned; an alias holding a non-private key fails the cast, and that failure is
            // wrapped in a PKIException.
            KeyStore ks = InitKeyStore.initJKSKeyStore(jksFilePath, jksPWD);
            char[] password = jksPWD.toCharArray();
            return (PrivateKey) ks.getKey(alias, password);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    public static PrivateKey getPrivateKeyFromJKS(InputStream is, String jksPWD, String alias) throws PKIException {
        try {
            // Same lookup as the path overload, with the store read from the caller's stream.
            KeyStore ks = InitKeyStore.initJKSKeyStore(is, jksPWD);
            char[] password = jksPWD.toCharArray();
            return (PrivateKey) ks.getKey(alias, password);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 随机生成RSA密钥对.
     * <p>
     * 随机生成RSA密钥对
     *
     * @param mechanism     密钥生成机制
     * @param keyLength     密钥长度
     * @param session       session连接句柄
     * @return 密钥对，生成失败时返回null
     */

    public static KeyPair generateRSAKeyPair(Mechanism mechanism, int keyLength, Session session) {
        try {
            // Any exception from the session, including a bad mechanism or key length, is
            // discarded; the caller gets null and no cause.
            return session.generateKeyPair(mechanism, keyLength);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 随机生成SM2密钥对.
     * <p>
     * 随机生成SM2密钥对
     *
     * @param mechanism     密钥生成机制
     * @param session       session连接句柄
     * @return 密钥对，生成失败时返回null
     */
    public static KeyPair generateSM2KeyPair(Mechanism mechanism, Session session) {
        // The SM2 key size is fixed at 256 bits, and the caller's mechanism still selects the
        // generator.
        int keyLength = 256;
        try {
            return session.generateKeyPair(mechanism, keyLength);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 随机生成对称密钥.
     * <p>
     * 按指定机制随机生成对称密钥
     *
     * @param keyType       密钥生成机制
     * @param session       session连接句柄
     * @throws PKIException 生成密钥参数错误
     * @return Key 生成的密钥
     */

    public static Key generateKey(Mechanism keyType, Session session) throws PKIException {
        // Unlike the key-pair generators, a failure here reaches the caller as a PKIException
        // instead of a null result.
        return session.generateKey(keyType);
    }

    /**
     * SM2公钥构造.
     * <p>
     * 使用SM2算法公钥数据构造SM2公钥
     *
     * @param pubX SM2公钥x值
     * @param pubY SM2公钥Y值
     * @return SM2PublicKey 构造的公钥
     */
    public static SM2PublicKey getSM2PublicKey(byte[] pubX, byte[] pubY) {
        // The six hex strings are parsed by position: indices 0 to 2 feed ECCurve.Fp as the field
        // prime and the coefficients a and b, indices 4 and 5 give the base point coordinates, and
        // index 3 is the order passed to ECDomainParameters.
        String[] ecc_param = SM2Util.sm2_param;
        BigInteger ecc_p = new BigInteger(ecc_param[0], 16);
        BigInteger ecc_a = new BigInteger(ecc_param[1], 16);
        BigInteger ecc_b = new BigInteger(ecc_param[2], 16);
        BigInteger ecc_n = new BigInteger(ecc_param[3], 16);
        BigInteger ecc_gx = new BigInteger(ecc_param[4], 16);
        BigInteger ecc_gy = new BigInteger(ecc_param[5], 16);
        ECFieldElement ecc_gx_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gx);
        ECFieldElement ecc_gy_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gy);
        ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
        ECPoint ecc_point_g = new ECPoint.Fp(ecc_curve, ecc_gx_fieldelement, ecc_gy_fieldelement);
        ECDomainParameters ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);

        // Signum 1 reads each coordinate as an unsigned big-endian magnitude, so a leading byte of
        // 0x80 or more is not taken as negative; for example {0x80} gives 128, not -128.
        BigInteger ecc_px = new BigInteger(1, pubX);
        BigInteger ecc_py = new BigInteger(1, pubY);
        ECFieldElement ecc_px_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_px);
        ECFieldElement ecc_py_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_py);

        ECPoint pubPoint = new ECPoint.Fp(ecc_curve, ecc_px_fieldelement, ecc_py_fieldelement);
        ECPublicKeyParameters pub = new ECPublicKeyParameters(pubPoint, ecc_bc_spec);
        return new SM2PublicKey(pub);

    }


    /**
     * SM2私钥构造.
     * <p>
     * 使用SM2算法私钥数据和可选的公钥构造SM2私钥
     *
     * @param da   SM2私钥
     * @param pubX SM2公钥x值
     * @param pubY SM2公钥y值
     * @return SM2PrivateKey 构造的私钥
     */
    public static SM2PrivateKey getSM2PrivateKey(byte[] da, byte[] pubX, byte[] pubY) {
        String[] ecc_param = SM2Util.sm2_param;
        BigInteger ecc_p = new BigInteger(ecc_param[0], 16);
        BigInteger ecc_a = new BigInteger(ecc_param[1], 16);
        BigInteger ecc_b = new BigInteger(ecc_param[2], 16);
        BigInteger ecc_n = new BigInteger(ecc_param[3], 16);
        BigInteger ecc_gx = new BigInteger(ecc_param[4], 16);
        BigInteger ecc_gy = new BigInteger(ecc_param[5], 16);
        ECFieldElement ecc_gx_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gx);
        ECFieldElement ecc_gy_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gy);
        ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
        ECPoint ecc_point_g = new ECPoint.Fp(ecc_curve, ecc_gx_fieldelement, ecc_gy_fieldelement);
        ECDomainParameters ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);

        // The private scalar is read as unsigned in the same way; for example {0x01, 0x00} gives
        // 256.
        BigInteger d = new BigInteger(1, da);
        ECPrivateKeyParameters priv = new ECPrivateKeyParameters(d, ecc_bc_spec);
        SM2PrivateKey priKey = new SM2PrivateKey(priv);

        // The public key is attached only when both coordinates are given; if either is null, the
        // returned private key has no public key set.
        if ((pubX != null) && (pubY != null)) {
            SM2PublicKey pubKey = getSM2PublicKey(pubX, pubY);
            priKey.setSM2PublicKey(pubKey);
        }
        return priKey;
    }
}
