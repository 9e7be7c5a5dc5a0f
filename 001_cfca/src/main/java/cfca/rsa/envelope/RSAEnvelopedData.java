package cfca.rsa.envelope;

import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * RSA文件数字信封：EnvelopedData，加密内容为RSAEncryptedContentInfo
 */
public class RSAEnvelopedData extends EnvelopedData {

    public RSAEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            RSAEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        // Only the type of the encrypted content is narrowed; all arguments pass unchanged to
        // EnvelopedData.
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
    }
}
