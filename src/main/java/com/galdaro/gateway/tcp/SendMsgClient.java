/*
 * Turns device state into JSON commands and pushes them to connected clients. Each builder fills
 * one JSONObject, then hands its text to sendData, which wraps it in square brackets and gives
 * that same string to every OutputThread that OutputThreadMap currently returns. The two "2one"
 * variants deliver to a single given OutputThread instead. One shared instance comes from
 * getInstance, and its synchronized methods take that instance's lock, so even the unsynchronized
 * builders serialize at the send step.
 */
package com.galdaro.gateway.tcp;

import android.util.Log;

import com.galdaro.gateway.bean.KTBean;
import com.galdaro.smarthome.anypad.ACDevice;
import com.galdaro.smarthome.anypad.EHDevice;
import com.galdaro.smarthome.anypad.VentilationDevice;
import com.galdaro.smarthome.anypad.WHDevice;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgClient {
	private static SendMsgClient instance;
	/**
	 * Registry of live output threads, fetched once in the constructor and read again on each
	 * broadcast.
	 */
	private OutputThreadMap map;

	private SendMsgClient() {
		map = OutputThreadMap.getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SendMsgClient getInstance() {
		if (instance == null) {
			instance = new SendMsgClient();
		}
		return instance;
	}

	//发送命令
	public synchronized void sendData(String msg) {
		if (map != null) {
			Log.w("thread", Thread.currentThread().getId()+ "--------sendData" + msg);
			// The payload always goes out as a bracketed list, so object text {...} becomes
			// [{...}], and every thread gets the identical string.
			String cont = "[" + msg + "]";			
			List<OutputThread> list = map.getAll();
			for (OutputThread out : list) {
				out.setMessage(cont);
			}
		}
	}

	//发送命令
	public synchronized void sendData2one(String msg,OutputThread out)
	{
		if (map != null) {
			Log.w("thread1", "发送数据"+ msg + Thread.currentThread().getId()+ "--------sendData");
			String cont = "[" + msg + "]";			
			out.setMessage(cont);
		}
	}
	
	//创建JSon格式，发送智能中控平台命令
	public synchronized void createJsonObject(int id, int type, String value) {
		JSONObject jo = new JSONObject();
		Log.w("thread", Thread.currentThread().getId()
				+ "--------createJsonObject");
		try {
			// Type 26 uses a different key set: the id goes under devType and the value under log,
			// with no ID key. Any other type sends ID, type and value.
			if (type == 26) {
				jo.put("type", 26);
				jo.put("log", value);
				jo.put("devType", id);
			} else {
				jo.put("ID", id);
				jo.put("type", type);
				jo.put("value", value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when a put failed, so the keys added before the exception are still sent.
		sendData(jo.toString());
	}

	//创建JSon格式，发送智能中控平台命令
	public synchronized void createJsonObject2one(int id, int type, String value, OutputThread out)
	{
		JSONObject jo = new JSONObject();
		Log.w("thread", Thread.currentThread().getId()+ "--------createJsonObject");
		try {
			if (type == 26) {
				jo.put("type", 26);
				jo.put("log", value);
				jo.put("devType", id);
			} else {
				jo.put("ID", id);
				jo.put("type", type);
				jo.put("value", value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendData2one(jo.toString(),out);
	}
	
	//创建JSon格式，发送中央空调命令
	public void sendKt(KTBean kt) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ID", kt.getId());
			// tempValue is derived from the set temperature by mode. With getWendu() 26, mode 0
			// sends 8 and mode 1 sends 24, and any other mode sends 0.
			if (kt.getMode() == 0)// 模式0：温度=设定的 - 18度
			{
				jo.put("tempValue", (kt.getWendu() - 18));
			} else if (kt.getMode() == 1) {
				// 模式1：温度=设定的 - 2度
				jo.put("tempValue", (kt.getWendu() - 2));
			} else {
				// 其他模式：温度=0
				jo.put("tempValue", 0);
			}
			jo.put("type", 100);

			// A trailing space is appended to the name, so "Hall" goes out as "Hall ".
			jo.put("name", kt.getName() + " ");
			jo.put("room", kt.getRoomId());// 所属房间
			// Booleans are sent as integers 1 or 0 rather than JSON true/false.
			if (kt.isOpen()) {
				jo.put("state", 1);// 1/0
			} else {
				jo.put("state", 0);// 1/0
			}
			jo.put("workMode", kt.getMode());// 工作模式
			if (kt.isZuoyou()) {
				jo.put("windModeLeft", 1);// 1/0
			} else {
				jo.put("windModeLeft", 0);// 1/0
			}

			if (kt.isBaifeng()) {
				jo.put("windModeUp", 1);// 1/0
			} else {
				jo.put("windModeUp", 0);// 1/0
			}
			jo.put("windSpeed", kt.getWind());// 风速
			jo.put("deviceId", kt.getDevId());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendData(jo.toString());
	}

	public void sendAirKt(ACDevice airKt) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ID", airKt.acDeviceBean.getDevice_id());
			// Each field is read from the device's state map by key and sent as getState returns
			// it.
			jo.put("tempValue", airKt.getState("SetTemp"));

			jo.put("type", 114);
			jo.put("workMode", airKt.getState("Mode"));
			jo.put("windSpeed", airKt.getState("Speed"));
			jo.put("status", airKt.getState("OnOff"));
			jo.put("roomTemp", airKt.getState("RoomTemp"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendData(jo.toString());
	}
	
	public void sendWaterHeat(WHDevice airWH) {
		JSONObject jo = new JSONObject();
		try {
			// The layout follows the air conditioner message, but the set temperature comes from
			// the SetTempIn key and there is no mode or speed.
			jo.put("ID", airWH.DeviceBean.getDevice_id());
			jo.put("tempValue", airWH.getState("SetTempIn"));

			jo.put("type", 118);
			jo.put("status", airWH.getState("OnOff"));
			jo.put("roomTemp", airWH.getState("RoomTemp"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendData(jo.toString());
}
	
	public void sendElectricHeat(EHDevice airEH) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ID", airEH.DeviceBean.getDevice_id());
			jo.put("tempValue", airEH.getState("SetTempIn"));

			jo.put("type", 116);// 116 地热
			jo.put("status", airEH.getState("OnOff"));
			jo.put("roomTemp", airEH.getState("RoomTemp"));// 室温
			jo.put("floorTemp", airEH.getState("FloorTemp"));// 地温

		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendData(jo.toString());
}
	
	public void sendVentilation(VentilationDevice airVen) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ID", airVen.DeviceBean.getDevice_id());
			jo.put("type", 117);//117 新风
			jo.put("workMode", airVen.getState("Mode"));
			jo.put("windSpeed", airVen.getState("WindSpeed"));//风速
			jo.put("roomTemp", airVen.getState("RoomTemp"));// 温度
			jo.put("voc", airVen.getState("Voc"));// VOC
			jo.put("status", airVen.getState("OnOff"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendData(jo.toString());
		
	}

}
