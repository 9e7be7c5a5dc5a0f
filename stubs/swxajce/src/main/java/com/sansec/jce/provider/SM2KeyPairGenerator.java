// Stand-in for the SwxaJCE HSM provider's SM2 KeyPairGenerator (a device): initialize(index << 16) selects
// internal key number index; the keys live in files under the folder named by the system property
// swxajce.keys (default swxajce-keys), one file per index, made on first use.
package com.sansec.jce.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2KeyPairGenerator extends KeyPairGeneratorSpi {

    // kept private, never registered with java.security.Security
    private static final Provider BC = new BouncyCastleProvider();

    private int index = -1;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        index = keysize >>> 16;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (index < 0) {
            throw new IllegalStateException("SM2 KeyPairGenerator not initialized with a key index");
        }
        try {
            return internalKey(index);
        } catch (IOException | GeneralSecurityException e) {
            throw new ProviderException("internal SM2 key " + index + ": " + e.getMessage(), e);
        }
    }

    // File layout: line 1 the private key (PKCS#8), line 2 the public key (X.509), both Base64.
    private static synchronized KeyPair internalKey(int index) throws IOException, GeneralSecurityException {
        Path dir = Paths.get(System.getProperty("swxajce.keys", "swxajce-keys"));
        Path file = dir.resolve("sm2-" + index + ".key");
        if (!Files.exists(file)) {
            Files.createDirectories(dir);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
            kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
            KeyPair kp = kpg.generateKeyPair();
            String text = Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n"
                    + Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()) + "\n";
            Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
        KeyFactory kf = KeyFactory.getInstance("EC", BC);
        return new KeyPair(
                kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(1).trim()))),
                kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(0).trim()))));
    }
}
