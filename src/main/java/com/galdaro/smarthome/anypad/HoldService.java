/*
 * Keeps the gateway's server objects alive inside an Android service and pushes alarm messages in
 * the background. beginServer must run first: it stores the app and context in static fields that
 * onCreate, pushSafeInfo and the worker thread all read. If no instance exists yet, beginServer
 * starts the service, and onCreate records itself in the static field and builds every server
 * object. If an instance exists, beginServer only fills in the servers that are missing. onDestroy
 * stops the p2p server and cancels any pending push.
 */
package com.galdaro.smarthome.anypad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galdaro.gateway.tcp.AcceptThread;
import com.galdaro.gateway.tcp.ZTMQTT_Thread;
import com.galdaro.gateway.thinCommunication.DemonService;
import com.galdaro.gateway.thinCommunication.TCPServer;
import com.galdaro.gateway.thinCommunication.UDPServer;
import com.galdaro.gateway.thinCommunication.UDPServer_IP_Change;
import com.galdaro.gateway.util.Restartp2pServer;
import com.galdaro.push.PushMsgUtil;

import java.util.Timer;
import java.util.TimerTask;

public class HoldService extends Service {
	private TCPServer tcpThread;
	private AcceptThread thread;
	/**
	 * Set in onCreate to the instance the system created, so the static methods can reach it.
	 */
	private static HoldService single=null;
	private static Context mContext = null;
	private UDPServer_IP_Change udpServer_IP_Change;
	/**
	 * Static so that beginServer can set it before the system calls onCreate.
	 */
	private static App app;
	private UDPServer udpThread;
	private ZTMQTT_Thread aZTMQTT_Thread;
	private DemonService demonService;
	public static HoldService getSingle() {
		if(single == null)
			single=new HoldService();
		return single;
	}

	public static void beginServer(Context context, App mainapp) {
		app=mainapp;
		mContext = context;
		// With no running instance, the servers are created later in onCreate. Otherwise only null
		// fields are filled, so repeated calls never create a second copy of a server.
		if(single==null){
			Intent mintent=new Intent(context,HoldService.class);
			context.startService(mintent);
		}else {
			if (single.udpThread == null) {
				single.udpThread = new UDPServer(app);
			}
			if (single.thread == null) {
				single.thread = new AcceptThread(app);
			}
			if (single.tcpThread == null) {
				single.tcpThread = new TCPServer(app);
			}
			if (single.aZTMQTT_Thread == null) {
				single.aZTMQTT_Thread = new ZTMQTT_Thread(app.getmDeviceID(), app);
			}
			if (single.udpServer_IP_Change == null) {
				single.udpServer_IP_Change = new UDPServer_IP_Change(app);
			}
		}

	}
	public static void endServer(){
		if(single!=null){
			single.stopSelf();
		}
	}

	public Context getServerContext() {
		return this.getBaseContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		single = this;
		// If beginServer never ran, no servers are created here and pmu stays null until
		// pushSafeInfo creates it.
		if (app != null) {

			udpThread = new UDPServer(app);
			thread = new AcceptThread(app);
			tcpThread = new TCPServer(app);
			aZTMQTT_Thread = new ZTMQTT_Thread(app.getmDeviceID(), app);
			pmu=new PushMsgUtil(app.getImei());
			// DemonService starts on its own thread rather than the thread that calls onCreate.
			new Thread(new DomenServiceThread()).start();
			udpServer_IP_Change = new UDPServer_IP_Change(app);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	PushMsgUtil pmu;
	private TimerTask task = null;
	private Timer timer = null;
	/*
	 * 推送安防告警信息
	 */
	public void pushSafeInfo(final String msg) {
		// Cancelling the pending task means calls less than 500 ms apart send only the last
		// message; for example, calls at 0 ms and 200 ms push only the second message, at about
		// 700 ms.
		if (task != null) {
			task.cancel();
			task = null;
		}
		if(pmu==null){
			pmu=new PushMsgUtil(app.getImei()!=null?app.getImei():"error");
		}
		task = new TimerTask() {
			public void run() {
				// Retries building PushMsgUtil once. If the tag is still null, the message is
				// dropped.
				if (pmu.GetTAG() == null) {
					pmu = new PushMsgUtil(app.getImei() != null ? app.getImei() : "error");
				}
				if (pmu.GetTAG() != null) {
					pmu.pushMsg(msg);
					Log.w("jpush", Thread.currentThread().getId() + "--------服务中推送线程");
				}
			}
		};
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(task, 500);
	}

	public class DomenServiceThread implements Runnable {
		@Override
		public void run() {
			if (single.demonService == null)
				single.demonService = new DemonService();
			DemonService.start(mContext, app);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the p2p server and the timer so that no queued push runs after the service is
		// gone.
		Restartp2pServer.getinstance(app).stopp2pServer();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
}
