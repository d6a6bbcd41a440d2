package com.galdaro.smarthome.anypad;

/**
 * 设备项目：设备的一项可读或可设的属性（开关、模式、温度……）
 */
public interface DeviceItem {

	/**
	 * 设置项目的值并发送给设备
	 */
	public abstract void setState(String value);

	/**
	 * 向设备查询项目的值
	 */
	public abstract void refresh();

	/**
	 * 项目当前的值
	 */
	public abstract String getState();

	/**
	 * 解析设备返回的命令，是本项目的命令返回true
	 */
	public abstract boolean parsingCmd(String cmd);

	/**
	 * 项目所属的设备
	 */
	public abstract Device getItemDevice();

	/**
	 * 项目名称
	 */
	public abstract String getItemName();
}
