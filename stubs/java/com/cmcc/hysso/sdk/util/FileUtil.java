// Stand-in for the CMCC SSO SDK's com.cmcc.hysso.sdk.util.FileUtil (not available): reads and
// writes files in the app's private files folder (Context.openFileInput/openFileOutput).
package com.cmcc.hysso.sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** The whole file, or null when it does not exist or cannot be read. */
	public static byte[] readFile(String fileName, Context context) {
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				bo.write(buf, 0, n);
			}
			return bo.toByteArray();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			LogUtil.debug("readFile " + fileName + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Writes data to the file; mode is a Context file mode (MODE_PRIVATE, MODE_APPEND). */
	public static void saveFile(String fileName, byte[] data, Context context, int mode) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(fileName, mode);
			out.write(data);
		} catch (IOException e) {
			LogUtil.debug("saveFile " + fileName + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
