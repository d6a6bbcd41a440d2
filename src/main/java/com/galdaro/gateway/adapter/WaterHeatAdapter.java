/*
 * Shows one row per water-heater device, filling in the name, offline tint, room temperature,
 * relay icon, on/off icon and target-temperature picker from the device's string states. The
 * constructor registers this adapter with the shared DeviceGroup under WaterHeat and holds the
 * list that getDeviceByType returns, so rows follow that list. When the user acts on a row, the
 * code writes the new state into the WHDevice and sends the whole device through SendMsgClient.
 * Push callbacks and any message posted to handler call notifyDataSetChanged to redraw.
 */
package com.galdaro.gateway.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.smarthome.anypad.AirConditionActivity;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.Device;
import com.galdaro.smarthome.anypad.DeviceGroup;
import com.galdaro.smarthome.anypad.R;
import com.galdaro.smarthome.anypad.WHDevice;

import java.util.ArrayList;

/**
 * 热水器 适配器
 */
public class WaterHeatAdapter extends BaseAdapter implements MessagePushReceiver.IMessagePushEvent {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Device> mList;

	private Sdcardrw file_data;
	private String themeID;

	/**
	 * The theme id is read only here, from Mythemefile through Sdcardrw, so a theme change shows
	 * only in an adapter built afterwards.
	 */
	public WaterHeatAdapter(Context context,App app) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		DeviceGroup dg = DeviceGroup.getSingle(app);
		dg.addAdapter(DevTypeEnum.WaterHeat, this);
		mList = dg.getDeviceByType(DevTypeEnum.WaterHeat);
		file_data = new Sdcardrw();
		file_data.init(context);
		themeID = file_data.readSDFile("Mythemefile");
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row brings its Holder in the tag. A new row is inflated once, its child views
		// are looked up once, and the picker range is fixed at 5 to 35.
		Holder h;
		if (convertView != null) {
			h = (Holder) convertView.getTag();
		} else {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.adapter_water_heat, null);
			h.name = (TextView) convertView.findViewById(R.id.wh_name);
			h.panel = (RelativeLayout) convertView.findViewById(R.id.wh_panel);
			h.room_temp = (TextView) convertView.findViewById(R.id.room_temp_val);
			h.room_temp.setTextSize(40);
			h.relay = (ImageView) convertView.findViewById(R.id.wh_relay);
			h.pick_room_temp = (NumberPicker) convertView.findViewById(R.id.temp_pick);
			h.pick_room_temp.setMinValue(5);
			h.pick_room_temp.setMaxValue(35);
			h.set = (ImageView) convertView.findViewById(R.id.wh_seting);
			h.onOff = (ImageView) convertView.findViewById(R.id.wh_switch);
			convertView.setTag(h);
		}

		// Each item is cast to WHDevice, so every device listed under WaterHeat must be a
		// WHDevice.
		final WHDevice device = (WHDevice) mList.get(position);
		// An offline device gets a suffix after its name and the offline background colour.
		h.name.setText(device.isOffline ? device.getState("Name") + "(离线)" : device.getState("Name"));
		h.panel.setBackgroundResource(device.isOffline ? R.color.offline : R.color.wtire);
		h.room_temp.setText(device.getState("RoomTemp"));

		// Only the relay value "on" shows the heating icon; any other value shows the not-heating
		// icon.
		if(device.getState("Relay").equals("on")){

			h.relay.setImageResource(R.drawable.heating);
		}else{
			h.relay.setImageResource(R.drawable.not_heating);
		}

		// The power icon depends on both OnOff and theme. A null or green theme uses the c_03
		// pair, and blue uses the open_blue and close_blue pair.
		if ("开机".equals(device.getState("OnOff"))) {

			if(themeID==null){
				h.onOff.setImageResource(R.drawable.c_03);

			}else if(themeID.equals("green")){
				h.onOff.setImageResource(R.drawable.c_03);
			}
			else if(themeID.equals("blue")){
				h.onOff.setImageResource(R.drawable.open_blue);
			}
		} else {

			if(themeID==null){
				h.onOff.setImageResource(R.drawable.c_03_02);

			}else if(themeID.equals("green")){
				h.onOff.setImageResource(R.drawable.c_03_02);
			}
			else if(themeID.equals("blue")){
				h.onOff.setImageResource(R.drawable.close_blue);
			}

		}

		// SetTempIn is stored as a decimal string and parsed here, so it must hold an integer.
		h.pick_room_temp.setValue(Integer.parseInt(device.getState("SetTempIn")));
		// The listener is set again on every bind, so a recycled picker writes to the device now
		// shown. Each value change is sent at once.
		h.pick_room_temp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				device.setState("SetTempIn", "" + newVal);
				SendMsgClient.getInstance().sendWaterHeat(device);
			}
		});
		// Flips OnOff between the two power strings, sends the device, then redraws so the icon
		// shows the new state straight away.
		h.onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ("开机".equals(device.getState("OnOff"))) {
					device.setState("OnOff", "关机");
					SendMsgClient.getInstance().sendWaterHeat(device);
				} else {
					device.setState("OnOff", "开机");
					SendMsgClient.getInstance().sendWaterHeat(device);
				}
				notifyDataSetChanged();
			}
		});
		h.set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens AirConditionActivity with the device's DeviceBean stored under the key
				// devs.
				Intent intent = new Intent(mContext, AirConditionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("devs", device.DeviceBean);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Push callback. While disableNotice is true, pushes cause no redraw.
	 */
	@Override
	public void onMessagePush(String msg) {
		if (!disableNotice)
			notifyDataSetChanged();
	}

	private class Holder {
		TextView name;
		RelativeLayout panel;
		TextView room_temp;
		TextView floor_temp;
		ImageView relay;
		NumberPicker pick_room_temp;
		ImageView set;
		ImageView onOff;
	}

	/**
	 * Public switch that suppresses only push-driven redraws; messages sent to handler still
	 * redraw.
	 */
	public boolean disableNotice = false;

	/**
	 * Any message delivered here redraws the list. The Handler binds to the looper of the thread
	 * that builds the adapter, so redraws run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};

}
