/*
 * Models SM2 signed-and-enveloped data as an ASN.1 object. The constructor stores seven fields,
 * and toASN1Primitive writes them in the order shown in the class comment. The two optional sets
 * are written only when they are non-null. Each is given its own implicit context tag, so a reader
 * can tell them apart by tag number.
 */
package com.seltavo.tool;

import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1Object;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.BERSequence;
import cfca.org.bouncycastle.asn1.DERTaggedObject;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * SM2 signed-and-enveloped data:
 * SEQUENCE { version, recipientInfos, digestAlgorithms, encryptedContentInfo,
 * certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos }
 */
public class SEData extends ASN1Object {
	private ASN1Integer version;
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private EncryptedContentInfo encryptedContentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	public SEData(ASN1Integer version, ASN1Set recipientInfos, ASN1Set digestAlgorithms,
			EncryptedContentInfo encryptedContentInfo, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
		this.version = version;
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(recipientInfos);
		v.add(digestAlgorithms);
		v.add(encryptedContentInfo);
		if (certificates != null) {
			// false makes the tag IMPLICIT: [0] replaces the SET tag instead of wrapping it.
			v.add(new DERTaggedObject(false, 0, certificates));
		}
		if (crls != null) {
			v.add(new DERTaggedObject(false, 1, crls));
		}
		v.add(signerInfos);
		// BERSequence rather than DERSequence: the outer layer is BER, while the components keep
		// their own encodings.
		return new BERSequence(v);
	}
}
