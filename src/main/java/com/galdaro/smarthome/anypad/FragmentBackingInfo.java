/*
 * Shows the gateway's connection state and a rolling list of messages, and mails logs or user
 * feedback. While the page is resumed, a receiver picks up messages that start with "showlog" and
 * adds them to a static list, and a handler re-reads the state every 3 s. Mail goes through
 * SendLogmailThread, which attaches a folder's .zip files; its callback reports back through the
 * same handler. A feedback text is first written into a zip in its own folder so the mail thread
 * can send it.
 */
package com.galdaro.smarthome.anypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.debugs.SendLogmailThread;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.OutputThreadMap;
import com.galdaro.gateway.tcp.ZTMQTT_Thread;
import com.galdaro.gateway.util.Config;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.gateway.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 网关信息反馈：显示网络、外网（P2P）、MQTT 和客户端连接的状态，列出 MainActivity 以 "showlog"
 * 开头广播的消息，并可把日志或意见通过邮件发送给开发者。
 */
public class FragmentBackingInfo extends Fragment implements View.OnClickListener {

	private static final String SHOWLOG = "showlog";
	/**
	 * Older lines beyond this count are dropped.
	 */
	private static final int MAX_LOG_LINES = 50;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MAIL_OK = 2;

	/** 最近的消息，离开页面后再进入仍可看到 */
	private static final LinkedList<String> logLines = new LinkedList<String>();

	private View v;
	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private TextView tvNetwork, tvP2p, tvMqttNumber, tvMqttOk, tvMqttHold, tvMqttCanlogin,
			tvConnectNumber, tvDeveloperMsg, tvGateway;
	private EditText etSuggest;
	private BroadcastReceiver logReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		if ("blue".equals(themeID)) {
			v = inflater.inflate(R.layout.fragment_backinginfo_blue, container, false);
		} else {
			v = inflater.inflate(R.layout.fragment_backinginfo, container, false);
		}
		app = (App) getActivity().getApplication();
		findViews(v);
		showLog();
		refreshState();
		return v;
	}

	private void findViews(View v) {
		tvNetwork = (TextView) v.findViewById(R.id.info_network_isok);
		tvP2p = (TextView) v.findViewById(R.id.info_p2p_isok);
		tvMqttNumber = (TextView) v.findViewById(R.id.info_mqtt_number);
		tvMqttOk = (TextView) v.findViewById(R.id.info_mqtt_isok);
		tvMqttHold = (TextView) v.findViewById(R.id.info_mqtt_hold);
		tvMqttCanlogin = (TextView) v.findViewById(R.id.info_mqtt_canlogin);
		tvConnectNumber = (TextView) v.findViewById(R.id.info_connect_number);
		tvDeveloperMsg = (TextView) v.findViewById(R.id.developermessage_tv);
		tvGateway = (TextView) v.findViewById(R.id.info_gateway);
		etSuggest = (EditText) v.findViewById(R.id.edit_suggest_info);
		v.findViewById(R.id.ib_info_manage_back).setOnClickListener(this);
		v.findViewById(R.id.send_log_byemail).setOnClickListener(this);
		v.findViewById(R.id.send_suggest_byemail).setOnClickListener(this);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// On each touch release, sends message 338 to the main activity's
					// updatahandler, as every click here does; returning false lets the touch
					// still reach the views.
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// MainActivity.sendNetMessagetoBackinfo sends "showlog..." on the common push action.
		logReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				// For example, "showlogMQTT up" is stored as "MQTT up" with a time prefix.
				if (message != null && message.startsWith(SHOWLOG)) {
					addLog(message.substring(SHOWLOG.length()));
					showLog();
					refreshState();
				}
			}
		};
		getActivity().registerReceiver(logReceiver,
				new IntentFilter("com.galdaro.ComMessagePush.action"));
		// Starts the 3 s refresh loop that onPause stops by removing the pending message.
		handler.sendEmptyMessageDelayed(MSG_REFRESH, 3000);
	}

	@Override
	public void onPause() {
		handler.removeMessages(MSG_REFRESH);
		if (logReceiver != null) {
			try {
				getActivity().unregisterReceiver(logReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			logReceiver = null;
		}
		super.onPause();
	}

	private static void addLog(String line) {
		synchronized (logLines) {
			// Newest first; when the 51st line arrives, the oldest one is removed.
			logLines.addFirst(DateUtil.getDateYear(StringUtil.getTimeNow()) + "  " + line);
			while (logLines.size() > MAX_LOG_LINES) {
				logLines.removeLast();
			}
		}
	}

	private void showLog() {
		StringBuilder sb = new StringBuilder();
		synchronized (logLines) {
			for (String line : logLines) {
				sb.append(line).append("\n");
			}
		}
		tvDeveloperMsg.setText(sb.length() == 0 ? "暂无消息" : sb.toString());
	}

	/** 各连接状态 */
	private void refreshState() {
		// Shown as normal only when both the app flag and the network start code agree.
		tvNetwork.setText(app.networkiscisiable && Constants.NETWORKNSTART != -1 ? "正常" : "异常");
		tvP2p.setText(Constants.P2PNSTART >= 0 ? "已启动" : "未启动");
		tvMqttOk.setText(Constants.MQTTSTART == 0 ? "已连接" : "未连接");
		// The holder id is shown only when MQTTHOLD is 0 and the id is not empty.
		tvMqttHold.setText(Constants.MQTTHOLD == 0 && Constants.MQTTHOLDID != null
				&& !"".equals(Constants.MQTTHOLDID) ? "被占用：" + Constants.MQTTHOLDID : "未占用");
		// The ternary binds first, so the login time in brackets is only appended to the
		// not-logged-in text.
		tvMqttCanlogin.setText(ZTMQTT_Thread.can_login ? "已登录" : "未登录"
				+ ("".equals(ZTMQTT_Thread.can_login_time) ? "" : "（" + ZTMQTT_Thread.can_login_time + "）"));
		// A null client map counts as 0.
		int mqttClients = ZTMQTT_Thread.map_of_client == null ? 0 : ZTMQTT_Thread.map_of_client.size();
		tvMqttNumber.setText(mqttClients + "");
		tvConnectNumber.setText("局域网 " + OutputThreadMap.getInstance().getAll().size()
				+ " 个，外网 " + app.P2P_CLIENT_CONT_NUM + " 个");
		// The UID comes from the "netset" preference "natuid", empty if it was never stored.
		SharedPreferences netset = app.getSharedPreferences("netset", Context.MODE_PRIVATE);
		String deviceId = app.getmDeviceID() == null ? "--" : app.getmDeviceID();
		tvGateway.setText("设备ID：" + deviceId + "\nUID：" + netset.getString("natuid", "")
				+ "\n版本：" + Config.getVerName(app) + "\n本机IP：" + NetworkTool.getLocalIpAddressV4());
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH:
				// The loop stops rescheduling once the view is gone or the page is not resumed, so
				// a message that arrives late ends it.
				if (v != null && isResumed()) {
					refreshState();
					sendEmptyMessageDelayed(MSG_REFRESH, 3000);
				}
				break;
			case MSG_MAIL_OK:
				// obj is the okText given to sendMail.
				Toast.makeText(app, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (view.getId()) {
		case R.id.ib_info_manage_back:
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.send_log_byemail:
			// The log is only sent when a network is connected.
			if (!NetworkTool.isNetworkConnected(app)) {
				Toast.makeText(app, "网络未连接", Toast.LENGTH_SHORT).show();
				return;
			}
			// The same folder LogcatHelper writes; SendLogmailThread attaches its .zip files.
			sendMail(folder("logmsg4smarthome"), "日志已发送", null);
			Toast.makeText(app, "正在发送日志…", Toast.LENGTH_SHORT).show();
			break;
		case R.id.send_suggest_byemail:
			String suggest = etSuggest.getText().toString().trim();
			if ("".equals(suggest)) {
				Toast.makeText(app, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NetworkTool.isNetworkConnected(app)) {
				Toast.makeText(app, "网络未连接", Toast.LENGTH_SHORT).show();
				return;
			}
			// The mail thread sends the .zip files of a folder, so the text goes in one.
			String dir = folder("suggest4smarthome");
			// A timestamped name, so earlier zips in the folder do not clash with this one.
			File zip = new File(dir, "suggest_" + DateUtil.getDateYear1(StringUtil.getTimeNow()) + ".zip");
			ZipOutputStream zos = null;
			try {
				// A single UTF-8 entry, suggest.txt, holds the trimmed text.
				zos = new ZipOutputStream(new FileOutputStream(zip));
				zos.putNextEntry(new ZipEntry("suggest.txt"));
				zos.write(suggest.getBytes("UTF-8"));
				zos.closeEntry();
				zos.close();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the stream is closed and the text stays in the box, so the user can
				// send again.
				if (zos != null) {
					try {
						zos.close();
					} catch (Exception ignored) {
					}
				}
				Toast.makeText(app, "反馈保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The box is cleared only after the zip has been written.
			etSuggest.setText("");
			// The zip is passed so the callback deletes it once the mail thread reports.
			sendMail(dir, "反馈已发送，谢谢！", zip);
			Toast.makeText(app, "正在发送反馈…", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * The folder is smarthome/<name> on mounted external storage, otherwise <name> under the app's
	 * files folder. It is created if missing.
	 */
	private String folder(String name) {
		String path;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "smarthome" + File.separator + name;
		} else {
			path = app.getFilesDir().getAbsolutePath() + File.separator + name;
		}
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * The device id, the natuid preference and the version name go with the folder to the mail
	 * thread. The callback answers through handler, so the toast is posted to the handler's
	 * thread.
	 */
	private void sendMail(String dir, final String okText, final File sent) {
		SharedPreferences netset = app.getSharedPreferences("netset", Context.MODE_PRIVATE);
		new SendLogmailThread(app.getmDeviceID(), netset.getString("natuid", ""),
				Config.getVerName(app), dir, new SendLogmailThread.senEmailBC() {
					@Override
					public void emailsendSTATE(boolean state) {
						if (sent != null) {
							// Only the feedback zip is deleted, whatever state is reported; log
							// files are sent with sent null and left in place.
							sent.delete();
						}
						Message msg = handler.obtainMessage(MSG_MAIL_OK, okText);
						handler.sendMessage(msg);
					}
				}).start();
	}
}
