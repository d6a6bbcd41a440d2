package com.galdaro.gateway.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast shown for a given time in milliseconds. A new toast replaces the one still showing.
 */
public class CustomToast {
	private static Toast mToast;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static final Runnable r = new Runnable() {
		public void run() {
			if (mToast != null) {
				mToast.cancel();
				mToast = null;
			}
		}
	};

	public static void showToast(final Context context, final String text, final int duration) {
		mHandler.post(new Runnable() {
			public void run() {
				mHandler.removeCallbacks(r);
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
				mToast.show();
				mHandler.postDelayed(r, duration);
			}
		});
	}
}
