package com.galdaro.gateway.debugs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text of the log file names.
 */
public class MyDate {

	/** Today as "yyyy-MM-dd" (LogcatHelper compares it with that format). */
	public static String getFileName() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}
}
