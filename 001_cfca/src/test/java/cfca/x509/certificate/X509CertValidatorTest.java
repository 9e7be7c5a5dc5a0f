/*
 * Tests X509CertValidator, whose trust table is static; each test clears the table so that no
 * results leak between tests. A signature is accepted only when its issuer's certificate has been
 * loaded into the table, whichever way it was loaded. Revocation is read from a CRL file or from
 * an in-memory UnboundID LDAP server started inside the test. A CRL signed by an untrusted or
 * wrong key throws 850908. Failures surface as PKIException, with the expected code found in the
 * message.
 */
package cfca.x509.certificate;

import cfca.TestData;
import cfca.org.bouncycastle.asn1.ASN1Encodable;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.DERSequence;
import cfca.org.bouncycastle.asn1.x509.Certificate;
import cfca.org.bouncycastle.asn1.x509.Time;
import cfca.sm2rsa.common.PKIException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class X509CertValidatorTest {

    private static final String CA = "CN=CA,O=T,C=CN";

    @TempDir
    Path dir;

    @Test
    void trustTableDecidesCertSign() throws Throwable {
        KeyPair ca = TestData.sm2Keys();
        KeyPair other = TestData.sm2Keys();
        KeyPair rsa = TestData.rsaKeys();
        X509Cert caCert = TestData.caCert(CA, ca);
        X509Cert rsaCa = TestData.caCert("CN=R", rsa);
        X509Cert user = TestData.cert("CN=U", other.getPublic(), CA, ca.getPrivate(), false, null);
        X509Cert forged = TestData.cert("CN=F", other.getPublic(), CA, other.getPrivate(), false, null);
        X509Cert rsaUser = TestData.cert("CN=RU", rsa.getPublic(), "CN=R", rsa.getPrivate(), false, null);
        // The trusted CA written as a DER file, for the loaders that take paths.
        String path = Files.write(dir.resolve("ca.cer"), caCert.getEncoded()).toString();
        ArrayList<String> paths = new ArrayList<String>();
        // A blank entry ahead of the real path; the list loader must not fail on it and must still
        // load the CA.
        paths.add(" ");
        paths.add(path);
        // Four ways to fill the table: a list of paths, one path, one certificate, or an array of
        // certificates.
        Executable[] loads = {() -> X509CertValidator.updateTrustCertsMap(paths),
                () -> X509CertValidator.updateTrustCertsMap(path),
                () -> X509CertValidator.updateTrustCertsMap(caCert),
                () -> X509CertValidator.updateTrustCertsMap(new X509Cert[]{caCert})};
        for (Executable load : loads) {
            // Emptied first, so the false below shows that trust comes from this load.
            X509CertValidator.clearTrustCertsMap();
            assertFalse(X509CertValidator.validateCertSign(user));
            load.execute();
            assertTrue(X509CertValidator.validateCertSign(user));
            // Names the trusted CA as issuer but was signed with another key, so the CA's public
            // key rejects it.
            assertFalse(X509CertValidator.validateCertSign(forged));
        }
        // The RSA CA is added without clearing, and RSA-signed certificates are checked the same
        // way.
        X509CertValidator.updateTrustCertsMap(new X509Cert[]{rsaCa});
        assertTrue(X509CertValidator.validateCertSign(rsaUser));
        X509CertValidator.clearTrustCertsMap();
    }

    @Test
    void verifyCertDate() throws Exception {
        X509Cert c = TestData.caCert(CA, TestData.sm2Keys());
        assertTrue(X509CertValidator.verifyCertDate(c));
        ASN1Sequence tbs = ASN1Sequence.getInstance(c.getCertStructure().getTBSCertificate());
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Rebuilds the TBS with a validity running from the epoch to one day (86400000 ms) later.
        // Every other field and the old signature stay, so only the dates differ from the valid
        // certificate.
        for (int i = 0; i < tbs.size(); i++) { // element 4 is the validity
            v.add(i != 4 ? tbs.getObjectAt(i)
                    : new DERSequence(new ASN1Encodable[]{new Time(new Date(0)), new Time(new Date(86400000L))}));
        }
        // Reassembles the certificate as SEQUENCE { tbs, signature algorithm, signature }.
        X509Cert expired = new X509Cert(Certificate.getInstance(new DERSequence(new ASN1Encodable[]{
                new DERSequence(v), c.getCertStructure().getSignatureAlgorithm(), c.getCertStructure().getSignature()})));
        assertFalse(X509CertValidator.verifyCertDate(expired));
    }

    @Test
    void crlFileDecidesRevocation() throws Exception {
        KeyPair ca = TestData.sm2Keys();
        X509Cert caCert = TestData.caCert(CA, ca);
        // Both end-entity certificates reuse the CA key pair; only their serials matter to the
        // CRL.
        X509Cert revoked = TestData.cert("CN=R", ca.getPublic(), CA, ca.getPrivate(), false, null);
        X509Cert good = TestData.cert("CN=G", ca.getPublic(), CA, ca.getPrivate(), false, null);
        String crl = Files.write(dir.resolve("ca.crl"),
                TestData.crl(caCert, ca.getPrivate(), revoked.getSerialNumber())).toString();
        // a CRL counts only when its issuer is trusted and its signature verifies
        String foreign = Files.write(dir.resolve("foreign.crl"), TestData.crl(caCert, TestData.sm2Keys().getPrivate()))
                .toString();
        X509CertValidator.clearTrustCertsMap();
        // With no CA trusted, the CRL's issuer cannot be checked, and the call throws 850908
        // rather than answering.
        assertTrue(assertThrows(PKIException.class, () -> X509CertValidator.verifyCertByCRLOutLine(revoked, crl))
                .getMessage().contains("850908"));
        X509CertValidator.updateTrustCertsMap(caCert);
        // false means the serial is listed as revoked; true below means it is not listed.
        assertFalse(X509CertValidator.verifyCertByCRLOutLine(revoked, crl));
        assertTrue(X509CertValidator.verifyCertByCRLOutLine(good, crl));
        assertTrue(assertThrows(PKIException.class, () -> X509CertValidator.verifyCertByCRLOutLine(revoked, foreign))
                .getMessage().contains("850908"));
        KeyPair rsa = TestData.rsaKeys();
        X509Cert rsaCa = TestData.caCert("CN=RSA CA", rsa);
        // Added beside the SM2 CA; the RSA-signed CRL is checked against it.
        X509CertValidator.updateTrustCertsMap(rsaCa);
        String rsaCrl = Files.write(dir.resolve("rsa.crl"), TestData.crl(rsaCa, rsa.getPrivate(), revoked.getSerialNumber()))
                .toString();
        assertFalse(X509CertValidator.verifyCertByCRLOutLine(revoked, rsaCrl));
        // A path with no file gives 850906.
        PKIException e = assertThrows(PKIException.class,
                () -> X509CertValidator.verifyCertByCRLOutLine(good, dir.resolve("none.crl").toString()));
        assertTrue(e.getMessage().contains("850906"), e.getMessage());
        X509CertValidator.clearTrustCertsMap();
    }

    @Test
    void ldapCrlDecidesRevocation() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        // With no schema, the server accepts entries of any object class and attribute, such as
        // cRLDistributionPoint.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, which getListenPort reads back.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            // Distribution point URL: the DN of the CRL entry, the attribute, scope base and a
            // filter, on the port just bound.
            String url = "ldap://127.0.0.1:" + server.getListenPort()
                    + "/CN=crl1,OU=crl,O=test?certificateRevocationList?base?objectclass=cRLDistributionPoint";
            KeyPair ca = TestData.sm2Keys();
            X509Cert caCert = TestData.caCert(CA, ca);
            X509CertValidator.updateTrustCertsMap(caCert);
            X509Cert revoked = TestData.cert("CN=R", ca.getPublic(), CA, ca.getPrivate(), false, url);
            X509Cert good = TestData.cert("CN=G", ca.getPublic(), CA, ca.getPrivate(), false, url);
            // Points at crl2, whose CRL is signed by a key other than the trusted CA's.
            X509Cert foreign = TestData.cert("CN=F", ca.getPublic(), CA, ca.getPrivate(), false, url.replace("crl1", "crl2"));
            server.add(new Entry("o=test", new Attribute("objectClass", "organization"), new Attribute("o", "test")));
            server.add(new Entry("ou=crl,o=test", new Attribute("objectClass", "organizationalUnit"),
                    new Attribute("ou", "crl")));
            // The CRL, listing the revoked certificate's serial, is stored under the ;binary
            // attribute option.
            server.add(new Entry("cn=crl1,ou=crl,o=test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "crl1"), new Attribute("certificateRevocationList;binary",
                    TestData.crl(caCert, ca.getPrivate(), revoked.getSerialNumber()))));
            server.add(new Entry("cn=crl2,ou=crl,o=test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "crl2"), new Attribute("certificateRevocationList;binary",
                    TestData.crl(caCert, TestData.sm2Keys().getPrivate()))));
            assertFalse(X509CertValidator.verifyCertByLDAP(revoked));
            assertTrue(X509CertValidator.verifyCertByLDAP(good));
            // crl2's signature fails against the trusted CA.
            PKIException f = assertThrows(PKIException.class, () -> X509CertValidator.verifyCertByLDAP(foreign));
            assertTrue(f.getMessage().contains("850908"), f.getMessage());
            // without a port the directory server's default port 389 is asked, where none listens here
            X509Cert noPort = TestData.cert("CN=N", ca.getPublic(), CA, ca.getPrivate(), false,
                    url.replace(":" + server.getListenPort(), ""));
            PKIException n = assertThrows(PKIException.class, () -> X509CertValidator.verifyCertByLDAP(noPort));
            assertTrue(n.getMessage().contains("850905"), n.getMessage());

            // An http distribution point, which getCRLPointName rejects with 850904.
            X509Cert http = TestData.cert("CN=H", ca.getPublic(), CA, ca.getPrivate(), false, "http://127.0.0.1/crl1.crl");
            PKIException e = assertThrows(PKIException.class, () -> X509CertValidator.getCRLPointName(http));
            assertTrue(e.getMessage().contains("850904"), e.getMessage());
        } finally {
            // true also closes open client connections before stopping.
            server.shutDown(true);
            // The trust table is cleared even if an assertion failed.
            X509CertValidator.clearTrustCertsMap();
        }
    }
}
