package com.galdaro.gateway.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 报警上传设备选择: one check row per alarm device. The rows start checked as saved in the
 * configer row "AlarmInfo" ({"data": comma list of IEEE addresses}); getAlarmDev gives the
 * choice back in that form.
 */
public class AlarmDevAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceBean> itemList;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

	public AlarmDevAdapter(Context context, List<DeviceBean> list, App app) {
		this.context = context;
		this.itemList = list;
		init(app.getDb().getConfiger("AlarmInfo"));
	}

	/**
	 * A device starts checked when its IEEE address is in the saved list.
	 */
	private void init(String saved) {
		List<String> allowed = null;
		try {
			allowed = Arrays.asList(new JSONObject(saved).getString("data").split(","));
		} catch (Exception e) {
			// No saved choice yet (null, " " or not JSON).
		}
		for (int i = 0; i < itemList.size(); i++) {
			String ie = itemList.get(i).getDeviceIEAdress();
			map.put(i, allowed != null && ie != null && allowed.contains(ie));
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h = null;
		if (convertView != null) {
			h = (Holder) convertView.getTag();
		} else {
			h = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_sync_adaper, null);
			h.tv = (TextView) convertView.findViewById(R.id.tv_scene_adaper);
			h.cb = (CheckBox) convertView.findViewById(R.id.cb_scene);
			convertView.setTag(h);
		}
		h.tv.setText(itemList.get(position).getDeviceName());
		// The listener goes on before setChecked, so a recycled box cannot write into its old row.
		h.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				map.put(position, isChecked);
			}
		});
		h.cb.setChecked(map.get(position));
		return convertView;
	}

	/**
	 * 选中设备的IEEE地址, comma separated ("" when none is checked).
	 */
	public String getAlarmDev() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < itemList.size(); i++) {
			if (map.get(i)) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(itemList.get(i).getDeviceIEAdress());
			}
		}
		return sb.toString();
	}

	private class Holder {
		TextView tv;
		CheckBox cb;
	}
}
