/*
 * Plain data holder for one alarm record: each private field has a matching getter and setter and
 * nothing else, with no checks, conversions or links between fields.
 */
package com.galdaro.gateway;

public class Alarm_message {
	private int index;
	/**
	 * Set and read independently of adress and short_addr; nothing keeps the three consistent.
	 */
	private String Addr_of_IEEE;
	private String adress;
	private String happen_time;
	private String frame_id;
	/**
	 * This is a Boolean wrapper, so the getter returns null until it is set; unboxing that null
	 * into a boolean throws NullPointerException.
	 */
	private Boolean IS_show;//是否在报警窗口显示
	/**
	 * int fields such as this one and Remaining_Time read as 0 when never set.
	 */
	private int Alarm_type;//报警类型
	private String short_addr;//短地址
	private int Remaining_Time;//用户确认取消报警的等待时间
	private Boolean IS_Verify_By_user;//是否由用户主动确认
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getAdress() {
		return adress;
	}
	public void setAdress(String adress) {
		this.adress = adress;
	}
	public String getFrame_id() {
		return frame_id;
	}
	public void setFrame_id(String frame_id) {
		this.frame_id = frame_id;
	}
	public int getAlarm_type() {
		return Alarm_type;
	}
	public void setAlarm_type(int alarm_type) {
		Alarm_type = alarm_type;
	}
	public String getShort_addr() {
		return short_addr;
	}
	public void setShort_addr(String short_addr) {
		this.short_addr = short_addr;
	}
	public String getAddr_of_IEEE() {
		return Addr_of_IEEE;
	}
	public void setAddr_of_IEEE(String addr_of_IEEE) {
		Addr_of_IEEE = addr_of_IEEE;
	}
	public int getRemaining_Time() {
		return Remaining_Time;
	}
	public void setRemaining_Time(int remaining_Time) {
		Remaining_Time = remaining_Time;
	}
	public Boolean getIS_Verify_By_user() {
		return IS_Verify_By_user;
	}
	public void setIS_Verify_By_user(Boolean iS_Verify_By_user) {
		IS_Verify_By_user = iS_Verify_By_user;
	}
	public Boolean getIS_show() {
		return IS_show;
	}
	public void setIS_show(Boolean iS_show) {
		IS_show = iS_show;
	}
	public String getHappen_time() {
		return happen_time;
	}
	public void setHappen_time(String happen_time) {
		this.happen_time = happen_time;
	} 
	
	
}
