/*
 * Exercises BKTool between a sender and a receiver, each a self-signed certificate with its SM2
 * private key, created once for the class. One tool produces signed, enveloped and
 * signed-and-enveloped messages, and the other tool or EnvelopeUtil opens them. createQRCode
 * answers are decoded back through the PNG, a QR reader, Base64 and GZIP to the JSON inside.
 * Results come back either as maps keyed by success, source, certificate, time and desc, or as hex
 * strings.
 */
package com.seltavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.TestData;
import cfca.org.bouncycastle.util.encoders.Hex;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.util.EnvelopeUtil;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.x509.certificate.X509Cert;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltavo.tool.BKTool;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public calls of BKTool, between a sender and a receiver with their own SM2 keys and certificates. */
class BKToolTest {

    /**
     * Pairs of {X509Cert, SM2PrivateKey}, filled once before all tests and only read afterwards.
     */
    static Object[] sender;
    static Object[] receiver;

    @BeforeAll
    static void keys() throws Exception {
        sender = TestCerts.selfSigned("CN=sender,O=Seltavo,C=CN");
        receiver = TestCerts.selfSigned("CN=receiver,O=Seltavo,C=CN");
    }

    /**
     * Builds a new BKTool with the given certificate and key on each call, so a setting such as
     * setPkg does not carry over to another test.
     */
    static BKTool tool(Object[] certAndKey) {
        BKTool tool = new BKTool();
        tool.setCert((X509Cert) certAndKey[0]);
        tool.setPrivateKey((SM2PrivateKey) certAndKey[1]);
        return tool;
    }

    @Test
    void signAttachedAndDetachedThenVerify() {
        BKTool tool = tool(sender);
        Map attached = tool.messageVerify(tool.createSignMessage(true, "hello"));
        assertEquals(true, attached.get("success"));
        assertEquals("hello", attached.get("source"));
        assertEquals(((X509Cert) sender[0]).getSubject(), ((X509Cert) attached.get("certificate")).getSubject());

        // Detached: the hex carries no content, so the data is passed in again, and changing one
        // letter must fail verification.
        byte[] detached = Hex.decode(tool.createSignMessage(false, "hello"));
        assertEquals(true, tool.messageVerify(detached, "hello".getBytes()).get("success"));
        assertEquals(false, tool.messageVerify(detached, "hallo".getBytes()).get("success"));
    }

    @Test
    void envelopeOpensWithTheReceiversKey() throws Exception {
        String hex = tool(sender).createEnvelopMessage(new X509Cert[] {(X509Cert) receiver[0]}, "secret 秘密");
        // EnvelopeUtil reads Base64, so the hex answer is decoded and then re-encoded before the
        // receiver's key opens it.
        byte[] plain = EnvelopeUtil.openEvelopedMessage(Base64.getEncoder().encode(Hex.decode(hex)),
                (SM2PrivateKey) receiver[1], (X509Cert) receiver[0], new BCSoftLib());
        assertArrayEquals("secret 秘密".getBytes(StandardCharsets.UTF_8), plain);
    }

    @Test
    void signedAndEnvelopedOpensForTheReceiverOnly() throws Exception {
        // Truncated to whole seconds, so a signing time stored without milliseconds still counts
        // as not earlier.
        long before = System.currentTimeMillis() / 1000 * 1000;
        byte[] der = Hex.decode(tool(sender).createSignedAndEnvelopedEnvelopMessage(
                "secret 秘密".getBytes(StandardCharsets.UTF_8), (X509Cert) receiver[0]));
        Map opened = tool(receiver).openSignedAndEnvelopedEnvelopMessage(der);
        assertEquals(true, opened.get("success"), String.valueOf(opened.get("desc")));
        assertEquals("secret 秘密", opened.get("source"));
        assertEquals(((X509Cert) sender[0]).getSubject(), ((X509Cert) opened.get("certificate")).getSubject());
        long time = ((Date) opened.get("time")).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis(), String.valueOf(opened.get("time")));

        // The receiver's certificate with an unrelated private key: opening must report failure in
        // the map, not throw.
        Object[] other = {receiver[0], TestData.sm2Keys().getPrivate()};
        assertEquals(false, tool(other).openSignedAndEnvelopedEnvelopMessage(der).get("success"));
    }

    @Test
    void qrCodeTypeBySizeAndTenMoreWithAUserCertificate() throws Exception {
        BKTool tool = tool(sender);
        tool.setPkg("pkg-1");
        StringBuilder content = new StringBuilder();
        // With the fixed seed 1, the 1000-character content is the same on every run.
        Random random = new Random(1);
        while (content.length() < 1000) {
            // One random base-36 digit per step, 0-9 or a-z.
            content.append(Integer.toString(random.nextInt(36), 36));
        }
        String c = content.toString();
        // With a limit of 5000 the whole content fits, so type 0 carries it inline; hash1 is the
        // MD5 hex of the display text.
        JSONObject full = qr(tool.createQRCode("login", "http://u", "show", "http://d", c, "http://c", 5000, 600, null));
        assertEquals(0, full.getIntValue("type"));
        assertEquals(c, full.getString("content"));
        assertEquals(new String(Hex.encode(MessageDigest.getInstance("MD5").digest("show".getBytes()))),
                full.getString("hash1"));
        // too large in full: the display inline with the content's URL while that fits, else both as URLs
        assertEquals(1, qr(tool.createQRCode("login", "http://u", "show", "http://d", c, "http://c", 500, 600, null)).get("type"));
        assertEquals(2, qr(tool.createQRCode("login", "http://u", "show", "http://d", c, "http://c", 10, 600, null)).get("type"));
        JSONObject withCert = qr(tool.createQRCode("login", "http://u", "show", "http://d", "hello", "http://c", 5000,
                600, (X509Cert) receiver[0]));
        // A recipient certificate adds 10 to the type, here 10 in place of 0.
        assertEquals(10, withCert.getIntValue("type"));
        // The content is now the hex of a signed-and-enveloped message, which the receiver opens
        // back to the plain text.
        Map opened = tool(receiver).openSignedAndEnvelopedEnvelopMessage(Hex.decode(withCert.getString("content")));
        assertEquals("hello", opened.get("source"));
        // the limit holds for the enveloped content, much larger than the plain one
        assertEquals(11, qr(tool.createQRCode("login", "http://u", "show", "http://d", "hello", "http://c", 500, 600,
                (X509Cert) receiver[0])).get("type"));
    }

    /** The JSON inside the QR code (GZIP, Base64) of a createQRCode answer. */
    static JSONObject qr(String answer) throws Exception {
        // The answer itself is JSON, and its qrimg field holds a Base64 PNG.
        JSONObject json = JSONObject.parseObject(answer);
        assertEquals(true, json.getBoolean("success"), answer);
        byte[] png = Base64.getDecoder().decode(json.getString("qrimg"));
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
        // PURE_BARCODE tells ZXing the image holds only an unrotated code with a margin, so it
        // does not search for it.
        String text = new QRCodeReader().decode(bitmap,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        byte[] gz = Base64.getDecoder().decode(text);
        return JSONObject.parseObject(new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(),
                StandardCharsets.UTF_8));
    }

    @Test
    void withoutCertificateOrKeyTheCallsRefuse() {
        // No certificate or key is set, so each call must throw an unchecked exception.
        BKTool tool = new BKTool();
        assertThrows(RuntimeException.class, () -> tool.createSignMessage(true, "hello"));
        assertThrows(RuntimeException.class,
                () -> tool.createSignedAndEnvelopedEnvelopMessage(new byte[1], (X509Cert) receiver[0]));
        assertThrows(RuntimeException.class, () -> tool.openSignedAndEnvelopedEnvelopMessage(new byte[1]));
    }
}
