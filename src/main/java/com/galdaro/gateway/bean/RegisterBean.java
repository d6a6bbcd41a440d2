package com.galdaro.gateway.bean;

import com.galdaro.gateway.tcp.InputThread;

import java.io.Serializable;

/**
 * Serializable pairing of an ip, a register string and an InputThread reference, all set by the
 * constructor and replaceable by setters.
 */
public class RegisterBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ip;
	private String register;
	/**
	 * The field is not transient, so serializing this bean throws NotSerializableException if the
	 * referenced InputThread is not Serializable.
	 */
	private InputThread it;


	public RegisterBean(String ip, String register, InputThread it) {
		this.ip = ip;
		this.register = register;
		this.it = it;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getRegister() {
		return register;
	}
	public void setRegister(String register) {
		this.register = register;
	}
	
	public InputThread getIt() {
		return it;
	}
	public void setIt(InputThread it) {
		this.it = it;
	}
}
