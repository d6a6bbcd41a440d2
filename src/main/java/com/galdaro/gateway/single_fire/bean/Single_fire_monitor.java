/*
 * Record for one monitored device, keyed by IEEE address, with a public countdown that
 * LisenningThread decrements each second and expires at zero.
 */
package com.galdaro.gateway.single_fire.bean;

public class Single_fire_monitor {
	public int time_remains;
	private int thin_id;
	private String Addr_ieee;
	public String getAddr_ieee() {
		return Addr_ieee;
	}

	public void setAddr_ieee(String addr_ieee) {
		Addr_ieee = addr_ieee;
	}

	public int getThin_id() {
		return thin_id;
	}

	public void setThin_id(int thin_id) {
		this.thin_id = thin_id;
	}

}
