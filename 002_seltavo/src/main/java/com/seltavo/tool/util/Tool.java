package com.seltavo.tool.util;

import java.io.IOException;
import java.util.Date;

import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.asn1.DERSet;
import cfca.org.bouncycastle.asn1.cms.Attribute;
import cfca.org.bouncycastle.asn1.cms.CMSAttributes;
import cfca.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.org.bouncycastle.asn1.cms.SignerIdentifier;
import cfca.org.bouncycastle.asn1.cms.SignerInfo;
import cfca.org.bouncycastle.asn1.cms.Time;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.x509.certificate.X509Cert;

public class Tool {

	/**
	 * The symmetric key SM2-encrypted for cert, the recipient named by the certificate's subject key
	 * identifier, as SM2EnvelopeUtil does.
	 */
	public static RecipientInfo toRecipientInfo(X509Cert cert, byte[] key) throws Exception {
		byte[] encryptedKey = SM2SymmetricCryptoUtil.sm2Encrypt(true, cert.getPublicKey(), key);
		SubjectKeyIdentifier sid = cert.getSubjectKeyIdentifier();
		// Without a subject key identifier there is nothing to name the recipient by, so no
		// envelope can be built.
		if (sid == null) {
			throw new Exception("the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
		}
		// SM2 key encryption with NULL parameters.
		AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_pubKey_encrypt, new DERNull());
		// The recipient is named by key identifier, the [0] choice, not by issuer and serial.
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
				new RecipientIdentifier(new DEROctetString(sid.getKeyIdentifier())), keyEncAlg,
				new DEROctetString(encryptedKey));
		return new RecipientInfo(ktr);
	}

	/**
	 * 64-byte r||s to DER SEQUENCE { INTEGER r, INTEGER s }.
	 */
	public static byte[] rsToASN1(byte[] rs) throws IOException {
		return SM2SignUtil.rsToDER(rs);
	}

	/**
	 * DER SEQUENCE { INTEGER r, INTEGER s } to 64-byte r||s.
	 */
	public static byte[] asn1ToRS(byte[] der) {
		return SM2SignUtil.derToRS(der);
	}

	/**
	 * A SET of one SignerInfo of signerCert: SM3, the signing time as an authenticated attribute,
	 * SM2 signature, the (encrypted) signature value.
	 */
	public static ASN1Set getSM2SignInfo(byte[] encryptedDigest, X509Cert signerCert) {
		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
		AlgorithmIdentifier signAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_sign, new DERNull());
		// The clock at call time, so two calls with the same input give different SignerInfos.
		Attribute signingTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
		// The signer is named by issuer and serial. The single attribute goes in the authenticated
		// slot, and the unauthenticated attributes are null and left out.
		SignerInfo signerInfo = new SignerInfo(
				new SignerIdentifier(new IssuerAndSerialNumber(signerCert.getCertStructure())), digestAlg,
				new DERSet(signingTime), signAlg, new DEROctetString(encryptedDigest), null);
		return new DERSet(signerInfo);
	}
}
