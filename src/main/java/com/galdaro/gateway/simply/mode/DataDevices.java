/*
 * Builds a fixed catalogue of fourteen device types for the add-device grid. Each entry holds only
 * a drawable id for its grid icon. getDataList clears and refills one static list and returns that
 * same list on every call. Every caller and adapter therefore shares it, and a later call rebuilds
 * what earlier callers hold.
 */
package com.galdaro.gateway.simply.mode;

import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;

public class DataDevices {
	/**
	 * A public, mutable static list that any class can change directly.
	 */
	public static ArrayList<SimplyModeDeviceBean> dataList = new ArrayList<SimplyModeDeviceBean>();
	public static ArrayList<SimplyModeDeviceBean> getDataList(){
		// Without the clear, each call would append again, so two calls would give 28 entries
		// instead of 14.
		dataList.clear();
		SimplyModeDeviceBean simplyModeDeviceBean;
		//设备类型1
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		// Only the type image is set. imageView_info stays 0 and textView_info stays null for
		// every entry.
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_1);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型2
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_2);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型3
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_3);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型4
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_4);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型5
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_5);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型6
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_6);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型7
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_7);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型8
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_8);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型9
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_9);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型10
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_10);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型11
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_11);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型12
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_12);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型13
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_13);
		dataList.add(simplyModeDeviceBean);
		
		//设备类型14
		simplyModeDeviceBean = new SimplyModeDeviceBean();
		simplyModeDeviceBean.setImageView_type(R.drawable.image_device_type_14);
		dataList.add(simplyModeDeviceBean);
		
		// Returns the static list itself, not a copy.
		return dataList;
	}
}
