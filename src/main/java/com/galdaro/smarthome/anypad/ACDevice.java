/*
 * Models one Zigbee air conditioner as a map of named items, such as power, mode, fan speed and
 * temperatures, through which setState and getState route calls by item name. Every outgoing
 * command passes through sendToZigbee, which forwards to the owning DeviceGroup with the device's
 * addresses and records the send time. Incoming frames enter parsingCmd, which checks the address
 * field and offers the frame to each item until one claims it by its hex prefix. A background
 * checker compares the last send and receive times every 30 seconds and notifies the group when
 * the device goes offline or comes back. Several items start their own threads when they are
 * built, so constructing an ACDevice starts traffic at once.
 */
package com.galdaro.smarthome.anypad;

import android.util.Log;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class ACDevice implements Device{
	
	/**
	 * Both timestamps are mutable java.sql.Date objects updated in place with setTime and read
	 * from the checker thread. Starting both at the same instant makes the difference zero, so a
	 * new device starts online.
	 */
	public Date lastSendCmdDate = new Date(System.currentTimeMillis());
	public Date lastGetCmdDate = new Date(System.currentTimeMillis());
	public boolean isOffline = false;
	/**
	 * Offline means the last send is more than 120000 ms after the last receive, so a device only
	 * goes offline while commands keep going out unanswered. Example: last send at 200 s and last
	 * receive at 50 s gives 150000 ms, which is offline. A reply newer than the last send makes
	 * the difference negative, which is online. The group is notified only when isOffline changes,
	 * not on every pass.
	 */
	private Thread checkThread =new Thread(){
		@Override
		public void run() {
			while(true){
				long times = lastSendCmdDate.getTime()-lastGetCmdDate.getTime();
				// Inside this anonymous Thread, getState() with no arguments resolves to
				// Thread.getState(), so the log shows the checker's own thread state.
				Log.v("zxf", getState()+"时间差"+times);
				if(times > 120000){ // 2分钟
					if(!isOffline){
						belongToGroup.notification(acDeviceBean.getDevType());
					}
					isOffline = true;
				}else{
					if(isOffline){
						belongToGroup.notification(acDeviceBean.getDevType());
					}
					isOffline = false;
				}
				// parsingCmd interrupts this sleep when a reply arrives while offline. Recovery is
				// then reported on the next pass rather than up to 30 seconds later, and the empty
				// catch lets the loop go on.
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					
				}
			}
		}
	};
	
	public DeviceBean acDeviceBean;
	public  DeviceGroup belongToGroup;
	/**
	 * Keys must match the names the items return from getItemName, since setState and getState
	 * look items up by these strings.
	 */
	private HashMap<String ,DeviceItem> itemGroup;

	public ACDevice (DeviceBean devicebean,DeviceGroup dg){
		acDeviceBean = devicebean;
		belongToGroup = dg;
		itemGroup = new HashMap<String, DeviceItem>();
		// Items are built only after acDeviceBean and belongToGroup are set, because the
		// room-temperature item starts a thread in its constructor that sends its first query at
		// once.
		itemGroup.put("Name", new ACDeviceName(this));
		itemGroup.put("OnOff", new ACDeviceOnOff(this));
		itemGroup.put("Date", new DeviceDate(this));
		itemGroup.put("Mode", new ACDeviceMode(this));
		itemGroup.put("Speed", new ACDeviceSpeed (this));
		itemGroup.put("SetTemp", new ACDeviceSetTemp(this));
		itemGroup.put("TempAdj", new ACDeviceTempAdj(this));
		itemGroup.put("RoomTemp", new ACDeviceRoomTemp(this));
		
		// The checker starts last because its loop dereferences belongToGroup and acDeviceBean.
		checkThread.start();
	}
	@Override
	public void setState(String itemname, String value) {
		// An unknown item name is ignored here, and getState returns null for it.
		DeviceItem dItem = itemGroup.get(itemname);
		if(dItem != null){
			dItem.setState(value);
		}
	}
	@Override
	public String getState(String itemname) {
		DeviceItem dItem = itemGroup.get(itemname);
		if(dItem != null){
			return dItem.getState();
		}
		return null;
	}
	
	public void sendToZigbee(String cmd1, String cmd2, String data) {
		belongToGroup.sendToZigbee(acDeviceBean.getThinId(), acDeviceBean.getDeviceAdress(), cmd1, cmd2, data);
		// This is the only place lastSendCmdDate moves, so a command from any item counts toward
		// the offline check.
		lastSendCmdDate.setTime(System.currentTimeMillis());
	}
	
	@Override
	public DevTypeEnum getDevType() {
		return acDeviceBean.getDevType();
	}
	@Override
	public boolean isDeviceOffline() {
		return isOffline;
	}
	@Override
	public boolean parsingCmd(String cmd) {
		try{
		// The 4-character address sits 14 to 10 characters before the end of the frame; for a
		// 30-character frame that is characters 16 to 19. A frame under 14 characters or a null
		// frame throws and is refused by the catch.
		String addr = cmd.substring(cmd.length()-14, cmd.length()-10);
			// Only a frame with this device's own address refreshes lastGetCmdDate. A frame
			// addressed ffff goes on to the items without touching the timestamps, and any other
			// address is refused.
			if(addr.equals(acDeviceBean.getDeviceAdress())){
				
				lastGetCmdDate.setTime(System.currentTimeMillis());
				if(isOffline)
					checkThread.interrupt();
			}else if(!addr.equals("ffff")){
				return false;
			}
		}catch(Exception e){
			return false;
		}
		
		// Items are tried in HashMap order, which is unspecified, and the first one to return true
		// ends the search, so item prefixes must not overlap. Exceptions thrown by item parsers
		// are not caught here.
		Iterator<Map.Entry<String, DeviceItem>> iter = itemGroup.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<String, DeviceItem> entry = iter.next();
		    DeviceItem tmpItem = entry.getValue();
		    boolean isMyCmd = tmpItem.parsingCmd(cmd);
		    if(isMyCmd)
		    	return true;
		    	
		}
		return false;
	}
	
	/**
	 * Read-only item: the name comes straight from the DeviceBean, and this item never claims a
	 * frame.
	 */
	private class ACDeviceName implements DeviceItem{
		private ACDevice  acDevice;
		
		
		public ACDeviceName (ACDevice acd){
			acDevice = acd;
		}
		@Override
		public void setState(String value) {//设备只读
		}

		@Override
		public void refresh() {
			
		}

		@Override
		public String getState() {
			return acDevice.acDeviceBean.getDeviceName();
		}

		@Override
		public boolean parsingCmd(String cmd) {
			return false;
		}

		@Override
		public Device getItemDevice() {
			return acDevice;
		}

		@Override
		public String getItemName() {
			return "Name";
		}
	}
	
	private class ACDeviceOnOff implements DeviceItem{
		private String state;
		private ACDevice device;
		/**
		 * The power, speed, mode, date and set-temperature items each keep one DeviceItemThread. A
		 * matching feedback frame stops it, and a replacement is built only when the current
		 * thread reports isRunning false.
		 */
		private DeviceItemThread reSend ;
		
		
		public ACDeviceOnOff(ACDevice acd){
			state = "开机";
			device = acd;
			reSend = new DeviceItemThread(this, new Random().nextInt(3000),1500,true);
			reSend.start();
		}
		
		@Override
		public Device getItemDevice() {
			return device;
		}
		
		@Override
		public void setState(String value) {
			// The state changes before any reply arrives, and parsingCmd later overwrites it with
			// what the unit reports. Values other than 开机 and 关机 send nothing.
			if("开机".equals(value)){
				device.sendToZigbee("2d", "02", "01");
				state = "开机";
				if(!reSend.isRunning){
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}else if("关机".equals(value)){
				device.sendToZigbee("2d", "02", "00");
				state = "关机";
				if(!reSend.isRunning){
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}
		}

		@Override
		public void refresh() {
			Log.v("zxf", device.getState("Name")+"查询模式"+state);
			// Empty data turns the 2d 02 command into a status query.
			device.sendToZigbee("2d", "02", "");
			if(!reSend.isRunning){
				reSend = new DeviceItemThread(this, new Random().nextInt(10000),10000, true);
				reSend.start();
			}
		}

		@Override
		public String getState() {
			// While offline this returns an empty string. Speed and Mode setState still send,
			// since the value is not 关机, while their refresh skips polling, since it is not 开机.
			if(device.isOffline){
				return "";
			}else{
				return state;
			}
			
			
		}
		
		@Override
		public boolean parsingCmd(String cmd) {
			// Reply prefixes carry 82 where requests send 02, and the last byte 00, 01 or 02 means
			// off, on or standby. Standby can only come from the unit.
			if(cmd.startsWith("b050092d8200")){ // 空调关机反馈
				state = "关机";
				if(reSend.isRunning)
					reSend.interrupt();
				Log.v("zxf", device.getState("Name")+"收到关机");
				return true;
			}else if(cmd.startsWith("b050092d8201")){
				state = "开机";
				if(reSend.isRunning){
					reSend.interrupt();
				}
				Log.v("zxf", device.getState("Name")+"收到开机");
				return true;
			}else if(cmd.startsWith("b050092d8202")){
				state = "待机";
				if(reSend.isRunning){
					reSend.interrupt();
				}
				Log.v("zxf", device.getState("Name")+"收到待机");
				return true;
			}else{
				return false;
			}
		}

		

		@Override
		public String getItemName() {
			return "OnOff";
		}
	}
	private class ACDeviceSpeed implements DeviceItem{
		private ACDevice acDevice;
		private String state;
		private DeviceItemThread reSend ;
		private int clickTime = 0; 
		
		public ACDeviceSpeed(ACDevice acd){
			state = "高";
			acDevice = acd;
			reSend = new DeviceItemThread(this, new Random().nextInt(10000),100000,true);
			reSend.start();
		}
		
		@Override
		public void setState(String value) {
			boolean isSetOk = false;
			// Only 关机 blocks sending; standby or the offline empty string still send. When powered
			// off, the fan is shown as 停止 locally.
			if(acDevice.getState("OnOff").equals("关机")){
				state = "停止";
			}else{
				
				Log.v("zxf", acDevice.getState("Name")+"设置风速"+value);
				// 停止 sends nothing and leaves isSetOk false, so no resend thread starts.
				if(!"停止".equals(value)){
					
					if("高".equals(value)){
						acDevice.sendToZigbee("2d", "04", "01");
						state = "高";
						clickTime = 0;
						isSetOk = true;
					}else if ("中".equals(value)){
						acDevice.sendToZigbee("2d", "04", "02");
						state = "中";
						clickTime = 1;
						isSetOk = true;
					}else if ("低".equals(value)){
						acDevice.sendToZigbee("2d", "04", "03");
						state = "低";
						clickTime = 2;
						isSetOk = true;
					}else if ("自动".equals(value)){
						acDevice.sendToZigbee("2d", "04", "04");
						state = "自动";
						clickTime = 4;
						isSetOk = true;
					}else if("click".equals(value)){
						isSetOk = true;
						// The counter advances before the switch, and direct settings store 0, 1,
						// 2 or 4. After 低 (2), a click gives 3 and sends 04 (自动); after 自动 (4), a
						// click gives 5 % 4 = 1 and sends 02 (中).
						clickTime++;
						clickTime %= 4;
						switch(clickTime){
						case 0:
							acDevice.sendToZigbee("2d", "04", "03");
							state = "低";
							break;
						case 1:
							acDevice.sendToZigbee("2d", "04", "02");
							state = "中";
							break;
						case 2:
							acDevice.sendToZigbee("2d", "04", "01");
							state = "高";
							break;
						case 3:
							acDevice.sendToZigbee("2d", "04", "04");
							state = "自动";
							break;
							
						}
					}else{
						Log.v("zxf", "ACDeviceSpeed.setState:"+value);
					}
				}
				if(!reSend.isRunning && isSetOk){
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}
			
			
			
		}
		
		
		@Override
		public void refresh() {
			// Polling happens only while power reports 开机. In any other state a running resend
			// thread is interrupted.
			if("开机".equals(acDevice.getState("OnOff"))){
				Log.v("zxf", acDevice.getState("Name")+"查询风速"+state);
				acDevice.sendToZigbee("2d", "04", "");
				if(!reSend.isRunning){
					reSend = new DeviceItemThread(this, new Random().nextInt(10000),15000, true);
					reSend.start();
				}
			}else{
				if(reSend.isRunning ){
					reSend.interrupt();
				}
			}
			
		}
		
		@Override
		public String getState() {
			return state;
		}
		
		@Override
		public boolean parsingCmd(String cmd) {
			// Codes mirror setState: 01 high, 02 medium, 03 low and 04 auto. 00 (停止) can only come
			// from the unit.
			if(cmd.startsWith("b050092d8400")){ // 风机停止反馈
				if(reSend.isRunning)
					reSend.interrupt();
				state = "停止";
				Log.v("zxf", acDevice.getState("Name")+"收到风机停止反馈指令");
				return true;
			}else if(cmd.startsWith("b050092d8401")){
				state = "高";
				if(reSend.isRunning){
					reSend.interrupt();
				}
				Log.v("zxf", acDevice.getState("Name")+"收到风机高速反馈指令");
				return true;
			}else if(cmd.startsWith("b050092d8402")){
				state = "中";
				if(reSend.isRunning)
					reSend.interrupt();
				Log.v("zxf", acDevice.getState("Name")+"收到风机中反馈指令");
				return true;
			}else if(cmd.startsWith("b050092d8403")){
				state = "低";
				if(reSend.isRunning)
					reSend.interrupt();
				Log.v("zxf", acDevice.getState("Name")+"收到风机低反馈指令");
				return true;
			}else if(cmd.startsWith("b050092d8404")){
				state = "自动";
				if(reSend.isRunning)
					reSend.interrupt();
				Log.v("zxf", acDevice.getState("Name")+"收到风机auto反馈指令");
				return true;
			}else{
				return false;
			}
			
		}

		@Override
		public Device getItemDevice() {
			return acDevice;
		}
		@Override
		public String getItemName() {
			return "Speed";
		}

	}
	private class ACDeviceMode implements DeviceItem{
		private int click; //0 1 2 3 制冷 制热  通风  除湿
		private ACDevice acDevice;
		private String state;
		private DeviceItemThread reSend ;
		
		public ACDeviceMode (ACDevice acd){
			state = "制冷";
			acDevice = acd;
			reSend = new DeviceItemThread(this,new Random().nextInt(10000), 100000, true);
			reSend.start();
		}
		
		@Override
		public void setState(String value) {
			boolean isSetOk = false;
			// Mode accepts changes in every power state except 关机, and when off it leaves its
			// state alone, unlike Speed.
			if(!acDevice.getState("OnOff").equals("关机")){
				Log.v("zxf", acDevice.getState("Name")+"ACDeviceMode.setState:"+value);
				if("制冷".equals(value)){
					acDevice.sendToZigbee("2d", "03", "00");
					state = "制冷";
					click = 0;
					isSetOk = true;
				}else if ("制热".equals(value)){
					acDevice.sendToZigbee("2d", "03", "01");
					click = 1;
					state = "制热";
					isSetOk = true;
				}else if("通风".equals(value)){
					acDevice.sendToZigbee("2d", "03", "02");
					state = "通风";
					click = 2;
					isSetOk = true;
				}else if("除湿".equals(value)){
					acDevice.sendToZigbee("2d", "03", "03");
					state = "除湿";
					click = 3;
					isSetOk = true;
				}else if ("click".equals(value)){
					// Clicks cycle 制冷, 制热, 除湿, 通风, which differs from the direct-set numbers for
					// the last two. After 通风 sets click to 2, a click gives 3 and sends 02 (通风)
					// again; after 除湿 (3), a click wraps to 0 and sends 00 (制冷).
					click ++;
					click%=4;
					isSetOk = true;
					switch(click){
					case 0:{
						acDevice.sendToZigbee("2d", "03", "00");
						state = "制冷";
					}break;
					case 1:{
						acDevice.sendToZigbee("2d", "03", "01");
						state = "制热";
					}break;
					case 2:{
						acDevice.sendToZigbee("2d", "03", "03");
						state = "除湿";
					}break;
					case 3:{
						acDevice.sendToZigbee("2d", "03", "02");
						state = "通风";
					}break;
					}
				}
				if(!reSend.isRunning && isSetOk){
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}
			
		}
		
		@Override
		public void refresh() {
			if("开机".equals(acDevice.getState("OnOff"))){
				Log.v("zxf", acDevice.getState("Name")+"查询模式"+state);
				acDevice.sendToZigbee("2d", "03", "");
				if(!reSend.isRunning){
					reSend = new DeviceItemThread(this,new Random().nextInt(10000), 100000, true);
					reSend.start();
				}
			}else{
				if(reSend.isRunning ){
					reSend.interrupt();
				}
			}
			
		}
		
		@Override
		public String getState() {
			return state;
		}
		@Override
		public boolean parsingCmd(String cmd) {
			if(cmd.startsWith("b050092d8300")){ // 制冷反馈
				
				state = "制冷";
				Log.v("zxf", acDevice.getState("Name")+"收到制冷反馈指令");
				if(reSend.isRunning)
					reSend.interrupt();
				return true;
			}else if(cmd.startsWith("b050092d8301")){
				state = "制热";
				Log.v("zxf", acDevice.getState("Name")+"收到制热反馈指令");
				if(reSend.isRunning)
					reSend.interrupt();
				return true;
			}else if(cmd.startsWith("b050092d8302")){
				state = "通风";
				Log.v("zxf", acDevice.getState("Name")+"收到通风反馈指令");
				if(reSend.isRunning)
					reSend.interrupt();
				return true;
			}else if(cmd.startsWith("b050092d8303")){
				state = "除湿";
				Log.v("zxf", acDevice.getState("Name")+"收到除湿反馈指令");
				if(reSend.isRunning)
					reSend.interrupt();
				return true;
			}else{
				return false;
			}
		}
		@Override
		public Device getItemDevice() {
			return acDevice;
		}
		
		@Override
		public String getItemName() {
			return "Mode";
		}

	}
	private class DeviceDate implements DeviceItem{
		private ACDevice device;

		private DeviceItemThread reSend ;


		
		public DeviceDate(ACDevice acd){
			device = acd;
			// Unlike the other items' threads, this one takes false as its last argument and
			// MaxRetryTime 10; a 2d81 reply stops it with quit().
			reSend = new DeviceItemThread(this, new Random().nextInt(10000),100000,false);
			reSend.MaxRetryTime = 10;
			reSend.start();
		}

		@Override
		public void setState(String value) {
			// The value passed in is ignored, and the payload is always the current local time.
			// The year becomes 4 hex digits and month, day, hour, minute and second 2 each; for
			// example, hour 13 gives 0d and minute 45 gives 2d. With the weekday, the payload has
			// 16 hex digits.
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy MM dd HH mm ss");
			String[] strs = formatter.format(new Date(System.currentTimeMillis())).split( " ");
			String date = "";
			for(int n = 0; n < strs.length; n++){
				if(n == 0){
					date += String.format("%04x", Integer.parseInt(strs[n]));
				}else{
					date += String.format("%02x", Integer.parseInt(strs[n]));
				}
			}
			Calendar  c = Calendar.getInstance();
			// Calendar counts SUNDAY as 1, so subtracting 1 sends Sunday as "00" through Saturday
			// as "06". This field is taken in the default zone, as the fields above are.
			date+= String.format("%02x", c.get(Calendar.DAY_OF_WEEK)-1);
			device.sendToZigbee("2d", "01", date);
			
		}

		@Override
		public void refresh() {
			
			
		}

		@Override
		public String getState() {
			// The date item has no readable state, so getState("Date") returns null, just as an
			// unknown name does.
			return null;
		}
		
		@Override
		public boolean parsingCmd(String cmd) {
			boolean isMyCmd = false;
			// Matches on characters 6 to 9 only, not on a full prefix. A frame shorter than 10
			// characters throws, and the exception is not caught in ACDevice.parsingCmd.
			if("2d81".equals(cmd.substring(6, 10))){
				isMyCmd = true;
				if(reSend.isRunning)
					reSend.quit();
			}
			return isMyCmd;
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
	private class ACDeviceSetTemp implements DeviceItem{
		private int temperature;
		private ACDevice acDevice;
		private DeviceItemThread reSend ;
		public ACDeviceSetTemp (ACDevice acd){
			temperature = 25;
			acDevice = acd;
			reSend = new DeviceItemThread(this,new Random().nextInt(30000), 20000, true);
			reSend.start();
		}
		@Override
		public void setState(String value) {
			try{
				// The value is clamped to 5..35 before storing and sending: "40" becomes 35, sent
				// as 0023, and "3" becomes 5, sent as 0005. A non-number throws, is logged, and
				// leaves temperature and the device untouched. The log shows the value as given,
				// not the clamped one.
				int temp = Integer.parseInt(value);
				if(temp >35){
					temp = 35;
				}
				if(temp <5){
					temp = 5;
				}
				temperature = temp;
				Log.v("zxf", acDevice.getState("Name")+"设置温度"+value);
				acDevice.sendToZigbee("2d", "05", String.format("%04x", temp));
				if(!reSend.isRunning){
					
					reSend = new DeviceItemThread(this);
					Log.v("zxf", reSend.hashCode()+acDevice.getState("Name")+"新建设定温度反馈监视线程"+value);
					reSend.start();
				}
			}catch(Exception e){
				Log.v("zxf", acDevice.getState("Name")+"设置温度异常"+value);
			}
		}
		@Override
		public void refresh() {
			if("开机".equals(acDevice.getState("OnOff"))){
				Log.v("zxf", acDevice.getState("Name")+"查询设定温度");
				// This query sends data 00, not the empty string that the power, speed and mode
				// queries use.
				acDevice.sendToZigbee("2d", "05", "00");
				if(!reSend.isRunning){
					reSend = new DeviceItemThread(this, new Random().nextInt(30000),10000, true);
					reSend.start();
				}
			}else{
				if(reSend.isRunning )
					reSend.quit(); 
			}
		}

		@Override
		public String getState() {
			return temperature+"";
		}
		@Override
		public boolean parsingCmd(String cmd) {
			boolean isMyCmd = false;
			// This prefix carries 0a where the power, speed and mode replies carry 09. The value
			// is the hex pair at characters 12-13, so 19 gives 25. Non-hex characters throw a
			// NumberFormatException, which ACDevice.parsingCmd does not catch.
			if(cmd.startsWith("b0500a2d8500")){
				isMyCmd = true;
				int temp = Integer.parseInt(cmd.substring(12, 14),16);
				// If the running thread reports isReFresh, the reported value is adopted and the
				// thread ends. Otherwise only a reply equal to the requested temperature ends it,
				// and a different reply leaves the requested value shown. With no thread running,
				// the reply is adopted directly.
				if(reSend.isRunning){
					if(reSend.isReFresh){
						
						temperature = temp;
						Log.v("zxf", reSend.hashCode()+acDevice.getState("Name")+"取消反馈监视线程");
						reSend.quit();
					}else{
						if(temp == temperature){
							Log.v("zxf", reSend.hashCode()+acDevice.getState("Name")+"取消反馈监视线程");
							reSend.quit();
						}
						
					}
				}else{
					temperature = temp;
				}
				
				// This logs the stored value, which may still be the requested temperature rather
				// than the reported one.
				Log.v("zxf", acDevice.getState("Name")+"设定温度反馈"+temperature);
				
			}
			return isMyCmd;
		}

		@Override
		public Device getItemDevice() {
			return acDevice;
		}

		@Override
		public String getItemName() {
			return "SetTemp";
		}

	}
	/**
	 * Write-only item: setState clamps to 5..35 and sends two hex digits, so 20 gives 14. No
	 * feedback is parsed, so getState echoes the last value set or the default 25.
	 */
	private class ACDeviceTempAdj implements DeviceItem{
		private int temperature;
		private ACDevice acDevice;
		
		public ACDeviceTempAdj (ACDevice acd){
			temperature = 25;
			acDevice = acd;
		}
		@Override
		public void setState(String value) {
			try{
				int temp = Integer.parseInt(value);
				if(temp >35){
					temp = 35;
				}
				if(temp <5){
					temp = 5;
				}
				temperature = temp;
				acDevice.sendToZigbee("2d", "06", String.format("%02x", temp));
			}catch(Exception e){
				
			}
		}
		@Override
		public void refresh() {
			
		}
		@Override
		public String getState() {
			return new Integer(temperature).toString();
		}
		@Override
		public boolean parsingCmd(String cmd) {
			return false;
		}
		@Override
		public Device getItemDevice() {
			return acDevice;
		}

		@Override
		public String getItemName() {
			return "TempAdj";
		}

	}
	

	private class ACDeviceRoomTemp implements DeviceItem{
		private String state;
		private ACDevice acDevice;
		/**
		 * Polls room temperature every 30 seconds from construction onward, whatever the power or
		 * offline state. Each poll goes through sendToZigbee and keeps lastSendCmdDate moving,
		 * which is what lets the checker flag the device offline when replies stop. An interrupt
		 * only prints a trace, and the loop continues.
		 */
		private Thread getRoomTemp =new Thread(){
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
		public ACDeviceRoomTemp (ACDevice acd){
			state =  "24";
			acDevice = acd;
			getRoomTemp.start();
		}
		@Override
		public void setState(String value) {
			
		}
		@Override
		public void refresh() {
			acDevice.sendToZigbee("2d", "07", "00");
			Log.v("zxf", acDeviceBean.getDeviceName()+"查询室内温度");
		}
		@Override
		public String getState() {
			return state;
		}
		@Override
		public boolean parsingCmd(String cmd) {
			boolean isMyCmd = false;
			// The room temperature is an unsigned hex pair at characters 12-13, stored as decimal
			// text: 1a gives 26 and ff gives 255.
			if(cmd.startsWith("b0500a2d8700")){
				isMyCmd = true;
				int temp = Integer.parseInt(cmd.substring(12, 14),16);
				state = temp+"";
				Log.v("zxf", acDeviceBean.getDeviceName()+"反馈室内温度"+state);
			}
			return isMyCmd;
		}
		@Override
		public Device getItemDevice() {
			return acDevice;
		}
		@Override
		public String getItemName() {
			return "RoomTemp";
		}

	}
}
