package com.seltavo;

import cfca.TestData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

/** SM2 certificates and config files for the tests; the certificates are made by the library's TestData. */
public class TestCerts {

    /** A self-signed certificate and its key: {X509Cert, PrivateKey}. */
    public static Object[] selfSigned(String subject) throws Exception {
        KeyPair kp = TestData.sm2Keys();
        return new Object[] {TestData.caCert(subject, kp), kp.getPrivate()};
    }

    /** The module's config.properties with "KEY=value" lines replaced, written to the file; returns its path. */
    public static String config(Path file, String... replaced) throws Exception {
        List<String> out = new ArrayList<String>();
        // Read relative to the working directory, so the tests must run from the module folder.
        for (String line : Files.readAllLines(Paths.get("config.properties"), StandardCharsets.UTF_8)) {
            for (String r : replaced) {
                // Matching includes the '=', so "KEY=1" leaves "KEYS=..." alone; a key absent from
                // the file is not added, and the last argument for a key wins.
                if (line.startsWith(r.substring(0, r.indexOf('=') + 1))) {
                    line = r;
                }
            }
            out.add(line);
        }
        Files.write(file, out, StandardCharsets.UTF_8);
        return file.toAbsolutePath().toString();
    }
}
