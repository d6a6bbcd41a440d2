package com.galdaro.push;

import android.util.Log;

import com.galdaro.gateway.sdcardWR.Sdcardrw;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pushes alarm text to the phones that follow this gateway's tag (its IMEI), through the push
 * endpoint. Its address is the setting "MyPushIPfile" (host[:port]) in the config folder,
 * default 127.0.0.1:8081.
 */
public class PushMsgUtil {

	private static final String TAG = "PushMsgUtil";
	private static final String PUSH_PATH = "/v3/push";
	private String tag;

	public PushMsgUtil(String tag) {
		this.tag = tag;
	}

	/** The tag pushes are addressed to; null when there is none. */
	public String GetTAG() {
		return tag == null || tag.equals("") ? null : tag;
	}

	/** Posts the text to the push endpoint for this tag; runs on the caller's thread. */
	public void pushMsg(String msg) {
		String host = new Sdcardrw().readSDFile("MyPushIPfile");
		if (host == null || host.trim().equals("")) {
			host = "127.0.0.1:8081";
		}
		HttpURLConnection conn = null;
		try {
			JSONObject body = new JSONObject();
			body.put("platform", "all");
			body.put("audience", new JSONObject().put("tag", new JSONArray().put(GetTAG())));
			body.put("notification", new JSONObject().put("alert", msg));
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL("http://" + host.trim() + PUSH_PATH).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			Log.i(TAG, "push answered " + conn.getResponseCode());
		} catch (Exception e) {
			Log.e(TAG, "push failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
