/*
 * Loads an SM2 private key from a file, takes its getD_pubKey_Bytes encoding, builds a key back
 * from those bytes with SM2PrivateKey.getInstance, and prints that key's algorithm name.
 */
package cfca.test;

import cfca.sm2.signature.SM2PrivateKey;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;

import java.security.Key;

public class TestTianWei {

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        JCrypto.getInstance().openSession("JSOFT_LIB");
        SM2PrivateKey priKey = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");
        byte[] dPubKey = priKey.getD_pubKey_Bytes();
        Key key = SM2PrivateKey.getInstance(dPubKey);
        System.out.println(key.getAlgorithm());
    }
}
