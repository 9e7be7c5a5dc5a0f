/*
 * Reads a whole file as UTF-8 text and turns each key=value line into a HashMap entry, with the
 * key and value trimmed. Lines are split on \n only, and trimming strips a trailing \r, so "A =
 * 1\r" gives key A and value 1. Inside the loop, a line with no '=' or with '=' first is skipped,
 * and the text after the last newline is parsed as a final line. Later duplicate keys overwrite
 * earlier ones.
 */
package com.seltavo.tool.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PropertyReader {
	
  public static HashMap getPropertys(String res_path, String pwd) {
    return getAttributeMap(res_path, pwd);
  }

  /**
   * 将配置信息转为HashMap
   * @param res_path
   * @return
   */
  private static HashMap getAttributeMap(String res_path, String pwd) {
    HashMap Propertys = new HashMap();
    InputStream is = null;
    try {
        is = new FileInputStream(res_path);
        byte[] data = new byte[is.available()];
        is.read(data);
        if (is != null) {
            is.close();
        }
        String config = new String(data, "UTF-8");
        String line = "";
        String key = "";
        String value = "";
        int sit = config.indexOf("\n");
        while (sit != -1) {
            // The line runs to the first newline, and config then moves past the line plus its
            // newline, so each pass uses up exactly one line.
            line = config.substring(0, config.indexOf("\n"));
            if (line.indexOf("=") > 0) {
                key = line.substring(0, line.indexOf("="));
                value = line.substring(line.indexOf("=") + 1, line.length());
                Propertys.put(key.trim(), value.trim());
            }
            config = config.substring(line.length() + 1, config.length());
            sit = config.indexOf("\n");
        }
        //最后一行
        if (config.indexOf("=") != -1) {
            key = config.substring(0, config.indexOf("="));
            value = config.substring(config.indexOf("=") + 1, config.length());
            Propertys.put(key.trim(), value.trim());
        }

} catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
            	try {
					is.close();
				} catch (IOException e) {
				}
            }
        }
    // A missing or unreadable file yields an empty map, because parsing starts only after the read
    // succeeds.
    return Propertys;
  }
  
}
