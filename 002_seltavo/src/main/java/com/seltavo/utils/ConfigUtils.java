package com.seltavo.utils;

import com.seltavo.tool.util.PropertyReader;

public class ConfigUtils {

	/**
	 * The value of key in config.properties of the working directory, or of the file named by the
	 * system property "config"; read again on each call, null for a missing key.
	 */
	public static String getProperty(String key) {
		// The system property is looked up on every call too, so setting it later redirects later
		// reads.
		String path = System.getProperty("config", "config.properties");
		return (String) PropertyReader.getPropertys(path, null).get(key);
	}
}
