/*
 * Round-trips SM2 encryption with fresh TestData key pairs. It checks the ciphertext length layout
 * and that decryption throws after one bit of C3 or of C1's y is flipped. The helpers initialise
 * encryption with the public point Q and decryption with the private scalar d.
 */
package cfca.sm.algorithm;

import cfca.TestData;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class SM2CryptoTest {

    private static byte[] encrypt(KeyPair keys, byte[] plain) {
        SM2Crypto crypto = new SM2Crypto();
        crypto.init_enc(((SM2PublicKey) keys.getPublic()).getECPublicKeyParameters().getQ());
        return crypto.encrypt(plain);
    }

    private static byte[] decrypt(KeyPair keys, byte[] cipher) throws Exception {
        SM2Crypto crypto = new SM2Crypto();
        crypto.init_dec(((SM2PrivateKey) keys.getPrivate()).getECPrivateKeyParameters().getD());
        return crypto.decrypt(cipher);
    }

    @Test
    void encryptsAndDecrypts() throws Exception {
        KeyPair keys = TestData.sm2Keys();
        byte[] plain = new byte[100]; // more than one 32-byte block of key stream
        new Random(1).nextBytes(plain);
        byte[] cipher = encrypt(keys, plain);
        // A 100-byte message gives 196 bytes: a 64-byte C1 point as x then y, C2 of the message's
        // length, and a 32-byte C3. C3 therefore ends the array, and byte 63 ends C1.
        assertEquals(64 + plain.length + 32, cipher.length);
        assertArrayEquals(plain, decrypt(keys, cipher));
    }

    @Test
    void refusesChangedC3AndPointOffTheCurve() throws Exception {
        KeyPair keys = TestData.sm2Keys();
        byte[] cipher = encrypt(keys, "message".getBytes());
        byte[] badC3 = cipher.clone();
        // Flipping the lowest bit of the final byte changes C3 alone.
        badC3[cipher.length - 1] ^= 1;
        byte[] offCurve = cipher.clone();
        offCurve[63] ^= 1; // last byte of C1's y
        assertThrows(Exception.class, () -> decrypt(keys, badC3));
        assertThrows(Exception.class, () -> decrypt(keys, offCurve));
    }
}
