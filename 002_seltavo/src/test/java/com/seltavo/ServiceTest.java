/*
 * Runs the Spring Boot application on a random port and an RA server on a port found free
 * beforehand, both in this JVM. The Sign, Verify, Query, Reissue and Revoke endpoints are called
 * over real HTTP connections. The configuration is a properties file that TestCerts writes into a
 * static temporary folder, named by the config system property, which ConfigUtils rereads on each
 * call. A test that rewrites the file sees the change in the running service. The RA state is
 * shared, so Reissue and Revoke change what Query reports afterwards.
 */
package com.seltavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.TestData;
import cfca.internal.tool.BigIntegerUtil;
import cfca.org.bouncycastle.util.encoders.Hex;
import cfca.util.KeyUtil;
import cfca.x509.certificate.X509Cert;

import com.alibaba.fastjson.JSONObject;
import com.seltavo.utils.ConfigUtils;
import com.seltavo.utils.SWHsmUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import seltavo.plus.server.RAServer;

/** The service as it is joined: the application in-process, the RA stand-in on a free port of 127.0.0.1. */
class ServiceTest {

    @TempDir
    static Path dir;

    static String raUrl;
    static X509Cert appCert;
    static ConfigurableApplicationContext app;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        int raPort;
        // Opens and closes a socket on port 0 only to learn a free port number for the RA server.
        try (ServerSocket s = new ServerSocket(0)) {
            raPort = s.getLocalPort();
        }
        // Kept as the whole RA_URL= line, because TestCerts.config takes property lines, as
        // SIGN_TYPE=1 below shows.
        raUrl = "RA_URL=http://127.0.0.1:" + raPort + "/";
        // Must be set before ConfigUtils is first read and before the application starts.
        System.setProperty("config", TestCerts.config(dir.resolve("config.properties"), raUrl));
        System.setProperty("swxajce.keys", dir.resolve("keys").toString());
        // The service's own certificate, read from the config as Base64 DER.
        appCert = new X509Cert(Base64.getDecoder().decode(ConfigUtils.getProperty("APP_CERT")));
        Path certs = Files.createDirectory(dir.resolve("certs"));
        // Query later reports this certificate's serial, and the RA gets the certificate through
        // this folder.
        Files.write(certs.resolve("service.cer"), appCert.getEncoded());
        RAServer.main(new String[] {String.valueOf(raPort), certs.toString()});
        // --server.port=0 makes the embedded server bind a random port, which local.server.port
        // gives back.
        app = SpringApplication.run(Application.class, "--server.port=0");
        port = Integer.parseInt(app.getEnvironment().getProperty("local.server.port"));
    }

    @AfterAll
    static void stop() {
        app.close();
        // System properties are JVM-wide, so they are removed for later test classes.
        System.clearProperty("config");
        System.clearProperty("swxajce.keys");
    }

    /** {status, body} of a POST of body to the service. */
    static String[] post(String path, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.setDoOutput(true);
        con.getOutputStream().write(body);
        int status = con.getResponseCode();
        // For status 400 and above the body is on the error stream, and getInputStream would throw
        // instead.
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new String[] {String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    static JSONObject json(String path, byte[] body) throws Exception {
        String[] r = post(path, body);
        assertEquals("200", r[0], r[1]);
        return JSONObject.parseObject(r[1]);
    }

    static JSONObject json(String path, String body) throws Exception {
        return json(path, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signThenVerifyAsDerAndBase64AndRejectAChangedSignature() throws Exception {
        String[] signed = post("/Sign", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("200", signed[0]);
        // Sign answers with the hex of the DER signed message.
        byte[] der = Hex.decode(signed[1]);
        // Verify accepts the same message as raw DER and as Base64.
        for (byte[] body : new byte[][] {der, Base64.getEncoder().encode(der)}) {
            JSONObject r = json("/Verify", body);
            assertEquals("0000", r.getString("respCode"));
            assertEquals(appCert.getIssuer(), r.getString("issuer"));
            assertEquals(appCert.getSubject(), r.getString("subject"));
            assertEquals(appCert.getSerialNumber().toString(), r.getString("serialNo"));
            // the service signs the hex of the body; the answer gives that content in hex again
            assertEquals(new String(Hex.encode(Hex.encode("hello".getBytes()))), r.getString("source"));
            assertTrue(r.getString("startDate").matches("\\d{4}-\\d\\d-\\d\\d"));
            assertTrue(r.getString("endDate").matches("\\d{4}-\\d\\d-\\d\\d"));
        }
        // Flipping bit 0 keeps the DER well-formed but breaks the signature, which gives status
        // 403 with the body no.
        der[der.length - 1] ^= 1; // the last byte of s
        String[] changed = post("/Verify", der);
        assertEquals("403", changed[0]);
        assertEquals("no", changed[1]);
    }

    @Test
    void queryReissueRevokeThroughTheRa() throws Exception {
        String dn = appCert.getSubject();
        JSONObject q = json("/Query", dn);
        assertEquals("0000", q.getString("respCode"));
        assertEquals("Valid", q.getString("status"));
        // Query gives the serial in hex.
        assertEquals(appCert.getSerialNumber(), new BigInteger(q.getString("serialNo"), 16));

        JSONObject re = json("/Reissue", dn);
        assertEquals("0000", re.getString("respCode"));
        // A reissue gives a twelve-digit authCode and a new serial.
        assertTrue(re.getString("authCode").matches("\\d{12}"), re.toString());
        assertNotEquals(q.getString("serialNo"), re.getString("serialNo"));

        assertEquals("0000", json("/Revoke", dn).getString("respCode"));
        JSONObject after = json("/Query", dn);
        assertEquals("Revoked", after.getString("status"));
        // Revoke acts on the reissued certificate, whose serial Query now shows.
        assertEquals(re.getString("serialNo"), after.getString("serialNo"));

        // An unknown DN gives respCode 3001 while the HTTP status is still 200.
        assertEquals("3001", json("/Query", "CN=nobody,O=Seltavo,C=CN").getString("respCode"));
    }

    @Test
    void signTypeOneSignsWithTheHsmKeyAtIndex() throws Exception {
        int index = Integer.parseInt(ConfigUtils.getProperty("Index"));
        // The HSM key at the configured index; its public point is put into a certificate issued
        // by a throwaway CA key.
        KeyPair hsm = SWHsmUtil.genInternalKey(index);
        ECPoint w = ((ECPublicKey) hsm.getPublic()).getW();
        X509Cert cert = TestData.cert("CN=seltavo-hsm,C=CN", KeyUtil.getSM2PublicKey(
                BigIntegerUtil.asUnsigned32ByteArray(w.getAffineX()), BigIntegerUtil.asUnsigned32ByteArray(w.getAffineY())),
                "CN=HSM CA,C=CN", TestData.sm2Keys().getPrivate(), false, null);
        // Rewrites the config with SIGN_TYPE=1 and this certificate, and the running service uses
        // the new values on the next request.
        TestCerts.config(dir.resolve("config.properties"), raUrl, "SIGN_TYPE=1",
                "APP_CERT=" + Base64.getEncoder().encodeToString(cert.getEncoded()));
        try {
            String[] signed = post("/Sign", "hello".getBytes(StandardCharsets.UTF_8));
            assertEquals("200", signed[0]);
            JSONObject r = json("/Verify", Hex.decode(signed[1]));
            assertEquals("0000", r.getString("respCode"));
            assertEquals("CN=seltavo-hsm,C=CN", r.getString("subject"));
        } finally {
            // Restores the config written at start for the other tests.
            TestCerts.config(dir.resolve("config.properties"), raUrl);
        }
    }
}
