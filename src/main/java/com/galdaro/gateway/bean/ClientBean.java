package com.galdaro.gateway.bean;

/**
 * A paired mobile client (safe row of _type_id 5).
 */
public class ClientBean {
	private int id;
	private String register;// 客户端标识
	private String time;// 登记时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRegister() {
		return register;
	}

	public void setRegister(String register) {
		this.register = register;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
