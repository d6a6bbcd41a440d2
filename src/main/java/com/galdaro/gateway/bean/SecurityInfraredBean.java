package com.galdaro.gateway.bean;

/**
 * A pending delayed "out" linkage of a PIR device: its address, when it fires (ms) and the
 * command to send.
 */
public class SecurityInfraredBean {
	private String adr;// 设备地址
	private long time;// 触发时间(毫秒)
	private String info;// 联动命令

	public String getAdr() {
		return adr;
	}

	public void setAdr(String adr) {
		this.adr = adr;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
