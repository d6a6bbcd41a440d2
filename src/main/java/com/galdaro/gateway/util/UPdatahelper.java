/*
 * Parses the version JSON of the update server and stores its apkName as both the download and the
 * save name. When its verCode is above the installed one, it builds a prompt text and opens
 * PopupActivity in a new task. The singleton keeps only the application context, so any context
 * passed to a later GetInstance call is ignored.
 */
package com.galdaro.gateway.util;

import android.content.Context;
import android.content.Intent;

import com.galdaro.smarthome.anypad.PopupActivity;

import org.json.JSONObject;

/**
 * Compares the version JSON of the update server with the installed version and, when the
 * server's is newer, opens PopupActivity with the text in extra "title".
 */
public class UPdatahelper {
	private static UPdatahelper INSTANCE = null;
	private Context context;

	private UPdatahelper(Context context) {
		this.context = context;
	}

	public static synchronized UPdatahelper GetInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new UPdatahelper(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public void getServerVerCode(String verjson) {
		int newVerCode;
		String newVerName;
		String value;
		try {
			JSONObject obj = new JSONObject(verjson);
			// verCode is read as a string and then parsed. If it is missing or not a number, the
			// method returns here, before apkName is stored.
			newVerCode = Integer.parseInt(obj.getString("verCode"));
			newVerName = obj.optString("verName", "");
			value = obj.optString("value", "");
			if (obj.has("apkName")) {
				Constants.UPDATE_APKNAME = obj.getString("apkName");
				Constants.UPDATE_SAVENAME = Constants.UPDATE_APKNAME;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int verCode = Config.getVerCode(context);
		// Equal codes count as up to date: server 12 against installed 12 opens nothing.
		if (newVerCode <= verCode) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("当前版本：").append(Config.getVerName(context)).append("\n");
		sb.append("发现新版本：").append(newVerName).append("\n");
		if (value.length() > 0) {
			sb.append(value).append("\n");
		}
		sb.append("是否更新？");
		Intent intent = new Intent(context, PopupActivity.class);
		intent.putExtra("title", sb.toString());
		// Needed because the stored context is the application, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
