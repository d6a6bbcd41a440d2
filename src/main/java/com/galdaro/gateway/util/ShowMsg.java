/*
 * Writes info-level log lines and shows string-resource toasts, short or long. Both toast methods
 * share one helper, which does nothing for a null context and, when called off the main thread,
 * posts the toast to the main looper's queue.
 */
package com.galdaro.gateway.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Toasts and log lines. A toast asked for off the main thread is posted to it.
 */
public class ShowMsg {

	public static void LOGMSG(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void show(Context context, int resId) {
		toast(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, int resId) {
		toast(context, resId, Toast.LENGTH_LONG);
	}

	private static void toast(final Context context, final int resId, final int duration) {
		if (context == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, resId, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, resId, duration).show();
				}
			});
		}
	}
}
