/*
 * Serializable log record that ties a log text to a device id and a time, reached only through
 * plain getters and setters.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class LogInfoBean implements Serializable{
	private static final long serialVersionUID = 3583764330495054057L;
	private int log_id; //id
	private int device_id;//设备ID
	private String log;//日志信息
	/**
	 * Kept as a long and passed through unchanged; no unit or range check is applied here.
	 */
	private long log_time;//日志时间

	
	public int getLog_id() {
		return log_id;
	}

	public void setLog_id(int log_id) {
		this.log_id = log_id;
	}

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public long getLog_time() {
		return log_time;
	}

	public void setLog_time(long log_time) {
		this.log_time = log_time;
	}

	
}
