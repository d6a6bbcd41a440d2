/*
 * Shows a checkable list of rooms and sends one command built from the rooms picked. getView ties
 * each row's checkbox to an entry in map keyed by position. scene walks that map and appends a
 * code from rm for each checked room. It sends info plus those codes through the Zigbee control
 * service and keeps the codes in room for getRoom.
 */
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

import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneLearnAdaper extends BaseAdapter {
	private List<RoomBean> itemList;
	private CtrlZigbeeService czs=null;	
	private Context context;
	
	/**
	 * Row index to checked state. init gives every index an entry, because map.get results are
	 * unboxed and a missing key would throw.
	 */
	@SuppressLint("UseSparseArrays") 
	private  Map<Integer, Boolean> map=new HashMap<Integer, Boolean>();
	
	
	/**
	 * Codes of the rooms picked by the last scene call, and empty until the first call.
	 */
	String room = "";
	

	public SceneLearnAdaper(Context content,List<RoomBean> list,App app) {
		this.context=content;
		this.itemList=list;
		init();
		this.czs=new CtrlZigbeeServiceImpl(app);
	}

	
	private void init(){
		for(int i=0;i<itemList.size();i++){
			map.put(i, false);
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
		HoldSync hs = null;
		if (convertView != null) {
			hs = (HoldSync) convertView.getTag();
		} else {
			hs = new HoldSync();
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_sync_adaper, null);
			hs.tv = (TextView) convertView.findViewById(R.id.tv_scene_adaper);
			hs.cb = (CheckBox) convertView.findViewById(R.id.cb_scene);
			convertView.setTag(hs);
		}
		hs.tv.setText(itemList.get(position).getRoomName());
		
		// The listener is replaced before setChecked so that, on a recycled row, the change is
		// written to this position's entry rather than the previous row's.
		hs.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				map.put(position, isChecked);
			}
		});
		
		hs.cb.setChecked(map.get(position));
		
		return convertView;
	}
	
	
	public void scene(String info){
		// Reset first so a second call does not append to the codes from the first.
		room = "";
	
		for(int i=0;i<itemList.size();i++){
			
			if(map.get(i)){
				room += rm(itemList.get(i).getRoom_id());
			}
		}
		czs.sendOther(-1, "ffff", "a1",  "00", info+room);
	}
	
	
	
	public String getRoom(){
		return room;
	}
	
	
	private String rm(int id){
		String str = "";
		
		// Room 0 gets a fixed code. Ids above 1233 are raised by one before formatting, so 1234 is
		// formatted as 1235. Lower ids are formatted unchanged.
		if(id==0){
			str="1234";
		}else if(id>1233){
			id = id+1;
			String str1 = id +"";
			str = StringUtil.formatStr(str1);
		}else{
			String str2 = id +"";
			str = StringUtil.formatStr(str2);
		}
		return str;
	}
	
	
	
	class HoldSync {
		TextView tv;
		CheckBox cb;
	}

}
