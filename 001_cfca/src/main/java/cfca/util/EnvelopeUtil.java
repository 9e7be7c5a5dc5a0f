/*
 * Creates and opens CMS enveloped data, choosing between SM2 and RSA handling by looking at a
 * recipient certificate. Creating an envelope for a message or a file is passed whole to
 * SM2EnvelopeUtil or RSAEnvelopeUtil. Opening an envelope starts from Base64 message bytes, or
 * from a file parsed into ASN1Node trees. The code then finds the key-transport recipient entry
 * that matches the certificate, decrypts the symmetric key through the session, maps the
 * content-encryption OID to a mechanism name and decrypts the content. A JNISoftLib session moves
 * symmetric decryption to native routines, and every public method rethrows failures as
 * PKIException.
 */
package cfca.util;

import cfca.asn1.parser.ASN1Node;
import cfca.asn1.parser.BigFileDecrypt;
import cfca.asn1.parser.EnvelopFileParser;
import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.org.bouncycastle.crypto.BlockCipher;
import cfca.org.bouncycastle.crypto.StreamCipher;
import cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.org.bouncycastle.crypto.params.KeyParameter;
import cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.rsa.envelope.RSAEnvelopeUtil;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cfca.sm.algorithm.SM4Engine;
import cfca.sm2.envelope.SM2EnvelopeUtil;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.JNISoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import cryptokit.jni.JNISymAlg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * 数字信封工具类
 *
 */

public class EnvelopeUtil {

	/**
	 * Returns true when the Base64 envelope has a key-transport recipient that matches the
	 * certificate, either by subject key identifier or by issuer and serial number. The
	 * certificate fields, including the subject key identifier, are read before the recipient set
	 * is checked for null, so a certificate without one fails even when receivers is null.
	 */
	public static boolean isRecipient(X509Cert recipientCert, byte[] envelopeData) throws PKIException {
		try {
			// The input must be Base64 text, not raw DER.
			byte[] bEnvelop = Base64.decode(envelopeData);
			CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
			ContentInfo info = cmsEnData.toASN1Structure();

			EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
			ASN1Set receivers = enData.getRecipientInfos();

			X500Name recipientIssuer = recipientCert.getIssuerX500Name();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier().getKeyIdentifier();
			if (receivers == null) {
				return false;
			}

			int len = receivers.size();
			for (int i = 0; i < len; i++) {
				RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
				// Only KeyTransRecipientInfo entries are compared, so a certificate listed under
				// any other recipient kind gives false.
				if (recip.getInfo() instanceof KeyTransRecipientInfo) {
					KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
					if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * 使用接收方证书对消息进行数字信封
	 * 
	 * @param sourceData
	 *            需要加密的消息数据
	 * @param symmetricAlgorithm
	 *            加密消息时使用的对称密钥算法
	 * @param receiverCerts
	 *            接收方证书
	 * @return 经过数字信封加密之后的消息
	 * @exception PKIException
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts)
			throws PKIException {
		try {
			// The empty-data check is inside the try, so this PKIException is caught and rethrown
			// below with the same message.
			if (sourceData == null || sourceData.length <= 0) {
				throw new PKIException("the souce data is null or empty!");
			}
			// The algorithm family comes from the first certificate alone, and the whole array
			// goes to that family's helper. An empty array fails on index 0 and comes out as
			// PKIException.
			if (CertUtil.isSM2Cert(receiverCerts[0])) {
				return SM2EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts);
			} else {
				return RSAEnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts);
			}
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * 使用接收方证书对消息数据进行数字信封
	 * 
	 * @param sourceData
	 *            需要加密的消息数据
	 * @param symmetricAlgorithm
	 *            加密消息时使用的对称密钥算法
	 * @param receiverCerts
	 *            接收方证书
	 * @param session
	 *            密码运算设备的Session
	 * @return 经过数字信封加密之后的消息
	 * @exception PKIException
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session) throws PKIException {
		try {
			if (sourceData == null || sourceData.length <= 0) {
				throw new PKIException("the souce data is null or empty!");
			}
			// The dispatch is the same as in the session-less overload, with the device session
			// passed through to the chosen helper.
			if (CertUtil.isSM2Cert(receiverCerts[0])) {
				return SM2EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session);
			} else {
				return RSAEnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session);
			}
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * 使用接收方证书对文件进行数字信封
	 * 
	 * @param sourceFilePath
	 *            需要加密的消息文件的路径
	 * @param encryptFilePath
	 *            加密后产成消息文件的路径
	 * @param symmetricAlgorithm
	 *            加密消息时使用的对称密钥算法ID
	 * @param receiverCerts
	 *            接收方证书
	 * @exception PKIException
	 */
	public static void envelopeFile(String sourceFilePath, String encryptFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts) throws PKIException {
		try {
			File srcFile = new File(sourceFilePath);
			// File.length() returns 0 for a path that does not exist, so a missing source file is
			// rejected with the same message as an empty one.
			if (srcFile.length() <= 0) {
				throw new PKIException("the souce file is null or empty!");
			}
			if (CertUtil.isSM2Cert(receiverCerts[0])) {
				SM2EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts);
			} else {
				RSAEnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts);
			}
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * 使用接收方证书对文件进行数字信封
	 * 
	 * @param sourceFilePath
	 *            需要加密的消息文件的路径
	 * @param encryptFilePath
	 *            加密后产成消息文件的路径
	 * @param symmetricAlgorithm
	 *            加密消息时使用的对称密钥算法ID
	 * @param receiverCerts
	 *            接收方证书
	 * @param session
	 *            密码运算设备的Session
	 * @exception PKIException
	 */
	public static void envelopeFile(String sourceFilePath, String encryptFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session) throws PKIException {
		try {
			File srcFile = new File(sourceFilePath);
			if (srcFile.length() <= 0) {
				throw new PKIException("the souce file is null or empty!");
			}
			// The first receiver certificate decides SM2 or RSA, as it does for messages, and the
			// session is passed through.
			if (CertUtil.isSM2Cert(receiverCerts[0])) {
				SM2EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts,
						session);
			} else {
				RSAEnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts,
						session);
			}
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * 解密数字信封文件
	 * 
	 * @param envelopedFilePath
	 *            数字信封文件的路径
	 * @param plainTextFilePath
	 *            解密成功后原文的存放路径
	 * @param privateKey
	 *            接收人的私钥
	 * @param recipientCert
	 *            接收人的证书
	 * @param session
	 *            密码运算设备的Session
	 * @exception PKIException
	 */
	public static final void openEnvelopedFile(String envelopedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert, Session session) throws PKIException {
		try {
			EnvelopFileParser parser = new EnvelopFileParser(new File(envelopedFilePath));
			// The file is parsed before its two nodes are read. These are the recipient-info set
			// and the encrypted-content structure, and both go to the node-based decryptor.
			parser.parser();
			ASN1Node receiver_node = parser.getReceiver_node();
			ASN1Node encrypted_node = parser.getEncrypted_node();
			openEnvelopFile_ASN1Node(receiver_node, encrypted_node, privateKey, recipientCert, plainTextFilePath,
					session);
		} catch (Exception e) {
			// Unlike most methods here, this keeps the underlying exception as the cause, under
			// the fixed code 850935.
			throw new PKIException("850935", "解析消息数字信封失败", e);
		}
	}

	/**
	 * 判断证书是否在信封解密接收者中
	 * 
	 * @param inf
	 *            KeyTransRecipientInfo对象
	 * @param subjectPubKeyID
	 *            解密证书的SubjectKeyIdentifier属性值
	 * @param recipientIssuer
	 *            解密证书的IssuerName属性值
	 * @param recipientSN
	 *            解密证书的SerialNumber属性值
	 * @return 布尔判断值
	 */
	private static boolean hasRecipent(KeyTransRecipientInfo inf, byte[] subjectPubKeyID, X500Name recipientIssuer,
			BigInteger recipientSN) {

		// A recipient counts as matched when its identifier's primitive form equals either an
		// octet string built from the key identifier or the IssuerAndSerialNumber built from the
		// certificate. Either form is enough.
		RecipientIdentifier id = inf.getRecipientIdentifier();
		DEROctetString oct = new DEROctetString(subjectPubKeyID);
		IssuerAndSerialNumber issu = new IssuerAndSerialNumber(recipientIssuer, recipientSN);
		if (id.getId().toASN1Primitive().equals(oct)
				|| id.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
			return true;
		}
		return false;
	}

	/**
	 * 利用ASN1Node接收方信息节点和encrypted节点对数字信封进行解密
	 * 
	 * @param receiver_node
	 *            ANS1Node对象，接收方信息节点
	 * @param encrypted_node
	 *            ASN1Node对象,节encrypted节点
	 * @param privateKey
	 *            接收人的私钥
	 * @param recipientCert
	 *            接收人的证书
	 * @param plainTextFilePath
	 *            解密成功后原文的存放路径
	 * @param session
	 *            密码运算设备的Session
	 */
	private static void openEnvelopFile_ASN1Node(ASN1Node receiver_node, ASN1Node encrypted_node,
			PrivateKey privateKey, X509Cert recipientCert, String plainTextFilePath, Session session)
			throws PKIException {
		// Both streams are declared outside the try so that the finally block can close whichever
		// ones were opened.
		BufferedOutputStream fos = null;
		RandomAccessFile raf = null;

		// The certificate type decides both the key-decryption mechanism and which
		// content-decryption branch is used further down.
		boolean isSM2Type = CertUtil.isSM2Cert(recipientCert);

		Object cipherEngine = null;
		try {
			X500Name recipientIssuer = recipientCert.getIssuerX500Name();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier().getKeyIdentifier();

			ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());
			int len = receivers.size();
			ASN1OctetString encryptKey = null;
			AlgorithmIdentifier algId = null;
			// The first matching recipient wins; any later entries for the same certificate are
			// ignored.
			for (int i = 0; i < len; i++) {
				RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
				if (recip.getInfo() instanceof KeyTransRecipientInfo) {
					KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
					if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
						encryptKey = inf.getEncryptedKey();
						algId = inf.getKeyEncryptionAlgorithm();
						break;
					}
				}
			}
			// The key-encryption algorithm read from the entry is only checked for non-null; the
			// mechanism actually used comes from the certificate type.
			if ((encryptKey == null) || (algId == null)) {
				throw new Exception("can not find the receiver!!!");
			}

			// In the encrypted-content node, child 0 is the content type, child 1 the
			// content-encryption AlgorithmIdentifier and child 2 the encrypted content.
			ASN1Node symmetric_encrypted = encrypted_node.childNodes.get(1);
			// 根据di (byte[])生成对称算法AlogorithmID对象
			byte[] symmetricAlg_byte = symmetric_encrypted.getData();
			AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier
					.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));

			// This mechanism name drives all later branching. Only the two CBC names, the two ECB
			// names and any name containing "RC4" produce a mechanism.
			String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
			Mechanism mechanism = null;

			boolean useJNIFlag = false;// 使用JNI的标志

			// Native symmetric decryption is chosen only for a JNISoftLib session; any other
			// session uses the Java engines.
			if (session != null && session instanceof JNISoftLib) {
				useJNIFlag = true;
			}

			// For example, "SM4/CBC/PKCS7Padding" contains "CBC", so its IV is taken from the
			// algorithm parameters, which must be a DER octet string.
			if (encryptionAlgStr.indexOf("CBC") != -1) {
				DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
				CBCParam cbcParam = new CBCParam();
				byte[] iv = doct.getOctets();
				cbcParam.setIv(iv);

				if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
					mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
				} else if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
					mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
				}
			} else if (encryptionAlgStr.indexOf("ECB") != -1) {
				// ECB模式
				if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
					// ECB mechanisms are built without a CBCParam; the chunked DESede path below
					// reads a null parameter as ECB.
					mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
				} else if (encryptionAlgStr.equals("SM4/ECB/PKCS7Padding")) {
					mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
				}
			} else if (encryptionAlgStr.indexOf("RC4") != -1) {
				mechanism = new Mechanism("RC4");
			}

			// A CBC or ECB name for some other cipher falls through both branches and is rejected
			// here.
			if (mechanism == null) {
				throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:" + encryptionAlgStr);
			}

			Mechanism keyEncryptionAlg = null;
			if (isSM2Type) {
				keyEncryptionAlg = new Mechanism("SM2");
			} else {
				keyEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
			}
			// 使用私钥解密数字信封得到对称密钥
			byte[] symmetricKey = session.decrypt(keyEncryptionAlg, privateKey, encryptKey.getOctets());

			File f = new File(plainTextFilePath);
			if (!f.exists()) {
				// FileOutputStream truncates an existing file, so earlier content at the plaintext
				// path is replaced.
				f.createNewFile();
			}
			fos = new BufferedOutputStream(new FileOutputStream(f), GlobalVariable.BIG_FILE_BUFFER);

			// The encrypted content is either one node, a wrapper with one child, or several chunk
			// nodes.
			ASN1Node file_encrypted = encrypted_node.childNodes.get(2);

			if (isSM2Type) {
				// A single wrapped child is unwrapped so that the helper gets the content node
				// itself.
				if (file_encrypted.childNodes.size() == 1) {
					file_encrypted = file_encrypted.childNodes.get(0);
				}

				// Native decryption is used only for SM4 CBC; SM4 ECB under a JNISoftLib session
				// still goes through the Java SM4Engine.
				if (useJNIFlag && encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
					BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_ChinaSM4_CBC, symmetricKey,
							(CBCParam) mechanism.getParam(), file_encrypted, fos);
				} else {
					cipherEngine = new SM4Engine();

					BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, (BlockCipher) cipherEngine,
							(CBCParam) mechanism.getParam(), file_encrypted, fos);
				}
			} else {
				// With fewer than two children the content is handled in one piece; with zero
				// children the node itself holds the ciphertext.
				if (file_encrypted.childNodes.size() < 2) {// 单片处理
					if (file_encrypted.childNodes.size() == 1) {
						file_encrypted = file_encrypted.childNodes.get(0);
					}

					if (mechanism.getMechanismType().equals("RC4")) {// RC4模式
						if (useJNIFlag) {
							BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_rc4, symmetricKey, null, file_encrypted,
									fos);
						} else {
							cipherEngine = new RC4Engine();
							// The engine and raw key are passed together here, whereas the chunked
							// RC4 branch initialises its engine before the call.
							BigFileDecrypt.bigFileRC4Decrypt((StreamCipher) cipherEngine, symmetricKey, file_encrypted,
									fos);
						}

					} else {// DESede的情况

						if (useJNIFlag) {
							// Only the two DESede names map to native identifiers. Any other name
							// reaching this branch under JNI, such as an SM4 name with an RSA
							// certificate, is rejected.
							if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
								BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_cbc, symmetricKey,
										(CBCParam) mechanism.getParam(), file_encrypted, fos);
							} else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
								BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_ecb, symmetricKey, null,
										file_encrypted, fos);
							} else {
								throw new PKIException("do not support this algorithm:" + encryptionAlgStr);
							}
						} else {
							cipherEngine = new DESedeEngine();

							// The uninitialised DESede engine goes with the key and the CBCParam
							// from the mechanism, which is null for ECB.
							BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, (BlockCipher) cipherEngine,
									(CBCParam) mechanism.getParam(), file_encrypted, fos);
						}
					}

				} else {// 分片处理
					if (mechanism.getMechanismType().equals("RC4")) {// RC4模式的分片处理
						// In chunked mode the helper reads chunk bytes through a RandomAccessFile
						// on the node's backing file. It is opened here so that the finally block
						// closes it.
						raf = new RandomAccessFile(file_encrypted.f, "r");

						if (useJNIFlag) {
							BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_rc4, symmetricKey, null, file_encrypted,
									fos, raf);
						} else {
							StreamCipher rc4 = new RC4Engine();
							KeyParameter keyParam = new KeyParameter(symmetricKey);
							// init(false, …) sets the RC4 engine to decrypt before any chunk is
							// processed.
							rc4.init(false, keyParam);
							BigFileDecrypt.bigFileRC4Decrypt(rc4, file_encrypted, fos, raf);
						}
					} else {// DESede的情况
						raf = new RandomAccessFile(file_encrypted.f, "r");
						if (useJNIFlag) {

							if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
								BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_cbc, symmetricKey,
										(CBCParam) mechanism.getParam(), file_encrypted, fos, raf);
							} else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
								BigFileDecrypt.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_ecb, symmetricKey, null,
										file_encrypted, fos, raf);
							} else {
								throw new PKIException("do not support this algorithm:" + encryptionAlgStr);
							}
						} else {

							cipherEngine = new DESedeEngine();
							PaddedBufferedBlockCipher cipher = null;

							CBCParam param = (CBCParam) mechanism.getParam();
							// A null parameter means the mechanism was built in the ECB branch, so
							// no IV is applied.
							if (param == null) {// ECB模式
								cipher = new PaddedBufferedBlockCipher((BlockCipher) cipherEngine, new PKCS7Padding());
								KeyParameter params = new KeyParameter(symmetricKey);
								cipher.init(false, params);

							} else {// CBC模式
								// CBC mode wraps the engine in CBCBlockCipher and binds the IV
								// from the algorithm parameters together with the key; PKCS7
								// padding is removed at the end.
								cipher = new PaddedBufferedBlockCipher(
										new CBCBlockCipher((BlockCipher) cipherEngine), new PKCS7Padding());
								ParametersWithIV params = new ParametersWithIV(new KeyParameter(symmetricKey),
										param.getIv());
								cipher.init(false, params);

							}
							// The cipher is fully configured here, so the helper only streams
							// chunks through it and writes to fos.
							BigFileDecrypt.bigFileBlockDecrypt(cipher, file_encrypted, fos, raf);
						}
					}
				}
			}
		} catch (Exception e) {
			// Only the message is kept here; openEnvelopedFile wraps this again under code 850935
			// with this exception as the cause.
			throw new PKIException(e.getMessage());
		} finally {
			// raf is closed before fos. A failed close throws from the finally block, and that
			// exception takes the place of any exception already propagating.
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					throw new PKIException(e.getMessage());
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					throw new PKIException(e.getMessage());
				}
			}
		}
	}

	/**
	 * 解密数字信封数据，恢复原文
	 * 
	 * @param cmsEnvelopedData
	 *            数字信封数据
	 * @param privateKey
	 *            接收人的私钥,
	 * @param recipientCert
	 *            接收人的证书
	 * @param session
	 *            密码运算设备的Session
	 * @return 原文
	 * @throws PKIException
	 */
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
			X509Cert recipientCert, Session session) throws PKIException {
		// Follows the same recipient lookup and mechanism mapping as the file path, but the whole
		// envelope and ciphertext are held in memory.
		try {
			boolean isSM2Type = CertUtil.isSM2Cert(recipientCert);

			// The envelope must be Base64 text; it is decoded before CMS parsing.
			byte[] bEnvelop = Base64.decode(cmsEnvelopedData);
			CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
			ContentInfo info = cmsEnData.toASN1Structure();

			EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
			ASN1Set receivers = enData.getRecipientInfos();

			X500Name recipientIssuer = recipientCert.getIssuerX500Name();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier().getKeyIdentifier();
			// A missing recipient set is an error here, while isRecipient just returns false in
			// that case.
			if (receivers == null) {
				throw new PKIException("the receiver is null!!!");
			}

			ASN1OctetString encryptKey = null;
			AlgorithmIdentifier algId = null;
			int len = receivers.size();
			// The first KeyTransRecipientInfo that matches by key identifier or by issuer and
			// serial supplies the encrypted key.
			for (int i = 0; i < len; i++) {
				RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
				if (recip.getInfo() instanceof KeyTransRecipientInfo) {
					KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
					if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
						encryptKey = inf.getEncryptedKey();
						algId = inf.getKeyEncryptionAlgorithm();
						break;
					}
				}
			}
			if ((encryptKey == null) || (algId == null)) {
				throw new PKIException("can not find the receiver!!!");
			}

			Mechanism keyEncryptionAlg = null;
			// The key-decryption mechanism comes from the certificate type; the algorithm named in
			// the recipient entry is not consulted.
			if (isSM2Type) {
				keyEncryptionAlg = new Mechanism("SM2");
			} else {
				keyEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
			}
			// 使用私钥解密数字信封得到对称密钥
			byte[] symmetricKey = session.decrypt(keyEncryptionAlg, privateKey, encryptKey.getOctets());

			// Ciphertext and content-encryption algorithm come from the EncryptedContentInfo of
			// the parsed structure, not from ASN1Node children.
			EncryptedContentInfo data = enData.getEncryptedContentInfo();
			ASN1OctetString os = data.getEncryptedContent();
			AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();

			String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());

			Mechanism mechanism = null;
			// The IV is read only for names containing "CBC". ECB and RC4 mechanisms carry no
			// parameter.
			if (encryptionAlgStr.indexOf("CBC") != -1) {
				DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();

				CBCParam cbcParam = new CBCParam();
				byte[] iv = doct.getOctets();
				cbcParam.setIv(iv);

				if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
					mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
				} else if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
					mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
				}
			} else if (encryptionAlgStr.indexOf("ECB") != -1) {
				// ECB模式
				if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
					mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
				} else if (encryptionAlgStr.equals("SM4/ECB/PKCS7Padding")) {
					mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
				}
			} else if (encryptionAlgStr.indexOf("RC4") != -1) {
				mechanism = new Mechanism("RC4");
			}
			if (mechanism == null) {
				throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:" + encryptionAlgStr);
			}

			boolean useJNI = false;
			if (session != null && session instanceof JNISoftLib) {
				useJNI = true;
			}
			byte[] sourceData = null;
			// Symmetric decryption goes to the SM2 or RSA helper according to the certificate
			// type. It receives the JNI choice, the recovered key, all ciphertext octets and the
			// mechanism.
			if (isSM2Type) {
				sourceData = SM2SymmetricCryptoUtil.cryptoUtil(useJNI, false, symmetricKey, os.getOctets(), mechanism);
			} else {
				sourceData = RSASymmetricCryptoUtil.cryptoUtil(useJNI, false, symmetricKey, os.getOctets(), mechanism);
			}
			return sourceData;
		} catch (Exception e) {
			// The cause is kept under code 850935, so failures from key lookup, key decryption and
			// content decryption all surface with the same code.
			throw new PKIException("850935", "解析消息数字信封失败", e);
		}
	}
}
