package com.galdaro.smarthome.anypad;

import com.galdaro.gateway.bean.DevTypeEnum;

/**
 * This is the contract each device type meets: its type, keyed state values, command parsing, and
 * offline status.
 */
public interface Device {

	/**
	 * 设备的类型
	 */
	public abstract DevTypeEnum getDevType();

	/**
	 * 获取设备信息
	 */
	public abstract String getState(String state);

	/**
	 * 设置设备信息
	 * 
	 * @param key
	 *            ：具体信息名字
	 * @param state
	 *            ：具体信息信息
	 */
	public abstract void setState(String key, String state);

	/**
	 * 返回命令字符串的解析
	 * 
	 * @param cmd
	 *            :命令字符串
	 */
	public abstract boolean parsingCmd(String cmd);

	/**
	 * 返回当前设备是否离线
	 * 
	 * @return true为离线 false为在线
	 */
	public abstract boolean isDeviceOffline();
}
