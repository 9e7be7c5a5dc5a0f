/*
 * Checks CertUtil's readers and writers against data made by TestData in a per-test temporary
 * directory. SM2 certificates are read from a Base64 file, from a split stream and from DER bytes;
 * RSA certificates from PKCS12 by path, stream and bytes, and from JKS by alias. A generated P7b
 * is checked both through the JDK and through CertUtil's own parser. Further tests cover SM2 and
 * CA detection and extension extraction in both DER length forms.
 */
package cfca.util;

import cfca.TestData;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CertUtilTest {

    @TempDir
    Path dir;

    @Test
    void certificatesFromSm2PfxAndJks() throws Exception {
        KeyPair sm2 = TestData.sm2Keys();
        KeyPair rsa = TestData.rsaKeys();
        X509Cert sm2Cert = TestData.caCert("CN=S", sm2);
        X509Cert rsaCert = TestData.caCert("CN=R", rsa);
        byte[] sm2File = TestData.sm2File(sm2Cert, (SM2PrivateKey) sm2.getPrivate(), "pw");
        byte[] pfx = TestData.keyStore("PKCS12", rsa.getPrivate(), rsaCert, "a", "pw");
        // The file holds Base64 text while the stream and byte inputs are DER, so getCertFromSM2
        // is exercised on both encodings.
        Path sm2Path = Files.write(dir.resolve("s.SM2"), Base64.encode(sm2File));
        Path pfxPath = Files.write(dir.resolve("r.pfx"), pfx);
        Path jks = Files.write(dir.resolve("r.jks"), TestData.keyStore("JKS", rsa.getPrivate(), rsaCert, "a", "pw"));
        X509Cert[] fromSm2 = {CertUtil.getCertFromSM2(sm2Path.toString()),
                CertUtil.getCertFromSM2(TestData.inTwoParts(sm2File)), CertUtil.getCertFromSM2(sm2File)};
        for (X509Cert c : fromSm2) {
            assertArrayEquals(sm2Cert.getEncoded(), c.getEncoded());
        }
        X509Cert[] fromStores = {CertUtil.getCertFromPfx(pfxPath.toString(), "pw"),
                CertUtil.getCertFromPfx(new ByteArrayInputStream(pfx), "pw"), CertUtil.getCertFromPfx(pfx, "pw"),
                CertUtil.getCertFromJks(jks.toString(), "pw", "a")};
        for (X509Cert c : fromStores) {
            assertArrayEquals(rsaCert.getEncoded(), c.getEncoded());
        }
        // An alias absent from the key store must raise PKIException rather than return null.
        assertThrows(PKIException.class, () -> CertUtil.getCertFromJks(jks.toString(), "pw", "missing"));
    }

    @Test
    void parsesTheP7bItGenerates() throws Exception {
        KeyPair rsa = TestData.rsaKeys(); // RSA, as the JDK reads no SM2 certificate
        X509Cert a = TestData.caCert("CN=A", rsa);
        X509Cert b = TestData.caCert("CN=B", rsa);
        Path p7b = dir.resolve("chain.p7b");
        CertUtil.generateP7bFile(new X509Cert[]{a, b}, p7b.toString());
        byte[] der = Files.readAllBytes(p7b);
        // the JDK reads it as a PKCS#7 certificate bag
        assertEquals(2, CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der)).size());
        // Comparison is by sets of Base64 encodings, so certificate order in the bag is not
        // checked. Both the file-path and the Base64-bytes forms of parseP7b are covered.
        Set<String> expected = encodings(new X509Cert[]{a, b});
        assertEquals(expected, encodings(CertUtil.parseP7b(p7b.toString())));
        assertEquals(expected, encodings(CertUtil.parseP7b(Base64.encode(der))));
    }

    private static Set<String> encodings(X509Cert[] certs) throws Exception {
        Set<String> set = new HashSet<String>();
        for (X509Cert c : certs) {
            set.add(new String(Base64.encode(c.getEncoded())));
        }
        return set;
    }

    @Test
    void sm2AndCaCertificates() throws Exception {
        KeyPair rsa = TestData.rsaKeys();
        X509Cert sm2Ca = TestData.caCert("CN=CA", TestData.sm2Keys());
        // Signed with its own key under the name "CN=R", with ca false and SHA256withRSA, so
        // neither the SM2 check nor the CA check should match.
        X509Cert rsaUser = TestData.cert("CN=U", rsa.getPublic(), "CN=R", rsa.getPrivate(), false, null);
        assertTrue(CertUtil.isSM2Cert(sm2Ca));
        assertTrue(CertUtil.isCACert(sm2Ca));
        assertFalse(CertUtil.isSM2Cert(rsaUser));
        assertFalse(CertUtil.isCACert(rsaUser));
    }

    @Test
    void extensionDataInShortAndLongLengthForms() throws Exception {
        KeyPair keys = TestData.sm2Keys();
        // The 150 padding characters push the DistributionPoint encoding past 127 bytes, forcing
        // the long length form that the next assertion relies on.
        String url = "ldap://127.0.0.1:389/CN=crl1,O=" + "x".repeat(150) + "?certificateRevocationList";
        X509Cert c = TestData.cert("CN=U", keys.getPublic(), "CN=CA", keys.getPrivate(), false, url);
        // 04 14 <20 bytes>: one length byte
        assertArrayEquals(c.getSubjectKeyIdentifier().getKeyIdentifier(), CertUtil.getCertExtensionData(c, "2.5.29.14"));
        // 30 81 xx <DistributionPoint>: long length form
        assertArrayEquals(c.getCRLDistributionPoints().getDistributionPoints()[0].getEncoded("DER"),
                CertUtil.getCertExtensionData(c, "2.5.29.31"));
        // An extension that TestData.cert never adds yields null.
        assertNull(CertUtil.getCertExtensionData(c, "2.5.29.35"));
        // TestData.cert adds exactly three extensions here: key identifier, basic constraints and
        // CRL distribution points.
        assertEquals(3, CertUtil.getCertExtensionsData(c).getExtensionOIDs().length);
    }
}
