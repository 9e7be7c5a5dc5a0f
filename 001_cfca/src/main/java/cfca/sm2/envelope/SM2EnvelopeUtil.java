/*
 * Builds and opens digital envelopes using SM2 and SM4. A fresh random symmetric key encrypts the
 * content, and that key is SM2-encrypted once per recipient certificate and stored in a
 * KeyTransRecipientInfo keyed by the certificate's subject key identifier. Messages are encrypted
 * in memory, DER-encoded and returned Base64-encoded, while files are handed to
 * SM2EncryptedInputStream and written through a DEROutputStream. Opening a file parses it with
 * EnvelopFileParser, finds the recipient entry for the given certificate, SM2-decrypts the key
 * with the private key, and decrypts the content block by block into the output file.
 */
package cfca.sm2.envelope;

import cfca.asn1.parser.ASN1Node;
import cfca.asn1.parser.BigFileDecrypt;
import cfca.asn1.parser.EnvelopFileParser;
import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.Mechanism_Inside;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.BEROctetString;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.asn1.DEROutputStream;
import cfca.org.bouncycastle.asn1.DERSet;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sm.algorithm.SM4Engine;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.cipher.lib.JNISoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

public class SM2EnvelopeUtil {

	/**
	 * Passes a null session, so both key wrapping and content encryption take the non-JNI path.
	 */
	public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts) throws Exception {
		envelopeFile_Session(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, null);
	}

	public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session) throws Exception {
		envelopeFile_Session(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, session);
	}

	private static final void envelopeFile_Session(String sourceFilePath, String encryptedFilePath,
		String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		// Each call draws a new key and IV, so enveloping the same file twice gives different
		// output.
		byte[] key = SM2SymmetricCryptoUtil.generateSecretKey();
		byte[] iv = SM2SymmetricCryptoUtil.generateIV();

		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		// Every recipient wraps the same key; an empty array produces an envelope whose recipient
		// set is empty.
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(toRecipientInfo(receiverCerts[i], key, session));
		}

		Mechanism_Inside contentEncryptionAlg;
		// The match is case-sensitive, so "SM4/CBC/PKCS7Padding" gets a CBCParam holding the IV,
		// while a name without "CBC" gets no parameter.
		if (symmetricAlgorithm.indexOf("CBC") != -1) {
			CBCParam cbc = new CBCParam();
			cbc.setIv(iv);
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm, cbc);
		} else {
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
		}

		ASN1ObjectIdentifier tOID = PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithm);
		AlgorithmIdentifier algId = getAlgorithmIdentifier(contentEncryptionAlg, tOID);

		boolean useJNIFlag = false;
		// Only a JNISoftLib session selects the JNI cipher; any other session, or null, leaves the
		// flag false.
		if (session != null && session instanceof JNISoftLib) {
			useJNIFlag = true;
		}

		// The source is passed as a File rather than a byte array, so the plaintext is not loaded
		// into memory here as envelopeMessage does.
		SM2EncryptedInputStream encryptStream = new SM2EncryptedInputStream(useJNIFlag, new File(sourceFilePath), key,
				contentEncryptionAlg);

		SM2EncryptedContentInfo sm2Eci = new SM2EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data, algId,
				encryptStream);

		// The version and unprotected attributes are passed as null, and recipientInfos is wrapped
		// as a DER SET.
		SM2EnvelopedData enData = new SM2EnvelopedData(null, new DERSet(recipientInfos), sm2Eci, null);

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);

		// If the file already exists, FileOutputStream truncates it, so earlier content is
		// replaced rather than appended to.
		File f = new File(encryptedFilePath);
		if (!f.exists()) {
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(f);
		DEROutputStream dos = new DEROutputStream(fos);
		// The finally block closes the output stream even when encoding the content throws.
		try {
			dos.writeObject(contentInfo);
		} finally {
			dos.close();
		}
	}

	/**
	 * 打开加密文件
	 * 
	 * @param encryptedFilePath 加密文件的路径
	 * @param plainTextFilePath
	 * @param privateKey
	 * @param recipientCert
	 * @throws Exception
	 */
	public static final void openEnvelopedFile(String encryptedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert) throws Exception {
		EnvelopFileParser parser = new EnvelopFileParser(new File(encryptedFilePath));// 解析加密文件
		// parser() must run before the getters, which return the recipient SET node and the
		// encrypted-content node it located.
		parser.parser();
		ASN1Node receiver_node = parser.getReceiver_node();
		ASN1Node encrypted_node = parser.getEncrypted_node();
		openEnvelopFile_ASN1Node(receiver_node, encrypted_node, privateKey, recipientCert, plainTextFilePath);
	}

	/**
	 * Returns true when the recipient identifier equals the certificate's subject key identifier
	 * as an OCTET STRING, or equals its issuer and serial number pair, so envelopes using either
	 * form of identifier can be matched.
	 */
	private static boolean hasRecipent_file(KeyTransRecipientInfo inf, byte[] subjectPubKeyID, X500Name recipientIssuer,
			BigInteger recipientSN) {
		RecipientIdentifier id = inf.getRecipientIdentifier();
		DEROctetString oct = new DEROctetString(subjectPubKeyID);
		IssuerAndSerialNumber issu = new IssuerAndSerialNumber(recipientIssuer, recipientSN);
		if (id.getId().toASN1Primitive().equals(oct)
				|| id.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
			return true;
		} else {
			return false;
		}
	}

	private static void openEnvelopFile_ASN1Node(ASN1Node receiver_node, ASN1Node encrypted_node,
			PrivateKey privateKey, X509Cert recipientCert, String plainTextFilePath) throws Exception {
		FileOutputStream fos = null;
		try {
			// 解密
			X500Name recipientIssuer = recipientCert.getIssuerX500Name();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier().getKeyIdentifier();

			// The receiver node holds the encoded SET of RecipientInfo entries.
			ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());

			int len = receivers.size();
			ASN1OctetString encryptKey = null;
			AlgorithmIdentifier algId = null;
			// Only key-transport entries are checked, and the first one that matches wins; other
			// recipient types are skipped.
			for (int i = 0; i < len; i++) {
				RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
				if (recip.getInfo() instanceof KeyTransRecipientInfo) {
					KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
					if (hasRecipent_file(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
						encryptKey = inf.getEncryptedKey();// 加密的对称密钥
						algId = inf.getKeyEncryptionAlgorithm();
						break;
					}
				}
			}
			// 解析后的对称密码，需要证书对应的私钥去解密
			if (encryptKey != null && algId != null) { // 解密SM2
				// Passing false makes this call decrypt the wrapped key with the private key.
				byte[] symmetricKey = SM2SymmetricCryptoUtil.sm2Encrypt(false, privateKey, encryptKey.getOctets());
				// Child 1 of the encrypted-content node is the content-encryption
				// AlgorithmIdentifier, and child 2 is the ciphertext.
				ASN1Node symmetric_encrypted = encrypted_node.childNodes.get(1);
				byte[] symmetricAlg_byte = symmetric_encrypted.getData();
				AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier
						.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));

				// The OID is mapped back to a mechanism name; for CBC the IV is read from the
				// OCTET STRING parameter that getAlgorithmIdentifier wrote.
				String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
				Mechanism_Inside mechanism = null;
				if (encryptionAlgStr.indexOf("CBC") != -1) {
					DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();

					CBCParam cbcParam = new CBCParam();
					byte[] iv = doct.getOctets();
					cbcParam.setIv(iv);
					if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
						mechanism = new Mechanism_Inside("SM4/CBC/PKCS7Padding", cbcParam);
					}
				} else if (encryptionAlgStr.indexOf("ECB") != -1) {
					mechanism = new Mechanism_Inside("SM4/ECB/PKCS7Padding");
				} else {
					// Any name containing neither CBC nor ECB is rejected with error code 850629.
					throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:" + encryptionAlgStr);
				}

				// after get the symmetricKey ,decrypt the file content
				File f = new File(plainTextFilePath);
				if (!f.exists()) {
					f.createNewFile();
				}
				fos = new FileOutputStream(f);
				ASN1Node file_encrypted = encrypted_node.childNodes.get(2);
				// When the ciphertext node has exactly one child, that child is decrypted instead,
				// unwrapping one level of nesting.
				if (file_encrypted.childNodes.size() == 1) {
					file_encrypted = file_encrypted.childNodes.get(0);
				}
				BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new SM4Engine(), (CBCParam) mechanism.getParam(),
						file_encrypted, fos);
				// Returning here skips the "can not find the receiver" exception below.
				return;
			}
			// Reached when no recipient entry matched the certificate, so no key could be
			// recovered.
			throw new Exception("can not find the receiver!!!");
		} finally {
			// Closes the plaintext file on both the success and failure paths, but only if it was
			// opened.
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Passes a null session, then Base64-encodes the DER bytes built by envelopMessage_None64.
	 */
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm,
			X509Cert[] receiverCerts) throws Exception {
		byte[] none64 = envelopMessage_None64(sourceData, symmetricAlgorithm, receiverCerts, null);
		return Base64.encode(none64);
	}

	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session) throws Exception {
		byte[] none64 = envelopMessage_None64(sourceData, symmetricAlgorithm, receiverCerts, session);
		return Base64.encode(none64);
	}

	/**
	 * Runs the same key, recipient and mechanism steps as the file path, but encrypts all of
	 * sourceData in memory before encoding.
	 */
	private static byte[] envelopMessage_None64(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
		Session session) throws Exception {
		// 生成密钥
		byte[] key = SM2SymmetricCryptoUtil.generateSecretKey();
		byte[] iv = SM2SymmetricCryptoUtil.generateIV();

		// 对称密钥使用每个接收者证书的公钥加密，只有对应的私钥才可以解密
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(toRecipientInfo(receiverCerts[i], key, session));
		}

		// 1.加密参数
		Mechanism_Inside contentEncryptionAlg;
		if (symmetricAlgorithm.indexOf("CBC") != -1) {
			CBCParam cbc = new CBCParam();
			cbc.setIv(iv);
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm, cbc);
		} else {
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
		}

		boolean useJNI = false;
		if (session != null && session instanceof JNISoftLib) {
			useJNI = true;
		}

		// 2.加密
		byte[] encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(useJNI, true, key, sourceData, contentEncryptionAlg);

		// 3.封装
		ASN1OctetString encryptOctet = new BEROctetString(encryptedData);
		// The OID is looked up by the exact algorithm string the caller passed, so the name must
		// match a key in MECH_OID.
		ASN1ObjectIdentifier tOID = PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithm);
		AlgorithmIdentifier algId = getAlgorithmIdentifier(contentEncryptionAlg, tOID);
		// The ciphertext is stored as a BER octet string under the sm2Data content type.
		EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data, algId, encryptOctet);
		// The version and unprotected attributes are null here as well, matching the file
		// envelope's structure.
		EnvelopedData enData = new EnvelopedData(null, new DERSet(recipientInfos), eci, (ASN1Set) null);
		// The DER bytes are produced from CMSEnvelopedData's structure rather than directly from
		// contentInfo.
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);

		// 4.最后方法返回
		return ASN1Parser.writeDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
	}

	/**
	 * Produces the content-encryption identifier: the mechanism OID with a NULL parameter, or, for
	 * any CBC mode, the IV as an OCTET STRING. The CBC check here ignores case, unlike the
	 * callers' checks.
	 */
	private static AlgorithmIdentifier getAlgorithmIdentifier(Mechanism_Inside contentEncryptionAlg,
			ASN1ObjectIdentifier tOID) throws PKIException {
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(tOID, new DERNull());
		if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
			Object param = contentEncryptionAlg.getParam();
			// A CBC mechanism without a parameter fails with code 850622, because no IV would be
			// recorded.
			if (param == null) {
				throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
			}
			CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();
			DEROctetString doct = new DEROctetString(cbcParam.getIv());
			algorithmIdentifier = new AlgorithmIdentifier(tOID, doct);
		}

		return algorithmIdentifier;
	}

	/**
	 * 每个用户的证书有一个唯一标识，可首先得到数字证书的SubjectKeyIdentifier扩展项的值
	 */
	private static RecipientInfo toRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session)
			throws Exception {
		// The symmetric key is SM2-encrypted with the certificate's public key, and a JNISoftLib
		// session switches this to the JNI routine.
		byte[] encryptedKey = null;
		if (session != null && session instanceof JNISoftLib) {
			encryptedKey = SM2SymmetricCryptoUtil.sm2Encrypt_JNI(true, cert.getPublicKey(), symmetricKey);// 对称密码使用证书的公钥加密
		} else {
			encryptedKey = SM2SymmetricCryptoUtil.sm2Encrypt(true, cert.getPublicKey(), symmetricKey);
		}

		ASN1OctetString encKey = new DEROctetString(encryptedKey);
		SubjectKeyIdentifier sid = cert.getSubjectKeyIdentifier();
		// The subject key identifier is the only identifier this method writes, so a certificate
		// without it cannot become a recipient.
		if (sid == null) {
			throw new Exception("the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
		}
		// The key-encryption algorithm is always the SM2 public-key encryption OID with a NULL
		// parameter.
		AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_pubKey_encrypt, new DERNull());

		// The identifier is the raw key identifier wrapped as an OCTET STRING, which is the form
		// hasRecipent_file compares against when opening a file.
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
				new RecipientIdentifier(new DEROctetString(sid.getKeyIdentifier())), keyEncAlg, encKey);

		return new RecipientInfo(ktr);
	}

}
