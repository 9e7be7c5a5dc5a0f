/*
 * Wraps an SM2/SM3/SM4 cryptographic toolkit to build and open signed-and-enveloped PKCS#7-style
 * messages, sign and verify data, create envelopes, and render QR code payloads. The service
 * identity (privateKey and cert) is shared state, set through setHexDString/setHexCertString or
 * the plain setters. It must be set before signing, building or opening signed-and-enveloped
 * messages; otherwise those methods throw a RuntimeException before doing any work. Produced
 * messages are returned as hex strings of DER bytes. The verify and open methods report results in
 * a map with "success" and "desc" keys instead of throwing. createQRCode chooses a payload layout
 * by compressed size, serialises it to JSON, compresses it, and returns a JSON response that
 * carries a Base64 QR image.
 */
package com.seltavo.tool;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.BigIntegerUtil;
import cfca.internal.tool.Mechanism_Inside;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1InputStream;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.BEROctetString;
import cfca.org.bouncycastle.asn1.BERSet;
import cfca.org.bouncycastle.asn1.DERInteger;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DERObjectIdentifier;
import cfca.org.bouncycastle.asn1.DERSet;
import cfca.org.bouncycastle.asn1.DERTaggedObject;
import cfca.org.bouncycastle.asn1.cms.Attribute;
import cfca.org.bouncycastle.asn1.cms.AttributeTable;
import cfca.org.bouncycastle.asn1.cms.CMSAttributes;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.org.bouncycastle.asn1.cms.SignerInfo;
import cfca.org.bouncycastle.asn1.cms.Time;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.org.bouncycastle.util.encoders.Hex;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.util.Base64;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import com.alibaba.fastjson.JSONObject;
import com.seltavo.tool.util.StringUtil;
import com.seltavo.tool.util.Tool;
import com.seltavo.tool.util.ZipUtil;
import com.seltavo.utils.ConfigUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.glxn.qrgen.QRCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BKTool {
	String type;
	String index;
	/**
	 * Reads the SIGN_TYPE and Index configuration values once, at construction time, and logs them
	 * to standard output.
	 */
	public BKTool(){
			type = ConfigUtils.getProperty("SIGN_TYPE");
			System.out.println("type:"+type);
			index = ConfigUtils.getProperty("Index");
			System.out.println("index:"+index);
	}
	private static Logger log = LoggerFactory.getLogger(BKTool.class);
	
    /**
     * Copied into the "pkg" entry of every QR payload built by createQRCode, so it may be null
     * there if never set.
     */
    private String pkg = null;

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getPkg() {
        return pkg;
    }
	/**
	 * The field is assigned before decoding, so bad hex or a bad DER certificate throws while
	 * leaving hexCertString updated and cert unchanged.
	 */
	public void setHexCertString(String hexCertString) throws Exception{

		this.hexCertString = hexCertString;
    	byte[] certData = cfca.org.bouncycastle.util.encoders.Hex.decode(this.hexCertString);
    	this.cert = new X509Cert(certData);
	}
	/**
	 * The decoded key must be at least 96 bytes (192 hex characters), or System.arraycopy throws
	 * an IndexOutOfBoundsException. Bytes past 96 are ignored.
	 */
	public void setHexDString(String hexDString){
		this.hexDString = hexDString;
		// layout: 32 bytes d, then 32 bytes x, then 32 bytes y
		byte[] dpub = cfca.org.bouncycastle.util.encoders.Hex.decode(hexDString);
    	byte[] d = new byte[32];
    	byte[] x=new byte[32];
    	byte[] y=new byte[32];
    	System.arraycopy(dpub, 0, d, 0, 32);
    	System.arraycopy(dpub, 32, x, 0, 32);
    	System.arraycopy(dpub, 64, y, 0, 32);
    	this.privateKey = KeyUtil.getSM2PrivateKey(d,x,y);
	}
	private String hexCertString = null;
	private String hexDString = null;
	public SM2PrivateKey getPrivateKey() {
		return privateKey;
	}
	public void setPrivateKey(SM2PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
	public X509Cert getCert() {
		return cert;
	}
	public void setCert(X509Cert cert) {
		this.cert = cert;
	}
	private SM2PrivateKey privateKey = null;
	private X509Cert cert = null;
	/**
	 * Expects ContentInfo{OID, [0] EXPLICIT SEQUENCE{version, recipientInfos, digestAlgorithms,
	 * encryptedContentInfo, optional [0] certificates, [1] crls, signerInfos}}, the same shape
	 * createSignedAndEnvelopedEnvelopMessage writes. The session key is recovered with SM2 and
	 * then decrypts both the content and the signature. The signature is checked against the first
	 * embedded certificate. Any parse, decrypt or verify exception becomes success=false with the
	 * exception message.
	 */
	public Map openSignedAndEnvelopedEnvelopMessage(byte[] der){
		Map<String,Object> map = new HashMap<String,Object>();
		if(this.privateKey == null || this.cert == null) throw new RuntimeException("服务证书未设置");
		Session session = new BCSoftLib();
		DERInteger version = null;
		ASN1Set recipientInfos = null;
		ASN1Set digestAlgorithms = null;
		ASN1Set certificates = null;
		ASN1Set crls = null;
		ASN1Set signerInfos = null;
		byte[] sourceData = null;
		boolean isValid = false;
		ASN1InputStream dis = new ASN1InputStream(der);
		ASN1Sequence seq=null;
		try {
			seq = ASN1Sequence.getInstance(dis.readObject());
			Enumeration e = seq.getObjects();
			// The first element is the content-type OID; reading it advances the enumeration to
			// the tagged content.
			DERObjectIdentifier oid = (DERObjectIdentifier)e.nextElement();
			DERTaggedObject to =(DERTaggedObject)e.nextElement();
			seq = ASN1Sequence.getInstance(to, true);
			e= seq.getObjects();
			version=(DERInteger)e.nextElement();
			recipientInfos=(ASN1Set) e.nextElement();
			digestAlgorithms=(ASN1Set)e.nextElement();
			EncryptedContentInfo encryptedContentInfo=EncryptedContentInfo.getInstance(e.nextElement());
			// Tagged elements are sorted by tag number, and tags other than 0 and 1 are skipped.
			// Any untagged element is taken as signerInfos, so if several appear the last one
			// wins.
			while(e.hasMoreElements()){
				Object obj = e.nextElement();
				if(obj instanceof DERTaggedObject){
					DERTaggedObject tagged = (DERTaggedObject)obj;
					switch(tagged.getTagNo()){
					case 0:certificates=ASN1Set.getInstance(tagged, false);break;
					case 1:crls=ASN1Set.getInstance(tagged, false);;break;
					default :break;
					}
				}
				else{
					signerInfos=(ASN1Set) obj;
				}
			}

			// Only the first recipient, the first certificate and the first signer are used; an
			// empty set throws and is reported through the catch.
			RecipientInfo recip = RecipientInfo.getInstance(recipientInfos.getObjectAt(0));
			KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
			ASN1OctetString encryptKey = inf.getEncryptedKey();
			Mechanism mechanism = new Mechanism("SM2");
			byte[] symmetricKey = session.decrypt(mechanism, this.privateKey, encryptKey.getOctets());
			ASN1OctetString os = encryptedContentInfo.getEncryptedContent();
			mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
			// The second flag is false here and true where createSignedAndEnvelopedEnvelopMessage
			// encrypts with the same mechanism.
			sourceData = SM2SymmetricCryptoUtil.cryptoUtil(false, false, symmetricKey, os.getOctets(), mechanism);
			Certificate signerCertificate = Certificate.getInstance(certificates.getObjectAt(0));
			SignerInfo si = SignerInfo.getInstance(signerInfos.getObjectAt(0));
			os = si.getEncryptedDigest();
			// The encrypted digest is decrypted with the same symmetric key, mirroring how
			// createSignedAndEnvelopedEnvelopMessage encrypts the DER signature.
			byte[] signature = SM2SymmetricCryptoUtil.cryptoUtil(false, false, symmetricKey, os.getOctets(), mechanism);
			Date date = null;
			ASN1Set authenticatedAttributes = si.getAuthenticatedAttributes();
			// A date is kept only when there is exactly one signingTime attribute with exactly one
			// value. In every other case date stays null and the "time" key is omitted.
			if (authenticatedAttributes != null) {
				AttributeTable signedAttrTable = new AttributeTable(authenticatedAttributes);
				ASN1EncodableVector v = signedAttrTable.getAll(CMSAttributes.signingTime);
				if (v.size() == 1) {
					Attribute t = (Attribute) v.get(0);
					ASN1Set attrValues = t.getAttrValues();
					if (attrValues.size() == 1) {
						ASN1Primitive validSigningTime = attrValues.getObjectAt(0).toASN1Primitive();
						if (validSigningTime != null) {
							Time time = Time.getInstance(validSigningTime);
							date = time.getDate();
						}
					}
				}
			}
			// The decrypted signature is a DER SEQUENCE of two INTEGERs. verifySign takes 64 raw
			// bytes, r then s, each left-padded to 32 bytes. For example, an r with 31 significant
			// bytes gains one leading zero byte.
			seq = ASN1Sequence.getInstance(signature);
			ASN1Integer R=(ASN1Integer)seq.getObjectAt(0);
			ASN1Integer S=(ASN1Integer)seq.getObjectAt(1);
			byte [] r = BigIntegerUtil.asUnsigned32ByteArray(R.getPositiveValue());
			byte [] s = BigIntegerUtil.asUnsigned32ByteArray(S.getPositiveValue());
			X509Cert signerCert = new X509Cert(signerCertificate);
			PublicKey pubKey = signerCert.getPublicKey();
			signature = new byte[64];
			System.arraycopy(r, 0, signature, 0, 32);
			System.arraycopy(s, 0, signature, 32, 32);
			isValid = session.verifySign(new Mechanism_Inside("SM3withSM2"), pubKey, sourceData, signature);
			if(isValid){
				map.put("success", true);
				// Decoded as UTF-8, matching the encoding createQRCode uses before enveloping
				// content.
				map.put("source", new String(sourceData,"UTF-8"));
				map.put("certificate", new X509Cert(signerCertificate));
				if(date!=null) map.put("time", date);
			}
			else{
				map.put("success", false);
				map.put("desc", "verify failed");
			}
		} catch (Exception ex) {
			map.put("success", false);
			map.put("desc", ex.getMessage());
		} 
		return map;
	}
	/**
	 * EnvelopeUtil returns Base64, which is decoded to DER and re-encoded as hex. Any failure,
	 * including a null source, is printed and turned into a null return.
	 */
	public String createEnvelopMessage(X509Cert[] certs,String source){
		try{
			String symmetricAlgorithm = "SM4/ECB/PKCS7Padding";
			byte[] encryptedData = EnvelopeUtil.envelopeMessage(source.getBytes("UTF8"), symmetricAlgorithm, certs);
			final byte[] data = Base64.decode(encryptedData);
			return new String(Hex.encode(data));
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Attached mode embeds srcData in the PKCS#7 structure; detached mode leaves it out, so
	 * verification then needs the data separately. The Base64 result is converted to hex, and
	 * failures return null.
	 */
	public String createSignMessage(Boolean isAttach,byte[] srcData){
    	if(this.privateKey == null || this.cert == null) throw new RuntimeException("服务证书未设置");
    	try{
    		Session session = new BCSoftLib();
    		byte[] signature = null;
    		if(isAttach){
    			signature = new SignatureUtil2().p7SignMessageAttach("SM3withSM2", srcData, this.privateKey, this.cert,session); 
    		}
    		else{
    			signature = new SignatureUtil2().p7SignMessageDetach("SM3withSM2", srcData, this.privateKey, this.cert,session); 
    		}
    		final byte[] data = Hex.encode(Base64.decode(signature));
    		return new String(data);
    		
    	}
    	catch(Exception ex){
    		System.err.println(ex.getMessage());
    		return null;
    	}
	}
	/**
	 * Same as the byte[] overload, but the text is encoded with the platform default charset
	 * rather than an explicit one.
	 */
	public String createSignMessage(Boolean isAttach,String txt){
    	if(this.privateKey == null || this.cert == null) throw new RuntimeException("服务证书未设置");
    	try{
    		Session session = new BCSoftLib();
    		byte[] signature = null;
    		if(isAttach){
    			signature = new SignatureUtil2().p7SignMessageAttach("SM3withSM2", txt.getBytes(), this.privateKey, this.cert,session);  
    		}
    		else{
    			signature = new SignatureUtil2().p7SignMessageDetach("SM3withSM2", txt.getBytes(), this.privateKey, this.cert,session); 
    		}
    		final byte[] data = Hex.encode(Base64.decode(signature));
    		return new String(data);
    		
    	}
    	catch(Exception ex){
    		System.err.println(ex.getMessage());
    		return null;
    	}
	}
	/**
	 * Verifies an attached signature. On success it returns the signer's issuer, serial number,
	 * subject, validity dates and certificate, with the embedded source as hex text. This differs
	 * from the String overload, which returns the source as decoded text.
	 */
	public Map messageVerify(byte[] signData){
		Map<String,Object> map = new HashMap<String,Object>();
    	try{
    		Session session = new BCSoftLib();
    		SignatureUtil2 su = new SignatureUtil2();
    		if(session == null){
    			System.out.println("session is null!!!!!");
    		}else{
    			System.out.println("session is not null!!!!!");
    		}
    		
    		if(su == null){
    			System.out.println("SignatureUtil2 is null!!!!!");
    		}else{
    			System.out.println("SignatureUtil2 is not null!!!!!");
    		}
    	    System.out.println("data:"+new String(Hex.encode(signData)));
    	    System.out.println("pkg:"+pkg);
    		boolean verify = su.p7VerifyMessageAttach(signData, session);
    		System.out.println("verify:"+verify);
    		if(verify){
    			map.put("issuer", su.getSignerCert().getIssuer());
    			map.put("serialNo", su.getSignerCert().getSerialNumber().toString());
    			map.put("subject", su.getSignerCert().getSubject());
    			map.put("success", true);
    			map.put("source", new String(Hex.encode(su.getSourceData())));
    			map.put("certificate", su.getSignerCert());
    			map.put("desc", "验签成功");
    			map.put("startDate", su.getSignerCert().getNotBefore());
    			map.put("endDate", su.getSignerCert().getNotAfter());
    		}
    		else{
    			map.put("success", false);
    			map.put("desc", "验签失败");
    		}
    		
    	}
    	catch(Exception ex){
    		map.put("success", false);
    		map.put("desc", ex.getMessage());
    	}
    	return map;		
	}
	/**
	 * Detached verification: SignatureUtil2 takes the source data first and the signature second,
	 * the reverse of this method's parameters. The source is not echoed back in the map.
	 */
	public Map messageVerify(byte[] signData,byte[] srcData){
		Map<String,Object> map = new HashMap<String,Object>();
    	try{
    		Session session = new BCSoftLib();
    		SignatureUtil2 su = new SignatureUtil2();
    		boolean verify = su.p7VerifyMessageDetach(srcData,signData, session);
    		if(verify){
    			map.put("success", true);
    			map.put("certificate", su.getSignerCert());
    			map.put("desc", "验签成功");
    		}
    		else{
    			map.put("success", false);
    			map.put("desc", "验签失败");
    		}
    		
    	}
    	catch(Exception ex){
    		map.put("success", false);
    		map.put("desc", ex.getMessage());
    	}
    	return map;		
	}
	/**
	 * The hex string is decoded inside the try, so malformed hex is reported as success=false. The
	 * source is decoded with the platform default charset.
	 */
	public Map messageVerify(String hexString){
		Map<String,Object> map = new HashMap<String,Object>();
    	try{
    		Session session = new BCSoftLib();
    		SignatureUtil2 su = new SignatureUtil2();
    		byte[] signData = Hex.decode(hexString);
    		boolean verify = su.p7VerifyMessageAttach(signData, session);
    		if(verify){
    			map.put("success", true);
    			map.put("source", new String(su.getSourceData()));
    			map.put("certificate", su.getSignerCert());
    			map.put("desc", "验签成功");
    		}
    		else{
    			map.put("success", false);
    			map.put("desc", "验签失败");
    		}
    		
    	}
    	catch(Exception ex){
    		map.put("success", false);
    		map.put("desc", ex.getMessage());
    	}
    	return map;		
	}
	/**
	 * A fresh SM4 key is generated for each message and wrapped for receiverCert only. The sender
	 * certificate is embedded so the receiver can verify without prior knowledge. Unlike the open
	 * method, failures here are thrown to the caller.
	 */
	public String createSignedAndEnvelopedEnvelopMessage(byte[] sourceData,X509Cert receiverCert) throws Exception{
		Session session = new BCSoftLib();
		ASN1Integer _version=new ASN1Integer( 1 );
		X509Cert senderCert = null;
		if(this.privateKey == null || this.cert == null) throw new RuntimeException("服务证书未设置");
		senderCert = this.cert;
		byte[] key=SM2SymmetricCryptoUtil.generateSecretKey();
		ASN1EncodableVector _recipientInfos =new ASN1EncodableVector();
		_recipientInfos.add(Tool.toRecipientInfo(receiverCert, key));
		ASN1Set recipientInfos = new BERSet(_recipientInfos);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(senderCert.getCertStructure());
		ASN1Set setCert=new BERSet(v);
		Mechanism mechanism= new Mechanism("SM4/ECB/PKCS7Padding");
		byte[] encryptedData=SM2SymmetricCryptoUtil.cryptoUtil(false, true, key, sourceData, mechanism);
        ASN1OctetString encryptOctet=new BEROctetString(encryptedData);
		ASN1ObjectIdentifier tOID=PKCS7EnvelopedData.MECH_OID.get("SM4/ECB/PKCS7Padding");
        AlgorithmIdentifier algId = new AlgorithmIdentifier(tOID,new DERNull());
		EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data,algId,encryptOctet);
		
		mechanism = new Mechanism("SM3withSM2");
		// The signature covers the plaintext sourceData. The raw result is converted by
		// Tool.rsToASN1 into the DER form that openSignedAndEnvelopedEnvelopMessage parses back as
		// a SEQUENCE of r and s.
		byte[] signture=Tool.rsToASN1(session.sign(mechanism, privateKey, sourceData));
		mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
		// The signature is encrypted with the same session key as the content, so only the holder
		// of the receiver's private key can read it.
		encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(false, true, key,signture, mechanism);
		ASN1Set signerInfos=Tool.getSM2SignInfo(encryptedData, senderCert);
		AlgorithmIdentifier digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
		ASN1EncodableVector derV = new ASN1EncodableVector();
		derV.add(digestAlgIdentifier);
		ASN1Set digestAlgorithmSets = new DERSet(derV);
		// Version 1, with crls passed as null so no CRL set is written.
		SEData seData=new SEData(_version,recipientInfos,digestAlgorithmSets,eci,setCert,null,signerInfos);
		ContentInfo contentInfo =new ContentInfo(PKCSObjectIdentifiers.sm2SignedAndEnvelopedData,seData);
		final byte[] data = ASN1Parser.writeDERObj2Bytes(contentInfo);
        return new String(Hex.encode(data));    		
    		
    }		
	/**
	 * Builds a QR response whose layout type depends on compressed size. Type 0 puts display and
	 * content inline, type 1 puts display inline with content fetched from contentUrl, and type 2
	 * fetches both by URL. Example: with compsize 500, a full string of 620 bytes and a reduced
	 * string of 300 bytes give type 1, or 11 with a usercert. Exceptions become an error JSON
	 * response.
	 */
	public String createQRCode(String action,String url,String display,String displayUrl,String content,String contentUrl,int compsize,int w,X509Cert usercert){
		try{
			String hash1 = StringUtil.GetMD5Code(display);
			// hash2 chains hash1 with the plaintext content and is computed before any enveloping,
			// so it is not a hash of the enveloped hex.
			String hash2 = StringUtil.GetMD5Code(hash1+content);
			if(usercert!=null){
				log.debug("source content:"+content);
				// From here on, content is the hex signed-and-enveloped message, so the size
				// checks below measure the enveloped form.
				content = createSignedAndEnvelopedEnvelopMessage(content.getBytes("UTF-8"), usercert);
			}
			String comp_str = ZipUtil.compress(display+content+url+action+hash1+hash2);
			log.debug("comp_str.getBytes().length:"+comp_str.getBytes().length);
			int type;
			// Sizes are compared in bytes of the compressed string under the default charset, not
			// in characters.
			if(comp_str.getBytes().length <= compsize){
				type = 0;
			}
			else{
				// The fallback measure drops the inline content but keeps display, so if even this
				// exceeds compsize, display also has to go by URL.
				String tmp = ZipUtil.compress(url+action+hash1+hash2+contentUrl+display);			
				if(tmp.getBytes().length > compsize){
					log.debug("tmp.getBytes().length:"+tmp.getBytes().length);
					type = 2;
				}
				else{
					type = 1;
				}
			}
			// Adding 10 marks an enveloped payload, while the last digit still selects the layout
			// in createContent.
			if(usercert!=null){
				type += 10;
			}
			Map ret = createContent(this.pkg,action,url,type,hash1,hash2,display,content,displayUrl,contentUrl);
			String compress = compressContent(ret);
			if(compress!=null){
				return createQRResp(compress, action, w);
			}
			else{
	    		return createErrResp(action, "压缩数据失败");
			}
		}
		catch(Exception ex){
    		System.err.println(ex.getMessage());
    		return createErrResp(action, ex.getMessage());
		}
	}
    /**
     * Builds the JSON error response with success=false, the action and a description.
     */
    private String createErrResp(String action,String desc){
    	Map<String,Object> m = new HashMap<String,Object>();
    	m.put("success", false);
    	m.put("action", action);
    	m.put("desc", desc);
    	return JSONObject.toJSONString(m);
    }
    /**
     * Wraps the Base64 image in a success JSON response, or returns an error JSON if rendering
     * fails.
     */
    private String createQRResp(String content,String action,int size){
    	Map ret = new HashMap();
		try {
			String image = createQRCode(content, size, size);
			if(image == null){
				return createErrResp(action, "创建二维码图片失败");
			}
			ret.clear();
			ret.put("success",true);
			ret.put("action", action);
			ret.put("qrimg",image);
		} catch (Exception ex) {
			ex.printStackTrace();
			return createErrResp(action, ex.getMessage());
		}
    	return JSONObject.toJSONString(ret);
    }    
	/**
	 * Renders the text as a w-by-h QR image and returns its bytes Base64-encoded, or null on any
	 * failure.
	 */
	private String createQRCode(String content,int w,int h){
		try{
			ByteArrayOutputStream out = QRCode.from(content).withSize(w, h).stream();
			return new String(Base64.encode(out.toByteArray()));
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}	
    /**
     * The "type" entry is stored before the reduction, so it keeps the 10+ marker; for example, 11
     * stays 11 in the map while layout 1 adds display and contentUrl. A type whose last digit is
     * not 0, 1 or 2 gets only the common keys.
     */
    private Map createContent(String pkg,String action,String url,int type,String hash1,String hash2,String display,String content,String displayUrl,String contentUrl){
    	Map<String,Object> map = new HashMap<String,Object>();
    	map.put("pkg", pkg);
    	map.put("type", type);
    	map.put("action", action);
    	map.put("url", url);
    	map.put("hash1", hash1);
    	map.put("hash2", hash2);
    	// types 10+ mark enveloped content; the base layout is the last digit
    	type = type % 10;
    	if(type==0){
    		map.put("display", display);
    		map.put("content", content);
    	}
    	else if(type==1){
    		map.put("display", display);
    		map.put("contentUrl", contentUrl);
    	}
    	else if(type==2){
    		map.put("displayUrl", displayUrl);
    		map.put("contentUrl", contentUrl);
    	}
    	return map;
    }
    /**
     * Serialises the map to JSON and compresses it. An IOException returns null; other runtime
     * exceptions propagate to createQRCode's catch.
     */
    private static String compressContent(Map map){
        try{
            String store = JSONObject.toJSONString(map);
			System.out.println("img content:"+store);
            return ZipUtil.compress(store);
        }
        catch(IOException ex){
            System.err.println(ex.getMessage());
            return null;
        }
 
    }    	
}
