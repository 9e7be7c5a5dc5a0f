/*
 * Runs HardLib against a software PKCS#11 token. Setup writes the token configuration to the path
 * in SOFTHSM2_CONF, creates a fresh token with softhsm2-util and only then loads the library.
 * Teardown removes the security provider named by lib.providerName. The tests make an RSA key pair
 * and a DESede key on the device, round-trip signatures and encryption with them, and check that
 * SM2, SM3withSM2 and SM4 mechanisms are refused.
 */
package cfca.util.cipher.lib;

import static org.junit.jupiter.api.Assertions.*;

import cfca.TestData;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.Security;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HardLib on Debian's softhsm2 (system property softhsm.library), with a token made here. SOFTHSM2_CONF is set
 * by the surefire configuration; this class writes that file before the library is loaded.
 */
class HardLibTest {
    /**
     * Static, so one token directory serves the whole class, from setup through every test.
     */
    @TempDir
    static Path tmp;
    static HardLib lib;
    static final byte[] DATA = "data for the device".getBytes();

    @BeforeAll
    static void token() throws Exception {
        String conf = System.getenv("SOFTHSM2_CONF");
        assertNotNull(conf, "SOFTHSM2_CONF is set in 001_cfca/pom.xml");
        Path tokens = Files.createDirectories(tmp.resolve("tokens"));
        Files.createDirectories(Path.of(conf).getParent());
        // Tokens are stored as files under the temp directory, so each run starts with none.
        Files.writeString(Path.of(conf), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        // --free places the token in the first free slot; the SO PIN and the user PIN are both
        // 1234, and exit status 0 is required before the library is loaded.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
                "--so-pin", "1234", "--pin", "1234").inheritIO().start();
        assertEquals(0, init.waitFor());
        // Uses the default path when the softhsm.library property is not set.
        lib = new HardLib(System.getProperty("softhsm.library", "/usr/lib/softhsm/libsofthsm2.so"));
    }

    @AfterAll
    static void remove() {
        // lib stays null if setup failed, and then there is no provider to remove.
        if (lib != null) {
            Security.removeProvider(lib.providerName);
        }
    }

    @Test
    void rsaOnTheDevice() throws Exception {
        KeyPair k = lib.generateKeyPair(new Mechanism("RSA"), 1024);
        // The private key's string form must start with the provider name, showing that it came
        // from the device provider.
        assertTrue(k.getPrivate().toString().startsWith(lib.providerName), k.getPrivate().toString());
        Mechanism m = new Mechanism("SHA256withRSAEncryption");
        byte[] sig = lib.sign(m, k.getPrivate(), DATA);
        assertTrue(lib.verifySign(m, k.getPublic(), DATA, sig));
        // The device signature must also verify in the shared software session, so it is an
        // ordinary RSA signature.
        assertTrue(TestData.SESSION.verifySign(m, k.getPublic(), DATA, sig));
        assertFalse(lib.verifySign(m, k.getPublic(), "other".getBytes(), sig));
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(DATA);
        byte[] hashSig = lib.signByHash(m, k.getPrivate(), hash);
        assertTrue(lib.verifyByHash(m, k.getPublic(), hash, hashSig));
        // Changing one bit of the hash must make the hash signature fail.
        hash[0] ^= 1;
        assertFalse(lib.verifyByHash(m, k.getPublic(), hash, hashSig));
        Mechanism rsa = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(DATA, lib.decrypt(rsa, k.getPrivate(), lib.encrypt(rsa, k.getPublic(), DATA)));
    }

    @Test
    void desedeKeyOnTheDevice() throws Exception {
        Key key = lib.generateKey(new Mechanism("DESede"));
        assertTrue(key.toString().startsWith(lib.providerName), key.toString());
        CBCParam iv = new CBCParam();
        // An all-zero 8-byte IV, the DESede block size.
        iv.setIv(new byte[8]);
        for (Mechanism m : new Mechanism[]{new Mechanism("DESede/ECB/PKCS7Padding"),
                new Mechanism("DESede/CBC/PKCS7Padding", iv)}) {
            assertArrayEquals(DATA, lib.decrypt(m, key, lib.encrypt(m, key, DATA)), m.getMechanismType());
        }
    }

    @Test
    void smMechanismsAreRefused() throws Exception {
        KeyPair sm2 = TestData.sm2Keys();
        // SM mechanisms must be refused both for key generation on the device and for
        // software-made SM2 and SM4 keys passed to sign or encrypt.
        assertThrows(PKIException.class, () -> lib.generateKeyPair(new Mechanism("SM2"), 256));
        assertThrows(PKIException.class, () -> lib.sign(new Mechanism("SM3withSM2"), sm2.getPrivate(), DATA));
        assertThrows(PKIException.class, () -> lib.encrypt(new Mechanism("SM2"), sm2.getPublic(), DATA));
        assertThrows(PKIException.class,
                () -> lib.encrypt(new Mechanism("SM4/ECB/PKCS7Padding"), TestData.SESSION.generateKey(
                        new Mechanism("SM4")), DATA));
    }
}
