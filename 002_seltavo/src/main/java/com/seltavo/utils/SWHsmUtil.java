/*
 * Performs SM2 key lookup, SM3WithSM2 signing and verification, and SM2 decryption through the JCA
 * provider named SwxaJCE. genInternalKey installs that provider by reflection. decrypt looks the
 * provider up by name without installing it, so it depends on an earlier installation such as a
 * genInternalKey call. sign and verify take the key pair that genInternalKey returns. Failures are
 * logged and turned into return values: null from genInternalKey and decrypt, an empty array from
 * sign, and false from verify.
 */
package com.seltavo.utils;

import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

import cfca.util.Base64;

public class SWHsmUtil {

	public final static Logger logger = Logger.getLogger(SWHsmUtil.class);
	
	public static KeyPair genInternalKey(int keynum) {
		Class c1 = null;
		KeyPair kp = null;
		Constructor constructor = null;
		try {
			// Security.addProvider adds nothing and returns -1 when a provider with the same name
			// is already installed, so repeated calls do not register it twice.
			c1 = Class.forName("com.sansec.jce.provider.SwxaProvider");
			constructor = c1.getConstructor();
			Security.addProvider((Provider) constructor.newInstance());
			logger.info("Create Internal SM2 Key : KeyIndex " + keynum
					+ " " + " ... ");
			long t1 = System.currentTimeMillis();
			// For index 3 the size passed to initialize is 3 << 16 = 196608.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2",
					"SwxaJCE");
			// the key index is passed in the upper bits of the key size
			kpg.initialize(keynum << 16);
			logger.info("Time : " + (System.currentTimeMillis()-t1));
			t1 = System.currentTimeMillis();
			kp = kpg.genKeyPair();
			logger.info("Time : " + (System.currentTimeMillis()-t1));
			if (kp == null) {
				System.out.println("fail！");
			} else {
				logger.info("ok！");
			}
			return kp;
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}   
	
	/**
	 * Signs data with SM3WithSM2 using the private key of kp. kp must be non-null, because
	 * getPrivate runs outside the try. Because the return sits in finally, no exception from
	 * inside the try escapes, and a failed signature returns the empty array set at the start.
	 */
	public static byte[] sign(KeyPair kp, byte[] data) {
		PrivateKey privateKey = kp.getPrivate();
		Signature signature = null;
		byte[] out = new byte[]{};
		logger.info("Source Data : " + new String(data));
		try {
			signature = Signature.getInstance("SM3WithSM2", "SwxaJCE");
			signature.initSign(privateKey);
			signature.update(data);
			out = signature.sign();
			logger.info("Sign Value : " + new String(Base64.encode(out)));
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			return out;
		}
	}
	
	/**
	 * Checks sign over data with the public key of kp, and returns false on any provider or
	 * signature error.
	 */
	public static boolean verify(KeyPair kp, byte[] data, byte[] sign) {
		PublicKey publicKey = kp.getPublic();
		Signature signature = null;
		boolean result = false;
		try {
			signature = Signature.getInstance("SM3WithSM2", "SwxaJCE");
			signature.initVerify(publicKey);
			signature.update(data);
			result = signature.verify(sign);
			logger.info("Verify Result: " + result);
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return result;
	}

	/**
	 * Decrypts SM2 ciphertext with the private key selected by index, using the same index << 16
	 * lookup as genInternalKey.
	 */
	public static byte[] decrypt(int index, byte[] data) {
		String transformation = "SM2";
		KeyPair kp = null;
		Cipher cipher = null;
		byte[] tResult = null;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2",
					"SwxaJCE");
			kpg.initialize(index << 16);
			kp = kpg.genKeyPair();
			if (kp == null) {
				logger.info("fail！");
			} else {
				logger.info("ok！");
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		// If the key lookup failed, kp is null and getPrivate throws inside this try, so the
		// method returns null.
		try {
			cipher = Cipher.getInstance(transformation, "SwxaJCE");
			cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			tResult = cipher.doFinal(data);
			if (tResult == null) {
				logger.info(transformation
						+ " Mode Decrypt ERROR! Return value is NULL!");
			}
		} catch (Exception e) {
			logger.error(transformation + " Mode Encrypt and Decrypt ERROR!"
					+ e.getMessage());
		}
		return tResult;
	}
}
