/*
 * Holds two maps, mechanism name to OID and OID to name, filled together by put at class load.
 * Each of the five entries can be looked up in both directions.
 */
package cfca.sm2rsa.common;

import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * 数字信封的对称算法：机制名称与OID的对照
 */
public class PKCS7EnvelopedData {

    /** 机制名称 -> OID */
    public static final Map<String, ASN1ObjectIdentifier> MECH_OID = new HashMap<String, ASN1ObjectIdentifier>();

    /** OID -> 机制名称 */
    public static final Map<ASN1ObjectIdentifier, String> OID_MECH = new HashMap<ASN1ObjectIdentifier, String>();

    static {
        put("SM4/ECB/PKCS7Padding", "1.2.156.10197.1.104.1");
        put("SM4/CBC/PKCS7Padding", "1.2.156.10197.1.104.2");
        put("DESede/CBC/PKCS7Padding", "1.2.840.113549.3.7");
        put("DESede/ECB/PKCS7Padding", "1.3.14.3.2.17");
        put("RC4", "1.2.840.113549.3.4");
    }

    /**
     * A repeated name or OID would overwrite the earlier entry in one map but leave the other
     * map's entry in place.
     */
    private static void put(String mechanism, String oid) {
        ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
        MECH_OID.put(mechanism, id);
        OID_MECH.put(id, mechanism);
    }
}
