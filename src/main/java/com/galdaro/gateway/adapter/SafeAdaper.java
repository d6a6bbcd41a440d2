/*
 * Lists the devices of type 0x03 or 0x33 from App's device list and lets the user pick a mode for
 * each with a radio group. Labels and starting modes are built once in the constructor. Chosen
 * modes live in privateModes, keyed by row index in the same order as safeDevices. Calling safe()
 * writes those modes back to the devices and sends each one through App's ZigBee controller.
 */
package com.galdaro.gateway.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于显示对防区进行设置
 */
@SuppressLint("UseSparseArrays")
public class SafeAdaper extends BaseAdapter{
	private Context context;
	private String[] deviceNames;
	/**
	 * Keyed by row index, not device id, so an entry stays meaningful only while safeDevices keeps
	 * its order.
	 */
	private Map<Integer, Integer> privateModes =  new HashMap<Integer, Integer>();
	private List<DeviceBean> safeDevices = new ArrayList<DeviceBean>();
	private GatewayDbService gds = null;
	private App app;
	
	public SafeAdaper(Context content, App app) {
		this.context = content;
		this.app = app;
		List<String> strs = getRoom();
		deviceNames = strs.toArray(new String[strs.size()]);
		gds = app.getDb();
	}
	
	private List<String> getRoom() {
		// Builds one label per device as room name plus device name with no separator, e.g. room
		// "Hall" and device "Door" give "HallDoor". If several rooms match, the last one wins; if
		// none match, the label is the device name alone. Also seeds privateModes from each
		// device's stored private value.
		privateModes.clear();
		safeDevices = getIr();
		List<String> rms = new ArrayList<String>();
		List<RoomBean> rooms = app.getListRooms();
		for(int i = 0; i < safeDevices.size(); i++) {
			String roomName = "";
			for (RoomBean rm : rooms) {
				if (rm.getRoom_id() == safeDevices.get(i).getRoom_id()) {
					roomName = rm.getRoomName();
				}
			}
			rms.add(roomName + safeDevices.get(i).getDeviceName());
			privateModes.put(i, safeDevices.get(i).getDevPrivate());
		}
		
		return rms;
	
	}

	/**
	 * Appends to the safeDevices field and returns that same list, so the assignment in getRoom
	 * keeps the same object.
	 */
	private List<DeviceBean> getIr() {
		List<DeviceBean> devs = app.getListDevs();
		for(DeviceBean dev : devs) {
			int typeInt = dev.getDevType_Int();
			// 可设置为防区的设备类型
			if (typeInt == 0x03 || typeInt == 0x33) {
				safeDevices.add(dev);
			}
		}
		return safeDevices;
	};

	@Override
	public int getCount() {
		return deviceNames.length;
	}

	@Override
	public Object getItem(int position) {
		return deviceNames[position];
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView != null) {
			holder = (Holder) convertView.getTag(); 
		} else {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.dialog_safe, null);
			holder.tvDevName = (TextView) convertView.findViewById(R.id.tv_safe_name);
			holder.rg = (RadioGroup) convertView.findViewById(R.id.rg_safe);
			holder.rbChefang = (RadioButton) convertView.findViewById(R.id.rb_chefang);
			holder.rbClose = (RadioButton) convertView.findViewById(R.id.rb_close);
			holder.rbShefang = (RadioButton) convertView.findViewById(R.id.rb_bufang);
			convertView.setTag(holder);
		}
		
		holder.tvDevName.setText(deviceNames[position]);
		// The group id is set to the row position so that a listener left from an earlier binding
		// of this recycled view fails the id check. Without it, clearCheck or setChecked below
		// could fire that listener, and it would write to its old position.
		holder.rg.setId(position);
		// The mode mapping is 0 = rbChefang, 1 = rbShefang, 2 = rbClose. Any other value checks
		// nothing.
		holder.rg.clearCheck();
		// Unboxing needs an entry for every position, which getRoom puts for each device.
		switch (privateModes.get(position)) {
		case 0:
			holder.rbChefang.setChecked(true);
			break;
		case 1:
			holder.rbShefang.setChecked(true);
			break;
		case 2:
			holder.rbClose.setChecked(true);
			break;
		}
		final Holder holder1 = holder;
		holder.rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group.getId() == position) {
					if (holder1.rbShefang.getId() == checkedId) {
						privateModes.put(position,1);
					} else if (holder1.rbChefang.getId() == checkedId) {
						privateModes.put(position, 0);
					} else if (holder1.rbClose.getId() == checkedId) {
						privateModes.put(position, 2);
					}
				}
			}
		});
		return convertView;
	}
	
	/**
	 * 预制防区，向数据库发送防区记忆
	 */
	public void safe() {
		// Sets App's safe state to 2 and clears dev_private for rows with ctrl_id '0d'. It then
		// gives each device its chosen mode and sends it with the value 104. An exception stops
		// the loop and is only printed; devices before it have already been updated and sent.
		app.setSafeState(2);
		try {
			gds.execSql("update device set dev_private=0 where ctrl_id='0d'");
			for(int i = 0; i < safeDevices.size(); i++) {
				safeDevices.get(i).setDevPrivate(privateModes.get(i));
				app.getCtrlZigBee().safeDev(safeDevices.get(i).getDevice_id(), privateModes.get(i), 104);
			}
		}catch(Exception e) {
			System.err.println(e.getMessage() + ":error");
		}
	}
	
	private class Holder {
		TextView tvDevName;
		RadioGroup rg;
		RadioButton rbChefang;
		RadioButton rbShefang;
		RadioButton rbClose;
	}

}
