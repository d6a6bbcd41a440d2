/*
 * Shows the electric-heat devices of the shared DeviceGroup with room and floor temperatures,
 * relay state, a power switch and a target-temperature picker. The constructor registers the
 * adapter with the group under the ElectricHeat type and takes its row list from that group.
 * Picker changes and switch taps write the new state into the device and send the whole device
 * through SendMsgClient. Pushed messages redraw the list unless disableNotice is set, and the
 * settings button opens AirConditionActivity for the device's bean.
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
import com.galdaro.smarthome.anypad.EHDevice;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;

public class ElectricHeatAdapter extends BaseAdapter implements MessagePushReceiver.IMessagePushEvent {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Device> mList;
	private String themeID;
	private Sdcardrw file_data;
	/**
	 * Lets the owner stop pushed messages from redrawing the list.
	 */
	public boolean disableNotice = false;

	public ElectricHeatAdapter(Context context, App app) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		DeviceGroup dg = DeviceGroup.getSingle(app);
		dg.addAdapter(DevTypeEnum.ElectricHeat, this);
		mList = dg.getDeviceByType(DevTypeEnum.ElectricHeat);
		file_data = new Sdcardrw();
		file_data.init(context);
		// The theme is read only once, so a later change to the theme file affects only adapters
		// created afterwards.
		themeID = file_data.readSDFile("Mythemefile");
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		if (convertView != null) {
			h = (Holder) convertView.getTag();
		} else {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.adapter_electric_heat, null);
			h.name = (TextView) convertView.findViewById(R.id.eh_name);
			h.panel = (RelativeLayout) convertView.findViewById(R.id.eh_panel);
			h.room_temp = (TextView) convertView.findViewById(R.id.room_temp_val);
			h.room_temp.setTextSize(35);
			h.floor_temp = (TextView) convertView.findViewById(R.id.floor_temp_val);
			h.floor_temp.setTextSize(35);
			h.relay = (ImageView) convertView.findViewById(R.id.eh_relay);
			h.pick_room_temp = (NumberPicker) convertView.findViewById(R.id.temp_pick);
			// The target room temperature can be picked from 5 to 35.
			h.pick_room_temp.setMinValue(5);
			h.pick_room_temp.setMaxValue(35);
			h.set = (ImageView) convertView.findViewById(R.id.eh_seting);
			h.onOff = (ImageView) convertView.findViewById(R.id.eh_switch);
			convertView.setTag(h);
		}

		// Every entry in the list must be an EHDevice, or this cast throws ClassCastException.
		final EHDevice device = (EHDevice) mList.get(position);
		// An offline device gets the "(离线)" suffix on its name and the offline panel color.
		h.name.setText(device.isOffline ? device.getState("Name") + "(离线)" : device.getState("Name"));
		h.panel.setBackgroundResource(device.isOffline ? R.color.offline : R.color.wtire);
		h.room_temp.setText(device.getState("RoomTemp"));
		h.floor_temp.setText(device.getState("FloorTemp"));
		// Only the exact state "on" shows the heating icon, and the "Relay" state must not be
		// null.
		if (device.getState("Relay").equals("on")) {
			h.relay.setImageResource(R.drawable.heating);
		} else {
			h.relay.setImageResource(R.drawable.not_heating);
		}

		// The "开机" value of OnOff shows the theme's power-on icon; any other value shows the off
		// icon.
		if ("开机".equals(device.getState("OnOff"))) {

			if (themeID == null) {
				h.onOff.setImageResource(R.drawable.c_03);
			} else if (themeID.equals("green")) {
				h.onOff.setImageResource(R.drawable.c_03);
			} else if (themeID.equals("blue")) {
				h.onOff.setImageResource(R.drawable.open_blue);
			}

		} else {

			if (themeID == null) {
				h.onOff.setImageResource(R.drawable.c_03_02);
			} else if (themeID.equals("green")) {
				h.onOff.setImageResource(R.drawable.c_03_02);
			} else if (themeID.equals("blue")) {
				h.onOff.setImageResource(R.drawable.close_blue);
			}

		}

		// SetTempIn must hold an integer string, or parseInt throws NumberFormatException.
		h.pick_room_temp.setValue(Integer.parseInt(device.getState("SetTempIn")));

		h.pick_room_temp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker arg0, int oldV, int newV) {
				device.setState("SetTempIn", "" + newV);
				SendMsgClient.getInstance().sendElectricHeat(device);
			}
		});

		h.onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles between "开机" and "关机", sends the device, then redraws so the icon
				// follows the new state.
				if ("开机".equals(device.getState("OnOff"))) {
					device.setState("OnOff", "关机");
					SendMsgClient.getInstance().sendElectricHeat(device);
				} else {
					device.setState("OnOff", "开机");
					SendMsgClient.getInstance().sendElectricHeat(device);
				}
				notifyDataSetChanged();
			}
		});

		h.set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The device's bean is passed as a Serializable extra under the key "devs".
				Intent intent = new Intent(mContext, AirConditionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("devs", device.DeviceBean);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	private class Holder {
		TextView name, room_temp, floor_temp;
		ImageView set, onOff, relay;
		NumberPicker pick_room_temp;
		RelativeLayout panel;
	}

	@Override
	public void onMessagePush(String message) {
		if (!disableNotice) {
			notifyDataSetChanged();
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		};
	};
}
