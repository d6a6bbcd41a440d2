/*
 * Shows each ventilation unit as a panel with its name, room temperature, VOC value, mode, wind
 * speed and a power switch, and sends the user's changes to the device. The constructor registers
 * the adapter with the shared DeviceGroup for the Ventilation type, takes its device list from
 * there, and reads the color theme once from a stored file. Each click changes a state on the
 * VentilationDevice, passes the whole device to SendMsgClient and redraws. Pushed messages and any
 * message sent to handler also redraw the list, though pushes do so only while disableNotice is
 * false.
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
import com.galdaro.smarthome.anypad.VentilationDevice;

import java.util.ArrayList;

public class VentilationAdapter extends BaseAdapter implements
		MessagePushReceiver.IMessagePushEvent {
	/**
	 * When true, onMessagePush skips its redraw; messages sent to handler still redraw.
	 */
	public boolean disableNotice = false; // 关闭自动刷新
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Device> mList;
	private Sdcardrw file_data;
	/**
	 * Read only in the constructor, so a theme stored later is not picked up by this adapter.
	 */
	private String themeID;

	public VentilationAdapter(Context context, App app) {
		super();
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		DeviceGroup dg = DeviceGroup.getSingle(app);
		dg.addAdapter(DevTypeEnum.Ventilation, this);
		mList = dg.getDeviceByType(DevTypeEnum.Ventilation);
		file_data = new Sdcardrw();
		file_data.init(context);
		this.themeID = file_data.readSDFile("Mythemefile");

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
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		if (convertView != null) {
			mHolder = (Holder) convertView.getTag();
		} else {
			mHolder = new Holder();
			convertView = mInflater.inflate(R.layout.adapter_ventilation, null);
			mHolder.name = ((TextView) convertView.findViewById(R.id.v_name));
			mHolder.panel = ((RelativeLayout)convertView.findViewById(R.id.v_panel));
			mHolder.room_temp = ((TextView) convertView
					.findViewById(R.id.v_room_temp));
			// Set once, when the row is inflated, in scaled pixels, the unit setTextSize(float)
			// uses; recycled rows keep it.
			mHolder.room_temp.setTextSize(50);
			mHolder.mode = ((ImageView) convertView.findViewById(R.id.v_mode));
			mHolder.wind = ((ImageView) convertView.findViewById(R.id.v_wind));
			mHolder.voc = ((TextView) convertView.findViewById(R.id.v_voc_val));
			mHolder.airQuality = (TextView)convertView.findViewById(R.id.v_voc_judge);
			mHolder.set = ((ImageView) convertView.findViewById(R.id.v_seting));
			mHolder.onOff = (ImageView) convertView.findViewById(R.id.v_switch);
			convertView.setTag(mHolder);
		}
		// The cast requires every Ventilation entry in the group's list to be a VentilationDevice.
		final VentilationDevice device = (VentilationDevice) mList.get(position);
		// An offline unit gets "(离线)" (offline) after its name and the offline panel color.
		mHolder.name.setText(device.isOffline?device.getState("Name") + "(离线)":device.getState("Name"));
		mHolder.panel.setBackgroundResource(device.isOffline?R.color.offline:R.color.wtire);
		String tempString = device.getState("Mode");
		// "auto" and "hand" must match exactly, while any value ending in "clock" shows the time
		// icon; any other value leaves the icon unchanged.
		if (tempString.equals("auto"))
			mHolder.mode.setImageResource(R.drawable.auto);
		else if (tempString.equals("hand"))
			mHolder.mode.setImageResource(R.drawable.hand);
		else if (tempString.endsWith("clock"))
			mHolder.mode.setImageResource(R.drawable.time);
		tempString = device.getState("WindSpeed");
		// 高 (high) and 中 (medium) must match exactly and map to the l and m icons; any value
		// ending in 低 (low) shows the s icon.
		if (tempString.equals("高"))
			mHolder.wind.setImageResource(R.drawable.l);
		else if (tempString.equals("中"))
			mHolder.wind.setImageResource(R.drawable.m);
		else if (tempString.endsWith("低"))
			mHolder.wind.setImageResource(R.drawable.s);
		mHolder.room_temp.setText(device.getState("RoomTemp"));
		mHolder.voc.setText(device.getState("Voc"));
		// The air quality text is fixed and does not depend on the Voc value.
		mHolder.airQuality.setText("good");
		// 开机 means powered on. With no stored theme or the theme "green", the c_03 icons are used,
		// and with "blue" the blue ones; any other theme sets no icon.
		if ("开机".equals(device.getState("OnOff"))) {
			if (themeID == null) {
				mHolder.onOff.setImageResource(R.drawable.c_03);
			} else {
				if (themeID.equals("green"))
					mHolder.onOff.setImageResource(R.drawable.c_03);
				else if (themeID.equals("blue"))
					mHolder.onOff.setImageResource(R.drawable.open_blue);
			}
		} else {
			if (themeID == null) {
				mHolder.onOff.setImageResource(R.drawable.c_03_02);
			} else {
				if (themeID.equals("green"))
					mHolder.onOff.setImageResource(R.drawable.c_03_02);
				else if (themeID.equals("blue"))
					mHolder.onOff.setImageResource(R.drawable.close_blue);
			}
		}
		mHolder.mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stores the literal "click" as the Mode and sends it with the device; the
				// WindSpeed listener below does the same.
				device.setState("Mode", "click");
				SendMsgClient.getInstance().sendVentilation(device);
				notifyDataSetChanged();
			}
		});
		mHolder.wind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				device.setState("WindSpeed", "click");
				SendMsgClient.getInstance().sendVentilation(device);
				notifyDataSetChanged();
			}
		});
		mHolder.onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles between 开机 (on) and 关机 (off); any other state, null included, becomes
				// 开机.
				if ("开机".equals(device.getState("OnOff"))) {
					device.setState("OnOff", "关机");
					SendMsgClient.getInstance().sendVentilation(device);
				} else {
					device.setState("OnOff", "开机");
					SendMsgClient.getInstance().sendVentilation(device);
				}
				notifyDataSetChanged();
			}
		});
		mHolder.set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens AirConditionActivity with the device's bean serialized under the key
				// "devs".
				Intent intent = new Intent(mContext,
						AirConditionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("devs", device.DeviceBean);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Built without a Looper argument, so it binds to the Looper of the thread that creates the
	 * adapter; any message it receives just redraws the list.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}

	};

	@Override
	public void onMessagePush(String Json) {
		if (!disableNotice) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Views of one device panel, kept in the row's tag so recycled rows skip the lookups.
	 */
	private class Holder {
		TextView name;
		RelativeLayout panel;
		TextView room_temp;
		ImageView mode;
		ImageView wind;
		TextView voc;
		TextView airQuality;
		ImageView onOff;
		ImageView set;
	}
}
