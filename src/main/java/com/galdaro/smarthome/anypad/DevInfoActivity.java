/*
 * Shows the details of one device passed in the intent and asks that device for its software
 * version, which arrives later as a pushed message. onCreate fills the fixed fields, picks the
 * command bytes from the device type and schedules a single send. The push receiver is registered
 * in onResume and unregistered in onPause, so replies are handled only while the screen is in
 * front. onMessagePush turns a reply starting with "3" into the version text.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.StringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DevInfoActivity extends Activity implements MessagePushReceiver.IMessagePushEvent {
	private DeviceBean dev;

	private TextView name, room, adr, IEadr, time, ruanjian, yingjian, time1, xulie, canshu;

	private App app;
	private MessagePushReceiver mpr;
	/**
	 * Command bytes passed to sendOther; devices whose type is 0 use 7f and 7e instead of these
	 * defaults.
	 */
	private String com_2 = "81";
	private String com2 = "00";
	String[] strs = { "02", "03", "04", "05", "06", "07" };
	TimerTask tt = null;
	int i = 0;
	private String themeID;
	private Sdcardrw file_data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(DevInfoActivity.this);
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("green")) {
			
			setTheme(R.style.mystyle);
		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (themeID == null) {
			setContentView(R.layout.activity_dev_info);
		} else if (themeID.equals("green")) {
			setContentView(R.layout.activity_dev_info);
		} else if (themeID.equals("blue")) {
			setContentView(R.layout.activity_dev_info_blue);
		}
		dev = (DeviceBean) getIntent().getSerializableExtra("dev");
		if (dev.getDevType_Int() == 0) {
			com_2 = "7f";
			com2 = "7e";

		}
		app = (App) getApplication();
		mpr = new MessagePushReceiver();
		findViewById(R.id.btn_dev_info_exit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
		// None of these four rows is filled by this screen's code, so they are hidden.
		yingjian.setVisibility(View.GONE);
		time1.setVisibility(View.GONE);
		xulie.setVisibility(View.GONE);
		canshu.setVisibility(View.GONE);
		name.setText(dev.getDeviceName());
		room.setText(getRoomName());
		adr.setText(dev.getDeviceAdress());
		IEadr.setText(dev.getDeviceIEAdress());
		time.setText(dev.getDeviceAddTime());
		sendData();
	}

	/**
	 * The task cancels itself and its timer on its first run, so the command is sent once, 100 ms
	 * after scheduling, and the 500 ms period never repeats it.
	 */
	private void sendData() {
		final Timer t = new Timer();
		tt = new TimerTask() {

			@Override
			public void run() {
				app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), com_2, com2, "03");
				tt.cancel();
				tt = null;
				t.cancel();
			}
		};
		t.schedule(tt, 100, 500);
	}

	/**
	 * Returns the name of the first room whose id matches the device's room id, or an empty string
	 * if none does.
	 */
	private String getRoomName() {
		List<RoomBean> rbs = app.getListRooms();
		for (RoomBean rb : rbs) {
			if (rb.getRoom_id() == dev.getRoom_id()) {
				return rb.getRoomName();
			}
		}
		return "";
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mpr != null) {
			mpr.unRegister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is created in onCreate, which always runs before onResume, so it is never
		// null here.
		mpr.register(this, this);
	}

	@Override
	public void onMessagePush(String message) {
		try {
			// Drops the leading type character. For a "3" reply the rest is cut at index pairs
			// 0–1, 1–2 and 2–4 into a V-prefixed three-part version. Any exception, such as one
			// from a message too short to cut, is only printed and leaves the text unchanged.
			String str = StringUtil.subStr(message, 1, message.length());
			if (message.startsWith("3")) {
				ruanjian.setText("V" + StringUtil.subStr(str, 0, 1) + "." + StringUtil.subStr(str, 1, 2) + "." + StringUtil.subStr(str, 2, 4));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

}
