/*
 * Narrows EnvelopedData construction so the encrypted content must be an SM2EncryptedContentInfo;
 * all four parts go to the parent unchanged.
 */
package cfca.sm2.envelope;

import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * SM2文件数字信封：EnvelopedData，加密内容为SM2EncryptedContentInfo
 */
public class SM2EnvelopedData extends EnvelopedData {

    public SM2EnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            SM2EncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
    }
}
