/*
 * Reads a license text holding plain license properties, a DES-encrypted Base64 certificate and a
 * Base64 signature, separated by the last two "**" markers. It decrypts the certificate, verifies
 * the signature over the properties text with that certificate's signature algorithm, and only on
 * success loads the properties into the caller's Properties.
 */
package cfca.sadk.util.license;

import cfca.org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class LicensePKCS
{
	private static String strDefaultKey = "LICENSE_KEY_PLACEHOLDER";
	/**
	 * Separator between the properties text, the encrypted certificate and the signature.
	 */
	private static final String SPLITSTRING = "**";
	
	public static void loadLicenseFromInputStream(Properties prop, InputStream in) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, CertificateException, SignatureException
	{
		// Reads as many bytes as available() reports in a single read, then decodes them with the
		// platform charset.
		byte[] fileData = new byte[in.available()];
		in.read(fileData);
		String license = new String(fileData);
		int len = SPLITSTRING.length();
		int idxOf2edAsterisk = license.lastIndexOf(SPLITSTRING);			
		// Example: 10 prefix chars, "k=v", "**", "CCCC", "**", "SSSS". The last marker is at 19
		// and the earlier one at 13, so the properties text is substring(10,13) and the
		// certificate is substring(15,19). Without two markers, substring with -1 throws
		// StringIndexOutOfBoundsException.
		int idxOf1stAsterisk = license.substring(0,idxOf2edAsterisk).lastIndexOf(SPLITSTRING);
		
		// 未经编码的许可信息字符串
	    String licenseInfo = license.substring(10, idxOf1stAsterisk);
	    // 编码过的加密证书
	    String encodedEncryptedCertData = license.substring(idxOf1stAsterisk + len, idxOf2edAsterisk);
	    // 编码过的许可信息签名
	    String encodedSignedData = license.substring(idxOf2edAsterisk + len);
	    
        // base64 解码
	    byte[] signedData = Base64.decode(encodedSignedData);
	    byte[] decodedEncryptedCertData = Base64.decode( encodedEncryptedCertData );
	    Key seKey = getKey(strDefaultKey.getBytes());

	    Cipher cipher = Cipher.getInstance("DES");
	    cipher.init(Cipher.DECRYPT_MODE, seKey);  
	    byte[] decodedDecryptedData = cipher.doFinal(decodedEncryptedCertData);    
	        
	    CertificateFactory cf  = CertificateFactory.getInstance("X.509");
	    X509Certificate cert = (X509Certificate)cf.generateCertificate( new ByteArrayInputStream(decodedDecryptedData) );
	    	        	    
	    Signature signature = Signature.getInstance( cert.getSigAlgName() );
	    signature.initVerify(cert);
	    signature.update( licenseInfo.getBytes() );
	    // A failed verification throws nothing and simply leaves prop unchanged.
	    if ( signature.verify( signedData ) )
	    {
	    	prop.load(new ByteArrayInputStream(licenseInfo.getBytes()));
	    }
	}
	
	/**
	 * Copies at most the first 8 bytes into a DES key. Shorter input leaves the remaining bytes
	 * zero, so a 5-byte input gives bytes 5 to 7 as zero.
	 */
	private static Key getKey(byte[] arrBTmp)
    {
  		byte[] arrB = new byte[8];
  		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++)
  		{
  			arrB[i] = arrBTmp[i];
  		}
  		Key key = new SecretKeySpec(arrB, "DES");
  		return key;
    }
}
