package com.seltavo.tool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import cfca.util.Base64;

public class ZipUtil {

	/**
	 * GZIP of the UTF-8 bytes of str, as Base64 text.
	 */
	public static String compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes("UTF-8"));
		// close writes the GZIP trailer; reading out before it would give a truncated stream.
		gzip.close();
		return new String(Base64.encode(out.toByteArray()));
	}
}
