package com.galdaro.gateway.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Version of the installed app.
 */
public class Config {

	/** versionCode of this package, -1 when it cannot be read. */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return -1;
		}
	}

	/** versionName of this package, "" when it cannot be read. */
	public static String getVerName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
