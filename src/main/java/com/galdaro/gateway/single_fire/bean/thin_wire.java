/*
 * Plain data holder that pairs a thin_id with an action string, with getters and setters and no
 * behaviour.
 */
package com.galdaro.gateway.single_fire.bean;

public class thin_wire {
	private int thin_id;
	private String action;
	
	
	public int getThin_id() {
		return thin_id;
	}


	public void setThin_id(int thin_id) {
		this.thin_id = thin_id;
	}
	public String getAction() {
		return action;
	}


	public void setAction(String action) {
		this.action = action;
	}
	

}
