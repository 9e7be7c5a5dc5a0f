/*
 * Keeps a process-wide store of trusted issuer public keys and uses it to check certificate
 * signatures, validity dates and revocation. Trust certificates are loaded from file paths, parsed
 * objects or arrays through the updateTrustCertsMap overloads, which all write into the shared
 * static table keyed by subject name. Signature checks and CRL signature checks look up the issuer
 * name in that table, so issuers must be loaded before any verification. Revocation is checked
 * either against a local CRL file or against a CRL fetched from an LDAP directory named in the
 * certificate's distribution points.
 */
package cfca.x509.certificate;

import cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cfca.org.bouncycastle.asn1.x509.DistributionPoint;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * <p>
 * 证书信任库提供证书的验证功能，包括验证证书签名，验证证书有效期。
 */
public class X509CertValidator {

    /**
     * Maps a certificate subject string to its PublicKey; it is shared by all callers and filled
     * only by the updateTrustCertsMap overloads. Adding a second certificate with the same subject
     * replaces the earlier key.
     */
    private static Hashtable table = new Hashtable();

    /**
     * 从证书文件中加载X509Cert证书
     *
     * @param trustCertPath
     * @throws Exception
     */
    private static ArrayList getX509Certs(ArrayList trustCertPath) throws Exception {
        // A null list yields null rather than an empty list, and updateTrustCertsMap then adds
        // nothing.
        if (trustCertPath == null) {
            return null;
        }

        int size = trustCertPath.size();
        X509Cert cert = null;
        ArrayList list = new ArrayList();
        FileInputStream fis = null;
        try {
            for (int i = 0; i < size; i++) {
                String certPath = (String) trustCertPath.get(i);
                // Blank or whitespace-only paths are skipped, so they add no entry.
                if (certPath.trim().equals("")) {
                    continue;
                }
                fis = new FileInputStream(certPath);
                // The whole file is read into a buffer sized by available(), using a single read
                // call.
                byte[] derData = new byte[fis.available()];
                fis.read(derData);
                fis.close();
                // Clearing the reference after closing keeps the finally block from closing the
                // same stream twice; only a stream left open by a failure is closed there.
                fis = null;
                cert = new X509Cert(derData);
                list.add(cert);
            }
        } catch (Exception e) {
            // Any read or parse failure stops the whole batch and keeps only the message, so
            // certificates parsed before it are never added to the table.
            throw new PKIException(e.getMessage());
        } finally {
            if (fis != null) {
                fis.close();
            }

        }

        return list;
    }

    /**
     * <p>
     * 初始化信任证书库
     *
     * @param trustCertPath is a ArrayList value, which contains many trust
     *                      certificate's path
     * @throws PKIException
     */
    public static void updateTrustCertsMap(ArrayList trustCertPath)
            throws PKIException {
        try {

            ArrayList certs = getX509Certs(trustCertPath);
            if (certs != null) {
                X509Cert trustCert;
                for (int i = 0; i < certs.size(); i++) {
                    trustCert = (X509Cert) certs.get(i);
                    // Only certificates signed with SM3withSM2 or carrying an RSA public key are
                    // trusted; others are skipped without an error.
                    if (trustCert.getCertStructure().getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2) ||
                            (trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString().equals(PKCSObjectIdentifiers.rsaEncryption.toString()))) {
                        table.put(trustCert.getSubject(), trustCert.getPublicKey());
                    }
                }
            }
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }

    }

    /**
     * <p>
     * 往信任证书库中添加信任的证书
     *
     * @param trustCerPath is a String value, which represents the
     *                     trust certificate's path
     * @throws PKIException
     */
    public static void updateTrustCertsMap(String trustCerPath)
            throws PKIException {
        try {
            // Parses the certificate straight from a file stream and applies the same SM2/RSA
            // filter as the list overload.
            X509Cert trustCert = new X509Cert(new FileInputStream(trustCerPath));
            if (trustCert.getCertStructure().getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2) ||
                    (trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString().equals(PKCSObjectIdentifiers.rsaEncryption.toString()))) {
                table.put(trustCert.getSubject(), trustCert.getPublicKey());
            }
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * <p>
     * 往信任证书库中添加信任的证书
     *
     * @param trustCert is a instance of X509Cert
     * @throws PKIException
     */
    public static void updateTrustCertsMap(X509Cert trustCert)
            throws PKIException {
        try {
            // The parsed-certificate form of the same filter; a null argument fails inside the try
            // and surfaces as a PKIException.
            if (trustCert.getCertStructure().getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2) ||
                    (trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString().equals(PKCSObjectIdentifiers.rsaEncryption.toString()))) {
                table.put(trustCert.getSubject(), trustCert.getPublicKey());
            }
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * <p>
     * 往信任证书库中添加信任的证书
     *
     * @param trustCerts
     * @throws PKIException
     */
    public static void updateTrustCertsMap(X509Cert[] trustCerts)
            throws PKIException {
        try {

            X509Cert trustCert = null;
            // An empty array adds nothing; a null element stops the loop, and entries added before
            // it stay in the table.
            int len = trustCerts.length;
            for (int i = 0; i < len; i++) {
                trustCert = trustCerts[i];
                if (trustCert.getCertStructure().getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2) ||
                        (trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString().equals(PKCSObjectIdentifiers.rsaEncryption.toString()))) {
                    table.put(trustCert.getSubject(), trustCert.getPublicKey());
                }
            }


        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * <p>
     * 清空信任证书库
     */
    public static void clearTrustCertsMap() {
        // After clearing, every signature and CRL check fails until trust certificates are loaded
        // again.
        table.clear();
    }

    /**
     * <p>
     * 验证证书的签名
     *
     * @param cert is a instance of X509Cert
     * @return boolean If succeeds, returns true or false otherwise
     * @throws PKIException
     */
    public static boolean validateCertSign(X509Cert cert)
            throws PKIException {
        // The issuer string must match the stored subject string exactly for the key to be found.
        String issuer = cert.getIssuer();
        PublicKey pubKey = (PublicKey) table.get(issuer);
        // An issuer missing from the table gives false, the same result as a failed signature
        // check.
        if (pubKey != null) {
            if (cert.verify(pubKey)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * <p>
     * 验证证书有效期
     *
     * @param userCert is a instance of X509Cert
     * @return boolean If succeeds, returns true or false otherwise
     */
    public static boolean verifyCertDate(X509Cert userCert) {

        // Both bounds count as valid because before and after are strict: at exactly notAfter the
        // result is still true.
        java.util.Date current = new java.util.Date();

        java.util.Date start = userCert.getNotBefore();
        java.util.Date end = userCert.getNotAfter();
        if (current.before(start) || current.after(end)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when the certificate's serial number is absent from the CRL file. A missing
     * file raises code 850906, and a CRL whose issuer is untrusted or whose signature fails raises
     * 850908 before revocation is checked.
     */
    public static boolean verifyCertByCRLOutLine(X509Cert userCert, String crlPath)
            throws PKIException {
        java.io.File file = new java.io.File(crlPath);
        java.io.FileInputStream fis = null;
        try {
            fis = new java.io.FileInputStream(file);
        } catch (java.io.FileNotFoundException ex) {
            throw new PKIException("850906", "CRL文件不存在", ex);
        }

        X509CRL crl = new X509CRL(fis);
        verifyCRLSign(crl);
        if (!crl.isRevoke(userCert.getSerialNumber())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * CRL的签发者须在信任证书库中，且CRL的签名由其公钥验证通过
     */
    private static void verifyCRLSign(X509CRL crl) throws PKIException {
        // Uses the same trust table as certificate checks, so the CRL issuer must have been loaded
        // as a trust certificate.
        PublicKey pubKey = (PublicKey) table.get(crl.getIssuer());
        if (pubKey == null || !crl.verify(pubKey)) {
            throw new PKIException("850908", "CRL签名验证失败");
        }
    }

    public static String getCRLPointName(
            X509Cert userCert)
            throws PKIException {
        CRLDistPoint crlDistExt = userCert.getCRLDistributionPoints();

        int crlDistCount = crlDistExt.getDistributionPoints().length;

        String crl = null;

        for (int i = 0; i < crlDistCount; i++) {
            DistributionPoint crlName = crlDistExt.getDistributionPoints()[i];
            String crlPointName = crlName.getDistributionPoint().toString();
            if (crlPointName.indexOf("ldap://") != -1) {
                crl = crlPointName;
            }
        }

        if (crl == null) {
            throw new PKIException("850904",
                    "用户证书中没有CRL的目录信息");
        }
        return crl;

    }

    /**
     * Splits the LDAP distribution point into host, port, search base and CRL common name,
     * downloads the CRL, verifies its signature against the trust table, and returns false only if
     * the serial number is listed.
     */
    public static boolean verifyCertByLDAP(X509Cert userCert)
            throws PKIException {
        String crl = getCRLPointName(userCert);
        int ldapIndex = crl.indexOf("ldap://");
        crl = crl.substring(ldapIndex + 7, crl.length());
        ldapIndex = crl.indexOf(":");
        // A colon that is missing or that appears only after the first slash is not a port
        // separator. For host/dn?x, the first slash becomes ":389/", giving host:389/dn?x.
        if (ldapIndex == -1 || ldapIndex > crl.indexOf("/")) { // 未写端口时用LDAP默认端口389
            crl = crl.replaceFirst("/", ":389/");
            ldapIndex = crl.indexOf(":");
        }
        String ip = crl.substring(0, ldapIndex);

        crl = crl.substring(ldapIndex + 1, crl.length());
        ldapIndex = crl.indexOf("/");
        String port = crl.substring(0, ldapIndex);

        crl = crl.substring(ldapIndex + 1, crl.length());

        ldapIndex = crl.indexOf("?");
        // The search base is the whole path before the first '?', so the path must contain a '?'.
        String dn = crl.substring(0, ldapIndex);

        // The common name is the text between the first '=' and the first ','. For cn=crl1,ou=a?x
        // this gives crl1.
        String cn = crl.substring(crl.indexOf("=") + 1, crl.indexOf(","));

        X509CRL x509Crl = null;
        try {
            x509Crl = getCRLFromLDAP(ip, port, dn, cn);
        } catch (Exception ex) {
            // Connection or search failures become code 850905. An empty result with no CRL also
            // gets 850905, raised below.
            throw new PKIException("850905", "从目录服务器下载CRL失败", ex);
        }
        if (x509Crl != null) {
            verifyCRLSign(x509Crl);
            boolean revoke = x509Crl.isRevoke(userCert.getSerialNumber());
            if (revoke) {
                return false;
            } else {
                return true;
            }
        } else {
            throw new PKIException("850905", "从目录服务器下载CRL失败");
        }

    }

    private static X509CRL getCRLFromLDAP(String ip, String port, String dn, String cn)
            throws Exception {
        DirContext ctx = null;
        Hashtable env = new Hashtable();
        env.put(DirContext.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(DirContext.PROVIDER_URL, "ldap://" + ip + ":" + port);
        // Declaring the attribute binary makes JNDI return the CRL as a byte array, which the cast
        // below relies on.
        env.put("java.naming.ldap.attributes.binary", "certificateRevocationList");
        try {
            ctx = new InitialDirContext(env);
        } catch (NamingException e) {
            throw e;
        }
        SearchControls tConstraints = new SearchControls();
        // Searches the whole subtree under the given base, not only its direct children.
        tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // 查找条件
        String filter = "(&(objectclass=cRLDistributionPoint)(cn=" + escapeFilterValue(cn) + "))";
        String[] attrs = new String[1];
        attrs[0] = "certificateRevocationList;binary";
        X509CRL crl = null;
        try {
            // Only the binary CRL attribute is requested. If several entries match, each one is
            // parsed and the last one wins; no match leaves the result null.
            NamingEnumeration tResults = ctx.search(dn, filter, attrs, tConstraints);
            if (tResults != null && tResults.hasMore()) {
                while (tResults.hasMore()) {
                    SearchResult tSearchRel = (SearchResult) tResults.next();
                    Attributes allAttrs = tSearchRel.getAttributes();
                    Attribute attCRL = allAttrs.get("certificateRevocationList;binary");
                    byte[] bCRL = (byte[]) attCRL.get(0);
                    crl = new X509CRL(bCRL);

                }
            }

            // The context is closed only when the search finishes without an exception.
            ctx.close();
        } catch (Exception ex) {
            throw ex;
        }
        return crl;
    }

    /**
     * 转义LDAP过滤器值中的特殊字符
     */
    private static String escapeFilterValue(String value) {
        // Replaces each LDAP filter metacharacter with a backslash and two hex digits, so a common
        // name cannot change the filter's structure. For example, a*b becomes a\2ab.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }


}
