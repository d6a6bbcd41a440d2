package com.galdaro.gateway.util;

import android.os.AsyncTask;

import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.util.NetworkConnectCheck.InsureNetworkCallback;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Internet check: an HTTP GET, then InsureNetwork(status) on the UI thread (-1 when no answer
 * came). The address is the setting MyNetCheckURLfile in the config folder; without it, this
 * machine's stand-in server, like the app's other addresses (the caller's public address is
 * not called).
 */
public class MyASyncTask extends AsyncTask<String, Void, Integer> {

	/** Config file holding the URL to check instead of the one given to execute. */
	public static final String CHECK_URL_FILE = "MyNetCheckURLfile";

	private static final String DEFAULT_CHECK_URL = "http://127.0.0.1:8081/portal/check";

	private InsureNetworkCallback callback;

	public MyASyncTask(InsureNetworkCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String url = HttpWebService.getSetting(CHECK_URL_FILE, DEFAULT_CHECK_URL);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			return conn.getResponseCode();
		} catch (Exception e) {
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (callback != null) {
			callback.InsureNetwork(result);
		}
	}
}
