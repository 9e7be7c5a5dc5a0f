/*
 * Maps five signature-algorithm OIDs to mechanism names, filled once at class load. Keys are
 * ASN1ObjectIdentifier objects, so lookups must pass an identifier, not a dotted string.
 */
package cfca.sm2rsa.common;

import java.util.Hashtable;

/**
 * 签名算法OID与机制名称的对应
 */
public class PKIConstant {

    public static final Hashtable oid2SigAlgName = new Hashtable();

    static {
        oid2SigAlgName.put(X9ObjectIdentifiers.sm3_with_SM2, "SM3withSM2");
        oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1withRSAEncryption");
        oid2SigAlgName.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSAEncryption");
        oid2SigAlgName.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, "SHA512withRSAEncryption");
        oid2SigAlgName.put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5withRSAEncryption");
    }
}
