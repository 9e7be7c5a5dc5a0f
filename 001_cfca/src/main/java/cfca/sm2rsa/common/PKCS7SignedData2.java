/*
 * Builds and reads PKCS#7 SignedData for SM3withSM2 under the SM2 content-type OIDs. Signing gets
 * the raw 64-byte r||s from the Session, then packageSM2SignedData DER-encodes it into a single
 * SignerInfo without attributes. Reading keeps state across calls. loadBase64 must run first and
 * fills signedData and sourceData. getSignerX509Cert then finds and caches the signer certificate,
 * and verifyP7SignedData checks the first SignerInfo through the Session and records the source it
 * checked.
 */
package cfca.sm2rsa.common;

import cfca.internal.tool.ASN1Parser;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.asn1.DERSequence;
import cfca.org.bouncycastle.asn1.DERSet;
import cfca.org.bouncycastle.asn1.DERTaggedObject;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.org.bouncycastle.asn1.cms.SignedData;
import cfca.org.bouncycastle.asn1.cms.SignerIdentifier;
import cfca.org.bouncycastle.asn1.cms.SignerInfo;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.sm2.signature.SM2SignUtil;
import cfca.util.Base64;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;
import java.security.PrivateKey;

/**
 * SM2的PKCS#7签名数据：打包、解析及验证
 */
public class PKCS7SignedData2 {

    /**
     * Performs the raw SM3withSM2 sign and verify operations for both paths.
     */
    private Session session;

    /**
     * Null until loadBase64 succeeds; getSignerInfo throws 850603 while it is null.
     */
    private SignedData signedData;

    /**
     * Holds the embedded content after loadBase64; verifyP7SignedData replaces it with the source
     * it checks, which may be detached content.
     */
    private byte[] sourceData;

    /**
     * Cache for getSignerX509Cert; loadBase64 clears it so a newly loaded message never reuses the
     * previous signer.
     */
    private X509Cert signerCert;

    public PKCS7SignedData2(Session session) {
        this.session = session;
    }

    /**
     * 用SM3withSM2签名并打包为PKCS#7签名数据（DER）
     */
    public byte[] signSM2(boolean attach, byte[] source, PrivateKey privateKey, X509Cert cert) throws PKIException {
        // The value from session.sign is treated as the 64-byte r||s layout, which
        // packageSM2SignedData converts to DER.
        byte[] rs64 = session.sign(new Mechanism("SM3withSM2"), privateKey, source);
        return packageSM2SignedData(attach, null, source, rs64, new X509Cert[]{cert});
    }

    /**
     * 将64字节r||s签名值打包为PKCS#7签名数据（DER），签名者为certs[0]
     *
     * @param contentType 原文类型OID，null为sm2Data
     */
    public byte[] packageSM2SignedData(boolean attach, String contentType, byte[] source, byte[] rs64,
                                       X509Cert[] certs) throws PKIException {
        try {
            // A null contentType selects sm2Data. Any other string must be a valid dotted OID, or
            // the failure is reported as 850601.
            ASN1ObjectIdentifier type = contentType == null ? PKCSObjectIdentifiers.sm2Data
                    : new ASN1ObjectIdentifier(contentType);
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, DERNull.INSTANCE);
            AlgorithmIdentifier signAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_sign, DERNull.INSTANCE);

            // certs[0] identifies the signer by issuer and serial number, and an empty array fails
            // here. No signed or unsigned attributes are added, so a verifier checks the signature
            // against the content itself.
            SignerInfo signerInfo = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(certs[0].getCertStructure())), digestAlg,
                    (ASN1Set) null, signAlg, new DEROctetString(SM2SignUtil.rsToDER(rs64)), (ASN1Set) null);

            ASN1EncodableVector certVector = new ASN1EncodableVector();
            for (int i = 0; i < certs.length; i++) {
                certVector.add(certs[i].getCertStructure());
            }
            // SignedData fields in order: version 1, digest algorithms, encapsulated content, [0]
            // IMPLICIT certificates, signer infos; no CRLs are written.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(1));
            v.add(new DERSet(digestAlg));
            // A detached signature omits the content and keeps only its type.
            v.add(new ContentInfo(type, attach ? new DEROctetString(source) : null));
            v.add(new DERTaggedObject(false, 0, new DERSet(certVector)));
            v.add(new DERSet(signerInfo));
            // The sequence is wrapped in an outer ContentInfo typed sm2SignedData.
            return ASN1Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.sm2SignedData, new DERSequence(v)));
        } catch (Exception e) {
            throw new PKIException("850601", "打包SM2签名数据失败", e);
        }
    }

    /**
     * 加载Base64或DER编码的PKCS#7签名数据
     */
    public void loadBase64(byte[] p7Data) throws PKIException {
        try {
            // Base64 text is detected and decoded first, so either encoding is accepted.
            if (ASN1Parser.isBase64Encode(p7Data)) {
                p7Data = Base64.decode(ASN1Parser.convertBase64(p7Data));
            }
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7Data));
            signedData = SignedData.getInstance(contentInfo.getContent());
            // Embedded content must be an OCTET STRING; any other type fails the cast and is
            // reported as 850602. A detached message leaves sourceData null.
            ASN1OctetString content = (ASN1OctetString) signedData.getEncapContentInfo().getContent();
            sourceData = content == null ? null : content.getOctets();
            signerCert = null;
        } catch (Exception e) {
            throw new PKIException("850602", "解析PKCS#7签名数据失败", e);
        }
    }

    /**
     * 第一个签名者信息中签发者和序列号所指的证书
     */
    public X509Cert getSignerX509Cert() throws PKIException {
        if (signerCert != null) {
            return signerCert;
        }
        try {
            // The first SignerInfo's issuer and serial are compared with each embedded
            // certificate; the issuer name and the serial value must both be equal.
            IssuerAndSerialNumber sid = IssuerAndSerialNumber.getInstance(getSignerInfo().getSID().getId());
            ASN1Set certs = signedData.getCertificates();
            for (int i = 0; certs != null && i < certs.size(); i++) {
                Certificate cert = Certificate.getInstance(certs.getObjectAt(i));
                if (cert.getIssuer().equals(sid.getName())
                        && cert.getSerialNumber().getValue().equals(sid.getSerialNumber().getValue())) {
                    signerCert = new X509Cert(cert);
                    return signerCert;
                }
            }
        } catch (Exception e) {
            throw new PKIException("850603", "获取签名证书失败", e);
        }
        // Reached when the certificate set is absent or no certificate matches.
        throw new PKIException("850603", "获取签名证书失败");
    }

    /**
     * 验证签名，detachedSource为null时使用签名数据中的原文
     */
    public boolean verifyP7SignedData(byte[] detachedSource) throws PKIException {
        // A detached source takes priority over embedded content; with neither, 850604 is raised.
        byte[] source = detachedSource != null ? detachedSource : sourceData;
        if (source == null) {
            throw new PKIException("850604", "签名数据中没有原文");
        }
        SignerInfo signerInfo = getSignerInfo();
        ASN1ObjectIdentifier signAlg = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm();
        // Two signature-algorithm OIDs are accepted: SM2_sign, which packageSM2SignedData writes,
        // and sm3_with_SM2.
        if (!signAlg.equals(PKCSObjectIdentifiers.SM2_sign) && !signAlg.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            throw new PKIException("850605", "不支持的签名算法:" + signAlg.getId());
        }
        byte[] rs64;
        try {
            // A signature value that is not a DER r,s sequence returns false, not an exception.
            rs64 = SM2SignUtil.derToRS(signerInfo.getEncryptedDigest().getOctets());
        } catch (Exception e) {
            return false;
        }
        // Recording the checked source lets getSourceData return detached content as well.
        sourceData = source;
        // The signer certificate is resolved here, so a message with no matching certificate
        // throws 850603 instead of returning false.
        return session.verifySign(new Mechanism("SM3withSM2"), getSignerX509Cert().getPublicKey(), source, rs64);
    }

    public byte[] getSourceData() {
        return sourceData;
    }

    private SignerInfo getSignerInfo() throws PKIException {
        // Only the first SignerInfo is ever used.
        if (signedData == null || signedData.getSignerInfos().size() == 0) {
            throw new PKIException("850603", "签名数据中没有签名者信息");
        }
        return SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
    }
}
