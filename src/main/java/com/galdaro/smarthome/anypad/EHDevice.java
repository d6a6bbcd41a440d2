/*
 * Models an electric-heating unit reached over ZigBee as a set of named items, each of which
 * builds its outgoing commands through sendToZigbee and recognises its own reply frames. Incoming
 * frames enter through parsingCmd, which filters them by address and offers each one to the items
 * until one claims it. setState and getState route by item key, so callers pass keys such as
 * "SetTempIn" or "OnOff". Item constructors start resend or polling threads, and checkThread
 * compares the shared send and receive timestamps to switch isOffline and notify the owning group.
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
import java.util.TimeZone;

/**
 * 电热模块
 */
public class EHDevice implements Device {

	/**
	 * Keyed by the same strings each item returns from getItemName; setState, getState and
	 * parsingCmd all read this map, which is filled once in the constructor.
	 */
	private HashMap<String, DeviceItem> itemGroup;
	/**
	 * 所属的设备组
	 */
	public DeviceGroup belongToGroup;
	/**
	 * 设备信息
	 */
	public DeviceBean DeviceBean;
	/**
	 * 上次发数据时间
	 */
	public Date lastSendCmdDate = new Date(System.currentTimeMillis());
	/**
	 * 上次发收到返回时间
	 */
	public Date lastGetCmdDate = new Date(System.currentTimeMillis());
	/**
	 * 设备离线
	 * 
	 */
	public boolean isOffline = false;

	/**
	 * DeviceBean and belongToGroup are assigned before any item is built, because item
	 * constructors start threads that may call sendToZigbee, and sendToZigbee reads both fields.
	 */
	public EHDevice(DeviceBean DeviceBean, DeviceGroup belongToGroup) {
		super();
		this.DeviceBean = DeviceBean;
		this.belongToGroup = belongToGroup;
		this.itemGroup = new HashMap<String, DeviceItem>();
		// 初始化设备项目
		itemGroup.put("Name", new DeviceName(this));
		itemGroup.put("Date", new DeviceDate(this));
		itemGroup.put("OnOff", new DeviceOnOff(this));
		itemGroup.put("Relay", new DeviceRelay(this));
		itemGroup.put("SetTempIn", new DeviceSetTempIn(this));
		itemGroup.put("SetTempOut", new DeviceSetTempOut(this));
		itemGroup.put("RoomTemp", new DeviceRoomTemp(this));
		itemGroup.put("FloorTemp", new DeviceFloorTemp(this));
		// checkThread is already non-null here, because field initializers run before the
		// constructor body even though the field is declared further down.
		checkThread.start();
	}

	// 设备状态ITEM
	private class DeviceName implements DeviceItem {
		/**
		 * The Name item only reports the device name from DeviceBean; it sends nothing and never
		 * claims a frame.
		 */
		private EHDevice device;

		public DeviceName(EHDevice device) {
			super();
			this.device = device;
		}

		@Override
		public void setState(String value) {

		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void refresh() {
		}

		@Override
		public String getState() {
			return device.DeviceBean.getDeviceName();
		}

		@Override
		public boolean parsingCmd(String cmds) {
			return false;
		}

		public String getItemName() {
			return "Name";
		}
	}

	// 日期时间ITEM
	private class DeviceDate implements DeviceItem {
		private EHDevice device;

		private DeviceItemThread reSend;

		public DeviceDate(EHDevice device) {
			super();
			this.device = device;
			reSend = new DeviceItemThread(this, new Random().nextInt(10000),
					10000, false);
			// The retry cap of 10 is set only for this item; the other items keep whatever default
			// DeviceItemThread has.
			reSend.MaxRetryTime = 10;
			reSend.start();
		}

		/**
		 * The value argument is ignored and the payload is always the current clock. Each field of
		 * the pattern is parsed back as decimal and written in hex, the year as four digits and
		 * the rest as two. For example, an hour of 13 gives 0d and 45 seconds gives 2d, so with
		 * the weekday byte the payload is 16 hex characters.
		 */
		@Override
		public void setState(String value) {

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy MM dd HH mm ss");
			long now = System.currentTimeMillis();
			String dateString = formatter.format(new Date(now));
			String[] strs = dateString.split(" ");
			String date = "";
			for (int i = 0; i < strs.length; i++) {

				if (i == 0) {
					date = date
							+ String.format("%04x",
									Integer.parseInt(strs[i].toString()));
				} else {
					date = date
							+ String.format("%02x",
									Integer.parseInt(strs[i].toString()));
				}
			}

			// The weekday is taken from the same instant and time zone as the fields above.
			// Subtracting 1 maps Sunday..Saturday to 00..06.
			Calendar c = Calendar.getInstance();
			c.setTimeZone(formatter.getTimeZone());
			c.setTimeInMillis(now);
			date = date + String.format("%02x", c.get(Calendar.DAY_OF_WEEK) - 1);

			device.sendToZigbee("2e", "01", date);
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void refresh() {
			// 不适用
		}

		@Override
		public String getState() {
			// 不适用
			return null;
		}

		@Override
		public boolean parsingCmd(String cmds) {
			// This needs a frame of at least 10 characters. An exception thrown here is not caught
			// by EHDevice.parsingCmd.
			String head = cmds.substring(6, 10);
			// Only the four characters after the first six are compared, so any reply with 2e81
			// there stops the retry thread; the date itself is never read back.
			if ("2e81".equals(head)) {
				if (reSend.isRunning) {
					reSend.quit();
				}
				return true;
			} else {
				return false;
			}

		}

		public String getItemName() {
			return "Date";
		}
	}

	// 内置温度
	private class DeviceSetTempIn implements DeviceItem {
		private EHDevice device;
		/**
		 * Holds the last requested or reported set point, and starts at 25 until the device
		 * answers.
		 */
		private int temperature = 25;
		private DeviceItemThread reSend;

		public DeviceSetTempIn(EHDevice device) {
			super();
			this.device = device;
			reSend = new DeviceItemThread(this, new Random().nextInt(3000),
					1500, true);
			reSend.start();
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		/**
		 * Parses the value as decimal and clamps it to 5..35 before sending it as two hex digits.
		 * For example, "40" becomes 35 and is sent as 23, and "3" becomes 5 and is sent as 05. The
		 * field is updated before any reply arrives. A non-numeric or null value lands in the
		 * catch block, leaving temperature unchanged and sending nothing.
		 */
		@Override
		public void setState(String value) {
			try {
				int tmpTemp = Integer.parseInt(value);

				if (tmpTemp > 35) {
					tmpTemp = 35;
				}
				if (tmpTemp < 5) {
					tmpTemp = 5;
				}
				temperature = tmpTemp;
				device.sendToZigbee("2e", "0300",
						String.format("%02x", tmpTemp));
				// A retry thread is replaced only after the previous one has stopped, so repeated
				// calls made while waiting share one thread.
				if (!reSend.isRunning) {
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
				Log.v("zxf", device.getState("Name") + "设置内置温度" + value);
			} catch (Exception ex) {
				Log.v("zxf", device.getState("Name") + "设置内置温度异常" + value);
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2e", "03", "00");
		}

		@Override
		public String getState() {
			return "" + temperature;
		}

		/**
		 * Characters 12..13 hold the reported set point in hex, for example 1a gives 26. If the
		 * retry thread is running for a refresh, the report is adopted and the thread stops. If it
		 * is running for a write, it stops only when the report equals the requested value, so a
		 * different report keeps both the requested value and the retries. With no thread running,
		 * the report is adopted as is.
		 */
		@Override
		public boolean parsingCmd(String cmds) {
			if (cmds.startsWith("b0500a2e8300")) {
				int tmpTemperature = Integer
						.parseInt(cmds.substring(12, 14), 16);

				if (reSend.isRunning) {
					if (reSend.isReFresh) {
						temperature = tmpTemperature;
						Log.v("zxf", reSend.hashCode() + device.getState("Name")
								+ "取消反馈监视线程");
						reSend.quit();
					} else {
						if (tmpTemperature == temperature) {
							Log.v("zxf", reSend.hashCode()
									+ device.getState("Name") + "取消反馈监视线程");
							reSend.quit();
						}
					}
				} else {
					temperature = tmpTemperature;
				}
				Log.v("zxf", device.getState("Name") + "设定温度反馈" + temperature);
				return true;
			} else {
				return false;
			}
		}

		public String getItemName() {
			return "SetTempIn";
		}
	}

	// 外置温度
	private class DeviceSetTempOut implements DeviceItem {
		private EHDevice device;
		private int temperature = 25;
		private DeviceItemThread reSend;

		public DeviceSetTempOut(EHDevice device) {
			super();
			this.device = device;
			reSend = new DeviceItemThread(this, new Random().nextInt(3000),
					1500, true);
			reSend.start();
		}

		/**
		 * Uses the same clamp, hex payload and error handling as DeviceSetTempIn.setState, but
		 * with 0301 as the first field.
		 */
		@Override
		public void setState(String value) {
			try {
				int tmpTemp = Integer.parseInt(value);
				if (tmpTemp > 35) {
					tmpTemp = 35;
				}
				if (tmpTemp < 5) {
					tmpTemp = 5;
				}
				temperature = tmpTemp;
				device.sendToZigbee("2e", "0301",
						String.format("%02x", tmpTemp));
				if (!reSend.isRunning) {
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
				Log.v("zxf", device.getState("Name") + "设置外置温度" + value);
			} catch (Exception ex) {
				Log.v("zxf", device.getState("Name") + "设置外置温度异常" + value);
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2e", "03", "01");
		}

		@Override
		public String getState() {
			return "" + temperature;
		}

		/**
		 * Unlike DeviceSetTempIn, any matching report is adopted and stops the retry thread, even
		 * when it differs from the value just requested.
		 */
		@Override
		public boolean parsingCmd(String cmds) {
			if (cmds.startsWith("b0500a2e8301")) {
				int temp = Integer.parseInt(cmds.substring(12, 14), 16);
				temperature = temp;
				if (reSend.isRunning) {
					reSend.quit();
				}
				Log.v("zxf", device.getState("Name") + "收到设置外置温度反馈"
						+ temperature);
				return true;
			} else {
				return false;
			}
		}

		public Device getItemDevice() {
			return device;
		}

		public String getItemName() {
			return "SetTempOut";
		}
	}

	// 开关机
	private class DeviceOnOff implements DeviceItem {
		private EHDevice device;
		/**
		 * setState writes this before the device confirms, and parsingCmd overwrites it with
		 * whatever the device reports.
		 */
		private String state = "开机";
		private DeviceItemThread reSend;

		public DeviceOnOff(EHDevice device) {
			super();
			this.device = device;
			reSend = new DeviceItemThread(this, new Random().nextInt(3000),
					1500, true);
			reSend.start();
		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		/**
		 * Only the two literal strings 开机 and 关机 are acted on; any other value sends nothing and
		 * changes no state. The device can report 待机, but setState can never request it.
		 */
		@Override
		public void setState(String value) {
			if ("开机".equals(value)) {
				device.sendToZigbee("2e", "02", "01");
				state = "开机";
				if (!reSend.isRunning) {
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			} else if ("关机".equals(value)) {
				device.sendToZigbee("2e", "02", "00");
				state = "关机";
				if (!reSend.isRunning) {
					reSend = new DeviceItemThread(this);
					reSend.start();
				}
			}
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2e", "02", "");
		}

		@Override
		public String getState() {
			// While checkThread has the device marked offline, callers get an empty string instead
			// of the last known state.
			return device.isOffline ? "" : state;
		}

		@Override
		public boolean parsingCmd(String cmds) {
			// Each of the three prefixes sets its state and stops a running retry thread, whether
			// or not it matches what setState last requested.
			if (cmds.startsWith("b050092e8200")) {
				state = "关机";
				if (reSend.isRunning) {
					reSend.quit();
				}
				return true;
			} else if (cmds.startsWith("b050092e8201")) {
				state = "开机";
				if (reSend.isRunning) {
					reSend.quit();
				}
				return true;
			} else if (cmds.startsWith("b050092e8202")) {
				state = "待机";
				if (reSend.isRunning) {
					reSend.quit();
				}
				return true;
			} else {
				return false;
			}
		}

		public String getItemName() {
			return "OnOff";
		}
	}

	// 继电器
	private class DeviceRelay implements DeviceItem {
		private EHDevice device;
		private String state = "off";
		private DeviceItemThread reSend;

		public DeviceRelay(EHDevice device) {
			super();
			this.device = device;
			reSend = new DeviceItemThread(this, new Random().nextInt(3000),
					1500, true);
			reSend.start();
		}

		/**
		 * The relay cannot be written from here; its state changes only through parsingCmd.
		 */
		@Override
		public void setState(String value) {

		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		/**
		 * Each refresh sends a query, and if the previous retry thread has finished it starts a
		 * fresh one built the same way as in the constructor.
		 */
		@Override
		public void refresh() {
			device.sendToZigbee("2e", "07", "");
			if (!reSend.isRunning) {
				reSend = new DeviceItemThread(this, new Random().nextInt(3000),
						1500, true);
				reSend.start();
			}
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String cmds) {
			if (cmds.startsWith("b050092e8700")) {
				state = "off";
				Log.v("zxf", device.getState("Name") + "收到继电器关");
				if (reSend.isRunning) {
					reSend.quit();
				}
				return true;
			} else if (cmds.startsWith("b050092e8701")) {
				state = "on";
				Log.v("zxf", device.getState("Name") + "收到继电器开");
				if (reSend.isRunning) {
					reSend.quit();
				}
				return true;
			} else {
				return false;
			}
		}

		public String getItemName() {
			return "Relay";
		}
	}

	// 室内温度
	private class DeviceRoomTemp implements DeviceItem {
		private EHDevice device;
		/**
		 * Shown until the first reply arrives; after that it holds the decimal form of the
		 * reported byte.
		 */
		private String state = "24";
		/**
		 * Calls this item's refresh every 30 seconds with no exit condition; an interrupt only
		 * prints the stack trace and the loop continues.
		 */
		private Thread getRoomTemp = new Thread() {
			public void run() {
				while (true) {
					refresh();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		public DeviceRoomTemp(EHDevice device) {
			super();
			this.device = device;
			getRoomTemp.start();
		}

		@Override
		public void setState(String value) {

		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2e", "04", "00");
			Log.v("zxf", DeviceBean.getDeviceName() + "发送查询室内温度");
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String cmds) {
			// Characters 12..13 are parsed as hex, for example 18 gives 24, and stored as a
			// decimal string. Each reading is then passed on with the whole device through
			// SendMsgClient.sendElectricHeat.
			if (cmds.startsWith("b0500a2e8400")) {
				int temperature = Integer.parseInt(cmds.substring(12, 14), 16);
				state = "" + temperature;
				SendMsgClient.getInstance().sendElectricHeat(device);
				Log.v("zxf", DeviceBean.getDeviceName() + "反馈室内温度"
						+ state);
				return true;
			} else {
				return false;
			}
		}

		public String getItemName() {
			return "RoomTemp";
		}
	}

	// 地面温度
	private class DeviceFloorTemp implements DeviceItem {
		private EHDevice device;
		private String state = "30";
		/**
		 * Uses the same 30-second polling loop as DeviceRoomTemp, but this item's refresh sends 01
		 * instead of 00 as the third field.
		 */
		private Thread getRoomTemp = new Thread() {
			public void run() {
				while (true) {
					refresh();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		public DeviceFloorTemp(EHDevice device) {
			super();
			this.device = device;
			getRoomTemp.start();
		}

		@Override
		public void setState(String value) {

		}

		@Override
		public Device getItemDevice() {
			return device;
		}

		@Override
		public void refresh() {
			device.sendToZigbee("2e", "04", "01");
			Log.v("zxf", DeviceBean.getDeviceName() + "发送查询室内温度");
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public boolean parsingCmd(String cmds) {
			// Decodes and forwards the reading the same way as DeviceRoomTemp, but matches the
			// 8401 prefix.
			if (cmds.startsWith("b0500a2e8401")) {

				int temperature = Integer.parseInt(cmds.substring(12, 14), 16);
				state = "" + temperature;
				SendMsgClient.getInstance().sendElectricHeat(device);
				Log.v("zxf", DeviceBean.getDeviceName() + "反馈地面温度"
						+ state);
				return true;
			} else {
				return false;
			}
		}

		public String getItemName() {
			return "FloorTemp";
		}
	}

	/**
	 * 发送命令到ZigBee设备
	 */
	public void sendToZigbee(String SubCmd, String Cmd1, String Cmd2) {
		// Every outgoing command passes through here, so lastSendCmdDate tracks the latest send.
		// The Date is changed in place because checkThread reads the same instance.
		belongToGroup.sendToZigbee(DeviceBean.getThinId(),
				DeviceBean.getDeviceAdress(), SubCmd, Cmd1, Cmd2);
		lastSendCmdDate.setTime(System.currentTimeMillis());
	}

	/**
	 * Unknown keys are ignored without error.
	 */
	public void setState(String item_name, String value) {
		DeviceItem item = itemGroup.get(item_name);
		if (item != null) {
			item.setState(value);
		}
	}

	/**
	 * Returns null for an unknown key, and also for "Date", whose item always returns null.
	 */
	public String getState(String item_name) {
		DeviceItem item = itemGroup.get(item_name);
		if (item == null) {
			return null;
		} else {
			return item.getState();
		}
	}

	public DevTypeEnum getDevType() {
		return DeviceBean.getDevType();
	}

	/**
	 * The address is the four characters ending ten before the end, so a 30-character frame yields
	 * characters 16..19. A frame shorter than 14 characters throws inside the try and returns
	 * false. A frame with this device's address refreshes lastGetCmdDate and, if the device is
	 * offline, interrupts checkThread's sleep so the status is rechecked at once. The value ffff
	 * also passes, but it does not refresh the timestamp.
	 */
	public boolean parsingCmd(String _Cmd) {
		try {
			String tmpAdr = _Cmd.substring(_Cmd.length() - 14,
					_Cmd.length() - 10);
			if (tmpAdr.equals(DeviceBean.getDeviceAdress())) {
				lastGetCmdDate.setTime(System.currentTimeMillis());
				if (isOffline) {
					checkThread.interrupt();
				}
			} else if (!tmpAdr.equals("ffff")) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// Any frame that reaches this loop has at least 14 characters, enough for the items'
		// substring calls. HashMap order is unspecified, and the first item whose parsingCmd
		// returns true ends the search.
		Iterator<Map.Entry<String, DeviceItem>> iter = itemGroup.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DeviceItem> entry = iter.next();
			DeviceItem tmp_item = entry.getValue();
			boolean isMyCmd = tmp_item.parsingCmd(_Cmd);
			if (isMyCmd) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every 30 seconds, or sooner when interrupted, compares the two timestamps. If the last send
	 * is more than 120000 ms newer than the last reply, the device counts as offline. The group is
	 * notified only when the state changes. Both timestamps start equal, so the device goes
	 * offline only after sends, such as the temperature polls, keep going unanswered for over two
	 * minutes.
	 */
	private Thread checkThread = new Thread() {
		public void run() {
			while (true) {
				long _time_dif = lastSendCmdDate.getTime()
						- lastGetCmdDate.getTime();
				Log.v("zxf", "时间差" + _time_dif);
				if (_time_dif > 2 * 60 * 1000) {
					if (!isOffline) {
						belongToGroup.notification(DeviceBean.getDevType());
					}
					isOffline = true;
				} else {
					if (isOffline) {
						belongToGroup.notification(DeviceBean.getDevType());
					}
					isOffline = false;
				}
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
		}
	};

	@Override
	public boolean isDeviceOffline() {
		return isOffline;
	}
}
