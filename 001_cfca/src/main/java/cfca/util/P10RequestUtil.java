/*
 * Builds Base64-encoded PKCS#10 certification requests signed through a Session, and parses such
 * requests to read the subject, signature algorithm or signature, or to verify the signature. Both
 * generate methods follow one pattern: they obtain a key pair from KeyUtil, wrap its encoded
 * public key and a fixed subject in a CertificationRequestInfo, sign that structure's DER bytes,
 * and assemble and encode the request. The generated pair is stored in an instance field so that
 * getKeyPair can return the private key afterwards. The static readers decode the Base64 string
 * afresh on every call, and verification rebuilds a PublicKey from the request's
 * SubjectPublicKeyInfo through getPubKeyFromSubPubKeyInfo before checking the signature with
 * SignatureUtil2.
 */
package cfca.util;

import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.DERBitString;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.pkcs.CertificationRequest;
import cfca.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.org.bouncycastle.crypto.params.RSAKeyParameters;
import cfca.org.bouncycastle.crypto.util.PublicKeyFactory;
import cfca.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import cfca.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIConstant;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.security.KeyPair;
import java.security.PublicKey;

public class P10RequestUtil {
    /**
     * Holds the pair from the most recent generate call on this instance. It is null until one
     * runs, and each later call overwrites it, including calls made concurrently from other
     * threads on the same instance.
     */
    private KeyPair keyPair = null;

    /**
     * 生成经过RSA密钥对的PKCS#10证书请求.
     * <p>
     * 生成经过RSA密钥对的PKCS#10证书请求
     *
     * @param mechanism    密钥生成机制
     * @param RSAKeyLength 密钥长度
     * @param session      session连接句柄
     * @throws PKIException 密钥生成参数错误
     * @return PKCS#10证书请求
     */
    public String generateRSAPKCS10Request(Mechanism mechanism, int RSAKeyLength, Session session) throws PKIException {
        keyPair = KeyUtil.generateRSAKeyPair(mechanism, RSAKeyLength, session);
        SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        // Every request carries the same fixed common-name subject. The null attributes argument
        // means the request includes no attributes.
        X500Name subject = new X500Name("CN=CFCA");
        CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(subject, pubInfo, null);
        // The OID written into the request must name the same algorithm as the Mechanism that
        // signs it, because verifiers read this OID to decide how to check the signature; here
        // both name SHA-1 with RSA, with a DER NULL parameter.
        AlgorithmIdentifier signAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        try {
            // The signature covers exactly the DER encoding of the request info, which
            // isP10SignValid re-encodes and checks later.
            byte[] sourceData = certRequestInfo.getEncoded("DER");
            byte[] signature = session.sign(
                    new Mechanism("SHA1withRSAEncryption"),
                    keyPair.getPrivate(), sourceData);
            CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlg, new DERBitString(signature));
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);
            // Output is Base64 of the full DER request with no PEM header lines, the same form the
            // static readers decode.
            return new String(Base64.encode(p10.getEncoded()));
        } catch (Exception e) {
            // Any failure while encoding or signing is rethrown with only its message.
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 生成经过SM2密钥的PKCS#10证书请求.
     * <p>
     * 生成经过SM2密钥的PKCS#10证书请求
     *
     * @param mechanism     密钥生成机制
     * @param session       session连接句柄
     * @throws PKIException 密钥生成参数错误
     * @return PKCS#10证书请求
     */
    public String generateSM2PKCS10Request(Mechanism mechanism, Session session) throws PKIException {
        // KeyUtil fixes the SM2 pair at 256 bits.
        keyPair = KeyUtil.generateSM2KeyPair(mechanism, session);
        SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        X500Name subject = new X500Name("CN=CFCA");
        CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(subject, pubInfo, null);
        // This identifier is paired with the SM3withSM2 mechanism used below; the two must change
        // together.
        AlgorithmIdentifier signAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.sm3_with_SM2, DERNull.INSTANCE);

        try {
            byte[] sourceData = certRequestInfo.getEncoded("DER");
            byte[] signature = session.sign(
                    new Mechanism("SM3withSM2"),
                    keyPair.getPrivate(), sourceData);
            CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlg, new DERBitString(signature));

            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);
            return new String(Base64.encode(p10.getEncoded()));
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }


    /**
     * 获取证书请求密钥对.
     * <p>
     * 获取证书请求密钥对
     *
     * @return 密钥对
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * 获取证书请求的主题信息.
     * <p>
     * 获取证书请求的主题信息
     *
     * @param p10Request PKCS#10证书请求
     * @throws PKIException 字段提取失败或者PKCS#10证书请求异常
     * @return 主题项
     */
    public static String getSubjectFromP10Request(String p10Request) throws PKIException {
        try {
            // Malformed Base64 or DER ends up as a PKIException carrying only the cause's message.
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(p10Request));
            return p10.getSubject().toString();
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 获取证书请求的签名算法.
     * <p>
     * 获取证书请求的签名算法
     *
     * @param p10Request PKCS#10证书请求
     * @throws PKIException 字段提取失败或者PKCS#10证书请求异常
     * @return 签名算法
     */
    public static String getSignAlgFromP10Request(String p10Request) throws PKIException {
        try {
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(p10Request));
            ASN1ObjectIdentifier oid = p10.getSignatureAlgorithm().getAlgorithm();
            // Known OIDs map to a readable algorithm name through PKIConstant.oid2SigAlgName. An
            // unmapped OID comes back as its dotted-number string instead of failing, unlike
            // isP10SignValid, which rejects it.
            boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
            if (!isContain){
                return oid.getId();
            }
            return (String) PKIConstant.oid2SigAlgName.get(oid);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 获取证书请求的签名字段.
     * <p>
     * 获取证书请求的签名字段
     *
     * @param p10Request PKCS#10证书请求
     * @throws PKIException 字段提取失败或者PKCS#10证书请求异常
     * @return 数字签名
     */
    public static byte[] getSignatureFromP10Request(String p10Request) throws PKIException {
        try {
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(p10Request));
            // Returns the raw signature bytes from the request's signature bit string.
            return p10.getSignature();
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 验证PKCS#10请求签名.
     * <p>
     * 验证PKCS#10请求签名
     *
     * @param p10Request PKCS#10字符串
     * @throws PKIException 验签错误或不支持的签名算法
     * @return 签名是否有效
     */
    public static boolean isP10SignValid(String p10Request) throws PKIException {
        try {
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(p10Request));
            byte[] sign = p10.getSignature();
            // Re-encodes the request info as DER, because that encoding is what the signer signed.
            byte[] src = p10.toASN1Structure().getCertificationRequestInfo().getEncoded("DER");
            ASN1ObjectIdentifier oid = p10.getSignatureAlgorithm().getAlgorithm();
            boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
            if (!isContain){
                // Rejected because there would be no algorithm name to pass to SignatureUtil2. The
                // catch below rewraps this exception with the same message.
                throw new PKIException("can not support such sign Alg:"+oid.toString());
            }
            String sigAlgName = (String) PKIConstant.oid2SigAlgName.get(oid);


            // Each call initializes the JSOFT_LIB library and opens a new session before
            // verifying.
            JCrypto.getInstance().initialize("JSOFT_LIB",null);
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
            // The signature is checked against the public key carried inside the request itself. A
            // true result shows the request was signed with the matching private key; it says
            // nothing about whether the subject name is genuine.
            return new SignatureUtil2().p1VerifyMessage(sigAlgName,src,sign,getPubKeyFromSubPubKeyInfo(p10.getSubjectPublicKeyInfo()),session);

        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }

    }

    /**
     * Demonstration entry point: it generates an SM2 request, prints it, then prints the result of
     * verifying that same request.
     */
    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB",null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        String p10Str = new P10RequestUtil().generateSM2PKCS10Request(new Mechanism("SM2"),session);
        System.out.println("p10: "+p10Str);
        boolean ret = isP10SignValid(p10Str);
        System.out.println(ret);

    }

    public static PublicKey getPubKeyFromSubPubKeyInfo(SubjectPublicKeyInfo spki) throws PKIException {
        try {
            // The SM2 branch is taken when the key's algorithm OID equals sm3_with_SM2 or when its
            // algorithm parameters equal the sm2PubKey OID.
            if (spki.getAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2) || spki.getAlgorithm().getParameters().equals(X9ObjectIdentifiers.sm2PubKey)) {
                byte[] pubData = spki.getPublicKeyData().getBytes();
                int len = pubData.length ;
                // uncompressed point: 0x04 || X(32) || Y(32)
                if (len == 65){
                    // X is taken from bytes 1 to 32 and Y from bytes 33 to 64, skipping the
                    // leading format byte.
                    byte [] pubX = new byte[32];
                    byte [] pubY = new byte[32];
                    System.arraycopy(pubData,1,pubX,0,32);
                    System.arraycopy(pubData,33,pubY,0,32);
                    return KeyUtil.getSM2PublicKey(pubX,pubY);
                }else{
                    // Any other length, such as a 33-byte compressed point, is rejected here.
                    throw new PKIException("850305","主题公钥信息转换为公钥失败");
                }
            }else if (spki.getAlgorithm().getAlgorithm().toString().equals(PKCSObjectIdentifiers.rsaEncryption.toString())) {
                RSAKeyParameters param = (RSAKeyParameters) PublicKeyFactory.createKey(spki);
                return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(param.getModulus(), param.getExponent()));
            }else{
                // Any other key algorithm is rejected, and its OID is included in the message.
                throw new PKIException("can not support this key type:"+spki.getAlgorithm().getAlgorithm().toString());
            }

        } catch (Exception e) {
            // Every failure, including the PKIExceptions thrown above, is rewrapped keeping only
            // its message.
            throw new PKIException(e.getMessage());
        }
    }
}
