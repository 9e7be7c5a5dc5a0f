/*
 * Checks BCSoftLib, the session used without native code. It covers SM2 and RSA signing from
 * bytes, streams and precomputed hashes, a round trip through every cipher in byte and stream
 * form, and errors that name an unknown mechanism. The shared ciphers table also drives
 * JNISoftLib, whose symmetric output must equal BCSoftLib's while the native layer is initialized
 * and must fail once it is released. One test turns off the global SecurityContext Z-value switch
 * and restores it in finally, so the setting does not leak into other tests.
 */
package cfca.util.cipher.lib;

import static org.junit.jupiter.api.Assertions.*;

import cfca.TestData;
import cfca.sm.algorithm.SM3Digest;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecurityContext;
import cfca.util.KeyUtil;
import cryptokit.jni.JNIInit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import org.junit.jupiter.api.Test;

class BCSoftLibTest {
    static final Session S = new BCSoftLib();
    static final byte[] DATA = "a message of some length, longer than one block".getBytes();

    /**
     * Returns a copy with bit 0 of byte 3 flipped and leaves the original untouched; the input
     * must be at least four bytes long.
     */
    static byte[] changed(byte[] b) {
        byte[] c = b.clone();
        c[3] ^= 1;
        return c;
    }

    @Test
    void sm2SignVerifyWithAndWithoutZ() throws Exception {
        KeyPair k = TestData.sm2Keys();
        Mechanism m = new Mechanism("SM3withSM2");
        byte[] sig = S.sign(m, k.getPrivate(), new ByteArrayInputStream(DATA));
        // An SM2 signature here is 64 bytes, r and s at 32 bytes each.
        assertEquals(64, sig.length);
        assertTrue(S.verifySign(m, k.getPublic(), DATA, sig));
        // Signs from bytes and verifies from a stream, the reverse of the calls above, so both
        // input forms must interoperate.
        assertTrue(S.verifySign(m, k.getPublic(), new ByteArrayInputStream(DATA), S.sign(m, k.getPrivate(), DATA)));
        assertFalse(S.verifySign(m, k.getPublic(), changed(DATA), sig));
        // With Z off, a signature made this way verifies under the same setting, and the earlier
        // signature made with Z fails.
        SecurityContext.setUseZValue(false);
        byte[] noZ;
        try {
            noZ = S.sign(m, k.getPrivate(), DATA);
            assertTrue(S.verifySign(m, k.getPublic(), DATA, noZ));
            assertFalse(S.verifySign(m, k.getPublic(), DATA, sig));
        } finally {
            // Restored in finally, so a failed assertion cannot leave Z off for later tests.
            SecurityContext.setUseZValue(true);
        }
        // Plain SM3 of DATA, without Z, is what noZ was signed over, so verifyByHash accepts it.
        SM3Digest d = new SM3Digest();
        d.update(DATA, 0, DATA.length);
        byte[] plainHash = new byte[32];
        d.doFinal(plainHash, 0);
        assertTrue(S.verifyByHash(m, k.getPublic(), plainHash, noZ));
        // With Z back on, verifySign hashes with Z and rejects the signature made without it.
        assertFalse(S.verifySign(m, k.getPublic(), DATA, noZ));
    }

    @Test
    void sm2SignByHash() throws Exception {
        KeyPair k = KeyUtil.generateSM2KeyPair(new Mechanism("SM2"), S);
        SM2PrivateKey pri = (SM2PrivateKey) k.getPrivate();
        assertArrayEquals(k.getPublic().getEncoded(), pri.getSM2PublicKey().getEncoded());
        Mechanism m = new Mechanism("SM3withSM2");
        // The Z-prefixed hash of DATA, so a signature over it must pass verifySign on DATA, and a
        // signature of DATA must pass verifyByHash on it.
        byte[] hash = SM2SignUtil.hashWithZ(DATA, null, pri.getSM2PublicKey());
        byte[] sig = S.signByHash(m, pri, hash);
        assertTrue(S.verifySign(m, k.getPublic(), DATA, sig));
        assertTrue(S.verifyByHash(m, k.getPublic(), hash, S.sign(m, pri, DATA)));
        assertFalse(S.verifyByHash(m, k.getPublic(), changed(hash), sig));
    }

    @Test
    void rsaSignVerifyAndByHash() throws Exception {
        KeyPair k = KeyUtil.generateRSAKeyPair(new Mechanism("RSA"), 2048, S);
        assertEquals(2048, ((RSAPublicKey) k.getPublic()).getModulus().bitLength());
        String[][] algs = {{"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}, {"SHA512", "SHA-512"}, {"MD5", "MD5"}};
        for (String[] a : algs) {
            Mechanism m = new Mechanism(a[0] + "withRSAEncryption");
            byte[] sig = S.sign(m, k.getPrivate(), new ByteArrayInputStream(DATA));
            assertTrue(S.verifySign(m, k.getPublic(), new ByteArrayInputStream(DATA), sig), a[0]);
            assertFalse(S.verifySign(m, k.getPublic(), changed(DATA), sig), a[0]);
            byte[] hash = MessageDigest.getInstance(a[1]).digest(DATA);
            // RSA PKCS#1 v1.5 signatures are deterministic, so signing the message and signing its
            // digest (a[1] is the matching JCA digest name) must give equal bytes.
            assertArrayEquals(S.sign(m, k.getPrivate(), DATA), S.signByHash(m, k.getPrivate(), hash), a[0]);
            assertTrue(S.verifyByHash(m, k.getPublic(), hash, sig), a[0]);
        }
    }

    /** {mechanism, encryption key, decryption key} for every cipher the session offers. */
    static Object[][] ciphers() throws Exception {
        KeyPair sm2 = TestData.sm2Keys();
        KeyPair rsa = TestData.rsaKeys();
        Key sm4 = KeyUtil.generateKey(new Mechanism("SM4"), S);
        Key des = KeyUtil.generateKey(new Mechanism("DESede"), S);
        Key rc4 = KeyUtil.generateKey(new Mechanism("RC4"), S);
        // Generated key lengths: 16 bytes for SM4, 24 for three-key DESede and 16 for RC4.
        assertEquals(16, sm4.getEncoded().length);
        assertEquals(24, des.getEncoded().length);
        assertEquals(16, rc4.getEncoded().length);
        return new Object[][]{
                {new Mechanism("SM2"), sm2.getPublic(), sm2.getPrivate()},
                {new Mechanism("RSA/ECB/PKCS1PADDING"), rsa.getPublic(), rsa.getPrivate()},
                {new Mechanism("SM4/ECB/PKCS7Padding"), sm4, sm4},
                {new Mechanism("SM4/CBC/PKCS7Padding", iv(16)), sm4, sm4},
                {new Mechanism("DESede/ECB/PKCS7Padding"), des, des},
                {new Mechanism("DESede/CBC/PKCS7Padding", iv(8)), des, des},
                {new Mechanism("RC4"), rc4, rc4}};
    }

    /**
     * An IV of len bytes, all zero except the first, which is 7; the callers pass 16 for the SM4
     * block and 8 for the DESede block.
     */
    static CBCParam iv(int len) {
        CBCParam p = new CBCParam();
        p.setIv(new byte[len]);
        p.getIv()[0] = 7;
        return p;
    }

    @Test
    void encryptDecryptBytesAndStreams() throws Exception {
        for (Object[] c : ciphers()) {
            Mechanism m = (Mechanism) c[0];
            String name = m.getMechanismType();
            byte[] enc = S.encrypt(m, (Key) c[1], DATA);
            // The ciphertext must not contain the word message in clear, a coarse sign that
            // encryption happened for every mechanism, public-key ones included.
            assertFalse(new String(enc, "ISO-8859-1").contains("message"), name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encrypts as bytes and decrypts as a stream, then the reverse, so the two forms must
            // interoperate.
            S.decrypt(m, (Key) c[2], new ByteArrayInputStream(enc), out);
            assertArrayEquals(DATA, out.toByteArray(), name);
            out.reset();
            S.encrypt(m, (Key) c[1], new ByteArrayInputStream(DATA), out);
            assertArrayEquals(DATA, S.decrypt(m, (Key) c[2], out.toByteArray()), name);
        }
    }

    @Test
    void unknownMechanismIsNamed() throws Exception {
        KeyPair k = TestData.rsaKeys();
        Key des = S.generateKey(new Mechanism("DESede"));
        // Each failure message must name the mechanism that was refused, for signing, encryption,
        // key pair generation and key generation.
        assertTrue(assertThrows(PKIException.class, () -> S.sign(new Mechanism("SHA1withDSA"), k.getPrivate(), DATA))
                .getMessage().contains("SHA1withDSA"));
        assertTrue(assertThrows(PKIException.class, () -> S.encrypt(new Mechanism("AES/ECB/PKCS7Padding"), des, DATA))
                .getMessage().contains("AES/ECB/PKCS7Padding"));
        assertTrue(assertThrows(PKIException.class, () -> S.generateKeyPair(new Mechanism("DSA"), 1024))
                .getMessage().contains("DSA"));
        assertTrue(assertThrows(PKIException.class, () -> S.generateKey(new Mechanism("AES")))
                .getMessage().contains("AES"));
    }

    @Test
    void jniSoftLibCiphersThroughTheJniLayerOnlyWhenInitialized() throws Exception {
        // Created before initialization; the test shows its calls depend on the native state at
        // the time of each call, not at construction.
        Session jni = new JNISoftLib();
        Object[][] ciphers = ciphers();
        JNIInit.initOpenSSL();
        try {
            // Starting at index 2 skips the SM2 and RSA rows and leaves the five symmetric
            // ciphers.
            for (int i = 2; i < ciphers.length; i++) {
                Mechanism m = (Mechanism) ciphers[i][0];
                Key key = (Key) ciphers[i][1];
                // The same mechanism, key and IV must give equal ciphertext in both sessions, and
                // JNISoftLib must decrypt BCSoftLib's output.
                assertArrayEquals(S.encrypt(m, key, DATA), jni.encrypt(m, key, DATA), m.getMechanismType());
                assertArrayEquals(DATA, jni.decrypt(m, key, S.encrypt(m, key, DATA)), m.getMechanismType());
            }
        } finally {
            // Released in finally; the loop after it depends on the layer being uninitialized.
            JNIInit.unInitOpenSSL();
        }
        for (int i = 2; i < ciphers.length; i++) {
            Mechanism m = (Mechanism) ciphers[i][0];
            Key key = (Key) ciphers[i][1];
            // Once the layer is released, every symmetric encryption through JNISoftLib must raise
            // PKIException.
            assertThrows(PKIException.class, () -> jni.encrypt(m, key, DATA), m.getMechanismType());
        }
    }
}
