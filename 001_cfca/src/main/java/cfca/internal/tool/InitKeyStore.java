/*
 * Loads a JKS key store from a file path or a stream, using the given password.
 */
package cfca.internal.tool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class InitKeyStore {

    /**
     * This overload owns its stream and closes it even when loading fails; the stream overload
     * leaves closing to the caller.
     */
    public static KeyStore initJKSKeyStore(String jksFilePath, String jksPWD) throws Exception {
        InputStream is = new FileInputStream(jksFilePath);
        try {
            return initJKSKeyStore(is, jksPWD);
        } finally {
            is.close();
        }
    }

    public static KeyStore initJKSKeyStore(InputStream is, String jksPWD) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(is, jksPWD.toCharArray());
        return keyStore;
    }
}
