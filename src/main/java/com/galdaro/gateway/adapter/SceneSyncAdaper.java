/*
 * Lists devices with checkboxes for binding them to one scene and pushes the binding out to the
 * devices. init pre-checks each device whose info equals the scene's info, and getView keeps map
 * in step with the checkboxes. scene sends a bind command to checked devices and a clearing
 * command to unchecked devices still bound to this scene, saving each changed device through the
 * database service. setRoomByScene sends another command to every checked device, using the same
 * map.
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

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneSyncAdaper extends BaseAdapter {
	private List<DeviceBean> itemList;
	private CtrlZigbeeService czs;		
	private Context context;
	
	private GatewayDbService gds=null;
	
	/**
	 * Name given back to a device when scene unbinds it.
	 */
	final private String name ="场景面板";  
	
	private SceneBean msb;
	
	@SuppressLint("UseSparseArrays") 
	private  Map<Integer, Boolean> map=new HashMap<Integer, Boolean>();
	

	public SceneSyncAdaper(Context content,List<DeviceBean> list,App app,SceneBean msb) {
		this.context=content;
		this.itemList=list;
		this.msb = msb;
		init();
		this.czs=new CtrlZigbeeServiceImpl(app);
		this.gds = app.getDb();
	}
	
	
	/**
	 * Null or empty info leaves a row unchecked; otherwise msb must be non-null, since its scene
	 * info is compared with the device's.
	 */
	private void init(){
		for(int i=0;i<itemList.size();i++){
			if(itemList.get(i).getInfo()==null||"".equals(itemList.get(i).getInfo())){
			   map.put(i, false);
			}else{
			   if(itemList.get(i).getInfo().equals(msb.getSceneInfo())){
				  map.put(i, true);
			   }else{
				  map.put(i, false);
			   }
			}	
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
		hs.tv.setText(itemList.get(position).getDeviceName());
		
		// Set before setChecked so a recycled row's change is written to this position's entry.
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
	
	
	
	/**
	 * Only swaps the scene used by scene; the checked states in map stay as init computed them
	 * from the constructor's scene.
	 */
	public void setScene(SceneBean sb){
		this.msb =sb;
	}
	
	
	
	public void setRoomByScene(String info){
		for(int i=0;i<itemList.size();i++){
			if(map.get(i)){
			   // The device number, remapped by returnNum, goes ahead of info in the payload.
			   String room = returnNum(itemList.get(i).getDeviceNum());
			   czs.sendOther(itemList.get(i).getThinId(), 
					   itemList.get(i).getDeviceAdress(), "0b", "01", room+info);
			}
		}
	}
	
	
	/**
	 * Maps "04" to "03" and "08" to "04"; any other number, such as "02", comes back unchanged.
	 * num must be non-null.
	 */
	private String returnNum(String num){
		if(num.equals("04")){
			num = "03";
		}else if(num.equals("08")){
			num = "04";
		}
		return num;
	}
	
	
	
	
	public void scene(){
		for(int i=0;i<itemList.size();i++){
			
			if(map.get(i)){
			   // Binds the device with its number, "0702" and the scene info; the device then
			   // takes the scene's info and name and is saved.
			   czs.sendOther(itemList.get(i).getThinId(), itemList.get(i).getDeviceAdress(), "b7", "0b", itemList.get(i).getDeviceNum()+"0702"+msb.getSceneInfo());
			   itemList.get(i).setInfo(msb.getSceneInfo());
			   itemList.get(i).setDeviceName(msb.getSceneName());
			   gds.updateDev(itemList.get(i), false);
			}else{
			   // Unchecked devices change only when bound to this scene, which needs both infos
			   // non-null and equal; all others are left alone.
			   if(itemList.get(i).getInfo()!=null&&msb.getSceneInfo()!=null&&itemList.get(i).getInfo().equals(msb.getSceneInfo())){
				  // Same command with "0000" in place of the scene info; info becomes "0" and the
				  // default name is restored before saving.
				  czs.sendOther(itemList.get(i).getThinId(), itemList.get(i).getDeviceAdress(), "b7", "0b",itemList.get(i).getDeviceNum()+"07020000");
                  itemList.get(i).setInfo("0");
                  itemList.get(i).setDeviceName(name);
                  gds.updateDev(itemList.get(i), false);
			   }
			}
		}
	}
		
	
	class HoldSync {
		TextView tv;
		CheckBox cb;
	}

}
