package com.galdaro.gateway.bean;

/**
 * A device with its last signal reading, for the signal list. signal_intensity 0 means no
 * reading.
 */
public class DevicesignalBean {
	public DeviceBean device;
	private int signal_intensity;// 信号强度
	private String softversion;// 软件版本
	private String roomname;// 房间名称

	public int getSignal_intensity() {
		return signal_intensity;
	}

	public void setSignal_intensity(int signal_intensity) {
		this.signal_intensity = signal_intensity;
	}

	public String getSoftversion() {
		return softversion;
	}

	public void setSoftversion(String softversion) {
		this.softversion = softversion;
	}

	public String getRoomname() {
		return roomname;
	}

	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}
}
