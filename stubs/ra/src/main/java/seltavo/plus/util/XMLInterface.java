// Stand-in for the RA client library seltavo.plus: XML requests POSTed to the RA server (see seltavo.plus.server.RAServer).
package seltavo.plus.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import seltavo.plus.bean.BkraCertCfca;
import seltavo.plus.bean.CertBean;
import seltavo.plus.bean.cfca.vo.CFCAResCertServiceVo;
import seltavo.plus.bean.cfca.vo.CFCAResponseVo;

public class XMLInterface {
    /** Transaction codes: certificate query, reissue, revoke. */
    public static final String TX_QUERY = "7101";
    public static final String TX_REISSUE = "2801";
    public static final String TX_REVOKE = "2901";

    public static CFCAResponseVo synchroCertStatus(String dn, String serialNo, CertBean certBean, String url)
            throws Exception {
        return parse(post(url, request(TX_QUERY, dn)), new CFCAResCertServiceVo());
    }

    public static CFCAResponseVo reissueCert(BkraCertCfca para, String serialNo, CertBean certBean, String url)
            throws Exception {
        return parse(post(url, request(TX_REISSUE, para.getUserDn())), new CFCAResCertServiceVo());
    }

    public static CFCAResponseVo revokeCert(String dn, String serialNo, CertBean certBean, String url)
            throws Exception {
        return parse(post(url, request(TX_REVOKE, dn)), new CFCAResponseVo());
    }

    private static String request(String txCode, String dn) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Request><Head>" + el("TxCode", txCode)
                + el("TxTime", now()) + "</Head><Body>" + el("Dn", dn) + "</Body></Request>\n";
    }

    /** An XML element holding value, escaped. */
    public static String el(String tag, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + v + "</" + tag + ">";
    }

    public static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static byte[] post(String url, String xml) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url.trim()).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Parses an XML message of the client or the server. */
    public static Document toDocument(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static CFCAResponseVo parse(byte[] xml, CFCAResponseVo vo) throws Exception {
        Document doc = toDocument(xml);
        vo.setTxCode(text(doc, "TxCode"));
        vo.setTxTime(text(doc, "TxTime"));
        vo.setResultCode(text(doc, "ResultCode"));
        vo.setResultMessage(text(doc, "ResultMessage"));
        if (vo instanceof CFCAResCertServiceVo) {
            CFCAResCertServiceVo c = (CFCAResCertServiceVo) vo;
            c.setSerialNo(text(doc, "SerialNo"));
            c.setCertStatus(text(doc, "CertStatus"));
            c.setStartTime(text(doc, "StartTime"));
            c.setEndTime(text(doc, "EndTime"));
            c.setAuthCode(text(doc, "AuthCode"));
        }
        return vo;
    }

    /** The text of the first element named tag, or null. */
    public static String text(Document doc, String tag) {
        NodeList l = doc.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }
}
