/*
 * Provides PKCS#1 signing and verification through a Session, and PKCS#7 SM3withSM2 signing and
 * verification through PKCS7SignedData2; signatures are returned Base64-encoded. PKCS#7
 * verification leaves the signer certificate and the checked source in instance fields, read
 * afterwards with getSignerCert and getSourceData. Verifications on one instance therefore
 * overwrite each other's results.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * PKCS#1及PKCS#7签名与验签
 */
public class SignatureUtil2 {

    private X509Cert signerCert;

    private byte[] sourceData;

    /**
     * PKCS#1签名，返回签名值的Base64编码
     */
    public byte[] p1SignMessage(String alg, byte[] sourceData, PrivateKey privateKey, Session session)
            throws PKIException {
        // The session returns the raw signature value, which is Base64-encoded here.
        return Base64.encode(session.sign(new Mechanism(alg), privateKey, sourceData));
    }

    /**
     * PKCS#1验签，签名值可为Base64编码或原始值
     */
    public boolean p1VerifyMessage(String alg, byte[] sourceData, byte[] signature, PublicKey publicKey,
                                   Session session) throws PKIException {
        // Base64 detection lets the same call accept encoded or binary signatures.
        if (ASN1Parser.isBase64Encode(signature)) {
            signature = Base64.decode(ASN1Parser.convertBase64(signature));
        }
        return session.verifySign(new Mechanism(alg), publicKey, sourceData, signature);
    }

    public byte[] p7SignMessageAttach(String alg, byte[] sourceData, PrivateKey privateKey, X509Cert cert,
                                      Session session) throws PKIException {
        return p7SignMessage(true, alg, sourceData, privateKey, cert, session);
    }

    public byte[] p7SignMessageDetach(String alg, byte[] sourceData, PrivateKey privateKey, X509Cert cert,
                                      Session session) throws PKIException {
        return p7SignMessage(false, alg, sourceData, privateKey, cert, session);
    }

    private byte[] p7SignMessage(boolean attach, String alg, byte[] sourceData, PrivateKey privateKey,
                                 X509Cert cert, Session session) throws PKIException {
        // PKCS#7 supports only SM3withSM2, and this check runs before any signing.
        if (!"SM3withSM2".equals(alg)) {
            throw new PKIException("850606", "PKCS#7签名不支持该算法:" + alg);
        }
        return Base64.encode(new PKCS7SignedData2(session).signSM2(attach, sourceData, privateKey, cert));
    }

    /**
     * 验证带原文的PKCS#7签名（Base64或DER）
     */
    public boolean p7VerifyMessageAttach(byte[] signData, Session session) throws PKIException {
        return p7VerifyMessage(null, signData, session);
    }

    /**
     * 验证不带原文的PKCS#7签名（Base64或DER）
     */
    public boolean p7VerifyMessageDetach(byte[] sourceData, byte[] signData, Session session) throws PKIException {
        return p7VerifyMessage(sourceData, signData, session);
    }

    private boolean p7VerifyMessage(byte[] detachedSource, byte[] signData, Session session) throws PKIException {
        PKCS7SignedData2 p7 = new PKCS7SignedData2(session);
        p7.loadBase64(signData);
        // The certificate is looked up before verification. A missing signer certificate therefore
        // throws instead of returning false, and signerCert is set even if the signature then
        // fails.
        signerCert = p7.getSignerX509Cert();
        boolean ret = p7.verifyP7SignedData(detachedSource);
        // Read after verification, so it holds the detached source when one was given, otherwise
        // the embedded content.
        sourceData = p7.getSourceData();
        return ret;
    }

    public X509Cert getSignerCert() {
        return signerCert;
    }

    public byte[] getSourceData() {
        return sourceData;
    }
}
