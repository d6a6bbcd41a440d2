/*
 * Shows the stored details of one device from the "devs" extra and asks the device for its
 * software version once. The query is sent from a timer thread shortly after onCreate; the reply
 * arrives through MessagePushReceiver, registered only between onResume and onPause, and
 * onMessagePush writes it into the software field.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver.IMessagePushEvent;
import com.galdaro.gateway.util.StringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示空调设备信息及软件版本
 * 
 * 
 */
public class AirConditionActivity extends Activity implements IMessagePushEvent {
	private TextView name, room, adr, IEadr, time, ruanjian, yingjian, time1,
			xulie, canshu;
	private DeviceBean dev;
	private MessagePushReceiver mpr;
	private App app;
	/**
	 * Command bytes for the version query; a device of type 0 uses 7f and 7e instead of these
	 * defaults.
	 */
	private String com_2 = "81";
	private String com2="00";
	String[] strs = new String[] { "02", "03", "04", "05", "06", "07" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dev_info);
		Intent intent = getIntent();
		dev = (DeviceBean) intent.getSerializableExtra("devs");
		if (dev.getDevType_Int() == 0)
 {
			com_2 = "7f";
			com2 = "7e";
		}
		app = (App) getApplication();
		mpr = new MessagePushReceiver();
		findViewById(R.id.btn_dev_info_exit).setOnClickListener(
				new OnClickListener() {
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
		// Only the name, room, addresses, add time and software version are shown for this device.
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

	TimerTask tt = null;
	int i = 0;

	// 延时发送一次版本查询命令
	private void sendData() {
		final Timer t = new Timer();
		// The period is 500 ms, but the task cancels itself and the timer on its first run, 100 ms
		// after scheduling, so the query goes out once.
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

	private String getRoomName() {
		// Returns an empty string when no room has the device's room id.
		List<RoomBean> rbs = app.getListRooms();
		String roomName = "";
		for (RoomBean rb : rbs) {
			if (rb.getRoom_id() == dev.getRoom_id()) {
				roomName = rb.getRoomName();
				break;
			}
		}
		return roomName;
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
		// Registered on resume and removed on pause, so version replies are only handled while the
		// screen is in front.
		mpr.register(this, this);
	}

	@Override
	public void onMessagePush(String message) {
		Log.v("message1", "devinfoactivity" + message);
		try {
			// The first character is the reply kind; only replies starting with 3 carry the
			// version, whose remaining text is cut at offsets 0-1, 1-2 and 2-4 into a dotted V
			// string. A short or malformed reply throws and is only printed.
			String str = StringUtil.subStr(message, 1, message.length());
			if (message.startsWith("3")) {
				ruanjian.setText("V" + StringUtil.subStr(str, 0, 1) + "."
						+ StringUtil.subStr(str, 1, 2) + "."
						+ StringUtil.subStr(str, 2, 4));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

}
