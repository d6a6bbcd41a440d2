/*
 * Builds one control panel per central air-conditioning unit from the device group's
 * AirConditioner list, and registers itself with the group in the constructor so the group can
 * redraw it. Each row fills its views from the unit's string states (Name, RoomTemp, Mode, Speed,
 * SetTemp, OnOff). Each control writes a new state on the ACDevice and pushes the whole device
 * through SendMsgClient.sendAirKt, and most controls then redraw. The gear button opens
 * AirConditionActivity with the unit's bean, and the theme read at construction picks the on/off
 * icons.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.smarthome.anypad.ACDevice;
import com.galdaro.smarthome.anypad.AirConditionActivity;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.Device;
import com.galdaro.smarthome.anypad.DeviceGroup;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;

/**
 * 中央空调列表: the AirConditioner units of the DeviceGroup singleton, one panel each with name,
 * room temperature, mode buttons (制冷/制热/通风/除湿), wind speed, set temperature and on/off.
 * Every change goes to the unit and to the phones (SendMsgClient.sendAirKt); the group redraws
 * this adapter when a unit reports.
 */
public class AirConditionAdapter extends BaseAdapter {
	/**
	 * Order must match Holder.modes: index 0 is the cool view, 1 heat, 2 wind, 3 wet, and the Mode
	 * state is compared against these exact strings.
	 */
	private static final String[] MODES = { "制冷", "制热", "通风", "除湿" };
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Device> mList;
	private String themeID;
	private Sdcardrw file_data;

	public AirConditionAdapter(Context context, App app) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		DeviceGroup dg = DeviceGroup.getSingle(app);
		// mList is the group's own list for this type, so reports show up on the next redraw.
		dg.addAdapter(DevTypeEnum.AirConditioner, this);
		mList = dg.getDeviceByType(DevTypeEnum.AirConditioner);
		file_data = new Sdcardrw();
		file_data.init(context);
		// Read once here; only the value "blue" selects the blue on/off icons, and anything else,
		// including a missing file (null), gives the default ones.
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		if (convertView != null) {
			h = (Holder) convertView.getTag();
		} else {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.adapter_air_condition, null);
			h.name = (TextView) convertView.findViewById(R.id.ac_name);
			h.panel = convertView.findViewById(R.id.ac_panel);
			h.room_temp = (TextView) convertView.findViewById(R.id.ac_room_temp);
			h.modes = new View[] { convertView.findViewById(R.id.ac_mode_cool),
					convertView.findViewById(R.id.ac_mode_heat),
					convertView.findViewById(R.id.ac_mode_wind),
					convertView.findViewById(R.id.ac_mode_wet) };
			h.wind = (ImageView) convertView.findViewById(R.id.ac_wind);
			h.pick_temp = (NumberPicker) convertView.findViewById(R.id.ac_pick);
			// The picker only spans 5 to 35, so SetTemp is always sent within that range when it
			// is changed from here.
			h.pick_temp.setMinValue(5);
			h.pick_temp.setMaxValue(35);
			h.onOff = (ImageView) convertView.findViewById(R.id.ac_switch);
			h.set = (ImageView) convertView.findViewById(R.id.ac_seting);
			convertView.setTag(h);
		}

		// Every entry of this type is an ACDevice.
		final ACDevice device = (ACDevice) mList.get(position);
		// An offline unit keeps its name with (离线) appended and gets the offline background
		// instead of the normal one.
		h.name.setText(device.isOffline ? device.getState("Name") + "(离线)" : device.getState("Name"));
		h.panel.setBackgroundResource(device.isOffline ? R.color.offline : R.color.wtire);
		h.room_temp.setText(device.getState("RoomTemp"));

		String mode = device.getState("Mode");
		// A mode view is selected and highlighted only when its string equals Mode, so a Mode
		// matching none of the four (null included) leaves all four plain. Listeners are rebound
		// on every redraw so a recycled row acts on the unit it now shows.
		for (int i = 0; i < MODES.length; i++) {
			// Captured per view, so each listener sends its own mode: tapping view 1 sets Mode to
			// 制热.
			final String m = MODES[i];
			h.modes[i].setSelected(m.equals(mode));
			h.modes[i].setBackgroundResource(m.equals(mode) ? R.color.lightSkyBlue : R.color.transparent);
			h.modes[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					device.setState("Mode", m);
					SendMsgClient.getInstance().sendAirKt(device);
					notifyDataSetChanged();
				}
			});
		}

		// 高, 中, 低 and 自动 map to the l, m, s and auto images; any other value, null included, shows
		// mstop.
		String speed = device.getState("Speed");
		if ("高".equals(speed)) {
			h.wind.setImageResource(R.drawable.l);
		} else if ("中".equals(speed)) {
			h.wind.setImageResource(R.drawable.m);
		} else if ("低".equals(speed)) {
			h.wind.setImageResource(R.drawable.s);
		} else if ("自动".equals(speed)) {
			h.wind.setImageResource(R.drawable.auto);
		} else {
			h.wind.setImageResource(R.drawable.mstop);
		}
		h.wind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// "click" steps the unit to its next speed.
				device.setState("Speed", "click");
				SendMsgClient.getInstance().sendAirKt(device);
				notifyDataSetChanged();
			}
		});

		// The listener is dropped while the value is set, so a redraw sends nothing.
		h.pick_temp.setOnValueChangedListener(null);
		// A SetTemp that is missing or not a number (parseInt throws on null too) shows 25,
		// without changing the unit's state.
		try {
			h.pick_temp.setValue(Integer.parseInt(device.getState("SetTemp")));
		} catch (NumberFormatException e) {
			h.pick_temp.setValue(25);
		}
		// Unlike the other controls, a picker change sends without notifyDataSetChanged, so the
		// row is not rebuilt while the wheel turns.
		h.pick_temp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker arg0, int oldV, int newV) {
				device.setState("SetTemp", "" + newV);
				SendMsgClient.getInstance().sendAirKt(device);
			}
		});

		// Only the exact state 开机 counts as on; any other value shows the off icon.
		boolean on = "开机".equals(device.getState("OnOff"));
		if (themeID != null && themeID.equals("blue")) {
			h.onOff.setImageResource(on ? R.drawable.open_blue : R.drawable.close_blue);
		} else {
			h.onOff.setImageResource(on ? R.drawable.c_03 : R.drawable.c_03_02);
		}
		h.onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The toggle reads the unit's current state rather than the icon, so any value
				// other than 开机 makes the next tap send 开机.
				if ("开机".equals(device.getState("OnOff"))) {
					device.setState("OnOff", "关机");
				} else {
					device.setState("OnOff", "开机");
				}
				SendMsgClient.getInstance().sendAirKt(device);
				notifyDataSetChanged();
			}
		});

		h.set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, AirConditionActivity.class);
				Bundle bundle = new Bundle();
				// The unit's bean goes into the intent's extras as a Serializable under the key
				// "devs".
				bundle.putSerializable("devs", device.acDeviceBean);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Caches a row's views when it is first inflated; modes holds the four mode views in MODES
	 * order.
	 */
	private class Holder {
		TextView name, room_temp;
		View panel;
		View[] modes;
		ImageView wind, onOff, set;
		NumberPicker pick_temp;
	}
}
