/*
 * Shows the details of one device, chosen by the address in the intent extra "dev": name, room,
 * short address, IE address and add time. It then sends one query to the device through the ZigBee
 * controller. While the screen is resumed it listens for pushed messages, and a message starting
 * with "3" fills in the software version. The hardware version, second time, serial and parameter
 * fields are hidden.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.util.StringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SerchDevInfoActivity extends Activity implements MessagePushReceiver.IMessagePushEvent {

	private MessagePushReceiver mpr;
	private DeviceBean dev = null;
	private TextView name;
	private TextView room;
	private TextView adr;
	private TextView IEadr;
	private TextView time;
	private TextView ruanjian;
	private TextView yingjian;
	private TextView time1;
	private TextView xulie;
	private TextView canshu;
	private App app;
	String[] strs = new String[] { "02", "03", "04", "05", "06", "07" };
	private String dev_addr;
	private String com_2 = "81";
	/**
	 * This command pair goes into the query. Address "0000" switches it from "81"/"00" to
	 * "7f"/"7e".
	 */
	private String com2 = "00";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dev_info);
		dev_addr = (String) getIntent().getSerializableExtra("dev");
		if (dev_addr.equals("0000")) {
			com_2 = "7f";
			com2 = "7e";
		}
		app = (App) getApplication();
		mpr = new MessagePushReceiver();
		findViewById(R.id.btn_dev_info_exit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// The loop has no break, so when several devices share the address the last one wins. With
		// no match, dev stays null and only the exit button is set up.
		for (DeviceBean devbean : app.getListDevs()) {
			if (devbean.getDeviceAdress().equals(dev_addr)) {
				dev = devbean;
			}
		}
		if (dev != null) {
			name = (TextView) findViewById(R.id.dev_info_name);
			room = (TextView) findViewById(R.id.dev_info_room);
			adr = (TextView) findViewById(R.id.dev_info_adr);
			IEadr = (TextView) findViewById(R.id.dev_info_ieadr);
			time = (TextView) findViewById(R.id.dev_info_time);
			ruanjian = (TextView) findViewById(R.id.dev_info_ruanjian);
			yingjian = (TextView) findViewById(R.id.dev_info_yingjian);
			time1 = (TextView) findViewById(R.id.dev_info_time1);
			xulie = (TextView) findViewById(R.id.dev_info_xulie);
			canshu = (TextView) findViewById(R.id.dev_info_canshu);

			yingjian.setVisibility(View.GONE);
			time1.setVisibility(View.GONE);
			xulie.setVisibility(View.GONE);
			canshu.setVisibility(View.GONE);

			// 设备名称
			name.setText(dev.getDeviceName());
			room.setText(getRoomName());
			adr.setText(dev.getDeviceAdress());
			IEadr.setText(dev.getDeviceIEAdress());
			time.setText(dev.getDeviceAddTime());
			sendData();
		}
	}

	/**
	 * The task runs once, 100 ms after scheduling, then cancels itself and the timer, so the 500
	 * ms period never repeats.
	 */
	private void sendData() {
		final Timer t = new Timer();
		tt = new TimerTask() {
			@Override
			public void run() {
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), com_2, com2, "03");
				tt.cancel();
				tt = null;
				t.cancel();
			}
		};
		t.schedule(tt, 100, 500);
	}

	TimerTask tt = null;
	int i = 0;

	/**
	 * Returns the name of the first room whose id equals the device's room id, or an empty string
	 * when none matches.
	 */
	private String getRoomName() {
		String str = "";
		List<RoomBean> rbs = app.getListRooms();
		for (RoomBean rb : rbs) {
			if (rb.getRoom_id() == dev.getRoom_id()) {
				str = rb.getRoomName();
				break;
			}
		}
		return str;
	}

	/**
	 * Registration is tied to onResume/onPause, so pushes arrive only while this screen is in
	 * front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mpr != null) {
			mpr.unRegister(SerchDevInfoActivity.this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mpr.register(SerchDevInfoActivity.this, SerchDevInfoActivity.this);
	}

	@Override
	public void onMessagePush(String message) {
		Log.v("message1", "devinfoactivity" + message);
		try {
			// Drops the leading type character. The rest is split with StringUtil.subStr at ranges
			// 0–1, 1–2 and 2–4 into the three dot-separated version parts after "V".
			String str = StringUtil.subStr(message, 1, message.length());
			if (message.startsWith("3")) {// 软件版本
				ruanjian.setText("V" + StringUtil.subStr(str, 0, 1) + "."
						+ StringUtil.subStr(str, 1, 2) + "."
						+ StringUtil.subStr(str, 2, 4));
			}
		} catch (Exception e) {
			// Any exception while parsing or setting the text is printed and ignored, so a short
			// or malformed message does not end the activity.
			System.out.println("" + e.getMessage());
		}
	}

}
