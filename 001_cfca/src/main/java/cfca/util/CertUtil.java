/*
 * Static helpers that turn certificate containers into X509Cert objects and answer simple
 * questions about a certificate. SM2 input, whether from a path, a stream or bytes, goes through
 * the same steps: Base64 text is detected and decoded, then the DER is parsed as an SM2Pfx and its
 * public certificate is returned. PKCS#12 input is loaded and decrypted with the password before
 * its first certificate is taken, while JKS, P7b and PKCS#7 signed data go to their own helpers.
 * Most failures are rethrown as PKIException that carries only the message of the original
 * exception.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.FileUtil;
import cfca.internal.tool.InitKeyStore;
import cfca.internal.tool.P7b;
import cfca.internal.tool.PKCS12;
import cfca.org.bouncycastle.asn1.ASN1InputStream;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.org.bouncycastle.asn1.x509.Extensions;
import cfca.org.bouncycastle.asn1.x509.TBSCertificate;
import cfca.sm.algorithm.SM2Pfx;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Java语言
 * 证书工具类
 */
public class CertUtil {

    /**
     * 获取证书扩展项的值，去掉外层的标签和长度字节
     */
    public static byte[] getCertExtensionData(X509Cert cert, String oid) throws PKIException {
        try {
            byte[] extension = cert.getExtensionByteData(new ASN1ObjectIdentifier(oid));
            // A missing extension gives null, not an exception.
            if (extension == null) {
                return null;
            } else {
                // Byte 0 is the tag and byte 1 starts the length; when its high bit is clear it is
                // the length itself, so the content starts at offset 2.
                byte b = extension[1];
                int blen = b & 0x80;
                if (blen == 0) {
                    byte[] ret = new byte[extension.length - 2];
                    System.arraycopy(extension, 2, ret, 0, extension.length - 2);
                    return ret;
                } else {
                    // In long form the low seven bits count the length bytes that follow. Example:
                    // 04 82 01 2C and then 300 content bytes gives blen = 2, so the copy starts at
                    // offset 4 and takes 304 - 4 = 300 bytes.
                    blen = b & 0x7f;
                    byte[] ret = new byte[extension.length - 2 - blen];
                    System.arraycopy(extension, 2 + blen, ret, 0, extension.length - 2 - blen);
                    return ret;
                }
            }
        } catch (Exception e) {
            // Input shorter than its header, such as a one-byte value, fails here with only the
            // message of the index error.
            throw new PKIException(e.getMessage());
        }
    }

    public static Extensions getCertExtensionsData(X509Cert cert) {
        Certificate certificate = cert.getCertStructure();
        TBSCertificate tbsCertificate = certificate.getTBSCertificate();
        return tbsCertificate.getExtensions();
    }

    /**
     * 从SM2格式证书获取X509Cert对象
     *
     * @param sm2Path sm2格式证书的文件路径
     * @return X509Cert 对象
     */
    public static X509Cert getCertFromSM2(String sm2Path) throws PKIException {
        ASN1InputStream asn1InputStream = null;
        try {
            FileInputStream fis = new FileInputStream(sm2Path);
            // The buffer is sized from available() and filled by a single read before the bytes
            // are parsed.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            // Text input is recognised as Base64 and passed through convertBase64 before decoding;
            // binary input is parsed as it is.
            boolean isB64 = ASN1Parser.isBase64Encode(data);
            if (isB64) {
                data = ASN1Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            asn1InputStream = new ASN1InputStream(bis);
            // Only the first ASN.1 object in the data is read; any bytes after it are ignored.
            SM2Pfx sm2Pfx = SM2Pfx.getInstance(asn1InputStream.readObject());
            return sm2Pfx.getPublicCert();
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        } finally {
            // The close runs on success and on failure; an error while closing is thrown in place
            // of the result or of the earlier exception.
            if (asn1InputStream != null) {
                try {
                    asn1InputStream.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage());
                }
            }
        }
    }

    /**
     * 从SM2格式证书获取X509Cert对象
     *
     * @param is sm2格式证书流
     * @return X509Cert 对象
     */
    public static X509Cert getCertFromSM2(InputStream is) throws PKIException {
        ASN1InputStream asn1InputStream = null;
        try {
            // This overload reads the whole stream and closes the caller's stream itself.
            byte[] data = is.readAllBytes();
            is.close();
            boolean isB64 = ASN1Parser.isBase64Encode(data);
            if (isB64) {
                data = ASN1Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            asn1InputStream = new ASN1InputStream(bis);
            SM2Pfx sm2Pfx = SM2Pfx.getInstance(asn1InputStream.readObject());
            return sm2Pfx.getPublicCert();
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        } finally {
            if (asn1InputStream != null) {
                try {
                    asn1InputStream.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage());
                }
            }
        }
    }

    /**
     * 从SM2格式证书获取X509Cert对象
     *
     * @param data sm2格式证书数据
     * @return X509Cert 对象
     */
    public static X509Cert getCertFromSM2(byte[] data) throws PKIException {
        ASN1InputStream asn1InputStream = null;
        try {
            // Same steps as the path and stream overloads, but the caller's array is not read from
            // a file or stream first.
            boolean isB64 = ASN1Parser.isBase64Encode(data);
            if (isB64) {
                data = ASN1Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            asn1InputStream = new ASN1InputStream(bis);
            SM2Pfx sm2Pfx = SM2Pfx.getInstance(asn1InputStream.readObject());
            return sm2Pfx.getPublicCert();
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        } finally {
            if (asn1InputStream != null) {
                try {
                    asn1InputStream.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage());
                }
            }
        }
    }

    /**
     * 从PKCS12结构中获取证书对象
     *
     * @param pfxPath 证书文件
     * @param pfxPWD  保护口令
     * @return X509Cert 证书
     */
    public static X509Cert getCertFromPfx(String pfxPath, String pfxPWD) throws PKIException {
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxPath);
        // A null password throws NullPointerException here, and PKCS12 errors are not wrapped
        // again. The certificates are read only after load and decrypt.
        pkcs12.decrypt(pfxPWD.toCharArray());
        // Only the first certificate is returned; an empty array ends in an index error.
        return pkcs12.getCerts()[0];
    }

    /**
     * 从PKCS12结构中获取证书对象
     *
     * @param inputStream 证书的输入流
     * @param pfxPWD      保护口令
     * @return X509Cert 证书
     */
    public static X509Cert getCertFromPfx(InputStream inputStream, String pfxPWD) throws PKIException {
        PKCS12 pkcs12 = new PKCS12();
        // Same order as the path overload: load the stream, decrypt with the password, then take
        // index 0.
        pkcs12.load(inputStream);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getCerts()[0];
    }

    /**
     * 从PKCS12结构中获取证书对象
     *
     * @param pfxData 证书的二进制数据
     * @param pfxPWD  保护口令
     * @return X509Cert 证书
     */
    public static X509Cert getCertFromPfx(byte[] pfxData, String pfxPWD) throws PKIException {
        PKCS12 pkcs12 = new PKCS12();
        // The byte array goes through the same load, decrypt and index 0 steps.
        pkcs12.load(pfxData);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getCerts()[0];
    }

    /**
     * 从JKS中获取证书对象
     *
     * @param jksFilePath   JKS文件路径
     * @param jksPWD        JKS保护口令
     * @param certAliasName 证书别名
     * @return X509Cert 证书
     */
    public static X509Cert getCertFromJks(String jksFilePath, String jksPWD, String certAliasName) throws PKIException {
        try {
            KeyStore keyStore = InitKeyStore.initJKSKeyStore(jksFilePath, jksPWD);
            java.security.cert.Certificate certificate = keyStore.getCertificate(certAliasName);
            if (certificate == null) {
                // This exception is caught just below and rebuilt with the same message.
                throw new PKIException("no such alias cert!");
            }
            // The certificate is rebuilt from its encoded bytes, so the result does not depend on
            // the KeyStore's certificate type.
            return new X509Cert(certificate.getEncoded());
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 解析p7b文件，获取证书链
     *
     * @param filePath p7b文件路径
     * @return 证书链
     */
    public static X509Cert[] parseP7b(String filePath) throws PKIException {
        try {
            // The whole file is read into memory before parsing; any failure comes back as a
            // PKIException.
            return P7b.parseP7b(FileUtil.getBytesFromFile(filePath));
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 解析p7b文件，获取证书链
     *
     * @param p7bData p7b文件的数据
     * @return 证书链
     */
    public static X509Cert[] parseP7b(byte[] p7bData) throws PKIException {
        try {
            // Same parsing as the path overload, starting from bytes already in memory.
            return P7b.parseP7b(p7bData);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 将证书链存放至p7b文件
     *
     * @param certs        证书链
     * @param saveFilePath p7b文件路径
     */
    public static void generateP7bFile(X509Cert[] certs, String saveFilePath) throws PKIException {
        try {
            // Writing the file is left to P7b; its errors are wrapped like the others.
            P7b.generateP7bFile(certs, saveFilePath);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 判断证书是否为sm2证书
     *
     * @param cert X509Cert证书
     * @return 是否是sm2证书
     */
    public static boolean isSM2Cert(X509Cert cert) {
        // The test uses the certificate's outer signature algorithm, meaning how the issuer signed
        // it, not the type of key it holds.
        if (cert.getCertStructure().getSignatureAlgorithm().
                getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            return true;
        }
        return false;
    }

    /**
     * 判断证书是否是CA证书，一般用于判断信任的跟证书是否具有CA属性。
     *
     * @param cert 需要判断的根证书或信任的中间证书
     * @return true是CA证书, false不是CA证书
     */
    public static boolean isCACert(X509Cert cert) throws PKIException {
        boolean isCA = false;
        BasicConstraints bcs = cert.getBasicConstraints();
        // A certificate without basic constraints counts as not a CA.
        if (bcs != null) {
            isCA = bcs.isCA();
        }
        return isCA;
    }

    /**
     * 获取签名数据的签名证书
     *
     * @param p7SignData PKCS7格式签名数据
     * @return X509对象
     */
    public static X509Cert getSignerCertFromP7SignData(byte[] p7SignData) throws PKIException {
        // The input is loaded as Base64 text, and the signer certificate is read only after it has
        // been loaded.
        PKCS7SignedData2 pkcs7SignedData = new PKCS7SignedData2(null);
        pkcs7SignedData.loadBase64(p7SignData);
        return pkcs7SignedData.getSignerX509Cert();
    }
}
