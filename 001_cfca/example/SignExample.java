import cfca.sm2rsa.common.Mechanism;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.util.cipher.lib.Session;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

/**
 * The library's example: signs, verifies, encrypts and decrypts the message given on the command line with SM2.
 * Run with the library and its dependencies on the class path (see the README):
 * java -cp <classpath> 001_cfca/example/SignExample.java "hello"
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        byte[] message = (args.length > 0 ? args[0] : "hello").getBytes(StandardCharsets.UTF_8);

        // JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null) would first check the licence file
        // sadklicense.dat, which does not ship; like the service, the example creates the software session itself.
        Session session = new BCSoftLib();

        // The one software session made above is passed to every call below.
        KeyPair keyPair = KeyUtil.generateSM2KeyPair(new Mechanism("SM2"), session);

        byte[] signature = new SignatureUtil().p1SignMessage("SM3withSM2", message, keyPair.getPrivate(), session);
        boolean verified = new SignatureUtil2().p1VerifyMessage("SM3withSM2", message, signature,
                keyPair.getPublic(), session);

        // Encrypting with the public half and decrypting with the private half of the same pair
        // gives back the original message.
        byte[] encrypted = session.encrypt(new Mechanism("SM2"), keyPair.getPublic(), message);
        byte[] decrypted = session.decrypt(new Mechanism("SM2"), keyPair.getPrivate(), encrypted);

        // The bytes are decoded as US-ASCII, so the line reads as text only if the signature is
        // returned as Base64 characters.
        System.out.println("signature (Base64): " + new String(signature, StandardCharsets.US_ASCII));
        System.out.println("verified: " + verified);
        System.out.println("decrypted: " + new String(decrypted, StandardCharsets.UTF_8));
    }
}
