/*
 * Shows the actions of a scene, one row per SceneListDevice, with its device name, a readable
 * action and its time in seconds.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

/**
 * 场景相关动作列表
 */
public class SceneActionAdaper extends BaseAdapter {

	private List<SceneListDevice> mlist;
	private Context context;
	private boolean falg;// 为true时不显示时间

	public SceneActionAdaper(Context content, List<SceneListDevice> list,
			boolean falg) {
		context = content;
		mlist = list;
		this.falg = falg;
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.scene_action_adaper, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_scene_adaper);
		TextView tv1 = (TextView) convertView
				.findViewById(R.id.tv_scene_adaper_action);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tv_scene_time);
		SceneListDevice sld = mlist.get(position);
		tv.setText(sld.getDeviceName());
		// Devices show off for action "00" and on otherwise; types 11 and 64 also print the raw
		// action value as a dimming value. Security entries (isJD 2) show disarm for "00" and arm
		// otherwise. Any other kind shows its own action name. getAction must be non-null in the
		// first two branches.
		if (sld.getIsJD() == 0) {// 设备
			if (sld.getAction().equals("00")) {// 关
				tv1.setText("关");
			} else {
				if (sld.getType() == 11 || sld.getType() == 64) {
					tv1.setText("开(调光值：" + sld.getAction() + ")");
				} else {
					tv1.setText("开");
				}
			}
		} else if (sld.getIsJD() == 2) {// 安防
			if (sld.getAction().equals("00")) {// 撤防
				tv1.setText("撤防");
			} else {
				tv1.setText("布防");
			}
		} else {
			tv1.setText(sld.getActionName());
		}
		
		if(falg){
			tvTime.setVisibility(View.GONE);
		}
		
		// The time comes from StringUtil.to10 and is set even when the view is hidden.
		tvTime.setText("第 "+StringUtil.to10(sld.getScene_time())+"(秒)");
		
		return convertView;
	}

	/**
	 * Replaces the list reference, then redraws.
	 */
	public void setData(List<SceneListDevice> ls) {
		mlist = ls;
		notifyDataSetChanged();
	}

}
