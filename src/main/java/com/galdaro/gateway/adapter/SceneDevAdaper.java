/*
 * Lists items the user can add to a scene, which may be DeviceBean, JDBean or ActionBean entries,
 * each shown by its own name field. Rooms are fetched once from App at construction to prefix
 * device names. The items arrive later through setList.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

/**
 * 选择添加设备
 */
public class SceneDevAdaper extends BaseAdapter {
	/**
	 * Null until setList is called, so getCount fails before that.
	 */
	private List<Object> itemList;
	private Context context;
	private List<RoomBean> rooms = null;

	public SceneDevAdaper(Context content, App app) {
		this.context = content;
		this.rooms = app.getListRooms();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ganged_adaper, null);
		}
		convertView.setTag(Integer.valueOf(position));
		TextView tv = (TextView) convertView
				.findViewById(R.id.tv_device_adaper);
		Object o = itemList.get(position);
		if(o instanceof DeviceBean) {
			DeviceBean dev = (DeviceBean) o;
			tv.setText(devName(dev));
		} else if(o instanceof JDBean) {
			JDBean jd = (JDBean) o;
			tv.setText(jd.getJdName());
		} else if(o instanceof ActionBean) {
			ActionBean ab = (ActionBean) o;
			tv.setText(ab.getOrderName());
		}
		return convertView;
	}

	/**
	 * 获取具体的设备名称返回
	 */
	private String devName(DeviceBean dev) {
		String s;
		// Uses the first room whose id matches and joins the names with no separator, so "Hall"
		// and "Lamp" give "HallLamp"; with no match the device name is returned alone.
		for (RoomBean rb : rooms) {
			if (dev.getRoom_id() == rb.getRoom_id()) {
				s = rb.getRoomName() + dev.getDeviceName();
				return s;
			}
		}
		s = dev.getDeviceName();
		return s;

	}
	
	public void setList(List<Object> list) {
		
		// Does not call notifyDataSetChanged, so a caller replacing the list of an adapter already
		// bound to a view must call it.
		this.itemList = list;
	}

}
