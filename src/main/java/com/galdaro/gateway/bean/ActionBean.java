/*
 * Serializable holder for one timed action. It carries an id, a media timer type, a state string,
 * a device number under an IR forwarder, a name, a remote flag and a code-library value. It has
 * only accessors and two constructors and checks no value.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class ActionBean implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -3637822639218673397L;

private int action_id;
	
	//多媒体定时类型
	private int jdTypeId;
	
	//定时状态
	private String order;
	
	//红外转发器下device_number
    private int jd_id;
    
    //定时设备名字
    private String orderName;
    
    //非遥控为0 遥控为1
    private int jdType;
    
    //定时码库
    private int actionInt;
	
	public ActionBean(){};
	
	/**
	 * action_id stays 0 here and is set only through setAction_id. The iskt argument fills jdType.
	 */
	public ActionBean(int jdTypeId, String order, int jd_id, String orderName,
			int iskt ,int ActionInt) {
		this.jdTypeId = jdTypeId;
		this.order = order;
		this.jd_id = jd_id;
		this.orderName = orderName;
		this.jdType = iskt;
		this.actionInt = ActionInt;
	}

	public int getAction_id() {
		return action_id;
	}

	public void setAction_id(int action_id) {
		this.action_id = action_id;
	}

	public int getJdTypeId() {
		return jdTypeId;
	}

	public void setJdTypeId(int jdTypeId) {
		this.jdTypeId = jdTypeId;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public int getJd_id() {
		return jd_id;
	}

	public void setJd_id(int jd_id) {
		this.jd_id = jd_id;
	}

	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	public int getJdType() {
		return jdType;
	}

	/**
	 * setIskt writes jdType and pairs with getJdType; no setter is named setJdType.
	 */
	public void setIskt(int jdType) {
		this.jdType = jdType;
	}

	public int getActionInt() {
		return actionInt;
	}

	public void setActionInt(int actionInt) {
		this.actionInt = actionInt;
	}
    
}
