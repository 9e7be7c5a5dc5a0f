/*
 * Extends the library's PKCS identifiers with the SM2 PKCS#7 content types and the SM2 and SM3
 * algorithm OIDs, so callers reach both sets through one name.
 */
package cfca.sm2rsa.common;

import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * PKCS及国密对象标识符
 */
public interface PKCSObjectIdentifiers extends cfca.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    /**
     * Default encapsulated content type in packageSM2SignedData when none is given.
     */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    /**
     * Outer ContentInfo type of SM2 signed data.
     */
    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    ASN1ObjectIdentifier sm2EnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");

    ASN1ObjectIdentifier sm2SignedAndEnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4");

    /** SM2签名算法 */
    ASN1ObjectIdentifier SM2_sign = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");

    /** SM2加密算法 */
    ASN1ObjectIdentifier SM2_pubKey_encrypt = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
}
