package com.galdaro.gateway.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galdaro.gateway.Http.HttpWebService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

/**
 * Network state, local addresses and the version check of the update server.
 */
public class NetworkTool {

	/** Config file holding host[:port] of the update server. */
	public static final String UPDATE_HOST_FILE = "MyUpdateIPfile";
	/** Update server used when the config folder has no MyUpdateIPfile. */
	public static final String UPDATE_HOST = "127.0.0.1:8081";
	/** Path of the version JSON on the update server. */
	public static final String UPDATE_PATH = "/bbs/update/version.json";

	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** IPv4 address of the WiFi link as dotted text. */
	public static String getwifi_ip(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return "";
		}
		WifiInfo info = wm.getConnectionInfo();
		if (info == null) {
			return "";
		}
		int ip = info.getIpAddress();
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
				+ ((ip >> 24) & 0xff);
	}

	/** First IPv4 address that is not loopback, or "" when there is none. */
	public static String getLocalIpAddressV4() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** URL of the version JSON: host from MyUpdateIPfile in the config folder, else UPDATE_HOST. */
	public static String getUpdateUrl() {
		return "http://" + HttpWebService.getSetting(UPDATE_HOST_FILE, UPDATE_HOST) + UPDATE_PATH;
	}

	/**
	 * Fetches the version JSON and hands it to the handler as Message.obj (String). Throws when
	 * the server cannot be reached or answers other than 200.
	 */
	public static void getContent(Handler handler) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(getUpdateUrl()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("update server answered " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			Message msg = handler.obtainMessage();
			msg.obj = out.toString("UTF-8");
			handler.sendMessage(msg);
		} finally {
			conn.disconnect();
		}
	}
}
