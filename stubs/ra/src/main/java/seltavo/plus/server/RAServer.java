// Stand-in for the RA server that the RA client library seltavo.plus talks to (query, reissue, revoke).
package seltavo.plus.server;

import seltavo.plus.util.XMLInterface;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: RAServer port certFolder. Every certificate file in the folder (*.cer, *.crt, *.pem, *.der;
 * DER, PEM or bare Base64) gets a record file beside it (name without extension + ".record") that
 * holds its state. The folder is scanned on each request, so certificates may be added while it runs.
 */
public class RAServer implements HttpHandler {
    static final String TX_QUERY = "7101";
    static final String TX_REISSUE = "2801";
    static final String TX_REVOKE = "2901";
    static final String OK = "0000";
    static final String NOT_FOUND = "3001";
    static final String REVOKED = "3002";
    static final String MALFORMED = "9001";
    static final String UNKNOWN_TX = "9002";
    static final String SERVER_ERROR = "9999";

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> warned = new HashSet<String>();

    RAServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RAServer <port> <certificate folder>");
            System.exit(2);
        }
        File dir = new File(args[1]);
        if (!dir.isDirectory()) {
            System.err.println("not a folder: " + dir);
            System.exit(2);
        }
        RAServer ra = new RAServer(dir);
        int count = ra.scan(true, null, "").length;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ra);
        server.start();
        System.out.println("RA server listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ with " + count + " certificate(s) from " + dir.getAbsolutePath());
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String[] r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            r = "POST".equals(ex.getRequestMethod()) ? answer(body) : error("", MALFORMED, "POST required");
        } catch (Exception e) {
            r = error("", SERVER_ERROR, "server error: " + e);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Head>");
        sb.append(el("TxCode", r[0])).append(el("TxTime", now())).append(el("ResultCode", r[1]))
                .append(el("ResultMessage", r[2])).append("</Head><Body>");
        if (r.length > 3) {
            sb.append(el("SerialNo", r[3])).append(el("CertStatus", r[4])).append(el("StartTime", r[5]))
                    .append(el("EndTime", r[6])).append(el("AuthCode", r[7]));
        }
        byte[] out = sb.append("</Body></Response>\n").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Returns {txCode, resultCode, resultMessage[, serialNo, certStatus, startTime, endTime, authCode]}. */
    String[] answer(byte[] body) throws Exception {
        Document doc;
        try {
            doc = XMLInterface.toDocument(body);
        } catch (Exception e) {
            return error("", MALFORMED, "malformed request: " + e.getMessage());
        }
        String tx = text(doc, "TxCode");
        String dn = text(doc, "Dn");
        String sn = text(doc, "SerialNo");
        if (!"Request".equals(doc.getDocumentElement().getTagName()) || tx.isEmpty()) {
            return error(tx, MALFORMED, "malformed request: <Request> with <TxCode> expected");
        }
        if (!tx.equals(TX_QUERY) && !tx.equals(TX_REISSUE) && !tx.equals(TX_REVOKE)) {
            return error(tx, UNKNOWN_TX, "unknown transaction code " + tx);
        }
        Set<String> want = null;
        if (!dn.isEmpty()) {
            try {
                want = rdns(dn);
            } catch (Exception e) {
                return error(tx, MALFORMED, "malformed request: bad DN " + dn);
            }
        } else if (sn.isEmpty()) {
            return error(tx, MALFORMED, "malformed request: <Dn> or <SerialNo> required");
        }
        File[] found = scan(false, want, sn);
        if (found.length == 0) {
            return error(tx, NOT_FOUND, "certificate not found");
        }
        File recFile = found[0];
        Properties rec = load(recFile);
        boolean revoked = "Revoked".equals(rec.getProperty("status"));
        String msg = "success";
        if (!tx.equals(TX_QUERY)) {
            if (revoked) {
                return error(tx, REVOKED, "certificate already revoked");
            }
            if (tx.equals(TX_REISSUE)) {
                rec.setProperty("serialNo", hex(new BigInteger(127, random).setBit(126).toByteArray()));
                rec.setProperty("authCode", String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L));
                msg = "certificate reissued";
            } else {
                rec.setProperty("status", "Revoked");
                msg = "certificate revoked";
            }
            store(recFile, rec);
        }
        return new String[] {tx, OK, msg, rec.getProperty("serialNo"), rec.getProperty("status"),
                rec.getProperty("startTime"), rec.getProperty("endTime"), rec.getProperty("authCode", "")};
    }

    private static String[] error(String tx, String code, String message) {
        return new String[] {tx, code, message};
    }

    /** Makes or refreshes the record of every certificate; returns the records matching dn (if not null) and serialNo (if not empty). */
    File[] scan(boolean all, Set<String> dn, String serialNo) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        File[] hits = new File[0];
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
            if (!f.isFile() || !Arrays.asList("cer", "crt", "pem", "der").contains(ext)) {
                continue;
            }
            File recFile = new File(dir, name.substring(0, dot) + ".record");
            Properties rec = recFile.exists() ? load(recFile) : new Properties();
            try {
                String[] cert = parseCert(Files.readAllBytes(f.toPath()));
                if (!cert[1].equals(rec.getProperty("certSerialNo"))) {
                    rec = new Properties();
                    rec.setProperty("dn", cert[0]);
                    rec.setProperty("certSerialNo", cert[1]);
                    rec.setProperty("serialNo", cert[1]);
                    rec.setProperty("startTime", cert[2]);
                    rec.setProperty("endTime", cert[3]);
                    rec.setProperty("status", "Valid");
                    rec.setProperty("authCode", "");
                    store(recFile, rec);
                }
            } catch (Exception e) {
                if (warned.add(name)) {
                    System.err.println("RA server: skipping " + f + ": " + e);
                }
                continue;
            }
            if (all || ((dn == null || rdns(rec.getProperty("dn")).equals(dn))
                    && (serialNo.isEmpty() || serialNo.equalsIgnoreCase(rec.getProperty("serialNo"))))) {
                hits = Arrays.copyOf(hits, hits.length + 1);
                hits[hits.length - 1] = recFile;
            }
        }
        return hits;
    }

    /** A DN as a set of "type=value" pairs, order, spacing and case of the type not counting. */
    static Set<String> rdns(String dn) throws Exception {
        String canonical;
        try {
            canonical = new X500Principal(dn, Collections.singletonMap("E", "1.2.840.113549.1.9.1"))
                    .getName(X500Principal.CANONICAL);
        } catch (IllegalArgumentException e) {
            canonical = dn; // a keyword X500Principal does not know: compare as written
        }
        Set<String> set = new HashSet<String>();
        for (Rdn rdn : new LdapName(canonical).getRdns()) {
            set.add(rdn.toString().toLowerCase());
        }
        return set;
    }

    /** Returns {subject DN (RFC 2253), serial number (hex), notBefore, notAfter (yyyyMMddHHmmss)}. */
    static String[] parseCert(byte[] data) throws Exception {
        if (data.length == 0 || data[0] != 0x30) {
            String s = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[A-Z0-9 ]+-----", "");
            data = Base64.getMimeDecoder().decode(s.trim());
        }
        int[] cert = tlv(data, 0, 0x30);
        int[] tbs = tlv(data, cert[1], 0x30);
        int[] e = tlv(data, tbs[1], -1);
        if (e[0] == 0xA0) {
            e = tlv(data, e[2], -1); // skip the version
        }
        if (e[0] != 0x02) {
            throw new IllegalArgumentException("no serial number");
        }
        String serial = hex(Arrays.copyOfRange(data, e[1], e[2]));
        e = tlv(data, e[2], 0x30); // signature algorithm
        e = tlv(data, e[2], 0x30); // issuer
        int[] validity = tlv(data, e[2], 0x30);
        int[] notBefore = tlv(data, validity[1], -1);
        int[] notAfter = tlv(data, notBefore[2], -1);
        int subjectStart = validity[2];
        int[] subject = tlv(data, subjectStart, 0x30);
        String dn = new X500Principal(Arrays.copyOfRange(data, subjectStart, subject[2])).getName();
        return new String[] {dn, serial, time(data, notBefore), time(data, notAfter)};
    }

    /** Reads the DER element at off: {tag, content start, content end}; tag is checked unless expected is -1. */
    private static int[] tlv(byte[] b, int off, int expected) {
        if (off + 2 > b.length) {
            throw new IllegalArgumentException("truncated DER");
        }
        int tag = b[off] & 0xff;
        int p = off + 1;
        int len = b[p++] & 0xff;
        if (len > 0x7f) {
            int n = len & 0x7f;
            if (n < 1 || n > 3 || p + n > b.length) {
                throw new IllegalArgumentException("bad DER length");
            }
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | (b[p++] & 0xff);
            }
        }
        if (p + len > b.length || (expected != -1 && tag != expected)) {
            throw new IllegalArgumentException("bad DER at " + off);
        }
        return new int[] {tag, p, p + len};
    }

    private static String time(byte[] b, int[] e) throws Exception {
        String s = new String(b, e[1], e[2] - e[1], StandardCharsets.US_ASCII);
        if (e[0] == 0x17) { // UTCTime
            s = (Integer.parseInt(s.substring(0, 2)) < 50 ? "20" : "19") + s;
        } else if (e[0] != 0x18) {
            throw new IllegalArgumentException("bad validity time");
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyyMMddHHmmss").format(utc.parse(s.substring(0, 14)));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static String text(Document doc, String tag) {
        NodeList l = doc.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static String el(String tag, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + v + "</" + tag + ">";
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
        try {
            p.load(r);
        } finally {
            r.close();
        }
        return p;
    }

    private static void store(File f, Properties p) throws IOException {
        Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8);
        try {
            p.store(w, "RA stand-in record");
        } finally {
            w.close();
        }
    }
}
