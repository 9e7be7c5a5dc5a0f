package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.x509.CertificateList;
import cfca.org.bouncycastle.asn1.x509.TBSCertList;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;

import java.io.InputStream;
import java.math.BigInteger;

/**
 * 证书撤销列表，DER或Base64编码
 */
public class X509CRL {

    private CertificateList crl;

    public X509CRL(InputStream inputStream) throws PKIException {
        try {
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
            if (ASN1Parser.isBase64Encode(data)) {
                data = Base64.decode(ASN1Parser.convertBase64(data));
            }
            crl = CertificateList.getInstance(ASN1Primitive.fromByteArray(data));
        } catch (Exception e) {
            throw new PKIException("850907", "解析CRL失败", e);
        }
    }

    /**
     * 序列号是否在撤销列表中
     */
    public boolean isRevoke(BigInteger serialNumber) {
        TBSCertList.CRLEntry[] entries = crl.getRevokedCertificates();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getUserCertificate().getPositiveValue().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }
}
