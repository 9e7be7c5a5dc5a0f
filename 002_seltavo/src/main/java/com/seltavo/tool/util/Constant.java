/*
 * Reads a key=value file through PropertyReader and parses its COMPRESSBOUNDARY entry into a
 * shared static int; a failed load or parse leaves COMPRESSBOUNDARY unchanged, initially 0.
 */
package com.seltavo.tool.util;

import java.util.HashMap;

public class Constant {
	private static HashMap ht;
	public static int COMPRESSBOUNDARY;
	
	public static void loadPropertys(String path, String pwd) {
		try {
			ht = PropertyReader.getPropertys(path, pwd);		
			COMPRESSBOUNDARY = Integer.parseInt((String) ht.get("COMPRESSBOUNDARY"));
		} catch (Exception e) {
		}
	}

}
