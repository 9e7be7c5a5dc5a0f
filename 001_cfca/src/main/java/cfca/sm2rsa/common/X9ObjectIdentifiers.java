/*
 * Holds the SM2 curve OID, which SM2PublicKey encodes as its key parameter, and the SM3withSM2
 * signature OID.
 */
package cfca.sm2rsa.common;

import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * SM2公钥及签名算法标识符
 */
public interface X9ObjectIdentifiers {

    ASN1ObjectIdentifier sm2PubKey = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    ASN1ObjectIdentifier sm3_with_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
}
