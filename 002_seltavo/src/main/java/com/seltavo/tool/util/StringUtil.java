/*
 * Hashes strings through the JDK MessageDigest.
 */
package com.seltavo.tool.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cfca.org.bouncycastle.util.encoders.Hex;

public class StringUtil {

	/**
	 * MD5 of the UTF-8 bytes of str, as lower-case hex.
	 */
	public static String GetMD5Code(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return new String(Hex.encode(md.digest(str.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this checked exception is rethrown as an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
