/*
 * Checks that KeyUtil reads back the same private key from each container and input form. An SM2
 * key file is read as a path, in two parts, as DER and as line-wrapped Base64. An RSA key is read
 * from PKCS12 and JKS stores as paths, streams and bytes. An SM2 key pair is also rebuilt from raw
 * coordinates, and every key read is compared with the original by its bytes.
 */
package cfca.util;

import cfca.TestData;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class KeyUtilTest {

    @TempDir
    Path dir;

    @Test
    void privateKeyFromSm2File() throws Exception {
        KeyPair keys = TestData.sm2Keys();
        SM2PrivateKey key = (SM2PrivateKey) keys.getPrivate();
        byte[] der = TestData.sm2File(TestData.caCert("CN=u", keys), key, "pw");
        // Wraps the Base64 into 64-character lines ending in CRLF, so the reader must accept line
        // breaks; the last partial line gets no break.
        byte[] b64 = new String(Base64.encode(der), "US-ASCII").replaceAll("(.{64})", "$1\r\n").getBytes();
        Path file = Files.write(dir.resolve("u.SM2"), der);
        SM2PrivateKey[] read = {KeyUtil.getPrivateKeyFromSM2(file.toString(), "pw"),
                KeyUtil.getPrivateKeyFromSM2(TestData.inTwoParts(b64), "pw"),
                KeyUtil.getPrivateKeyFromSM2(der, "pw"), KeyUtil.getPrivateKeyFromSM2(b64, "pw")};
        for (SM2PrivateKey k : read) {
            // getD_pubKey_Bytes holds d, then x, then y, so this one comparison checks the private
            // and public parts together.
            assertArrayEquals(key.getD_pubKey_Bytes(), k.getD_pubKey_Bytes());
        }
    }

    @Test
    void privateKeyFromPfxAndJks() throws Exception {
        KeyPair rsa = TestData.rsaKeys();
        X509Cert cert = TestData.caCert("CN=R", rsa);
        byte[] pfx = TestData.keyStore("PKCS12", rsa.getPrivate(), cert, "a", "pw");
        byte[] jks = TestData.keyStore("JKS", rsa.getPrivate(), cert, "a", "pw");
        Path pfxFile = Files.write(dir.resolve("r.pfx"), pfx);
        Path jksFile = Files.write(dir.resolve("r.jks"), jks);
        PrivateKey[] read = {KeyUtil.getPrivateKeyFromPFX(pfxFile.toString(), "pw"),
                KeyUtil.getPrivateKeyFromPFX(new ByteArrayInputStream(pfx), "pw"),
                KeyUtil.getPrivateKeyFromPFX(pfx, "pw"),
                KeyUtil.getPrivateKeyFromJKS(jksFile.toString(), "pw", "a"),
                KeyUtil.getPrivateKeyFromJKS(new ByteArrayInputStream(jks), "pw", "a")};
        for (PrivateKey k : read) {
            // Compares the encoded form, so any read that alters the key fails.
            assertArrayEquals(rsa.getPrivate().getEncoded(), k.getEncoded());
        }
        // A wrong password must raise PKIException, both for PKCS12 bytes and for a JKS path.
        assertThrows(PKIException.class, () -> KeyUtil.getPrivateKeyFromPFX(pfx, "wrong"));
        assertThrows(PKIException.class, () -> KeyUtil.getPrivateKeyFromJKS(jksFile.toString(), "wrong", "a"));
    }

    @Test
    void sm2KeysFromRawCoordinates() throws Exception {
        byte[] raw = ((SM2PrivateKey) TestData.sm2Keys().getPrivate()).getD_pubKey_Bytes();
        // In the 96 bytes, the first 32 are the private scalar d, bytes 32 to 63 are x and bytes
        // 64 to 95 are y.
        byte[] x = Arrays.copyOfRange(raw, 32, 64);
        byte[] y = Arrays.copyOfRange(raw, 64, 96);
        SM2PublicKey pub = KeyUtil.getSM2PublicKey(x, y);
        SM2PrivateKey pri = KeyUtil.getSM2PrivateKey(Arrays.copyOf(raw, 32), x, y);
        // The private key rebuilt from d, x and y must give back the same 96 bytes.
        assertArrayEquals(raw, pri.getD_pubKey_Bytes());
        // A certificate self-signed with the rebuilt private key must verify with the rebuilt
        // public key, which proves the two form a pair.
        assertTrue(TestData.cert("CN=k", pub, "CN=k", pri, true, null).verify(pub));
    }
}
