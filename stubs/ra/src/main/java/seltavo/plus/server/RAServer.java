// Stand-in for the RA server that the RA client library seltavo.plus talks to (query, reissue, revoke).
package seltavo.plus.server;

import static seltavo.plus.util.XMLInterface.el;
import static seltavo.plus.util.XMLInterface.text;

import seltavo.plus.util.XMLInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: RAServer port certFolder. Every certificate of the folder (*.cer, DER or PEM, read with bcprov-jdk18on,
 * which knows the SM2 curve) has a record file beside it (its name with ".record") that holds its state: serial
 * number, status, start and end time, auth code. A record is made when it is missing and kept across restarts. A
 * certificate is found by its subject as the library writes it (X509Cert.getSubject: RDNs in certificate order).
 */
public class RAServer implements HttpHandler {
    private static final String[] FIELDS = {"SerialNo", "CertStatus", "StartTime", "EndTime", "AuthCode"};

    private final Map<X500Principal, File> records = new HashMap<X500Principal, File>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        RAServer ra = new RAServer();
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        for (File f : new File(args[1]).listFiles((d, name) -> name.endsWith(".cer"))) {
            X509Certificate cert;
            try (InputStream in = new FileInputStream(f)) {
                cert = (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                        .generateCertificate(in);
            }
            File record = new File(f.getPath().replaceFirst("\\.cer$", ".record"));
            if (!record.exists()) {
                Properties p = new Properties();
                p.setProperty("SerialNo", cert.getSerialNumber().toString(16).toUpperCase());
                p.setProperty("CertStatus", "Valid");
                p.setProperty("StartTime", time.format(cert.getNotBefore()));
                p.setProperty("EndTime", time.format(cert.getNotAfter()));
                p.setProperty("AuthCode", "");
                store(record, p);
            }
            StringJoiner dn = new StringJoiner(",");
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                dn.add(rdn.toString());
            }
            ra.records.put(new X500Principal(dn.toString()), record);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ra);
        server.start();
        System.out.println("RA server listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ with " + ra.records.size() + " certificate(s)");
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        Document doc;
        try {
            doc = XMLInterface.toDocument(ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            throw new IOException(e);
        }
        String tx = text(doc, "TxCode");
        File record = records.get(new X500Principal(text(doc, "Dn")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Head>")
                .append(el("TxCode", tx)).append(el("TxTime", XMLInterface.now()));
        if (record == null) {
            sb.append(el("ResultCode", "3001")).append(el("ResultMessage", "certificate not found"))
                    .append("</Head><Body>");
        } else {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(record)) {
                p.load(in);
            }
            if (XMLInterface.TX_REISSUE.equals(tx)) {
                p.setProperty("SerialNo", new BigInteger(64, random).setBit(63).toString(16).toUpperCase());
                p.setProperty("AuthCode", String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L));
                store(record, p);
            } else if (XMLInterface.TX_REVOKE.equals(tx)) {
                p.setProperty("CertStatus", "Revoked");
                store(record, p);
            }
            sb.append(el("ResultCode", "0000")).append(el("ResultMessage", "success")).append("</Head><Body>");
            for (String field : FIELDS) {
                sb.append(el(field, p.getProperty(field)));
            }
        }
        byte[] out = sb.append("</Body></Response>\n").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void store(File f, Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "RA stand-in record");
        }
    }
}
