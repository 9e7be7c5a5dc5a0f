/*
 * Exercises X509Cert in three ways: parsing one DER certificate from several input forms, reading
 * its fields for SM2 and RSA certificates, and checking its signature against public keys. Each
 * test builds its own keys and CA through TestData, so the tests share no state. The temporary
 * folder holds only the PEM file.
 */
package cfca.x509.certificate;

import cfca.TestData;
import cfca.org.bouncycastle.asn1.ASN1Integer;
import cfca.org.bouncycastle.asn1.ASN1Sequence;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class X509CertTest {

    /**
     * getIssuer must return the issuer DN in exactly this order and spelling.
     */
    private static final String CA = "CN=CA,O=T,C=CN";

    @TempDir
    Path dir;

    @Test
    void readsDerPemAndBase64FromBytesPathAndStream() throws Exception {
        byte[] der = TestData.caCert(CA, TestData.sm2Keys()).getEncoded();
        // Base64 of the DER, broken into 64-character lines ending in CRLF, as PEM bodies are; the
        // last partial line gets no break.
        String b64 = new String(Base64.encode(der), "US-ASCII").replaceAll("(.{64})", "$1\r\n");
        String head = "-----BEGIN CERTIFICATE-----\r\n";
        String end = "-----END CERTIFICATE-----";
        // The body ends with a bare LF before the footer, so mixed line endings must parse too.
        Path pem = Files.write(dir.resolve("ca.pem"), (head + b64 + "\n" + end + "\n").getBytes());
        // Six inputs that must all yield the same DER: raw bytes, the DER passed through
        // TestData.inTwoParts, a file path, Base64 with only the header, Base64 with only the
        // footer, and bare Base64.
        X509Cert[] read = {new X509Cert(der), new X509Cert(TestData.inTwoParts(der)),
                new X509Cert(pem.toString()), new X509Cert((head + b64).getBytes()),
                new X509Cert((b64 + end).getBytes()), new X509Cert(b64.getBytes())};
        for (X509Cert c : read) {
            assertArrayEquals(der, c.getEncoded());
        }
        PKIException e = assertThrows(PKIException.class,
                () -> new X509Cert("not a certificate, and not Base64 either".getBytes()));
        // The error code is checked in the message text.
        assertTrue(e.getMessage().contains("850411"), e.getMessage());
    }

    @Test
    void gettersOfSm2AndRsaCertificates() throws Exception {
        KeyPair ca = TestData.sm2Keys();
        KeyPair user = TestData.sm2Keys();
        KeyPair rsa = TestData.rsaKeys();
        String url = "ldap://127.0.0.1:389/CN=crl1,O=T?certificateRevocationList";
        X509Cert caCert = TestData.caCert(CA, ca);
        X509Cert c = TestData.cert("CN=user,O=T,C=CN", user.getPublic(), CA, ca.getPrivate(), false, url);
        X509Cert rsaCert = TestData.caCert("CN=R", rsa);

        assertEquals(CA, c.getIssuer());
        assertEquals("CN=user,O=T,C=CN", c.getSubject());
        Date now = new Date();
        assertTrue(c.getNotBefore().before(now) && c.getNotAfter().after(now));
        BigInteger serial = c.getCertStructure().getSerialNumber().getValue();
        assertEquals(serial, c.getSerialNumber());
        // getStringSerialNumber is hex, so parsing it with radix 16 must give the same serial.
        assertEquals(serial, new BigInteger(c.getStringSerialNumber(), 16));
        assertEquals("SM3withSM2", c.getSignatureAlgName());
        assertEquals("SHA256withRSAEncryption", rsaCert.getSignatureAlgName());
        assertArrayEquals(user.getPublic().getEncoded(), c.getPublicKey().getEncoded());
        assertArrayEquals(rsa.getPublic().getEncoded(), rsaCert.getPublicKey().getEncoded());
        assertArrayEquals(SubjectKeyIdentifier.fromExtensions(c.getCertStructure().getTBSCertificate().getExtensions())
                .getKeyIdentifier(), c.getSubjectKeyIdentifier().getKeyIdentifier());
        assertTrue(c.getCRLDistributionPoints().getDistributionPoints()[0].toString().contains(url));
        // A CA certificate from caCert has no distribution point, and the getter returns null.
        assertNull(caCert.getCRLDistributionPoints());
        assertTrue(caCert.getBasicConstraints().isCA());
        assertFalse(c.getBasicConstraints().isCA());
    }

    @Test
    void verifiesSm2AndRsaSignatures() throws Exception {
        KeyPair sm2 = TestData.sm2Keys();
        KeyPair rsa = TestData.rsaKeys();
        X509Cert sm2Cert = TestData.caCert(CA, sm2);
        X509Cert rsaCert = TestData.caCert("CN=R", rsa);
        assertTrue(sm2Cert.verify(sm2.getPublic()));
        assertFalse(sm2Cert.verify(TestData.sm2Keys().getPublic()));
        assertTrue(rsaCert.verify(rsa.getPublic()));
        assertFalse(rsaCert.verify(TestData.rsaKeys().getPublic()));
    }

    /** DESIGN.md item 7: an r or s shorter than 32 bytes in the DER signature still verifies. */
    @Test
    void verifiesSm2SignaturesWithShortROrS() throws Exception {
        KeyPair ca = TestData.sm2Keys();
        boolean shortR = false;
        boolean shortS = false;
        // Keeps issuing certificates, at most 5000, until it has seen both a short r and a short
        // s. toByteArray includes any sign byte, so a length below 32 means the value is under
        // 2^247.
        for (int i = 0; i < 5000 && !(shortR && shortS); i++) {
            X509Cert c = TestData.cert("CN=u", ca.getPublic(), CA, ca.getPrivate(), false, null);
            ASN1Sequence rs = ASN1Sequence.getInstance(c.getCertStructure().getSignature().getBytes());
            boolean r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue().toByteArray().length < 32;
            boolean s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue().toByteArray().length < 32;
            if (r || s) {
                assertTrue(c.verify(ca.getPublic()), "short r " + r + ", short s " + s);
                shortR |= r;
                shortS |= s;
            }
        }
        // Fails only if 5000 signatures never produced both cases.
        assertTrue(shortR && shortS, "no short r or s found");
    }
}
