// Stand-in for the RA client library seltavo.plus: XML requests POSTed to the RA server (see seltavo.plus.server.RAServer).
package seltavo.plus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
    static final String TX_QUERY = "7101";
    static final String TX_REISSUE = "2801";
    static final String TX_REVOKE = "2901";

    public static CFCAResponseVo synchroCertStatus(String dn, String serialNo, CertBean certBean, String url)
            throws Exception {
        String xml = request(TX_QUERY, certBean, dn, serialNo, "");
        return parse(post(url, xml), new CFCAResCertServiceVo());
    }

    public static CFCAResponseVo reissueCert(BkraCertCfca para, String serialNo, CertBean certBean, String url)
            throws Exception {
        String extra = "<KeyAlg>" + esc(para.getKeyAlg()) + "</KeyAlg><KeyLength>"
                + esc(para.getKeyLength() == null ? null : para.getKeyLength().toString()) + "</KeyLength>";
        String xml = request(TX_REISSUE, certBean, para.getUserDn(), serialNo, extra);
        return parse(post(url, xml), new CFCAResCertServiceVo());
    }

    public static CFCAResponseVo revokeCert(String dn, String serialNo, CertBean certBean, String url)
            throws Exception {
        String xml = request(TX_REVOKE, certBean, dn, serialNo, "");
        return parse(post(url, xml), new CFCAResponseVo());
    }

    private static String request(String txCode, CertBean certBean, String dn, String serialNo, String extra) {
        String appCertId = certBean == null ? null : certBean.getAppCertId();
        String platCertId = certBean == null ? null : certBean.getPlatCertId();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Request><Head>"
                + "<TxCode>" + txCode + "</TxCode>"
                + "<TxTime>" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "</TxTime>"
                + "<AppCertId>" + esc(appCertId) + "</AppCertId>"
                + "<PlatCertId>" + esc(platCertId) + "</PlatCertId>"
                + "</Head><Body>"
                + "<Dn>" + esc(dn) + "</Dn>"
                + "<SerialNo>" + esc(serialNo) + "</SerialNo>"
                + extra + "</Body></Request>\n";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static byte[] post(String url, String xml) throws Exception {
        if (url == null || url.trim().length() == 0) {
            throw new Exception("RA URL is not set");
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url.trim()).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(body.length);
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("RA answered HTTP " + status + " from " + url);
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /** Parses an XML message of the client or the server; a DOCTYPE is refused. */
    public static Document toDocument(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static CFCAResponseVo parse(byte[] xml, CFCAResponseVo vo) throws Exception {
        Document doc = toDocument(xml);
        if (!"Response".equals(doc.getDocumentElement().getTagName())) {
            throw new Exception("RA answer is not a <Response>");
        }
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

    private static String text(Document doc, String tag) {
        NodeList l = doc.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }
}
