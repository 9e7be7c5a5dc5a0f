/*
 * Wraps one X.509 certificate structure and reads its names, validity dates, serial number,
 * extensions, public key and signature for SM2 or RSA use. The byte-array, stream and file-path
 * constructors first collect raw bytes, then parseCertData removes PEM header and footer lines and
 * Base64-decodes when needed, and initCert reads the result into the cert field that every getter
 * reads. The certificate's signature algorithm OID picks the path in getPublicKey, verify and
 * getSignature: sm3_with_SM2 goes to private helpers that rebuild a 64-byte r||s signature and a
 * key from raw X and Y coordinates, and other OIDs go to RSA. Extension getters share
 * getExtensionByteData, which finds an extension by OID and yields its inner octets or null.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import cfca.org.bouncycastle.asn1.ASN1InputStream;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1Object;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.DERBitString;
import cfca.org.bouncycastle.asn1.x500.X500Name;
import cfca.org.bouncycastle.asn1.x500.X500NameStyle;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.org.bouncycastle.asn1.x509.Extension;
import cfca.org.bouncycastle.asn1.x509.Extensions;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.org.bouncycastle.asn1.x509.TBSCertificate;
import cfca.org.bouncycastle.asn1.x509.Time;
import cfca.org.bouncycastle.asn1.x509.X509Extension;
import cfca.org.bouncycastle.crypto.params.RSAKeyParameters;
import cfca.org.bouncycastle.crypto.util.PublicKeyFactory;
import cfca.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import cfca.rsa.signature.RSASignUtil;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIConstant;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.util.Base64;
import cfca.util.KeyUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

/**
 * X509证书包装类，支持SM2和RSA算法，可以获取证书内的各种信息
 */
public class X509Cert {
    /**
     * PEM格式头
     */
    private final String head = "-----BEGIN CERTIFICATE-----";
    /**
     * PEM格式尾
     */
    private final String end = "-----END CERTIFICATE-----";
    /**
     * 证书的ASN1结构
     */
    protected Certificate cert;
    /**
     * 扩展数据
     */
    private Extensions extensions = null;

    /**
     * 通过证书ASN1结构来构造该类
     *
     * @param certStructure 证书的ASN1结构
     */
    public X509Cert(Certificate certStructure) {
        // The structure is stored as given, and every getter dereferences it, so it must not be
        // null.
        this.cert = certStructure;
    }

    /**
     * 构造函数，通过DER编码或PEM编码证书数组转换
     *
     * @param certData X509证书DER或base64编码的字节数组
     *
     * @throws PKIException 转换失败时抛出
     */
    public X509Cert(byte[] certData) throws PKIException {
        // Input is reduced to DER before it is parsed, and both steps report failure as
        // PKIException.
        byte[] derData = this.parseCertData(certData);
        this.initCert(derData);
    }

    /**
     * 构造函数，通过DER编码或PEM编码证书输入流转换
     *
     * @param inputStream X509证书DER或base64编码的字节流
     *
     * @throws PKIException 转换失败时抛出
     */
    public X509Cert(InputStream inputStream) throws PKIException {
        byte[] certIS = null;
        try {
            // The whole stream is consumed and then closed here, so the caller cannot read from it
            // afterwards.
            certIS = inputStream.readAllBytes();

            inputStream.close();
        } catch (IOException ex) {
            // A read or close failure is reported with the same code and message as a parse
            // failure.
            throw new PKIException("850411", "解析证书时初始化证书失败", ex);
        }

        byte[] derData = this.parseCertData(certIS);
        this.initCert(derData);
    }

    /**
     * 构造函数，通过DER编码或PEM编码证书文件转换
     *
     * @param certFilePath X509证书DER或PEM编码的文件路径
     *
     * @throws PKIException 转换失败时抛出
     */
    public X509Cert(String certFilePath) throws PKIException {
        byte[] certIS = null;
        InputStream is = null;
        try {
            is = new FileInputStream(certFilePath);
            // The buffer is sized from available() on the file stream, and the loop below fills it
            // to that length.
            int len = is.available();
            certIS = new byte[len];
            int readLen = is.read(certIS);

            // A single read may return fewer bytes than requested, so later reads are appended at
            // offset readLen. For example, with len 1000 and a first read of 600, the next read
            // goes into a 400-byte temp array that is copied to certIS[600..999].
            while (readLen < len) {
                byte[] temp = new byte[len - readLen];
                int i = is.read(temp);
                System.arraycopy(temp, 0, certIS, readLen, i);
                readLen = readLen + i;
            }
            is.close();
        } catch (FileNotFoundException e) {
            // When the file is missing, the trace is printed and certIS stays null. parseCertData
            // then throws on the null array, and that is reported as PKIException.
            e.printStackTrace();
        } catch (IOException e) {
            throw new PKIException("850411", "解析证书时初始化证书失败", e);
        }

        byte[] derData = this.parseCertData(certIS);
        this.initCert(derData);
    }

    /**
     * 解析输入的数据，判断是PEM格式（单纯base64编码）还是DER格式（纯二进制）
     *
     * @param certData 证书字节数据
     *
     * @exception PKIException 证书数据格式非法时抛出
     *
     * @return byte[] DER格式的证书数据
     */
    private byte[] parseCertData(byte[] certData) throws PKIException {
        // The marker checks compare raw bytes: the first 27 bytes against the header text and the
        // last 25 bytes against the footer text.
        try {
            // 判断文件头，是否是pem
            // 是否有头尾，有则删除
            int headLength = this.head.length();
            int endLength = this.end.length();

            byte[] certHead = new byte[headLength];
            byte[] certEnd = new byte[endLength];

            // Input shorter than the 27-byte header makes arraycopy throw, and the catch below
            // turns that into PKIException, whatever the format.
            System.arraycopy(certData, 0, certHead, 0, headLength);

            boolean hasHead = Arrays.equals(certHead, this.head.getBytes());
            // When the header matches, the data is replaced by the output of ASN1Parser.delete0a0d
            // before the tail is checked, so the footer test and every later offset refer to that
            // new array.
            if (hasHead)
                certData = ASN1Parser.delete0a0d(certData);

            // This length is taken after the replacement above, so every slice below is measured
            // on the array that is actually copied from.
            int certDataLength = certData.length;
            // The footer counts only if it fills the final 25 bytes exactly, so any byte after it
            // leaves hasEnd false.
            System.arraycopy(certData, certDataLength - endLength, certEnd, 0, endLength);

            boolean hasEnd = Arrays.equals(certEnd, this.end.getBytes());

            if (hasHead || hasEnd) { // 有头或有尾，或者既有头又有尾
                if (hasHead && hasEnd) { // 既有头又有尾
                    // Both markers are cut off in two copies. For example, a 1000-byte array gives
                    // 973 bytes without the header and then a 948-byte body.
                    byte[] certDataNoHead = new byte[certDataLength - headLength];
                    System.arraycopy(certData, headLength, certDataNoHead, 0, certDataNoHead.length);
                    byte[] certDataNoHeadNoEnd = new byte[certDataNoHead.length - endLength];
                    System.arraycopy(certDataNoHead, 0, certDataNoHeadNoEnd, 0, certDataNoHeadNoEnd.length);
                    // 判断是否base64编码，若是，则base64解码得到der编码数据。
                    if (ASN1Parser.isBase64Encode(certDataNoHeadNoEnd))
                        certDataNoHeadNoEnd = Base64.decode(certDataNoHeadNoEnd);

                    // A body that is not recognized as Base64 is returned as it stands, and
                    // initCert then tries to parse it as DER.
                    return certDataNoHeadNoEnd;
                } else { // 要么有头，要么有尾
                    // With only the footer present, the first length-minus-25 bytes are kept.
                    if (!hasHead && hasEnd) { // 有尾巴
                        // 若是，则去掉尾巴
                        byte[] certDataNoHeadNoEnd = new byte[certDataLength - endLength];
                        System.arraycopy(certData, 0, certDataNoHeadNoEnd, 0, certDataNoHeadNoEnd.length);

                        // 判断是否base64编码，若是，则base64解码得到der编码数据。
                        if (ASN1Parser.isBase64Encode(certDataNoHeadNoEnd))
                            certDataNoHeadNoEnd = Base64.decode(certDataNoHeadNoEnd);
                        return certDataNoHeadNoEnd;
                    } else if (hasHead && !hasEnd) { // 有头
                        // With only the header present, the first 27 bytes are dropped and the
                        // rest is kept.
                        byte[] certDataNoHeadNoEnd = new byte[certDataLength - headLength];
                        System.arraycopy(certData, headLength, certDataNoHeadNoEnd, 0, certDataNoHeadNoEnd.length);
                        // 判断是否base64编码，若是，则base64解码得到der编码数据。
                        if (ASN1Parser.isBase64Encode(certDataNoHeadNoEnd))
                            certDataNoHeadNoEnd = Base64.decode(certDataNoHeadNoEnd);

                        return certDataNoHeadNoEnd;
                    }
                }
            } else {
                // 本身无头无尾，判断是否base64编码，若是，则base64解码得到der编码数据。
                if (ASN1Parser.isBase64Encode(certData))
                    return Base64.decode(certData);
                else
                    return certData;
            }
        } catch (Exception ex) {
            // Any failure while slicing or Base64-decoding, including input that is too short,
            // comes back under the one parse-error code.
            throw new PKIException("850411", "解析证书时初始化证书失败", ex);
        }
        // Java flow analysis treats the inner else-if chain as able to fall through, so a return
        // is needed here, although each of the four header and footer cases above returns first.
        return certData;
    }

    /**
     * 初始化内部证书数据的ASN.1结构
     *
     * @param certData 证书字节数据
     *
     * @exception PKIException 证书数据格式非法时抛出
     */
    private void initCert(byte[] certData) throws PKIException {
        ASN1InputStream asn1InputStream = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certData);

            asn1InputStream = new ASN1InputStream(byteArrayInputStream);
            // Only the first ASN.1 object is read, so bytes after it are ignored. A top-level
            // object that is not a SEQUENCE throws ClassCastException, which the catch below
            // wraps.
            ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
            this.cert = Certificate.getInstance(asn1Sequence);
        } catch (Exception ex) {
            throw new PKIException("850411", "解析证书时初始化证书失败", ex);
        } catch (Throwable th) {
            throw new PKIException("850411", "解析证书时初始化证书失败");
        } finally {
            // The stream is closed on every path. A close failure throws a new PKIException, which
            // replaces any exception already leaving the try block.
            if (null != asn1InputStream) {
                try {
                    asn1InputStream.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage());
                }
            }
        }
    }

    /**
     * 获得证书的ASN1结构，用来操作证书的其它数据
     *
     * @return 证书的ASN1结构
     */
    public Certificate getCertStructure() {
        return this.cert;
    }

    /**
     * 获得证书的DER编码格式
     *
     * @return 证书的编码格式数据
     *
     * @exception PKIException 获得证书编码失败抛出
     */
    public byte[] getEncoded() throws PKIException {
        byte[] encoded = null;

        try {
            // The held structure is re-encoded as DER, so even a certificate built from PEM or
            // Base64 input is returned as binary DER.
            encoded = ASN1Parser.writeDERObj2Bytes(this.cert);
        } catch (Exception ex) {
            throw new PKIException("850412", "获得证书编码失败", ex);
        }

        return encoded;
    }

    /**
     * 返回证书的版本号
     *
     * @return 证书的版本号数据结构，ASN1Integer格式
     */
    public ASN1Integer getVersion() {
        return this.cert.getVersion();
    }

    /**
     * 返回签发者，默认为CFCAStyle
     *
     * @return 签发者
     */
    public String getIssuer() {
        X500Name x500IssuerName = this.cert.getIssuer();
        // The name is rebuilt with a fixed default style, so toString uses that style's attribute
        // labels. The RDN values themselves are unchanged.
        X500Name cfca_issuer = new X500Name(CFCAStyle.INSTANCE, x500IssuerName);
        return cfca_issuer.toString();
    }

    /**
     * 使用指定的格式返回证书的签发者
     *
     * @param style 转换样式
     *
     * @return 签发者
     */
    public String getIssuer(X500NameStyle style) {
        X500Name x500IssuerName = this.cert.getIssuer();
        // Same as above, except that the caller's style controls how attribute types are rendered.
        X500Name cfca_issuer = new X500Name(style, x500IssuerName);
        return cfca_issuer.toString();
    }

    /**
     * 返回签发者，X500Name对象格式
     *
     * @return 签发者
     */
    public X500Name getIssuerX500Name() {
        return this.cert.getIssuer();
    }

    /**
     * 返回证书的持有者，默认为CFCAStyle
     *
     * @return 持有者
     */
    public String getSubject() {
        X500Name x500SubjectName = this.cert.getSubject();
        X500Name cfca_dn = new X500Name(CFCAStyle.INSTANCE, x500SubjectName);
        return cfca_dn.toString();
    }

    /**
     * 使用指定的格式返回证书的持有者
     *
     * @param style 转换样式
     *
     * @return 持有者
     */
    public String getSubject(X500NameStyle style) {
        X500Name x500SubjectName = this.cert.getSubject();
        X500Name cfca_dn = new X500Name(style, x500SubjectName);
        return cfca_dn.toString();
    }

    /**
     * 返回证书的持有者，X500Name对象格式
     *
     * @return 持有者
     */
    public X500Name getSubjectX500Name() {
        return this.cert.getSubject();
    }

    /**
     * 获得证书的有效起始日期
     *
     * @return 证书的有效起始日期
     */
    public Date getNotBefore() {
        Time startTime = this.cert.getStartDate();
        return startTime.getDate();
    }

    /**
     * 获得证书的有效结束日期
     *
     * @return 证书的有效结束日期
     */
    public Date getNotAfter() {
        Time endTime = this.cert.getEndDate();
        return endTime.getDate();
    }

    /**
     * 获得证书的序列号，返回一个BigInteger类型
     *
     * @return BigInteger的证书序列号
     */
    public BigInteger getSerialNumber() {
        ASN1Integer derSN = this.cert.getSerialNumber();
        // getPositiveValue reads the encoded bytes as an unsigned magnitude, so the serial never
        // comes back negative.
        return derSN.getPositiveValue();
    }

    /**
     * Hex digit lookup table, indexed by a 4-bit nibble value from 0 to 15.
     */
    private static String digits = "0123456789ABCDEF";

    /**
     * 返回证书字符串格式的序列号值
     *
     * @return 字符串格式序列号
     */
    public String getStringSerialNumber() {
        ASN1Integer derSN = this.cert.getSerialNumber();
        // toByteArray gives the minimal two's-complement form, so a positive serial whose top bit
        // is set gains a leading zero byte. For example, 255 becomes {0x00, 0xFF} and prints as
        // "00FF".
        byte[] sn = derSN.getValue().toByteArray();
        if (sn != null) {
            int length = sn.length;
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i != length; i++) {
                // Masking with 0xff turns the signed byte into 0..255 before the split. For
                // example, byte 0x3C yields '3' from v>>>4 and 'C' from v&0xf.
                int v = sn[i] & 0xff;

                buf.append(digits.charAt(v >>> 4));
                buf.append(digits.charAt(v & 0xf));
            }
            return buf.toString();
        } else {
            return "";
        }
    }

    /**
     * 获得签名算法名称，即签发者对证书进行签名时所使用的算法名称，未知算法时返回其OID
     *
     * @return 证书的签名算法名称
     */
    public String getSignatureAlgName() {
        AlgorithmIdentifier algID = this.cert.getSignatureAlgorithm();
        ASN1ObjectIdentifier oid = algID.getAlgorithm();
        // Known OIDs are mapped to names through PKIConstant.oid2SigAlgName. An unknown OID falls
        // back to its dotted string form.
        boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
        if (!isContain) {
            return this.getSignatureAlgOID();
        } else {
            return (String) PKIConstant.oid2SigAlgName.get(oid);
        }
    }

    /**
     * 获得签名算法的OID，即签发者对证书进行签名时所使用的算法OID
     *
     * @return 证书的签名算法OID
     */
    private String getSignatureAlgOID() {
        AlgorithmIdentifier algID = this.cert.getSignatureAlgorithm();
        ASN1ObjectIdentifier oid = algID.getAlgorithm();
        return oid.getId();
    }

    /**
     * 返回证书的公钥对象
     *
     * @return 公钥对象
     *
     * @exception PKIException 返回公钥对象失败时抛出
     */
    public PublicKey getPublicKey() throws PKIException {
        // The branch is chosen by the issuer's signature algorithm OID, not by the key algorithm
        // in the subject public key info.
        if (this.cert.getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2))
            return getSM2PublicKey();

        SubjectPublicKeyInfo spki = this.cert.getSubjectPublicKeyInfo();
        try {
            // 1.判断算法标识的公钥算法（默认RSA）
            if (spki.getAlgorithm().getAlgorithm().toString().equals(PKCSObjectIdentifiers.rsaEncryption.toString())) {
                RSAKeyParameters param = (RSAKeyParameters) PublicKeyFactory.createKey(spki);
                return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(param.getModulus(), param.getExponent()));
            } else {
                // This exception is thrown inside the try block, so the catch below wraps it again
                // with code 850305 and keeps it as the cause.
                throw new PKIException("can not support this cert:" + spki.getAlgorithm().getAlgorithm().toString());
            }
        } catch (Exception ex) {
            throw new PKIException("850305", "主题公钥信息转换为公钥失败", ex);
        }
    }

    /**
     * 验证证书的签名是否正确，即验证证书的有效性
     *
     * @param pubKey 验证的公钥
     *
     * @return true为验证通过
     *
     * @exception PKIException 验证失败时抛出
     */
    public boolean verify(PublicKey pubKey) throws PKIException {
        ASN1ObjectIdentifier oid = this.cert.getSignatureAlgorithm().getAlgorithm();
        if (oid.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            // The SM2 path passes the DER-encoded TBS bytes, null as the second argument, and the
            // 64-byte r||s form from getSignature.
            return SM2SignUtil.verify(getTBSCertificate(), null, getSignature(), pubKey);
        } else {
            String digestAlgorithm;

            // Only four RSA OIDs map to digest names. Any other OID is rejected before any
            // cryptographic work starts.
            if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption))
                digestAlgorithm = "MD5";
            else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption))
                digestAlgorithm = "SHA1";
            else if (oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption))
                digestAlgorithm = "SHA256";
            else if (oid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption))
                digestAlgorithm = "SHA512";
            else
                throw new PKIException("850400", "不支持的签名算法:" + oid.getId());

            // The RSA path checks the raw signature bit string bytes against the DER-encoded TBS
            // bytes.
            return RSASignUtil.verifySign(digestAlgorithm, pubKey, getTBSCertificate(), getSignature());
        }
    }

    /**
     * 返回证书公钥的比特串数据
     *
     * @return 公钥数据
     *
     * @exception PKIException 返回公钥数据失败时抛出
     */
    public byte[] getPublicKeyData() throws PKIException {
        SubjectPublicKeyInfo spki = this.cert.getSubjectPublicKeyInfo();

        // These are the raw subject public key bit string contents. For SM2, getSM2PublicKey
        // expects this to be 65 bytes.
        return spki.getPublicKeyData().getBytes();
    }

    /**
     * 返回待签字节数据
     *
     * @return TBSCertificate的DER格式
     *
     * @exception PKIException 返回TBSCertificate的DER格式失败时抛出
     */
    public byte[] getTBSCertificate() throws PKIException {
        TBSCertificate tbsCert = this.cert.getTBSCertificate();
        byte[] tbsCertData = null;

        try {
            // The TBS part is re-encoded as DER. These bytes are what verify checks the signature
            // against.
            tbsCertData = ASN1Parser.writeDERObj2Bytes(tbsCert.toASN1Primitive());
        } catch (Exception ex) {
            throw new PKIException("850409", "TBS证书转byte[]数组失败", ex);
        }

        return tbsCertData;
    }

    /**
     * 返回证书签名
     *
     * @return 证书签名数据
     */
    public byte[] getSignature() {
        // For SM2 the DER signature is converted to 64 bytes, or null when conversion fails. Any
        // other algorithm returns the bit string contents unchanged.
        if (this.cert.getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2))
            return getSM2Signature();
        else {
            DERBitString signature = this.cert.getSignature();
            return signature.getBytes();
        }
    }

    /**
     * Return the Subject key identifier.<br>
     *
     * @return SubjectKeyIdentifier，扩展域不存在时返回null
     *
     * @exception PKIException 构造该扩展域失败时抛出
     */
    public SubjectKeyIdentifier getSubjectKeyIdentifier() throws PKIException {
        try {
            // An absent extension returns null, and a malformed one is reported as PKIException.
            ASN1Object derObj = getExtensionData(Extension.subjectKeyIdentifier);
            if (derObj == null) {
                return null;
            }
            return SubjectKeyIdentifier.getInstance(derObj);
        } catch (Exception e) {
            throw new PKIException("850514", "构造主题密钥标识符扩展域对象失败", e);
        }
    }

    /**
     * 获得某OID扩展域的数据
     *
     * @param oid 指定的OID，例如：1.2.3.4
     *
     * @return ASN1Object 扩展域数据
     *
     * @exception Exception 获得某OID扩展域失败时抛出
     */
    public ASN1Object getExtensionData(ASN1ObjectIdentifier oid) throws Exception {
        // The extension's inner octets are parsed into an ASN.1 object, and the callers in this
        // class check the result for null.
        return ASN1Parser.writeBytes2DERObj(getExtensionByteData(oid));

    }

    /**
     * 获得某OID扩展域的数据
     *
     * @param oid 指定的OID，例如：1.2.3.4
     *
     * @return byte[] 扩展域数据
     *
     * @exception Exception 获得某OID扩展域失败时抛出
     */
    public byte[] getExtensionByteData(ASN1ObjectIdentifier oid) throws Exception {
        TBSCertificate tbsCert = this.cert.getTBSCertificate();
        // The extensions field is reloaded on every call, so it always holds the extensions of the
        // current structure and never caches between calls.
        this.extensions = tbsCert.getExtensions();
        if (this.extensions == null) {
            return null;
        } else {
            Extension extension = this.extensions.getExtension(oid);
            if (extension == null) {
                return null;
            } else {
                // This returns the contents of the extnValue OCTET STRING, which is the DER
                // encoding of the extension value itself.
                return extension.getExtnValue().getOctets();
            }
        }
    }

    /**
     * 构造证书CRL分布点扩展域对象.<br>
     *
     * @return CRL分布点扩展域对象
     *
     * @exception PKIException 若用户证书未扩展CRL分布点扩展域，则返回null，否则解析失败抛出
     */
    public CRLDistPoint getCRLDistributionPoints() throws PKIException {
        try {
            ASN1Object derObj = getExtensionData(X509Extension.cRLDistributionPoints);
            if (derObj == null) {
                return null;
            } else {
                // The cast requires a SEQUENCE. Any other type throws ClassCastException, which
                // the catch wraps as PKIException.
                ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
                return CRLDistPoint.getInstance(asn1Sequence);
            }
        } catch (Exception e) {
            throw new PKIException("850521", "构造CRL分布点扩展域对象失败", e);
        }
    }


    /**
     * 针对SM2算法签名，从DER编码的签名中取出r和s，拼接为64字节的签名数据返回，解析失败时返回null
     */
    private byte[] getSM2Signature() {
        // The DER signature is parsed as a SEQUENCE of two INTEGERs, r then s, and each is placed
        // right-aligned into a 32-byte half of the result.
        DERBitString signature = this.cert.getSignature();
        byte[] rawSignature = signature.getBytes();
        byte[] trueSignature = new byte[64];
        int i = 0;
        // The scan skips the SEQUENCE tag and length until it finds the first INTEGER tag, 0x02.
        for (i = 0; i < rawSignature.length; i++) {
            if (rawSignature[i] == 0x02) {
                break;
            }
        }
        // No INTEGER tag means the signature cannot be split, so null is returned.
        if (i == rawSignature.length) {
            return null;
        }
        int pos = i + 1;
        try {
            byte firstTagLen = rawSignature[pos];
            // Lengths 32 and 33 are handled separately. For 30 45 02 21 00 r(32) 02 20 s(32), i is
            // 2 and pos is 3, so length 33 copies r from index 5, skipping the zero sign byte, and
            // pos becomes 36.
            if (firstTagLen == 32) {
                System.arraycopy(rawSignature, pos + 1, trueSignature, 0, 32);
                pos = pos + 32;
            } else if (firstTagLen == 33) {
                System.arraycopy(rawSignature, pos + 2, trueSignature, 0, 32);
                pos = pos + 33;
            } else {
                // A shorter r is copied right-aligned, so a 31-byte r fills indices 1..31 and
                // index 0 stays zero.
                System.arraycopy(rawSignature, pos + 1, trueSignature, 32 - firstTagLen, firstTagLen);
                pos = pos + firstTagLen;
            }
            // After r, pos is one before the second tag, so pos+2 is its length byte. In the
            // example above, that is index 38, and s then starts at index 39.
            byte secondTagLen = rawSignature[pos + 2];
            if (secondTagLen == 32) {
                System.arraycopy(rawSignature, pos + 3, trueSignature, 32, 32);
            } else if (secondTagLen == 33) {
                System.arraycopy(rawSignature, pos + 4, trueSignature, 32, 32);
            } else {
                // A short s is right-aligned into bytes 32..63, in the same way as r.
                System.arraycopy(rawSignature, pos + 3, trueSignature, 64 - secondTagLen, secondTagLen);
            }
            return trueSignature;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 针对SM2算法公钥，返回公钥对象
     *
     * @return 公钥对象
     *
     * @throws PKIException 返回公钥对象失败时抛出
     */
    private PublicKey getSM2PublicKey() throws PKIException {
        SubjectPublicKeyInfo spki = this.cert.getSubjectPublicKeyInfo();
        byte[] pubData = spki.getPublicKeyData().getBytes();
        int len = pubData.length;

        // Only the 65-byte form is accepted. The first byte is skipped without being inspected, X
        // is read from indices 1..32 and Y from 33..64, and any other length throws.
        if (len == 65) {
            byte[] pubX = new byte[32];
            byte[] pubY = new byte[32];

            System.arraycopy(pubData, 1, pubX, 0, 32);
            System.arraycopy(pubData, 33, pubY, 0, 32);

            return KeyUtil.getSM2PublicKey(pubX, pubY);
        } else
            throw new PKIException("850305", "主题公钥信息转换为公钥失败");
    }

    /**
     * 构造基本限制扩展域对象.<br>
     * <p/>
     * <pre>
     *
     * BasicConstraints ::= SEQUENCE {
     *   cA      BOOLEAN,
     *   pathLenConstraint INTEGER OPTIONAL
     * }
     *
     * </pre>
     *
     * @return 基本限制扩展域对象
     *
     * @exception PKIException 若用户证书未扩展基本限制扩展域，则返回null，否则解析失败抛出
     */
    public BasicConstraints getBasicConstraints() throws PKIException {
        try {
            ASN1Object derObj = getExtensionData(X509Extension.basicConstraints);
            if (derObj == null) {
                return null;
            } else {
                ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
                // This uses the same pattern as the CRL distribution point getter: an absent
                // extension returns null, and a non-SEQUENCE or unparsable value is wrapped as
                // PKIException.
                return BasicConstraints.getInstance(asn1Sequence);
            }
        } catch (Exception e) {
            throw new PKIException("850516", "构造基本限制扩展域对象失败", e);
        }
    }
}
