/*
 * Holds a parsed CertificateList. Both constructors go through init, which accepts Base64 text or
 * DER. Afterwards getIssuer, verify and isRevoke only read the held list. Parse failures surface
 * as PKIException 850907.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x509.CertificateList;
import cfca.org.bouncycastle.asn1.x509.TBSCertList;
import cfca.rsa.signature.RSASignUtil;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.PKIConstant;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.util.Base64;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * 证书撤销列表，DER或Base64编码
 */
public class X509CRL {

    private CertificateList crl;

    public X509CRL(InputStream inputStream) throws PKIException {
        try {
            // The stream is read to its end and closed on success; if reading fails, it is left
            // open.
            byte[] data = inputStream.readAllBytes();
            inputStream.close();
            init(data);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850907", "解析CRL失败", e);
        }
    }

    public X509CRL(byte[] crlData) throws PKIException {
        init(crlData);
    }

    private void init(byte[] data) throws PKIException {
        try {
            // Base64 input is converted and decoded to DER first; anything else is parsed as DER
            // as it stands.
            if (ASN1Parser.isBase64Encode(data)) {
                data = Base64.decode(ASN1Parser.convertBase64(data));
            }
            crl = CertificateList.getInstance(ASN1Primitive.fromByteArray(data));
        } catch (Exception e) {
            throw new PKIException("850907", "解析CRL失败", e);
        }
    }

    /**
     * 返回签发者，CFCAStyle
     */
    public String getIssuer() {
        return new X500Name(CFCAStyle.INSTANCE, crl.getIssuer()).toString();
    }

    /**
     * 用签发者公钥验证CRL的签名，SM2签名计算Z值
     */
    public boolean verify(PublicKey pubKey) throws PKIException {
        // An OID missing from oid2SigAlgName is refused with 850400 before any crypto runs.
        ASN1ObjectIdentifier oid = crl.getSignatureAlgorithm().getAlgorithm();
        String sigAlgName = (String) PKIConstant.oid2SigAlgName.get(oid);
        if (sigAlgName == null) {
            throw new PKIException("850400", "不支持的签名算法:" + oid.getId());
        }
        try {
            // The signature is checked over a fresh DER encoding of the TBS part.
            byte[] tbs = crl.getTBSCertList().getEncoded("DER");
            byte[] signature = crl.getSignature().getBytes();
            if (oid.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
                // The signature bit string holds DER SEQUENCE{r, s}, which derToRS converts to the
                // form SM2SignUtil.verify takes.
                return SM2SignUtil.verify(tbs, null, SM2SignUtil.derToRS(signature), pubKey);
            }
            // The digest name is the part before "with", e.g. "SHA256withRSA" gives "SHA256".
            return RSASignUtil.verifySign(sigAlgName.substring(0, sigAlgName.indexOf("with")), pubKey, tbs, signature);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850907", "解析CRL失败", e);
        }
    }

    /**
     * 序列号是否在撤销列表中
     */
    public boolean isRevoke(BigInteger serialNumber) {
        // A linear scan. Each entry's serial is read as an unsigned value and compared by equals,
        // so the caller's serial must be that positive number.
        TBSCertList.CRLEntry[] entries = crl.getRevokedCertificates();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getUserCertificate().getPositiveValue().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }
}
