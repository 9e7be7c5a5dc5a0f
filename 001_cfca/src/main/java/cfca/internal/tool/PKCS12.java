/*
 * Handles a PKCS#12 file in two steps: a load overload stores the raw bytes, then decrypt opens
 * them with the JDK PKCS12 KeyStore. decrypt keeps the private key and certificate chain of the
 * first key entry found. The getters return null until decrypt succeeds, and a later successful
 * decrypt replaces the earlier results.
 */
package cfca.internal.tool;

import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * PFX(PKCS#12)文件：先load，再以口令decrypt，之后可取私钥和证书
 */
public class PKCS12 {

    private byte[] pfxData;

    private PrivateKey privateKey;

    private X509Cert[] certs;

    public void load(String pfxPath) throws PKIException {
        try {
            pfxData = FileUtil.getBytesFromFile(pfxPath);
        } catch (Exception e) {
            throw new PKIException("850201", "读取PFX文件失败", e);
        }
    }

    public void load(InputStream inputStream) throws PKIException {
        try {
            // The stream is read to its end but not closed; the caller keeps ownership of it.
            pfxData = inputStream.readAllBytes();
        } catch (Exception e) {
            throw new PKIException("850201", "读取PFX文件失败", e);
        }
    }

    public void load(byte[] pfxData) {
        this.pfxData = pfxData;
    }

    public void decrypt(char[] password) throws PKIException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pfxData), password);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    // The store password is also used as the key password.
                    privateKey = (PrivateKey) keyStore.getKey(alias, password);
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    certs = new X509Cert[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        // Each chain certificate is re-parsed from its encoding, in the order the
                        // chain gives.
                        certs[i] = new X509Cert(chain[i].getEncoded());
                    }
                    return;
                }
            }
            throw new PKIException("850202", "PFX文件中没有私钥");
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850203", "PFX文件口令错误或文件损坏", e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Cert[] getCerts() {
        return certs;
    }
}
