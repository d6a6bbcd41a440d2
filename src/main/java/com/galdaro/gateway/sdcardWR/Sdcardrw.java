/*
 * Resolves one storage folder into the shared static Constants.PATH_NET_CONFIG_FILE, then reads or
 * writes whole text files in it as UTF-8. init must run first, because readSDFile and storeInFile
 * both build their paths from that field. init uses a folder on external storage when it is
 * mounted and falls back to the app's private files directory otherwise.
 */
package com.galdaro.gateway.sdcardWR;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galdaro.gateway.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**  
 * @ClassName: Sdcardrw   
 * SD卡读写数据
 *
 */
public class Sdcardrw {
		
	/** 初始化函数*/
	public void init(Context context) {
		/*
		 * 取当前手机的状态环境
		 */
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Constants.PATH_NET_CONFIG_FILE = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator
					+ "smarthome" + File.separator + "configfile4smarthome";
		} else {
			Constants.PATH_NET_CONFIG_FILE = context.getFilesDir()
					.getAbsolutePath()
					+ File.separator
					+ "logmsg4smarthome";

		}
		// 创建文件夹路径信息
		File file = new File(Constants.PATH_NET_CONFIG_FILE);
		// mkdirs also creates the intermediate smarthome folder on the external-storage path.
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	/**
	 * 读取SD卡数据并存放在StringBuffer buffer中
	 * @param fileName
	 * @return
	 */
	public String readSDFile(String fileName) {
		String result = null;
		int ch;
		StringBuffer sb = new StringBuffer();
		FileInputStream fis = null;
		/*
		 * 创建File类 并指定读取文件路径
		 */
		
		File file = new File(Constants.PATH_NET_CONFIG_FILE + "//" + fileName);
		// A missing file returns null rather than an empty string, and so does a read that throws,
		// so callers must check for null.
		if (file.exists()) {
			
			try {
				//创建文件输入流 并指定读取文件
				fis = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
				// Reads one decoded character at a time until read returns -1 at end of stream.
				while ((ch = reader.read()) != -1) {
					//读取数据存放在StringBuffer中
					sb.append((char) ch);
				}
				reader.close();
				result = sb.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {

			}

		}
		return result;
	}

	
	
	/**
	 * 存储数据到SD卡中
	 * @param configfile
	 * @param fileName
	 */
	public void storeInFile(String configfile, String fileName) {
		 
		 /*
		  * 创建File类并指定文件路径和文件名称
		  */
		 
		 
		File file = new File(Constants.PATH_NET_CONFIG_FILE.toString(), fileName);
		try {
			// Opening without append truncates any existing file, so each call replaces the whole
			// content.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(configfile.getBytes("UTF-8"));
			} finally {
				// Closing in finally releases the stream even when the write throws.
				fos.close();
			}
		} catch (Exception e) {
			Log.e("chen", e + "write to file error");

		}
	}
	
}
