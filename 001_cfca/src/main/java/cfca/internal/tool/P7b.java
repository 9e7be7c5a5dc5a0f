/*
 * Reads and writes certificate-only PKCS#7 SignedData. parseP7b accepts DER or Base64 text and
 * returns the certificates in set order. generateP7bFile wraps the given certificates in a
 * SignedData with no signers and writes it to a file as DER.
 */
package cfca.internal.tool;

import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.DERSet;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.SignedData;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.util.Base64;
import cfca.x509.certificate.X509Cert;

import java.io.FileOutputStream;

/**
 * P7b证书链文件：只含证书的PKCS#7 SignedData
 */
public class P7b {

    public static X509Cert[] parseP7b(byte[] p7bData) throws Exception {
        // Text that passes the Base64 check has its line breaks and blanks stripped before
        // decoding.
        if (ASN1Parser.isBase64Encode(p7bData)) {
            p7bData = Base64.decode(ASN1Parser.convertBase64(p7bData));
        }
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7bData));
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        ASN1Set certSet = signedData.getCertificates();
        X509Cert[] certs = new X509Cert[certSet.size()];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = new X509Cert(Certificate.getInstance(certSet.getObjectAt(i)));
        }
        return certs;
    }

    public static void generateP7bFile(X509Cert[] certs, String saveFilePath) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < certs.length; i++) {
            v.add(certs[i].getCertStructure());
        }
        // With empty digest algorithms and signer infos, a data content type with no content and
        // no CRLs, only the certificate set carries data.
        SignedData signedData = new SignedData(new DERSet(), new ContentInfo(PKCSObjectIdentifiers.data, null),
                new DERSet(v), null, new DERSet());
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
        // Overwrites the target file; the stream is closed in finally even if encoding or writing
        // fails.
        FileOutputStream fos = new FileOutputStream(saveFilePath);
        try {
            fos.write(ASN1Parser.writeDERObj2Bytes(contentInfo));
        } finally {
            fos.close();
        }
    }
}
