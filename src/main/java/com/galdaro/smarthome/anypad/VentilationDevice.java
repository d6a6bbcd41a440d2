/*
 * Models one ventilation unit reached over Zigbee through its DeviceGroup. Seven named items each
 * turn values into sendToZigbee commands and recognise their own reply frames. Incoming frames
 * enter parsingCmd, which checks the address and then offers the frame to each item until one
 * claims it. Every send stamps lastSendCmdDate and every addressed reply stamps lastGetCmdDate. A
 * background thread compares the two to flag the device offline, and tells the group when that
 * flag changes. Room temperature and VOC replies are also pushed on through SendMsgClient.
 */
package com.galdaro.smarthome.anypad;

import android.util.Log;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.tcp.SendMsgClient;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class VentilationDevice implements Device {
	public Date lastSendCmdDate = new Date(System.currentTimeMillis());
	public Date lastGetCmdDate = new Date(System.currentTimeMillis());
	public boolean isOffline = false;
	/**
	 * Loops forever, one pass every 30 s. Offline means the last send is more than 120000 ms newer
	 * than the last addressed reply: a send at 200000 ms after a reply at 60000 ms gives 140000,
	 * so offline. The group is notified only when the flag flips, not on every pass. A reply newer
	 * than the last send gives a negative difference and counts as online.
	 */
	private Thread checkThread=new Thread(){
		public void run(){
			while (true) {
				long timedifference = lastSendCmdDate.getTime() - lastGetCmdDate.getTime();
				Log.v("zxf", "时间差" + timedifference);
				if (timedifference > 2 * 60 * 1000) {
					//最后一次发送后超过2分钟仍未收到应答则认为已离线
					if (!isOffline) {
						belongToGroup.notification(DeviceBean.getDevType());
					}
					isOffline = true;
				}
				else{
					if(isOffline){
						belongToGroup.notification(DeviceBean.getDevType());
					}
					isOffline=false;
				}
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					//收到应答时会被中断，以便立即重新检测
				}
			}
		}
	};
	public DeviceBean DeviceBean;
	public DeviceGroup belongToGroup;
	private HashMap<String, DeviceItem> itemGroup;

	public VentilationDevice(DeviceBean dev, DeviceGroup devG) {
		this.DeviceBean = dev;
		belongToGroup = devG;
		// The keys here are the item names callers pass to setState and getState. Items also look
		// each other up by them, as WindSpeed does with "OnOff" and "Name".
		itemGroup = new HashMap<String, DeviceItem>();
		itemGroup.put("Date", new DeviceDate(this));
		itemGroup.put("OnOff", new DeviceOnOff(this));
		itemGroup.put("Mode", new DeviceMode(this));
		itemGroup.put("WindSpeed", new DeviceWindSpeed(this));
		itemGroup.put("Voc", new DeviceVoc(this));
		itemGroup.put("Name", new DeviceName(this));
		itemGroup.put("RoomTemp", new DeviceRoomTemp(this));
		// Started last, after belongToGroup and DeviceBean are set, since the loop reads both.
		checkThread.start();
	}

	@Override
	public void setState(String itemname, String Value) {
		DeviceItem dItem = itemGroup.get(itemname);
		if (dItem != null) {
			dItem.setState(Value);
			
		}
	}

	@Override
	public String getState(String itemName) {
		DeviceItem dItem = itemGroup.get(itemName);
		if (dItem != null) {
			return dItem.getState();
		}
		return null;
	}

	public void sendToZigbee(String dstEP, String cmd, String data) {
		belongToGroup.sendToZigbee(DeviceBean.getThinId(),DeviceBean.getDeviceAdress(), dstEP, cmd, data);
		// Every outgoing frame moves the send stamp, including the periodic refresh queries. A
		// device that stops answering is therefore seen offline about two minutes later.
		lastSendCmdDate.setTime(System.currentTimeMillis());
	}

	@Override
	public DevTypeEnum getDevType() {
		return DeviceBean.getDevType();
	}

	@Override
	public boolean parsingCmd(String Cmd) {
		boolean isMyCmd=false;
		try{
			// The four characters ending ten before the end are the source address; for a
			// 20-character frame that is substring(6, 10). Frames shorter than 14 characters throw
			// here and are rejected by the catch.
			String addr=Cmd.substring(Cmd.length()-14, Cmd.length()-10);
			if(!addr.equals(DeviceBean.getDeviceAdress())){
				// The broadcast address "ffff" is still passed to the items, but it does not count
				// as a reply for the offline check.
				if(!addr.equals("ffff")){
					return isMyCmd;
				}
			}
			else{
				lastGetCmdDate.setTime(System.currentTimeMillis());
				if(isOffline){
					checkThread.interrupt();
				}
			}
			
		}catch(Exception e){
			return isMyCmd;
			
		}
		
		// Items are tried in HashMap order, which is not insertion order. The first item to claim
		// the frame stops the search, so each item's prefix has to be distinct from the others.
		Iterator<Map.Entry<String, DeviceItem>> iter= itemGroup.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, DeviceItem> entry=iter.next();
			DeviceItem tmpItem = entry.getValue();
			isMyCmd = tmpItem.parsingCmd(Cmd);
			if(isMyCmd){
				break;
			}
		}
		return isMyCmd;
	}
	@Override
	public boolean isDeviceOffline(){
		return isOffline;
		
	}

	/**
	 * Power item: sends 01 for on and 00 for off on endpoint 30, command 02. It reads replies
	 * ending 00, 01 or 02 as off, on or standby.
	 */
	private class DeviceOnOff implements DeviceItem {
		private DeviceItemThread reSend;
		private String state="开机";
		private VentilationDevice device;

		public DeviceOnOff(VentilationDevice device) {
			this.device = device;
			reSend=new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}

		@Override
		public String getItemName() {
			return null;
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {
			state.equals(Value);
			if ("开机".equals(Value)) {
				device.sendToZigbee("30", "02", "01");
				state = "开机";
				// A fresh resend thread is started only if the previous one is no longer running,
				// so repeated sets do not start extra threads.
				if(!reSend.isRunning){
					reSend=new DeviceItemThread(this);
					reSend.start();
				}
			} else if ("关机".equals(Value)) {
				device.sendToZigbee("30", "02", "00");
				state = "关机";
				if(!reSend.isRunning){
					reSend=new DeviceItemThread(this);
					reSend.start();
				}
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("30", "02", "");
		}

		@Override
		public String getState() {
			// While offline the power state reads as an empty string. WindSpeed.setState then
			// still proceeds, since it only blocks on "关机".
			if(device.isOffline){
				return "";
			}
			else{
				return state;
			}
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe=true;
			// A matched reply stops the resend thread. A frame matching none of the three prefixes
			// is left for the other items.
			if(Cmd.startsWith("b05009308200")){
				state="关机";
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			else if(Cmd.startsWith("b05009308201")){
				state="开机";
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			else if(Cmd.startsWith("b05009308202")){
				state="待机";
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			else{
				isCmdForMe=false;
			}
			return isCmdForMe;
		}

	}

	/**
	 * Read-only item that exposes the DeviceBean name; it accepts no values and claims no frames.
	 */
	private class DeviceName implements DeviceItem {
		private VentilationDevice device;

		public DeviceName(VentilationDevice device) {
			this.device = device;
		}

		@Override
		public String getItemName() {
			return null;
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {

		}

		@Override
		public void refresh() {

		}

		@Override
		public String getState() {
			return device.DeviceBean.getDeviceName();
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe=false;
			return isCmdForMe;
		}

	}

	private class DeviceMode implements DeviceItem {
		private String state="auto";
		/**
		 * Index of the current mode (0 auto, 1 hand, 2 clock), kept in step by each direct set so
		 * that "click" advances from it.
		 */
		private int click;
		private DeviceItemThread reSend;
		private VentilationDevice device;

		public DeviceMode(VentilationDevice device) {
			this.device = device;
			reSend=new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}

		@Override
		public String getItemName() {
			return "Mode";
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {
			boolean isSetOk=false;
			Log.v("zxf",device.getState("Name")+"DeviceMode.setState:"+Value);
			if ("auto".equals(Value)) {
				device.sendToZigbee("30", "03", "00");
				state = "auto";
				click=0;
				isSetOk=true;
			} else if ("hand".equals(Value)) {
				device.sendToZigbee("30", "03", "01");
				click=1;
				state = "hand";
				isSetOk=true;
			} else if ("clock".equals(Value)) {
				device.sendToZigbee("30", "03", "02");
				state = "clock";
				click=2;
				isSetOk=true;
			} else if ("click".equals(Value)) {
				// Cycles to the next mode: from clock, click 2 becomes 3 % 3 = 0 and auto is sent.
				// Replies from the device do not update click, so the cycle follows what was last
				// set here.
				click++;
				click = click%3;
				isSetOk=true;
				switch (click) {
				case 0:
					device.sendToZigbee("30", "03", "00");
					state = "auto";
					break;
				case 1:
					device.sendToZigbee("30", "03", "01");
					state = "hand";
					break;
				case 2:
					device.sendToZigbee("30", "03", "02");
					state = "clock";
					break;

				default:
					break;
				}
			}
			// Unrecognised values leave isSetOk false, so nothing is sent and no resend thread is
			// started.
			if(!reSend.isRunning&&isSetOk){
				reSend=new DeviceItemThread(this);
				reSend.start();
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("30", "03", "");
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe=true;
			if(Cmd.startsWith("b05009308300")){
				state="auto";
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			else if(Cmd.startsWith("b05009308301")){
				state="hand";
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			else if(Cmd.startsWith("b05009308302")){
				state="clock";
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			else{
				isCmdForMe=false;
			}
			return isCmdForMe;
		}

	}

	private class DeviceWindSpeed implements DeviceItem {

		private String state="低";
		private int click;
		private DeviceItemThread reSend;
		private VentilationDevice device;
		public DeviceWindSpeed(VentilationDevice device){
			
			this.device=device;
			reSend=new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}
		@Override
		public String getItemName() {
			return "WindSpeed";
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {
			boolean isSetOk=false;
			// Speed changes are dropped while the OnOff item's current state reads "关机".
			if (!device.getState("OnOff").equals("关机")) {
				Log.v("zxf",device.getState("Name")+"DeviceMode.setState:"+Value);
				if ("停止".equals(Value)) {
					device.sendToZigbee("30", "04", "00");
					state = "停止";
					click=0;
					isSetOk=true;
				} else if ("高".equals(Value)) {
					device.sendToZigbee("30", "04", "01");
					click=1;
					state = "高";
					isSetOk=true;
				} else if ("中".equals(Value)) {
					device.sendToZigbee("30", "04", "02");
					state = "中";
					click=2;
					isSetOk=true;
				} else if ("低".equals(Value)) {
					device.sendToZigbee("30", "04", "03");
					state = "低";
					click=3;
					isSetOk=true;
				} else if ("click".equals(Value)) {
					// Four-step cycle: 0 stop, 1 high, 2 medium, 3 low. From low, 3 + 1 = 4 and 4
					// % 4 = 0, which gives stop.
					click++;
					click = click % 4;
					isSetOk=true;
					switch (click) {
					case 0:
						device.sendToZigbee("30", "04", "00");
						state="停止";
						break;
					case 1:
						device.sendToZigbee("30", "04", "01");
						state="高";
						break;
					case 2:
						device.sendToZigbee("30", "04", "02");
						state="中";
						break;
					case 3:
						device.sendToZigbee("30", "04", "03");
						state="低";
						break;

					default:
						break;
					}
				}
				if(!reSend.isRunning&&isSetOk){
					reSend=new DeviceItemThread(this);
					reSend.start();
				}
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("30", "04", "");
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe=true;
			if(Cmd.startsWith("b05009308400")){
				state="停止";
				Log.v("zxf","收到制冷反馈指令");
				if(reSend.isRunning){
					reSend.interrupt();
				}
			}
			else if(Cmd.startsWith("b05009308401")){
				state="高";
				Log.v("zxf","收到制热反馈指令");
				if(reSend.isRunning){
					reSend.interrupt();
				}
			}
			else if(Cmd.startsWith("b05009308402")){
				state="中";
				Log.v("zxf","收到通风反馈指令");
				if(reSend.isRunning){
					reSend.interrupt();
				}
			}
			else if(Cmd.startsWith("b05009308403")){
				state="低";
				Log.v("zxf","收到除湿反馈指令");
				if(reSend.isRunning){
					reSend.interrupt();
				}
			}
			else{
				isCmdForMe=false;
			}
			return isCmdForMe;
		}

	}

	private class DeviceRoomTemp implements DeviceItem {
		private VentilationDevice device;
		private String state = "24";
		/**
		 * Polls the room temperature every 30 s for the life of the process. These polls also keep
		 * lastSendCmdDate moving for the offline check.
		 */
		private Thread getRoomTemp=new Thread(){
			public void run(){
				while(true){
					refresh();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		public DeviceRoomTemp(VentilationDevice device) {
			this.device=device;
			getRoomTemp.start();
		}

		@Override
		public String getItemName() {
			return "RoomTemp";
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {
			
			
		}

		@Override
		public void refresh() {
			device.sendToZigbee("30", "08", "00");
			Log.v("zxf",DeviceBean.getDeviceName()+"查询室内温度");
		}

		@Override
		public String getState() {
			
			return state;
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe = false;
			if (Cmd.startsWith("b0500a308800")) {
				isCmdForMe = true;
				// Characters 12 and 13 hold one hex byte, decoded as an unsigned value from 0 to
				// 255; for example, "1a" gives 26 and state "26".
				int temp = Integer.parseInt(Cmd.substring(12, 14), 16);
				state = "" + temp;
				SendMsgClient.getInstance().sendVentilation(device);
			}
			return isCmdForMe;
		}


	}

	private class DeviceVoc implements DeviceItem {
		private VentilationDevice device;
		private String state = "";
		private DeviceItemThread reSend;
		public DeviceVoc(VentilationDevice device) {
			this.device=device;
			reSend=new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}

		@Override
		public String getItemName() {
			return null;
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {

		}

		@Override
		public void refresh() {
			// Uses the same command 08 as room temperature, but with data 02. The reply prefix
			// ending in 02 tells the two apart.
			device.sendToZigbee("30", "08", "02");
		}

		@Override
		public String getState() {
			
			return state;
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe=false;
			if(Cmd.startsWith("b0500a308802")){
				isCmdForMe=true;
				int temp = Integer.parseInt(Cmd.substring(12, 14), 16);
				state = "" + temp;
				SendMsgClient.getInstance().sendVentilation(device);
				if(reSend.isRunning){
					reSend.quit();
				}
				Log.v("zxf",device.getState("Name")+"voc传感器"+state);
			}
			return isCmdForMe;
		}

	}

	/**
	 * Clock item: setState ignores its argument and sends the current local time. A reply is
	 * recognised only by 3081 at characters 6 to 9.
	 */
	private class DeviceDate implements DeviceItem {
		private VentilationDevice device;
		private DeviceItemThread reSend;
		public DeviceDate(VentilationDevice device) {
			this.device=device;
			reSend=new DeviceItemThread(this,new Random().nextInt(10000),100000,false);
			// Set before start() so that the thread begins with this retry limit.
			reSend.MaxRetryTime=10;
			reSend.start();
		}

		@Override
		public String getItemName() {
			return "Date";
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String Value) {
			String datetime = "";
			// Builds the payload field by field: the year as four hex digits, then month, day,
			// hour, minute and second as two each. For example, hour 13 becomes "0d".
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH mm ss");
			String[] strs = formatter.format(new java.sql.Date(System
					.currentTimeMillis())).split(" ");
			for (int n = 0; n < strs.length; n++) {
				if (n == 0) {
					datetime += String.format("%04x",
							Integer.parseInt(strs[n]));
				} else {
					datetime += String.format("%02x",
							Integer.parseInt(strs[n]));
				}
			}
			Calendar c = Calendar.getInstance();
			// Calendar counts Sunday as 1, so this sends 0 for Sunday up to 6 for Saturday, taken
			// in the default zone, as the fields above are.
			datetime += String.format("%02x", (c.get(Calendar.DAY_OF_WEEK) - 1));
			device.sendToZigbee("30", "01", datetime);
		}

		@Override
		public void refresh() {

		}

		@Override
		public String getState() {
			return null;
		}

		@Override
		public boolean parsingCmd(String Cmd) {
			boolean isCmdForMe=false;
			// Checks characters 6 to 9; parsingCmd has already required at least 14 characters.
			if("3081".equals(Cmd.substring(6, 10))){
				isCmdForMe=true;
				if(reSend.isRunning){
					reSend.quit();
				}
			}
			return isCmdForMe;
		}

	}

}
