// Stand-in for the CMCC SSO SDK's com.cmcc.hysso.sdk.util.LogUtil (not available): logs to
// android.util.Log under the tag "hysso".
package com.cmcc.hysso.sdk.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "hysso";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}
}
