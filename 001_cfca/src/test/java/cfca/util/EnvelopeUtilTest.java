/*
 * Tests digital envelopes end to end. setUp runs once and builds, for SM2 and for RSA, one CA and
 * three user certificates: users 0 and 1 are the recipients and user 2 is left out. The
 * parameterized tests envelope random data to the two recipients with five symmetric algorithms,
 * once with the JNI session and once without. Both recipients must open each envelope as bytes and
 * as a file, and the outsider must be refused. The message test also re-encodes the envelope as
 * BER with indefinite lengths, and badInputsAreRefused covers empty input and wrong algorithm
 * choices.
 */
package cfca.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.TestData;
import cfca.org.bouncycastle.asn1.ASN1Encodable;
import cfca.org.bouncycastle.asn1.ASN1Set;
import cfca.org.bouncycastle.asn1.BEROctetString;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sm2.envelope.SM2EnvelopeUtil;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.util.cipher.lib.JNISoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;
import cryptokit.jni.JNIInit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class EnvelopeUtilTest {

    /** [0] SM2, [1] RSA; each: recipient 0, recipient 1, an outsider */
    private static final X509Cert[][] CERTS = new X509Cert[2][3];
    /**
     * Private key for the certificate at the same index of CERTS, used to open the envelopes
     * addressed to that certificate.
     */
    private static final PrivateKey[][] KEYS = new PrivateKey[2][3];

    /**
     * Fresh for each test method; every source, envelope and output file goes here, and openFile
     * reuses the fixed name plain.out inside it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once before any JNISoftLib session is used, because the jni=true cases envelope and
        // open through that native layer.
        JNIInit.initOpenSSL();
        for (int t = 0; t < 2; t++) {
            // One issuer for each type, so all three users of a type share a CA and the outsider
            // differs from the recipients only in not being addressed.
            KeyPair ca = t == 0 ? TestData.sm2Keys() : TestData.rsaKeys();
            for (int i = 0; i < 3; i++) {
                KeyPair keys = t == 0 ? TestData.sm2Keys() : TestData.rsaKeys();
                CERTS[t][i] = TestData.cert("CN=user" + i + ",O=Envelope,C=CN", keys.getPublic(),
                        "CN=CA" + t + ",O=Envelope,C=CN", ca.getPrivate(), false, null);
                KEYS[t][i] = keys.getPrivate();
            }
        }
    }

    /**
     * Five algorithms times two sessions gives ten cases, each algorithm first with jni=false and
     * then with jni=true; the tests choose the SM2 certificates for names that start with SM4 and
     * the RSA ones otherwise.
     */
    static Stream<Arguments> algorithms() {
        return Stream.of("SM4/ECB/PKCS7Padding", "SM4/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding",
                "DESede/CBC/PKCS7Padding", "RC4")
                .flatMap(alg -> Stream.of(Arguments.of(alg, false), Arguments.of(alg, true)));
    }

    @ParameterizedTest(name = "{0} jni={1}")
    @MethodSource("algorithms")
    void messageOpensForEachRecipientAndAsFile(String alg, boolean jni) throws Exception {
        int t = alg.startsWith("SM4") ? 0 : 1;
        Session s = jni ? new JNISoftLib() : new BCSoftLib();
        X509Cert[] to = {CERTS[t][0], CERTS[t][1]};
        // 2500 bytes is not a multiple of the SM4 block (16) or the DESede block (8): 2500/16 =
        // 156.25 and 2500/8 = 312.5, so the padding must be added and stripped.
        byte[] data = random(2500);
        // Only the jni run passes the session; the other overload takes none, yet its envelope is
        // still opened below with a BCSoftLib session.
        byte[] env = jni ? EnvelopeUtil.envelopeMessage(data, alg, to, s) : EnvelopeUtil.envelopeMessage(data, alg, to);
        for (int i = 0; i < 2; i++) {
            assertTrue(EnvelopeUtil.isRecipient(CERTS[t][i], env));
            // Both recipients must recover the exact data from the same envelope, so each
            // recipient's key alone must be able to open it.
            assertArrayEquals(data, EnvelopeUtil.openEvelopedMessage(env, KEYS[t][i], CERTS[t][i], s));
        }
        assertFalse(EnvelopeUtil.isRecipient(CERTS[t][2], env));
        PKIException e = assertThrows(PKIException.class,
                () -> EnvelopeUtil.openEvelopedMessage(env, KEYS[t][2], CERTS[t][2], s));
        // Besides the exception type, the message must contain 850935; it is also passed as the
        // assertion text, so a failure shows it.
        assertTrue(e.getMessage().contains("850935"), e.getMessage());

        // the envelope as a DER file, and as BER with the content in constructed 1000-byte pieces
        byte[] der = Base64.decode(env);
        byte[] ber = ber(der);
        // Byte 1 of the outer SEQUENCE is its length octet, and 0x80 is the indefinite-length
        // form, which shows that ber really changed the encoding.
        assertEquals((byte) 0x80, ber[1]);
        // Each encoding is written to a new temp file and opened by recipient 1 with the same
        // session as the message.
        for (byte[] file : new byte[][]{der, ber}) {
            Path path = write(file);
            assertArrayEquals(data, openFile(path, KEYS[t][1], CERTS[t][1], s));
            assertEquals(0, handlesOn(path)); // the pieces of an RSA envelope are read through a file closed after
        }
    }

    @ParameterizedTest(name = "{0} jni={1}")
    @MethodSource("algorithms")
    void fileOpensByteForByte(String alg, boolean jni) throws Exception {
        int t = alg.startsWith("SM4") ? 0 : 1;
        Session s = jni ? new JNISoftLib() : new BCSoftLib();
        X509Cert[] to = {CERTS[t][0], CERTS[t][1]};
        Set<ASN1Encodable> ivs = new HashSet<ASN1Encodable>();
        // Size 5 fits well inside one buffer, while 2 * BIG_FILE_BUFFER + 7 exceeds two whole
        // buffers by a 7-byte tail, so a small file and one larger than the buffer are both
        // covered.
        for (int size : new int[]{5, 2 * GlobalVariable.BIG_FILE_BUFFER + 7}) {
            byte[] data = random(size);
            String src = write(data).toString();
            // Each size rewrites the same env path, and each pass reads the file back before the
            // next pass overwrites it.
            String env = dir.resolve("env").toString();
            if (jni) {
                EnvelopeUtil.envelopeFile(src, env, alg, to, s);
            } else {
                EnvelopeUtil.envelopeFile(src, env, alg, to);
            }
            // isRecipient takes Base64, so the raw file bytes are encoded before the check.
            assertTrue(EnvelopeUtil.isRecipient(CERTS[t][1], Base64.encode(Files.readAllBytes(Path.of(env)))));
            for (int i = 0; i < 2; i++) {
                assertArrayEquals(data, openFile(Path.of(env), KEYS[t][i], CERTS[t][i], s));
            }
            // For SM2 the file is also opened with SM2EnvelopeUtil, which shows that it reads what
            // EnvelopeUtil.envelopeFile writes.
            if (t == 0) {
                Path out = dir.resolve("sm2.out");
                SM2EnvelopeUtil.openEnvelopedFile(env, out.toString(), KEYS[t][1], CERTS[t][1]);
                assertArrayEquals(data, Files.readAllBytes(out));
            }
            assertThrows(PKIException.class, () -> openFile(Path.of(env), KEYS[t][2], CERTS[t][2], s));
            // Collects the content-encryption parameters of both envelopes. CBC must give two
            // different values, while every other algorithm must give equal values so the set
            // holds one.
            ivs.add(EnvelopedData.getInstance(ContentInfo.getInstance(Files.readAllBytes(Path.of(env))).getContent())
                    .getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters());
        }
        assertEquals(alg.contains("CBC") ? 2 : 1, ivs.size()); // a new IV for each CBC envelope
    }

    @Test
    void badInputsAreRefused() throws Exception {
        // Each type is paired with an algorithm it accepts, so the refusals below come from the
        // empty input and not from the algorithm.
        for (int t = 0; t < 2; t++) {
            X509Cert[] to = {CERTS[t][0]};
            String alg = t == 0 ? "SM4/CBC/PKCS7Padding" : "RC4";
            // Zero-length data must be refused by the message form, and an empty source file by
            // the file form.
            assertThrows(PKIException.class, () -> EnvelopeUtil.envelopeMessage(new byte[0], alg, to, new BCSoftLib()));
            String empty = write(new byte[0]).toString();
            assertThrows(PKIException.class,
                    () -> EnvelopeUtil.envelopeFile(empty, dir.resolve("e").toString(), alg, to, new BCSoftLib()));
        }
        // an SM2 file envelope takes only SM4
        String src = write(random(9)).toString();
        assertThrows(PKIException.class, () -> EnvelopeUtil.envelopeFile(src, dir.resolve("e").toString(),
                "DESede/CBC/PKCS7Padding", new X509Cert[]{CERTS[0][0]}));
        // an RSA envelope takes only DESede ECB/CBC and RC4
        assertThrows(PKIException.class,
                () -> EnvelopeUtil.envelopeMessage(random(9), "SM4/CBC/PKCS7Padding", new X509Cert[]{CERTS[1][0]}));
    }

    /** The same envelope BER-encoded: indefinite lengths, encrypted content as a constructed OCTET STRING. */
    private static byte[] ber(byte[] der) throws Exception {
        ContentInfo info = ContentInfo.getInstance(der);
        // Parses the DER envelope and rebuilds it with the same content type, recipients and
        // content-encryption algorithm.
        EnvelopedData data = EnvelopedData.getInstance(info.getContent());
        EncryptedContentInfo eci = data.getEncryptedContentInfo();
        // Wrapping the same octets in a BEROctetString makes the encoder write them as a
        // constructed string instead of one primitive string.
        EncryptedContentInfo pieces = new EncryptedContentInfo(eci.getContentType(),
                eci.getContentEncryptionAlgorithm(), new BEROctetString(eci.getEncryptedContent().getOctets()));
        // Originator info and unprotected attributes are passed as null, so the rebuilt envelope
        // keeps only the recipients and the encrypted content.
        return new ContentInfo(info.getContentType(),
                new EnvelopedData(null, data.getRecipientInfos(), pieces, (ASN1Set) null)).getEncoded();
    }

    private byte[] openFile(Path env, PrivateKey key, X509Cert cert, Session s) throws Exception {
        // Every call writes to the same plain.out in this test's temp directory, so the caller
        // must read the result before the next call.
        Path out = dir.resolve("plain.out");
        EnvelopeUtil.openEnvelopedFile(env.toString(), out.toString(), key, cert, s);
        return Files.readAllBytes(out);
    }

    /** How many of this process's open files are the given file. */
    private static long handlesOn(Path file) throws Exception {
        // Resolved first because the links under /proc/self/fd point at resolved absolute paths,
        // and comparing them with the temp path as given could miss a symlinked directory.
        Path real = file.toRealPath();
        // Linux only: each entry of /proc/self/fd is a symbolic link to whatever one open
        // descriptor refers to.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    // A descriptor can close between the listing and the read, or may not be a
                    // readable link; such an entry simply does not count as a match.
                    return false;
                }
            }).count();
        }
    }

    private Path write(byte[] data) throws Exception {
        // Each call creates a distinct file, so earlier sources and envelopes stay intact.
        return Files.write(Files.createTempFile(dir, "src", ".bin"), data);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }
}
