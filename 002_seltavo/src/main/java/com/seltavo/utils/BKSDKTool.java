/*
 * Provides static methods for signing, signature verification and certificate requests, reading
 * every setting (certificates, key, ids, sign type, key index, RA_URL) from ConfigUtils on each
 * call. Verification and software signing go through BKTool. When SIGN_TYPE is "1", signing
 * instead uses an SM2 key selected by the configured Index through SWHsmUtil, and the result is
 * packaged as PKCS#7 signed data here. The certificate methods fill a CertBean from the same
 * configuration, send one request through XMLInterface, print the reply and return selected reply
 * fields as a JSON string. The static type and index are rewritten by every sign or verify call,
 * so concurrent calls share them.
 */
package com.seltavo.utils;

import seltavo.plus.bean.BkraCertCfca;
import seltavo.plus.bean.CertBean;
import seltavo.plus.bean.cfca.vo.CFCAResCertServiceVo;
import seltavo.plus.bean.cfca.vo.CFCAResponseVo;
import seltavo.plus.util.XMLInterface;

import cfca.org.bouncycastle.util.encoders.Base64;
import cfca.org.bouncycastle.util.encoders.Hex;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.BCSoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import com.alibaba.fastjson.JSONObject;
import com.seltavo.exceptions.SignException;
import com.seltavo.exceptions.VerifySignException;
import com.seltavo.tool.BKTool;
import com.seltavo.tool.util.Tool;

import java.text.SimpleDateFormat;
import java.util.Map;

public class BKSDKTool 
{
	/**
	 * Holds the last SIGN_TYPE and Index values read; both are shared across threads and
	 * overwritten on each sign or verify call.
	 */
	static String type;
	static int index;

	/**
	 * Checks PKCS#7 signed data through BKTool against the configured CERT_ID. On success it
	 * returns JSON with respCode, respMsg, issuer, serialNo, subject, source, startDate and
	 * endDate.
	 */
	public static String messageVerify(byte[] p7signed) throws VerifySignException
	{
		System.out.println("p7signed:" + new String(p7signed));
		type = ConfigUtils.getProperty("SIGN_TYPE");
		System.out.println("type:" + type);

		// Index must be a decimal integer, because a missing or non-numeric value throws
		// NumberFormatException before any verification starts.
		index = Integer.valueOf(ConfigUtils.getProperty("Index")).intValue();
		System.out.println("index:" + index);

		BKTool bkTool = new BKTool();

		String base64 = ConfigUtils.getProperty("APP_CERT");
		System.out.println("APP_CERT = " + base64);
		byte[] data = Base64.decode(base64);

		X509Cert cert = null;
		try {
			// If APP_CERT does not parse as a certificate, the call ends with VerifySignException
			// before BKTool is reached.
			cert = new X509Cert(data);
		} catch (PKIException e1) {
			e1.printStackTrace();
			throw new VerifySignException();
		}

		bkTool.setPkg(ConfigUtils.getProperty("CERT_ID"));
		System.out.println("CERT_ID = " +  ConfigUtils.getProperty("CERT_ID"));
		Map map = bkTool.messageVerify(p7signed);
		// The map must contain success, because unboxing a missing entry in the if below throws
		// NullPointerException.
		Boolean flag = (Boolean)map.get("success");

		JSONObject jsonObject = new JSONObject();
		if (flag) {
			jsonObject.put("respCode", "0000");
			jsonObject.put("respMsg", "成功");

			jsonObject.put("issuer", map.get("issuer"));
			jsonObject.put("serialNo", map.get("serialNo"));
			jsonObject.put("subject", map.get("subject"));
			jsonObject.put("source", map.get("source"));
			// startDate and endDate are written at day precision as yyyy-MM-dd, which drops the
			// time of day.
			jsonObject.put("startDate", 
				new SimpleDateFormat("yyyy-MM-dd").format(map.get("startDate")));
			jsonObject.put("endDate", 
				new SimpleDateFormat("yyyy-MM-dd").format(map.get("endDate")));

			return jsonObject.toJSONString();
		}
		// A failed check never returns a value, so callers only see VerifySignException.
		System.out.println("messageVerify flag = false");
		jsonObject.put("respCode", "9999");
		jsonObject.put("respMsg", "验签失败");
		throw new VerifySignException();
	}

	/**
	 * Produces PKCS#7 signed-data bytes for message, or null when signing fails. It takes the
	 * SWHsmUtil path or the BKTool path depending on SIGN_TYPE.
	 */
	public static byte[] createSignMessage(byte[] message) throws SignException
	{
		type = ConfigUtils.getProperty("SIGN_TYPE");
		System.out.println("type:" + type);
		index = Integer.valueOf(ConfigUtils.getProperty("Index")).intValue();
		System.out.println("index:" + index);

		BKTool bkTool = new BKTool();

		String base64 = ConfigUtils.getProperty("APP_CERT");
		byte[] data = Base64.decode(base64);

		X509Cert cert = null;
		try {
			cert = new X509Cert(data);
		} catch (PKIException e) {
			e.printStackTrace();
			throw new SignException();
		}
		String priKey = ConfigUtils.getProperty("PRI_KEY");

		bkTool.setCert(cert);
		// PRI_KEY is optional: when it is missing or blank, setHexDString is never called.
		if ((priKey != null) && (priKey.trim().length() > 0)) {
			bkTool.setHexDString(priKey);
		}
		bkTool.setPkg(ConfigUtils.getProperty("CERT_ID"));
		String signed = null;

		// Only SIGN_TYPE "1" takes the SWHsmUtil path, and any other value signs through BKTool.
		if (type.equals("1"))
			try {
				// The signature covers the hex text of the message, not its raw bytes: the bytes
				// {0x0A, 0xFF} are signed as the four ASCII bytes "0aff". The ASN.1 signature from
				// SWHsmUtil.sign is then passed through Tool.asn1ToRS before packaging.
				byte[] signture = Tool.asn1ToRS(
					SWHsmUtil.sign(SWHsmUtil.genInternalKey(index), 
					Hex.encode(message)));

				Session session = new BCSoftLib();
				PKCS7SignedData2 p7 = new PKCS7SignedData2(session);
				X509Cert[] certs = { cert };
				// The packaged content is the same hex text that was signed, and the application
				// certificate is the only certificate embedded.
				return p7.packageSM2SignedData(true, 
					null, 
					Hex.encode(message), 
					signture, 
					certs);
			}
			catch (Exception e) 
			{
				// Any failure on this path returns null instead of throwing SignException.
				e.printStackTrace();
				return null;
			}
		else {
			// BKTool returns a hex string, which is decoded to bytes below; a null result makes
			// this method return null.
			signed = bkTool.createSignMessage(true, 
				Hex.encode(message));
			System.out.println("signed:" + signed);
		}

		if (signed != null) 
			return Hex.decode(signed);

		return null;
	}

	/**
	 * Asks the service at RA_URL for the status of the certificate with subject dn. It returns
	 * JSON with respCode, respMsg, status and serialNo taken from the reply.
	 */
	public static String syncCertStatus(String dn) throws Exception
	{
		CertBean certBean = new CertBean();
		certBean.setAppCert(ConfigUtils.getProperty("APP_CERT"));
		certBean.setPlatCert(ConfigUtils.getProperty("PLAT_CERT"));
		certBean.setPriKey(ConfigUtils.getProperty("PRI_KEY"));
		certBean.setPlatCertId(ConfigUtils.getProperty("PLATFORM_ID"));
		certBean.setAppCertId(ConfigUtils.getProperty("CERT_ID"));
		// The key index and type are fixed here rather than read from configuration, so the Index
		// setting used for signing has no effect on these requests.
		certBean.setHsmKeyIndex("1");
		certBean.setHsmType("0");

		// Request errors propagate to the caller, and the cast requires the reply to be a
		// CFCAResCertServiceVo.
		CFCAResCertServiceVo res = (CFCAResCertServiceVo)XMLInterface.synchroCertStatus(dn, 
			"", 
			certBean, 
			ConfigUtils.getProperty("RA_URL"));

		System.out.println("================头信息================");
		System.out.println("时间：" + res.getTxTime());
		System.out.println("结果代码：" + res.getResultCode());
		System.out.println("结果信息：" + res.getResultMessage());
		System.out.println("类型：" + res.getTxCode());

		System.out.println("================包体信息================");
		System.out.println("序列号：" + res.getSerialNo());
		System.out.println("证书状态：" + res.getCertStatus());
		System.out.println("有效期起始时间：" + res.getStartTime());
		System.out.println("有效期截止时间：" + res.getEndTime());

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("respCode", res.getResultCode());
		jsonObject.put("respMsg", res.getResultMessage());
		jsonObject.put("status", res.getCertStatus());
		jsonObject.put("serialNo", res.getSerialNo());

		return jsonObject.toString();
	}

	/**
	 * Requests a reissue of the certificate for dn, with the key algorithm empty and the key
	 * length null. It returns JSON with respCode, respMsg, authCode and serialNo.
	 */
	public static String reissueCert(String dn) throws Exception
	{
		System.out.println("输入证书DN：");

		CertBean certBean = new CertBean();
		certBean.setAppCert(ConfigUtils.getProperty("APP_CERT"));
		certBean.setPlatCert(ConfigUtils.getProperty("PLAT_CERT"));
		certBean.setPriKey(ConfigUtils.getProperty("PRI_KEY"));
		certBean.setPlatCertId(ConfigUtils.getProperty("PLATFORM_ID"));
		certBean.setAppCertId(ConfigUtils.getProperty("CERT_ID"));
		certBean.setHsmKeyIndex("1");
		certBean.setHsmType("0");

		BkraCertCfca para = new BkraCertCfca();
		para.setUserDn(dn);
		para.setKeyAlg("");
		para.setKeyLength(null);

		CFCAResCertServiceVo res = (CFCAResCertServiceVo)XMLInterface.reissueCert(para, 
			"", 
			certBean, 
			ConfigUtils.getProperty("RA_URL"));

		System.out.println("================头信息================");
		System.out.println("时间：" + res.getTxTime());
		System.out.println("结果代码：" + res.getResultCode());
		System.out.println("结果信息：" + res.getResultMessage());
		System.out.println("类型：" + res.getTxCode());

		System.out.println("================包体信息================");
		System.out.println("序列号：" + res.getSerialNo());
		System.out.println("授权码：" + res.getAuthCode());
		System.out.println("有效期起始时间：" + res.getStartTime());
		System.out.println("有效期截止时间：" + res.getEndTime());

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("respCode", res.getResultCode());
		jsonObject.put("respMsg", res.getResultMessage());
		jsonObject.put("authCode", res.getAuthCode());
		jsonObject.put("serialNo", res.getSerialNo());

		return jsonObject.toString();
	}

	/**
	 * Requests revocation of the certificate for dn. The reply is read only for its header fields,
	 * so the JSON carries just respCode and respMsg.
	 */
	public static String revokeCert(String dn) throws Exception
	{
		CertBean certBean = new CertBean();
		certBean.setAppCert(ConfigUtils.getProperty("APP_CERT"));
		certBean.setPlatCert(ConfigUtils.getProperty("PLAT_CERT"));
		certBean.setPriKey(ConfigUtils.getProperty("PRI_KEY"));
		certBean.setPlatCertId(ConfigUtils.getProperty("PLATFORM_ID"));
		certBean.setAppCertId(ConfigUtils.getProperty("CERT_ID"));
		certBean.setHsmKeyIndex("1");
		certBean.setHsmType("0");

		BkraCertCfca para = new BkraCertCfca();
		para.setUserDn(dn);
		para.setKeyAlg("");
		para.setKeyLength(null);

		CFCAResponseVo res = XMLInterface.revokeCert(dn, 
			"", 
			certBean, 
			ConfigUtils.getProperty("RA_URL"));

		System.out.println("================头信息================");
		System.out.println("时间：" + res.getTxTime());
		System.out.println("结果代码：" + res.getResultCode());
		System.out.println("结果信息：" + res.getResultMessage());
		System.out.println("类型：" + res.getTxCode());

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("respCode", res.getResultCode());
		jsonObject.put("respMsg", res.getResultMessage());

		return jsonObject.toString();
	}
}
