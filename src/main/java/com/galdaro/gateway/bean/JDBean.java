/*
 * Serializable record of one appliance entry holding ids, a name, time text, a boolean state, a
 * room id and an appliance type enum. The type comes in as an int code through setDevType(int) and
 * goes out as a different int code through getDevType_Int. The two numbering schemes differ, and
 * the enum is the only link between them.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class JDBean implements Serializable{

	private static final long serialVersionUID = 4370077841154807065L;
	private int jd_id;
	private String jdName;
	private String jdTime;
	private int jdDevice_id;// 小网关id
	private DevTypeEnum devType;// 电器类型
	private int typeId;// 电器的类型节点
	private boolean state;
	private int jdRoom;// 房间id

	public DevTypeEnum getDevType() {
		return devType;
	}

	public void setDevType(DevTypeEnum devType) {
		this.devType = devType;
	}

	/**
	 * Maps an incoming code to the enum: 0 KT, 1 TV, 2 BM, 3 MB, 4 DVD, 6 JDH. Code 5 and any
	 * other value, negatives included, become ElectricalOther.
	 */
	public void setDevType(int type) {

		switch (type) {
		case 0:
			devType = DevTypeEnum.ElectricalKT;
			break;
		case 1:
			devType = DevTypeEnum.ElectricalTV;
			break;
		case 2:
			devType = DevTypeEnum.ElectricalBM;
			break;
		case 3:
			devType = DevTypeEnum.ElectricalMB;
			break;
		case 4:
			devType = DevTypeEnum.ElectricalDVD;
			break;
		case 6:
			devType = DevTypeEnum.ElectricalJDH;
			break;
		default:
			devType = DevTypeEnum.ElectricalOther;
			break;
		}
	}

	/**
	 * Converts the enum to the outgoing code. For example, ElectricalTV gives 17, while
	 * setDevType(int) reads TV as 1, and ElectricalOther or any unlisted constant gives 22.
	 * Switching on a null devType throws NullPointerException, so a setDevType call must come
	 * first.
	 */
	public int getDevType_Int() {

		int nDevType = 22;
		switch (devType) {
		case ElectricalTV:
			nDevType = 17;
			break;
		case ElectricalKT:
			nDevType = 19;
			break;
		case ElectricalBM:
			nDevType = 18;
			break;
		case ElectricalDVD:
			nDevType = 20;
			break;
		case ElectricalMB:
			nDevType = 21;
			break;
		case ElectricalJDH:
			nDevType = 31;
			break;
		default:
			nDevType = 22;;

		}
		return nDevType;
	}

	public int getJd_id() {
		return jd_id;
	}

	public void setJd_id(int jd_id) {
		this.jd_id = jd_id;
	}

	public String getJdName() {
		return jdName;
	}

	public void setJdName(String jdName) {
		this.jdName = jdName;
	}

	public String getJdTime() {
		return jdTime;
	}

	public void setJdTime(String jdTime) {
		this.jdTime = jdTime;
	}

	public int getJdDevice_id() {
		return jdDevice_id;
	}

	public void setJdDevice_id(int jdDevice_id) {
		this.jdDevice_id = jdDevice_id;
	}

	public int getJdRoom() {
		return jdRoom;
	}

	public void setJdRoom(int jdRoom) {
		this.jdRoom = jdRoom;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
