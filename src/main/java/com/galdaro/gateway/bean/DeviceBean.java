package com.galdaro.gateway.bean;

import java.io.Serializable;

/**
 * One channel of a Zigbee device, as stored in the device table. devType holds the raw ctrl id
 * (the hex ctrl_id parsed as a number); getDevType_Int() and getDevType() derive from it.
 */
public class DeviceBean implements Serializable {

	private static final long serialVersionUID = -2750433185611473205L;
	private int device_id;
	private int thinId;// 细网关id
	private String deviceName;// 设备名称
	private String device_com;// 控制id(ctrl_id，十六进制)
	private String deviceAdress;// 短地址
	private String deviceIEAdress;// IEEE地址
	private String deviceNum;// 通道号
	private int devType;// 设备类型(ctrl_id的数值)
	private int room_id;// 房间id
	private String value;// 显示值
	private int state;// 状态
	private int enable;// 是否启用
	private int devPrivate;// 隐私/布防
	private int gangedEnableState;// 联动是否启用
	private int is_repair;
	private long comeTime;// 进入时间(秒)
	private long outTime;// 退出时间(秒)
	private String deviceAddTime;// 添加时间
	private String hardwareVersions;
	private String softwareVersions;
	private String treatyVersions;
	private String produteDate;
	private String key;
	private String info;
	private String ctrlType;// 控制方式，"zb"

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public int getThinId() {
		return thinId;
	}

	public void setThinId(int thinId) {
		this.thinId = thinId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevice_com() {
		return device_com;
	}

	public void setDevice_com(String device_com) {
		this.device_com = device_com;
	}

	public String getDeviceAdress() {
		return deviceAdress;
	}

	public void setDeviceAdress(String deviceAdress) {
		this.deviceAdress = deviceAdress;
	}

	public String getDeviceIEAdress() {
		return deviceIEAdress;
	}

	public void setDeviceIEAdress(String deviceIEAdress) {
		this.deviceIEAdress = deviceIEAdress;
	}

	public String getDeviceNum() {
		return deviceNum;
	}

	public void setDeviceNum(String deviceNum) {
		this.deviceNum = deviceNum;
	}

	/**
	 * Takes the raw ctrl id, e.g. Integer.valueOf("0d", 16).
	 */
	public void setDevType(int devType) {
		this.devType = devType;
	}

	/**
	 * The internal type number the screens switch on, derived from the ctrl id:
	 * 0 gateway (7f), 1 light (05-08), 2 curtain (09, 0a), 3 PIR (0d), 4 smoke (0f), 6 gas (10),
	 * 7 socket (0c), 8 IR partner (13), 9 one-key alarm (0e), 10 scene panel (0b), 11 dimmer
	 * (01-04), 12 temperature/humidity (16), 13 air quality (11), 14 wind/rain (15), 15 CO2 (12),
	 * 16 light sensor (14), 50 to 63 for ctrl ids 17 to 24 (ctrl id + 27: 50 PM2.5, 51 door,
	 * 63 formaldehyde), 0x40 single-wire dimmer (25-27), 0x41 single-wire light (28-2a), 0x42
	 * single-wire curtain (2b, 2c), 72 to 75 for ctrl ids 2d to 30 (HVAC). Any other ctrl id
	 * gives -1.
	 */
	public int getDevType_Int() {
		switch (devType) {
		case 0x7f:
			return 0;
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x04:
			return 11;
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
			return 1;
		case 0x09:
		case 0x0a:
			return 2;
		case 0x0b:
			return 10;
		case 0x0c:
			return 7;
		case 0x0d:
			return 3;
		case 0x0e:
			return 9;
		case 0x0f:
			return 4;
		case 0x10:
			return 6;
		case 0x11:
			return 13;
		case 0x12:
			return 15;
		case 0x13:
			return 8;
		case 0x14:
			return 16;
		case 0x15:
			return 14;
		case 0x16:
			return 12;
		case 0x25:
		case 0x26:
		case 0x27:
			return 0x40;
		case 0x28:
		case 0x29:
		case 0x2a:
			return 0x41;
		case 0x2b:
		case 0x2c:
			return 0x42;
		default:
			// 0x17..0x24 and 0x2d..0x30 follow one offset: 0x17 gives 50, 0x30 gives 75.
			if ((devType >= 0x17 && devType <= 0x24)
					|| (devType >= 0x2d && devType <= 0x30))
				return devType + 27;
			return -1;
		}
	}

	/**
	 * The device kind as a DevTypeEnum, derived from the ctrl id. Unknown ids give Other.
	 */
	public DevTypeEnum getDevType() {
		switch (devType) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x04:
			return DevTypeEnum.LightDimmable;
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
			return DevTypeEnum.LightGeneral;
		case 0x09:
		case 0x0a:
			return DevTypeEnum.Curtain;
		case 0x0b:
			return DevTypeEnum.Scene;
		case 0x0c:
			return DevTypeEnum.Switch;
		case 0x0d:
			return DevTypeEnum.SecurityInfrared;
		case 0x0e:
			return DevTypeEnum.SecurityOneKeyAlarm;
		case 0x0f:
			return DevTypeEnum.SecuritySmoke;
		case 0x10:
			return DevTypeEnum.SecurityGas;
		case 0x11:
			return DevTypeEnum.SensorKQZL;
		case 0x12:
			return DevTypeEnum.SensorEYHT;
		case 0x13:
			return DevTypeEnum.IRPartner;
		case 0x14:
			return DevTypeEnum.SensorGZ;
		case 0x15:
			return DevTypeEnum.Sensor;
		case 0x16:
			return DevTypeEnum.SensorWSD;
		case 0x17:
			return DevTypeEnum.SensorPM25;
		case 0x18:
			return DevTypeEnum.SecurityDoor;
		case 0x19:
			return DevTypeEnum.PA;
		case 0x1a:
			return DevTypeEnum.ThinGateway;
		case 0x1b:
			return DevTypeEnum.WiFiToZigbee;
		case 0x1c:
			return DevTypeEnum.LanToZigbee;
		case 0x1d:
			return DevTypeEnum.SensorSoundLightAlarm;
		case 0x1e:
			return DevTypeEnum.SensorFallDown;
		case 0x1f:
			return DevTypeEnum.SensorGlassBroken;
		case 0x20:
			return DevTypeEnum.SensorLiquidLeakage;
		case 0x21:
			return DevTypeEnum.HomeGPS;
		case 0x22:
			return DevTypeEnum.SensorGPS;
		case 0x23:
			return DevTypeEnum.GeneralZigbeeIO;
		case 0x24:
			return DevTypeEnum.SensorHcho;
		case 0x25:
		case 0x26:
		case 0x27:
			return DevTypeEnum.SINGLE_fire_LIGHT_VALUE;
		case 0x28:
		case 0x29:
		case 0x2a:
			return DevTypeEnum.SINGLE_fire_LIGHT;
		case 0x2b:
		case 0x2c:
			return DevTypeEnum.SINGLE_fire_BLIND;
		case 0x2d:
			return DevTypeEnum.AirConditioner;// 中央空调
		case 0x2e:
			return DevTypeEnum.ElectricHeat;// 地暖
		case 0x2f:
			return DevTypeEnum.WaterHeat;// 水暖
		case 0x30:
			return DevTypeEnum.Ventilation;// 新风
		default:
			return DevTypeEnum.Other;
		}
	}

	public int getRoom_id() {
		return room_id;
	}

	public void setRoom_id(int room_id) {
		this.room_id = room_id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isEnable() {
		return enable == 1;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getDevPrivate() {
		return devPrivate;
	}

	public void setDevPrivate(int devPrivate) {
		this.devPrivate = devPrivate;
	}

	public boolean getGangedEnableState() {
		return gangedEnableState == 1;
	}

	public void setGangedEnableState(int gangedEnableState) {
		this.gangedEnableState = gangedEnableState;
	}

	public int getIs_repair() {
		return is_repair;
	}

	public void setIs_repair(int is_repair) {
		this.is_repair = is_repair;
	}

	public long getComeTime() {
		return comeTime;
	}

	public void setComeTime(long comeTime) {
		this.comeTime = comeTime;
	}

	public long getOutTime() {
		return outTime;
	}

	public void setOutTime(long outTime) {
		this.outTime = outTime;
	}

	public String getDeviceAddTime() {
		return deviceAddTime;
	}

	public void setDeviceAddTime(String deviceAddTime) {
		this.deviceAddTime = deviceAddTime;
	}

	public String getHardwareVersions() {
		return hardwareVersions;
	}

	public void setHardwareVersions(String hardwareVersions) {
		this.hardwareVersions = hardwareVersions;
	}

	public String getSoftwareVersions() {
		return softwareVersions;
	}

	public void setSoftwareVersions(String softwareVersions) {
		this.softwareVersions = softwareVersions;
	}

	public String getTreatyVersions() {
		return treatyVersions;
	}

	public void setTreatyVersions(String treatyVersions) {
		this.treatyVersions = treatyVersions;
	}

	public String getProduteDate() {
		return produteDate;
	}

	public void setProduteDate(String produteDate) {
		this.produteDate = produteDate;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getCtrlType() {
		return ctrlType;
	}

	public void setCtrlType(String ctrlType) {
		this.ctrlType = ctrlType;
	}

	/**
	 * The name, so spinners and ArrayAdapters show it.
	 */
	@Override
	public String toString() {
		return deviceName;
	}
}
