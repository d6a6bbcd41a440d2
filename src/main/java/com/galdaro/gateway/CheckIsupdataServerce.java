/*
 * Runs the update check off the main thread: onStartCommand starts a thread that arms a Timer, and
 * the Timer's task passes Handler h to NetworkTool. h parses the reply into the version fields and
 * into the shared Constants download URIs and apk names. It then compares verCode with
 * Config.getVerCode and calls stopSelf, whose onDestroy cancels the timer.
 */
package com.galdaro.gateway;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galdaro.gateway.util.Config;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.NetworkTool;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches version JSON and compares verCode with the installed version code. When newer, it
 * broadcasts "com.galdaro.smarthome.updataVersion" with the raw JSON. The service stops itself after
 * the first reply.
 */
public class CheckIsupdataServerce extends Service {
	/**
	 * Set from the reply's verCode; after any parse failure it is -1, so the update branch runs
	 * only when the installed code is below -1.
	 */
	private int newVerCode = 0;// 新版本号
	private String newVerName = "";// 新版本名称
	private String value = "";// 更新内容
	private String Apkname = "";// 更新版本名称
	private String Apkuri4android = ""; // apk下载地址
	private String Apkuri4ios = ""; // apk下载地址
	private String Apkuri4gateway = ""; // apk下载地址

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				getUpdatainfo();
			}
		}).start();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 每10小时检查一次
	 */
	Timer updataTimer = null;
	TimerTask updatatimerTask = null;

	private void getUpdatainfo() {
		// A timer armed earlier is cancelled first, so repeated start commands do not leave two
		// checks running.
		if (updataTimer != null) {
			updataTimer.cancel();
			updatatimerTask.cancel();
			updataTimer = null;
			updatatimerTask = null;
		}
		// The schedule below runs the first check after 2,000 ms and then one every 36,000,000 ms
		// (10 h).
		updataTimer = new Timer();
		updatatimerTask = new TimerTask() {

			@Override
			public void run() {
				try {
					NetworkTool.getContent(h);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// 每隔10小时检查一次
		updataTimer.schedule(updatatimerTask, 2 * 1000, 10 * 60 * 60 * 1000);

	}

	@Override
	public void onDestroy() {
		if (updataTimer != null) {
			updataTimer.cancel();
			updataTimer = null;
			updatatimerTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Created with the no-argument Handler constructor while the service is being built, so
	 * messages are handled on the main thread's looper.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String verjson = null;
			if (msg != null) {
				// msg.obj must be non-null; its text is taken as the version JSON.
				verjson = msg.obj.toString();
				System.out.println("shoudao msg " + verjson);
				getClientVerCode(verjson);
			}

			int vercode = Config.getVerCode(CheckIsupdataServerce.this
					.getApplication().getApplicationContext());
			if (newVerCode > vercode) {
				showUpdata(verjson);
				System.out.println("需要更新");
			} else {
				System.out.println("不需要更新");
			}
			CheckIsupdataServerce.this.stopSelf();
		}
	};

	// 获取所有的版本号
	private boolean getClientVerCode(String verjson) {
		try {
			JSONObject obj = new JSONObject(verjson);
			// verCode arrives as a string and is parsed here; a value that is not numeric lands in
			// the generic catch below.
			this.newVerCode = Integer.parseInt(obj.getString("verCode"));
			this.newVerName = obj.getString("verName");
			this.value = obj.getString("value");
			//服务器端的apkname
			this.Apkname = obj.getString("apkName");
			
			// These keys are optional, and each overwrites a shared static field in Constants only
			// when it is present.
			if (obj.has("iosuri")) {
				Constants.IPHONEDOWNLOAD_URI = obj.getString("iosuri");
			}
			if (obj.has("androiduri")) {
				Constants.ANDROIDDOWNLOAD_URI = obj.getString("androiduri");
			}
			if (obj.has("gatewayuri")) {
				Constants.GETWAYDOWNLOAD_URI = obj.getString("gatewayuri");
			}
			
			
		} catch (JSONException e) {
			this.newVerCode = -1;
			this.newVerName = "";

			return false;
		} catch (Exception e) {
			this.newVerCode = -1;
			this.newVerName = "";

			return false;
		}
		// Reached only on success, so the apk name constants keep their old values after a failed
		// parse.
		Constants.UPDATE_APKNAME = this.Apkname;
		Constants.UPDATE_SAVENAME = this.Apkname;
		return true;
	}

	private void showUpdata(String verjson) {

		Intent intent = new Intent("com.galdaro.smarthome.updataVersion");
		Bundle bundle = new Bundle();
		bundle.putString("verjson", verjson);
		intent.putExtras(bundle);
		sendBroadcast(intent);

	}
}
