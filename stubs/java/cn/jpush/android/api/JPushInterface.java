// Stand-in for the JPush push SDK's cn.jpush.android.api.JPushInterface (not available): the
// calls App and MainActivity make, doing nothing (no push service).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
