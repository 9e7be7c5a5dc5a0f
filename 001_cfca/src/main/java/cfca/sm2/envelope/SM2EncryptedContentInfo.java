/*
 * Builds the CMS EncryptedContentInfo of an SM2 envelope from a stream that holds the file
 * ciphertext.
 */
package cfca.sm2.envelope;

import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * SM2文件数字信封的加密内容：EncryptedContentInfo { contentType, algorithm, [0] IMPLICIT 文件的密文 }
 */
public class SM2EncryptedContentInfo extends EncryptedContentInfo {

    public SM2EncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier algorithmId,
            SM2EncryptedInputStream encryptedContent) {
        // The stream's primitive form is cast to an octet string, so it must encode as one or the
        // cast throws from the constructor.
        super(contentType, algorithmId, (ASN1OctetString) encryptedContent.toASN1Primitive());
    }
}
