package com.galdaro.gateway.Http;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.smarthome.anypad.App;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * SOAP client of the cloud web service: account sign-in, database backups (upload, list,
 * download), alarm forwarding and the gateway's IP info. The service address is the setting
 * "MyCloudIPfile" (host[:port]) in the config folder, default DEFAULT_HOST.
 */
public class HttpWebService {

	private static final String TAG = "HttpWebService";
	/** Used when a host setting file is absent. */
	public static final String DEFAULT_HOST = "127.0.0.1:8081";
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String SERVICE_PATH = "/anypad/service.asmx";
	private static final int TIMEOUT = 15000;

	/** Set by the constructor; the static upload needs it for the database file. */
	private static Context mContext;

	public HttpWebService(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Sdcardrw().init(mContext);
	}

	/** Trimmed content of a setting file in the config folder, or defaultValue when absent. */
	public static String getSetting(String fileName, String defaultValue) {
		String value = new Sdcardrw().readSDFile(fileName);
		if (value == null || value.trim().equals("")) {
			return defaultValue;
		}
		return value.trim();
	}

	/** host[:port] from a setting file, DEFAULT_HOST when absent. */
	public static String getHost(String fileName) {
		return getSetting(fileName, DEFAULT_HOST);
	}

	/**
	 * Plain sign-in. On success the profile the server answers for the account (id, User_Name,
	 * Precise_Address_Code, Region_id_group, Precise_room, ...) is kept in configer "account"
	 * when that row holds this account.
	 */
	public boolean login(String account, String pwd) {
		if (account == null || pwd == null) {
			return false;
		}
		SoapObject rpc = new SoapObject(NAMESPACE, "Login");
		rpc.addProperty("account", account);
		rpc.addProperty("password", pwd);
		String ret = call(rpc);
		if (ret == null) {
			return false;
		}
		try {
			JSONObject answer = new JSONObject(ret);
			if (!answer.optBoolean("result")) {
				return false;
			}
			keepProfile(account, answer.optJSONObject("profile"));
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "login answer: " + ret);
			return false;
		}
	}

	private void keepProfile(String account, JSONObject profile) {
		if (profile == null || !(mContext instanceof App)) {
			return;
		}
		GatewayDbService db = ((App) mContext).getDb();
		String data = db == null ? null : db.getConfiger("account");
		if (data == null || data.trim().equals("")) {
			return;
		}
		try {
			JSONObject row = new JSONObject(data);
			if (!account.equals(row.optString("account"))) {
				return;
			}
			Iterator<String> keys = profile.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.equals("password")) {
					row.put(key, profile.get(key));
				}
			}
			db.setConfiger("account", row);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Account command; "3" lists the account's backups as ["id20",...]. "" when unreachable. */
	public String Direct_Command_Control(String cmd, String account, String pwd) {
		SoapObject rpc = new SoapObject(NAMESPACE, "Direct_Command_Control");
		rpc.addProperty("cmd", cmd);
		rpc.addProperty("account", account);
		rpc.addProperty("password", pwd);
		String ret = call(rpc);
		return ret == null ? "" : ret;
	}

	/**
	 * Uploads database "ztwy" as a backup of the given type (1 first, 2 weekly, 3 monthly, 4 user).
	 */
	public static boolean upload(String account, String pwd, String type) {
		if (mContext == null || account == null || pwd == null) {
			return false;
		}
		byte[] content;
		try {
			content = readFile(mContext.getDatabasePath("ztwy"));
		} catch (IOException e) {
			Log.e(TAG, "upload: " + e);
			return false;
		}
		SoapObject rpc = new SoapObject(NAMESPACE, "Upload");
		rpc.addProperty("account", account);
		rpc.addProperty("password", pwd);
		rpc.addProperty("type", type);
		rpc.addProperty("data", Base64.encodeToString(content, Base64.NO_WRAP));
		return "true".equals(call(rpc));
	}

	/** Downloads a backup to <external storage>/ztwy/AutoBackup/ztwy, where BackupTask restores it from. */
	public boolean download(String id, String account, String pwd) {
		SoapObject rpc = new SoapObject(NAMESPACE, "Download");
		rpc.addProperty("id", id);
		rpc.addProperty("account", account);
		rpc.addProperty("password", pwd);
		String ret = call(rpc);
		if (ret == null || ret.equals("")) {
			return false;
		}
		try {
			byte[] content = Base64.decode(ret, Base64.DEFAULT);
			File dir = new File(Environment.getExternalStorageDirectory(), "ztwy/AutoBackup");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(new File(dir, "ztwy"));
			try {
				out.write(content);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "download: " + e);
			return false;
		}
	}

	/** Forwards an alarm; runs on its own thread, since alarms come in on the UI thread. */
	public void Send_Alarm_to_server(int index, String info, int regionId, String account, String pwd) {
		final SoapObject rpc = new SoapObject(NAMESPACE, "Send_Alarm_to_server");
		rpc.addProperty("index", String.valueOf(index));
		rpc.addProperty("info", info);
		rpc.addProperty("region_id", String.valueOf(regionId));
		rpc.addProperty("account", account);
		rpc.addProperty("password", pwd);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Send_Alarm_to_server: " + call(rpc));
			}
		}).start();
	}

	/** Uploads the gateway's IP info (encrypted JSON) under its ANDROID_ID. */
	public boolean Updata_info_of_anypad(String anypadId, String data) {
		if (data == null) {
			return false;
		}
		SoapObject rpc = new SoapObject(NAMESPACE, "Updata_info_of_anypad");
		rpc.addProperty("anypad_id", anypadId);
		rpc.addProperty("data", data);
		return "true".equals(call(rpc));
	}

	/**
	 * Makes the SOAP call on a thread of its own and waits for it, so callers on the UI thread
	 * do no network work there. The result text, or null when the call failed.
	 */
	private static String call(final SoapObject rpc) {
		final String[] result = new String[1];
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				String url = "http://" + getHost("MyCloudIPfile") + SERVICE_PATH;
				try {
					new HttpTransportSE(url, TIMEOUT).call(NAMESPACE + rpc.getName(), envelope);
					Object response = envelope.getResponse();
					result[0] = response == null ? "" : response.toString();
				} catch (Exception e) {
					Log.e(TAG, rpc.getName() + " to " + url + ": " + e);
				}
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}

	private static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
