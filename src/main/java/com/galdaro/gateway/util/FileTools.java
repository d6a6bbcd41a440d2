package com.galdaro.gateway.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads a file of the config folder (Constants.PATH_NET_CONFIG_FILE).
 */
public class FileTools {

	/** Content of the file as UTF-8 text, or null when it does not exist or cannot be read. */
	public static String readSDFile(String fileName) {
		if (Constants.PATH_NET_CONFIG_FILE == null) {
			return null;
		}
		File file = new File(Constants.PATH_NET_CONFIG_FILE, fileName);
		if (!file.isFile()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = fis.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
