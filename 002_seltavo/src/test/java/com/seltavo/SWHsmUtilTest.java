/*
 * Tests SWHsmUtil signing, verifying and decrypting with a key generated at an index, with its
 * keys kept in a per-test temporary folder named by swxajce.keys. Also tests Constant reading a
 * properties file.
 */
package com.seltavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.internal.tool.BigIntegerUtil;
import cfca.sm2rsa.common.Mechanism;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.BCSoftLib;

import com.seltavo.tool.util.Constant;
import com.seltavo.utils.SWHsmUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SWHsmUtil over the SwxaJCE stand-in, its keys in a temporary folder; Constant's properties. */
class SWHsmUtilTest {

    @TempDir
    Path dir;

    @BeforeEach
    void keys() {
        // Set before each test, so every test gets its own key folder.
        System.setProperty("swxajce.keys", dir.toString());
    }

    @AfterEach
    void clear() {
        // Cleared so that the folder, which is deleted after the test, is not used later.
        System.clearProperty("swxajce.keys");
    }

    @Test
    void internalKeySignsVerifiesAndDecrypts() throws Exception {
        KeyPair kp = SWHsmUtil.genInternalKey(3);

        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        byte[] signature = SWHsmUtil.sign(kp, data);
        assertTrue(SWHsmUtil.verify(kp, data, signature));
        assertFalse(SWHsmUtil.verify(kp, "hallo".getBytes(StandardCharsets.UTF_8), signature));

        // W is split into 32-byte unsigned X and Y for KeyUtil, so the software SM2 library can
        // encrypt for the internal key.
        ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
        byte[] encrypted = new BCSoftLib().encrypt(new Mechanism("SM2"), KeyUtil.getSM2PublicKey(
                BigIntegerUtil.asUnsigned32ByteArray(w.getAffineX()),
                BigIntegerUtil.asUnsigned32ByteArray(w.getAffineY())), data);
        // Decrypting at index 3 must find the key that genInternalKey made.
        assertArrayEquals(data, SWHsmUtil.decrypt(3, encrypted));
    }

    @Test
    void loadPropertysReadsCompressBoundary() throws Exception {
        Path file = dir.resolve("qr.properties");
        // A comment line, spaces around =, CRLF and a last line with no newline must still yield
        // 300.
        Files.write(file, "# QR codes\nCOMPRESSBOUNDARY = 300\r\nOTHER=x".getBytes(StandardCharsets.UTF_8));
        Constant.loadPropertys(file.toString(), null);
        assertEquals(300, Constant.COMPRESSBOUNDARY);
    }
}
