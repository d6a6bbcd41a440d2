/*
 * Shows a two-column table of sensor devices, with each device's name and current value. At
 * creation it picks devices by type code, sends each a query, and starts a timer that asks the
 * ZigBee controller for each listed device's state every 5 seconds. The push receiver is
 * registered from onStart to onStop. Each pushed message rebuilds the table from the values stored
 * on the devices.
 */
package com.galdaro.smarthome.anypad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SensorActivity extends Activity implements MessagePushReceiver.IMessagePushEvent {
	private App app;
	private TableLayout table;
	private List<DeviceBean> list = new ArrayList<DeviceBean>();
	private MessagePushReceiver mpr;
	private Sdcardrw file_data;
	private String themeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		if(themeID==null)
			setTheme(R.style.mystyle);
		else if(themeID.equals("green"))
			setTheme(R.style.mystyle);
		else if(themeID.equals("blue"))
			setTheme(R.style.mystyleBlue);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor);
		table = (TableLayout) findViewById(R.id.table_sensor);
		app = (App) getApplication();
		getSensor();
		mpr = new MessagePushReceiver();
		// Runs on the Timer's own thread, first after 5 s and then every 5 s. It only sends
		// requests; new values reach the screen through onMessagePush.
		tt = new TimerTask() {
			
			@Override
			public void run() {
				for (DeviceBean dev : list) {
					app.getCtrlZigBee().sensorState(dev);
				}				
			}
		};
		t = new Timer();
		t.schedule(tt, 5000, 5000);
		
	}
	private TimerTask tt;
	private Timer t;
				
	/**
	 * Cancelling both the task and the timer stops polling and ends the timer thread once the
	 * screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(tt!=null){
			tt.cancel();
			tt=null;
		}
		if(t!=null){
			t.cancel();
			t=null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mpr.unRegister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mpr.register(this, this);
		init();
	}

	/**
	 * Clears the table before adding one row per device, so repeated calls from onStart and from
	 * pushes do not duplicate rows.
	 */
	private void init() {
		table.removeAllViews();
		int count = list.size();
		// With no sensor devices, the user is told to install one and the activity is finished.
		if (count < 1) {
			ShowMsg.show(app, R.string.install_dev);
			finish();
		}
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.FILL_PARENT);
		lp.setMargins(5, 0, 20, 0);
		for (int i = 0; i < count; i++) {
			DeviceBean dev = list.get(i);
			TableRow row = new TableRow(this);
			// 设备名称
			TextView tv = getView(dev.getDeviceName(), lp);
			row.addView(tv);
			// 设备值
			String str = dev.getValue();
			TextView tv1 = getView(str, lp);
			row.addView(tv1);
			table.addView(row);
		}
	}

	@SuppressLint("ResourceAsColor")
	private TextView getView(String str, TableRow.LayoutParams lp) {
		TextView tv = new TextView(getApplicationContext());
		tv.setText(str);
		tv.setLayoutParams(lp);
		tv.setTextColor(getResources().getColor(R.color.add_scene));
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		return tv;
	}

	/**
	 * Accepted type codes are 6, 50, 63, 12 through 16 and 56 through 60. For example, type 14
	 * passes and type 17 does not.
	 */
	private void getSensor() {
		List<DeviceBean> devs = app.getListDevs();
		for (DeviceBean dev : devs) {
			int type = dev.getDevType_Int();
			if ((type > 11 && type < 17) || type == 6 || type == 50
					|| (type > 55 && type < 61) || type == 63) 
			{
				// Each matching device is sent a query carrying "01" as its data, once, while the
				// list is being built.
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), dev.getDevice_com(), "01", "");
				list.add(dev);
			}
		}
	}

	@Override
	public void onMessagePush(String message) {
		Log.v("message1", "SensorActivity" + message);
		init();

	}
}
