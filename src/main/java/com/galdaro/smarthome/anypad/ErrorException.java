package com.galdaro.smarthome.anypad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常捕获: the app's uncaught-exception handler. A crash is written as a .log file into the
 * folder SendErrorHelper mails from (smarthome/Errormsg4smarthome on external storage, or the
 * app's files folder when there is none); then the handler that was installed before goes on.
 */
public class ErrorException implements Thread.UncaughtExceptionHandler {

	private static ErrorException INSTANCE = null;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private ErrorException() {
	}

	public static synchronized ErrorException getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ErrorException();
		}
		return INSTANCE;
	}

	/**
	 * 初始化: remembers the handler in place and takes over.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not chain this handler to itself.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			Log.e("ErrorException", "uncaught exception in " + thread.getName(), ex);
		}
	}

	/**
	 * 错误文件目录, the same folder SendErrorHelper reads.
	 */
	private String getErrorPath() {
		String path;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "smarthome"
					+ File.separator + "Errormsg4smarthome";
		} else {
			path = mContext.getFilesDir().getAbsolutePath()
					+ File.separator + "Errormsg4smarthome";
		}
		return path;
	}

	/**
	 * 保存错误信息到文件, named crash-<time>.log. Returns the file, or null when it could not be
	 * written.
	 */
	private File saveCrashInfo(Thread thread, Throwable ex) {
		if (mContext == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sb.append("time=").append(format.format(new Date())).append("\n");
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			sb.append("versionName=").append(pi.versionName).append("\n");
			sb.append("versionCode=").append(pi.versionCode).append("\n");
		} catch (Exception e) {
			sb.append("version=unknown\n");
		}
		sb.append("model=").append(Build.MODEL).append("\n");
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append("\n");
		sb.append("thread=").append(thread == null ? "" : thread.getName()).append("\n\n");
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		ex.printStackTrace(pw);
		pw.close();
		sb.append(writer.toString());

		FileOutputStream fos = null;
		try {
			File dir = new File(getErrorPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
			File file = new File(dir, "crash-" + nameFormat.format(new Date()) + "-"
					+ System.currentTimeMillis() + ".log");
			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			return file;
		} catch (Exception e) {
			Log.e("ErrorException", "an error occured while writing file", e);
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
