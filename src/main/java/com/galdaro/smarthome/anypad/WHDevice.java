/*
 * Models one thermostat reached over a Zigbee link. The constructor registers seven named items in
 * a map, and the Device methods route reads, writes and incoming frames to them, either by name or
 * by offering the frame to each item in turn. Items send commands through sendToZigbee, which
 * forwards to the owning DeviceGroup and stamps the send time, while a frame addressed to this
 * device stamps the receive time. A background thread compares the two stamps every 30 seconds to
 * flip isOffline and notify the group on each change. Several items also start their own polling
 * or resend threads from their constructors.
 */
package com.galdaro.smarthome.anypad;

import android.util.Log;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.tcp.SendMsgClient;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

//智能暖通温控器虚拟设备
public class WHDevice implements Device
{
	/**
	 * 记录最后一次发送下行指令的时间
	 */
	public Date lastSendCmdDate = new Date(System.currentTimeMillis());
	/**
	 * 最后一次收取上行指令的时间
	 */
	public Date lastGetCmdDate = new Date(System.currentTimeMillis());
	/**
	 * 标识这个设备是否已经离线
	 */
	public boolean isOffline = false;
	
	/**
	 * Loops with no exit. If the last send is more than 120000 ms (two minutes) newer than the
	 * last matching reply, the device counts as offline; e.g. sent at 200 s with the last reply at
	 * 50 s gives 150000, so it goes offline. The group is notified only when isOffline changes, so
	 * repeated checks in the same state stay silent. A reply does not move lastSendCmdDate, so
	 * after a reply the difference is negative, which counts as online.
	 */
	private Thread checkThread = new Thread()
	{
		public void run()
		{
			while(true)
			{
				long longTime = lastSendCmdDate.getTime() - lastGetCmdDate.getTime();
				Log.v("zxf", "时间差" + longTime);
				if (longTime > 120000)
				{
					if (!isOffline)//防止反复的连接提示
					{
						belongToGroup.notification(DeviceBean.getDevType());
					}
					isOffline = true;
				}
				else
				{
					if(isOffline)//防止反复的连接提示
					{
						belongToGroup.notification(DeviceBean.getDevType());
					}
					isOffline = false;
				}
				try {
					// parsingCmd interrupts this sleep when a reply arrives while offline, so the
					// loop rechecks at once instead of waiting up to 30 s.
					Thread.sleep(30000);
				} catch (InterruptedException e) {}
			}
		}
	};

	/**
	 * 数据库中保存的这个设备的信息
	 */
	public DeviceBean DeviceBean;
	
	/**
	 * 保存与这个设备相关的设备项目
	 */
	private HashMap<String, DeviceItem> itemGroup = null;

	/**
	 * 创建一个新的设备，传入这个设备的数据库对象，并初始化这个设备的各个项目
	 * 
	 * @param devicebean
	 */
	public WHDevice(DeviceBean devicebean,DeviceGroup dg)
	{
		DeviceBean = devicebean;
		// Must be set before the items are built below, since their constructors start threads
		// that send through this group, and before checkThread starts, since that thread notifies
		// the group.
		belongToGroup = dg;
		
		// The keys are the item names that setState and getState look up; an unknown name is
		// ignored on write and yields null on read.
		itemGroup = new HashMap<String, DeviceItem>();
		itemGroup.put("Date", new DeviceDate(this));
		itemGroup.put("OnOff", new DeviceOnOff(this));
		itemGroup.put("Relay", new DeviceRelay(this));
		itemGroup.put("SetTempIn", new DeviceSetTempIn(this));
		itemGroup.put("SetTempOut", new DeviceSetTempOut(this));
		itemGroup.put("Name", new DeviceName(this));
		itemGroup.put("RoomTemp", new DeviceRoomTemp(this));
		
		checkThread.start();
	}

	@Override
	public void setState(String itemname, String value)
	{
		DeviceItem Ditem = itemGroup.get(itemname);
		if (Ditem != null)
		{
			Ditem.setState(value);
		}
	}

	@Override
	public String getState(String itemname)
	{
		DeviceItem Ditem = itemGroup.get(itemname);
		if (Ditem != null)
		{
			return Ditem.getState();
		}else
		{
			return null;
		}
	}
	
	public DeviceGroup belongToGroup;
	
	/**
	 * Each outgoing command carries the thin id and address from the bean. The send time recorded
	 * here is what checkThread measures the reply delay against.
	 */
	public void sendToZigbee(String cmd1,String cmd2,String data)
	{
		belongToGroup.sendToZigbee(DeviceBean.getThinId(), DeviceBean.getDeviceAdress(), cmd1, cmd2,data);
		lastSendCmdDate.setTime(System.currentTimeMillis());
	}

	@Override
	public DevTypeEnum getDevType()
	{
		return DeviceBean.getDevType();
	}
	
	@Override
	public boolean parsingCmd(String cmd)
	{
		boolean result = false;
		try
		{
			// Takes the four characters that end ten before the frame's end as the target address;
			// e.g. a 30-character frame gives characters 16 to 19. A frame shorter than 14
			// characters throws here and is rejected by the catch.
			String zigbee = cmd.substring(cmd.length() - 14,cmd.length() - 10);
			if(zigbee.equals(DeviceBean.getDeviceAdress()))
			{
				lastGetCmdDate.setTime(System.currentTimeMillis());
				if(isOffline)
				{
					checkThread.interrupt();
				}
			}
			else
			{				
				// A broadcast frame still goes to the items but does not refresh lastGetCmdDate,
				// so it cannot bring the device back online.
				if(zigbee.equals("ffff"))//截取广播
				{
					
				}
				else
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		// Offers the frame to each item until one claims it. The items test distinct command codes
		// at characters 6 to 9, so map order does not change which one matches. The address step
		// above already requires at least 14 characters, which keeps the items' substrings up to
		// index 14 in range.
		Iterator<Map.Entry<String, DeviceItem>> iter = itemGroup.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, DeviceItem> entry = iter.next();
			DeviceItem tmpItem = entry.getValue();
			if(tmpItem.parsingCmd(cmd))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isDeviceOffline() {
		return isOffline;
	}
	
	/**
	 * 日期时间同步
	 * 
	 */
	private class DeviceDate implements DeviceItem 
	{
		private WHDevice device;
		private DeviceItemThread reSend;
		
		public DeviceDate(WHDevice acd)
		{
			device = acd;
			reSend = new DeviceItemThread(this,new Random().nextInt(10000),10000,false);
			reSend.MaxRetryTime = 10;
			reSend.start();
		}

		@Override
		public void setState(String value)
		{
			// Ignores value and sends the current local time: the year as four hex digits, then
			// month, day, hour, minute and second as two hex digits each (e.g. month 12 becomes 0c
			// and second 45 becomes 2d), followed by the weekday byte.
			SimpleDateFormat formatter   =   new SimpleDateFormat   ("yyyy MM dd HH mm ss"); 
			String[] strs = formatter.format(new Date(System.currentTimeMillis())).split(" ");
			String date = "";
			for(int n = 0;n< strs.length;n++)
			{
				if(n == 0)
				{
					date += String.format("%04x",Integer.parseInt(strs[n]));
				}
				else
				{
					date += String.format("%02x",Integer.parseInt(strs[n]));
				}
			}
			java.util.Calendar c = java.util.Calendar.getInstance();  
	        // DAY_OF_WEEK runs 1 (Sunday) to 7, so the byte sent is 0 to 6, in the zone of the fields above.
	        date += String.format("%02x",(c.get(java.util.Calendar.DAY_OF_WEEK)-1));
			device.sendToZigbee("2f", "01",date);
		}

		@Override
		public void refresh() {
			
		}

		@Override
		public String getState() {
			return null;
		}

		@Override
		public boolean parsingCmd(String cmd) {
			// Matches only the command bytes at characters 6 to 9, not a full prefix, so any frame
			// carrying 2f81 there acknowledges the time sync and stops the resend thread.
			if("2f81".equals(cmd.substring(6,10)))
			{
				if(reSend.isRunning)
				{
					reSend.quit();
				}
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public String getItemName() {
			return "Date";
		}
		
	}
	
	/**
	 * 地热温度
	 * 
	 */
	private class DeviceFloorTemp implements DeviceItem 
	{
		/**
		 * Not registered in itemGroup; it sends through the EHDevice passed to its constructor.
		 */
		private EHDevice device;
		private String state = "30";
		
		private Thread getRoomTemp = new Thread()
		{
			public void run()
			{
				while(true)
				{
					refresh();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		public DeviceFloorTemp(EHDevice acd)
		{
			device = acd;
			getRoomTemp.start();
		}
		
		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String value) {}

		@Override
		public void refresh() {
			device.sendToZigbee("2f","04", "00");
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String cmd) {
			// Reads the hex byte at characters 12 and 13 as whole degrees, e.g. 1e gives 30.
			if(cmd.startsWith("b0500a2f8700"))
			{
				int temp = Integer.parseInt(cmd.substring(12,14),16);
				state = temp + "";
				// The name in this log comes from the enclosing WHDevice's bean, not from the
				// EHDevice passed in.
				Log.v("zxf",DeviceBean.getDeviceName() + "反馈室内温度" + state);
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public String getItemName() {
			return "FloorTemp";
		}
	}
	
	/**
	 * 设备名字（只读）
	 * 
	 */
	private class DeviceName implements DeviceItem 
	{
		private WHDevice device;
		
		public DeviceName(WHDevice acd)
		{
			device = acd;
		}
		
		@Override
		public void setState(String value) {}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void refresh() {}

		@Override
		public String getState() {
			return device.DeviceBean.getDeviceName();
		}

		@Override
		public boolean parsingCmd(String cmd) {
			return false;
		}

		@Override
		public String getItemName() {
			return "Name";
		}
		
	}
	
	/**
	 * 开关机信息
	 * 
	 */
	private class DeviceOnOff implements DeviceItem 
	{
		private WHDevice device;
		private String state = "开机";
		
		private DeviceItemThread reSend = new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
		
		public DeviceOnOff(WHDevice acd)
		{
			reSend.start();
			device = acd;
		}
		
		@Override
		public Device getItemDevice() {
			return device;
		}

		/**
		 * Only the on and off strings (开机, 关机) send a command, with data 01 or 00; any other value
		 * is ignored. The local state changes at once, before any reply, and a new resend thread
		 * is started only if none is running.
		 */
		@Override
		public void setState(String value) {
			if("开机".equals(value))
			{
				device.sendToZigbee("2f","02", "01");
				state = "开机";
				if(!reSend.isRunning)
				{
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}
			else if("关机".equals(value))
			{
				device.sendToZigbee("2f","02", "00");
				state = "关机";
				if(!reSend.isRunning)
				{
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2f","02", "");
		}
		
		@Override
		public String getState() {
			// While isOffline is set, reports an empty string instead of the last known state.
			return device.isOffline ? "" : state;
		}

		@Override
		public boolean parsingCmd(String cmd) {
			// The byte after 2f82 gives the power state: 00 is off, 01 is on, 02 is standby. Off
			// and on end the resend thread, while standby only interrupts it.
			if(cmd.startsWith("b050092f8200"))
			{
				state = "关机";
				if(reSend.isRunning)
				{
					reSend.quit();
				}
				Log.v("zxf",device.getState("Name") + "收到关机");
			}
			else if(cmd.startsWith("b050092f8201"))
			{
				state = "开机";
				if(reSend.isRunning)
				{
					reSend.quit();
				}
				Log.v("zxf",device.getState("Name") + "收到开机");
			}
			else if(cmd.startsWith("b050092f8202"))
			{
				state = "待机";
				if(reSend.isRunning)//为了循环发送
				{
					reSend.interrupt();
				}
				Log.v("zxf",device.getState("Name") + "收到待机");
			}
			else
			{
				return false;
			}
			return true;
		}

		@Override
		public String getItemName() {
			return "OnOff";
		}
	}
	
	/**
	 * 继电器开关
	 * 
	 */
	private class DeviceRelay implements DeviceItem 
	{
		private WHDevice device;
		private String state = "on";
		private DeviceItemThread reSend;
		
		public DeviceRelay(WHDevice acd)
		{
			device = acd;
			reSend = new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}

		/**
		 * Empty, so the relay can only be read; its state changes only through 2f87 replies.
		 */
		@Override
		public void setState(String value) {
			
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void refresh() {
			// Sends a query with empty data, then starts a new resend thread if the previous one
			// has ended.
			device.sendToZigbee("2f","07", "");
			if(!reSend.isRunning)//为了重新检测出现问题时
			{
				reSend = new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
				reSend.start();
			}
		}
		
		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String cmd) {
			// 00 after 2f87 means relay off and 01 means on; either reply ends the resend thread.
			if(cmd.startsWith("b050092f8700"))
			{
				state = "off";
				Log.v("zxf",device.getState("Name") + "收到继电器关");
				if(reSend.isRunning)
				{
					reSend.quit();
				}
			}
			else if(cmd.startsWith("b050092f8701"))
			{
				state = "on";
				Log.v("zxf",device.getState("Name") + "收到继电器开");
				if(reSend.isRunning)
				{
					reSend.quit();
				}
			}
			else
			{
				return false;
			}
			return true;
		}

		@Override
		public String getItemName() {
			return "Relay";
		}
	}
	
	/**
	 * 内置设定温度
	 * 
	 */
	private class DeviceSetTempIn implements DeviceItem 
	{
		private WHDevice device;
		private int temperature = 25;
		private DeviceItemThread reSend;
		
		public DeviceSetTempIn(WHDevice acd)
		{
			device = acd;
			reSend = new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}
		
		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String value) {
			try
			{
				// A non-number throws here and is only logged, so nothing is sent. The value is
				// clamped to 5..35, e.g. 40 becomes 35 and is sent as hex 23 with command 0300.
				int temp = Integer.parseInt(value);
				if(temp > 35)
				{
					temp = 35;
				}
				if(temp < 5)
				{
					temp = 5;
				}
				temperature = temp;
				device.sendToZigbee("2f","0300", String.format("%02x",temp));
				if(!reSend.isRunning)
				{
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
				Log.v("zxf",device.getState("Name") + "设置内置温度" + value);
			}
			catch(Exception ee)
			{
				Log.v("zxf",device.getState("Name") + "设置内置温度异常" + value);
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2f","03", "00");
		}

		@Override
		public String getState() {
			return temperature + "";
		}

		@Override
		public boolean parsingCmd(String cmd) {
			if(cmd.startsWith("b0500a2f8300"))
			{
				// Reads the hex byte at characters 12 and 13, e.g. 1a gives 26.
				int temp = Integer.parseInt(cmd.substring(12,14),16);
				if(reSend.isRunning)
				{
					// During a refresh run the device's value is adopted and the watch ends.
					// During a set run the watch ends only when the echo equals the requested
					// value, and a differing echo leaves the local value as requested.
					if(reSend.isReFresh)//如果是定时查询
					{
						temperature = temp;
						Log.v("zxf",reSend.hashCode() + device.getState("Name") + "取消反馈监视线程");
						reSend.quit();
					}
					else if(temp == temperature)
					{
						Log.v("zxf",reSend.hashCode() + device.getState("Name") + "取消反馈监视线程");
						reSend.quit();//值相等即结束监控
					}
				}
				else
				{
					// With no watch running, the reported value replaces the local one.
					temperature = temp;
				}
				Log.v("zxf",device.getState("Name") + "设定温度反馈" + temperature);
			}
			else
			{
				return false;
			}
			return true;
		}

		@Override
		public String getItemName() {
			return "SetTempIn";
		}
	}
	
	/**
	 * 外置设定温度
	 * 
	 */
	private class DeviceSetTempOut implements DeviceItem 
	{
		private WHDevice device;
		private int temperature = 25;
		private DeviceItemThread reSend;
		
		public DeviceSetTempOut(WHDevice acd)
		{
			device = acd;
			reSend = new DeviceItemThread(this,new Random().nextInt(3000),1500,true);
			reSend.start();
		}
		
		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String value) {
			try
			{
				// Same parse and 5..35 clamp as the built-in setpoint, but sent with command 0301;
				// e.g. 3 becomes 5 and is sent as 05.
				int temp = Integer.parseInt(value);
				if(temp > 35)
				{
					temp = 35;
				}
				if(temp < 5)
				{
					temp = 5;
				}
				temperature = temp;
				device.sendToZigbee("2f","0301", String.format("%02x",temp));
				if(!reSend.isRunning)
				{
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
				Log.v("zxf",device.getState("Name") + "设置外置温度" + value);
			}
			catch(Exception ee)
			{
				Log.v("zxf",device.getState("Name") + "设置外置温度异常" + value);
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2f","03", "01");
		}

		@Override
		public String getState() {
			return temperature + "";
		}

		@Override
		public boolean parsingCmd(String cmd) {
			if(cmd.startsWith("b0500a2f8301"))
			{
				int temp = Integer.parseInt(cmd.substring(12,14),16);
				// Unlike the built-in setpoint, any reply overwrites the local value, even while a
				// set is still being watched.
				temperature = temp;
				if(reSend.isRunning)
				{
					reSend.quit();
				}
				Log.v("zxf",device.getState("Name") + "收到设置外置温度反馈" + temperature);
			}
			else
			{
				return false;
			}
			return true;
		}

		@Override
		public String getItemName() {
			return "SetTempOut";
		}
	}
	
	/**
	 * 室内当前温度
	 * 
	 */
	private class DeviceRoomTemp implements DeviceItem 
	{
		private WHDevice device;
		private String state = "24";
		
		/**
		 * Polls the room temperature every 30 seconds with no exit; an interrupt only prints a
		 * stack trace, and the loop goes on.
		 */
		private Thread getRoomTemp = new Thread()
		{
			public void run()
			{
				while(true)
				{
					refresh();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		public DeviceRoomTemp(WHDevice acd)
		{
			device = acd;
			getRoomTemp.start();
		}
		
		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void setState(String value) {}

		@Override
		public void refresh() {
			device.sendToZigbee("2f","04", "00");
		}
		
		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String cmd) {
			if(cmd.startsWith("b0500a2f8400"))
			{
				// E.g. a reply byte of 18 gives 24 degrees.
				int temp = Integer.parseInt(cmd.substring(12,14),16);
				state = temp + "";
				// Each room temperature reply pushes the whole device to SendMsgClient, so the
				// 30-second poll also drives those updates.
				SendMsgClient.getInstance().sendWaterHeat(device);
			}
			else {
				return false;
			}
			return true;
		}

		@Override
		public String getItemName() {
			return "RoomTemp";
		}

	}

}
