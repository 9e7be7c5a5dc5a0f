/*
 * Exposes HTTP endpoints that pass the raw request body to static BKSDKTool methods: verify a
 * message, sign one, and query, reissue or revoke a certificate by the dn string. Every handler
 * follows one pattern: on success it returns the tool's result as the response body; on a caught
 * exception it prints the stack trace, sets status 403 and returns the text "no". No state is kept
 * between requests, so the endpoints can be called in any order.
 */
package com.seltavo.controller;

import cfca.org.bouncycastle.util.encoders.Hex;

import com.seltavo.exceptions.SignException;
import com.seltavo.exceptions.VerifySignException;
import com.seltavo.utils.BKSDKTool;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BKController {

    /**
     * 验签
     * @param originData
     * @param resp
     * @return : 验签结果
     */
    @RequestMapping("/Verify")
    public String verify(@RequestBody byte[] originData, HttpServletResponse resp){
        // The empty default is never sent, because the catch branch returns early.
        String str = "";
        try {
            str = BKSDKTool.messageVerify(originData);
        } catch (VerifySignException e) {
            e.printStackTrace();
            // Clients must tell failure from success by the 403 status, since the failure body is
            // only the text "no".
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return "no";
        }
        return str;
    }

    /**
     * 签名
     * @param originData
     * @param resp
     * @return : 签名值
     */
    @RequestMapping("/Sign")
    public String sign(@RequestBody byte[] originData, HttpServletResponse resp){
        byte[] signMessage = null;
        try {
            // The signature comes back as raw bytes, which the success path converts to text
            // below.
            signMessage = BKSDKTool.createSignMessage(originData);
        } catch (SignException e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return "no";
        }

        // Hex-encodes the signature so it fits a string body; for example, bytes 0x0A 0xFF become
        // "0aff".
        return new String(Hex.encode(signMessage));
    }

    /**
     * 查询证书状态
     * @param dn
     * @return ：证书同步结果
     */
    @RequestMapping("/Query")
    public String QueryByDn(@RequestBody String dn, HttpServletResponse resp){
        String info = "";
        try {
            info = BKSDKTool.syncCertStatus(dn);
            System.out.println("info:"+info);
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return "no";
        }
        return info;
    }

    /**
     * 证书补发
     * @param dn
     * @param resp
     * @return: 补发结果
     */
    @RequestMapping("/Reissue")
    public String reissueCertByDn(@RequestBody String dn, HttpServletResponse resp){
        String info = "";
        try {
            info = BKSDKTool.reissueCert(dn);
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return "no";
        }
        return info;
    }

    /**
     * 证书撤销
     * @param dn
     * @param resp
     * @return: 撤销结果
     */
    @RequestMapping("/Revoke")
    public String RevokeByDn(@RequestBody String dn, HttpServletResponse resp){
        String info = "";
        try {
            info = BKSDKTool.revokeCert(dn);
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return "no";
        }
        return info;
    }
}
