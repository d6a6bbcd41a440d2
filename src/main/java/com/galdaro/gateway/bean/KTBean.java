/*
 * Mutable state of one air conditioner row plus the settings last sent to it. NetUtil.ctrlKt reads
 * and updates mode, wendu, wind and the two swing flags while it picks each infrared order.
 */
package com.galdaro.gateway.bean;

/**
 * An air conditioner (jd row) with the last settings sent to it.
 */
public class KTBean {
	private int id;// jd_id
	private String name;// 名称
	private int devId;// 红外伴侣设备id
	private long time;// 添加时间
	private int roomId;// 房间id
	/**
	 * NetUtil treats wendu 15 as a reset marker that picks the first entry of the current table;
	 * otherwise wendu holds the jdTypeId of the last entry sent.
	 */
	private int wendu;// 温度
	/**
	 * NetUtil stores mode as a mode action's jdTypeId minus 2. Only 1 and 0 select a wendu table,
	 * and -1 makes it take the first mode action.
	 */
	private int mode;// 模式，-1未设置
	private int wind;// 风速
	private boolean open;// 开关
	private boolean zuoyou;// 左右摆风
	private boolean baifeng;// 上下摆风

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDevId() {
		return devId;
	}

	public void setDevId(int devId) {
		this.devId = devId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public int getWendu() {
		return wendu;
	}

	public void setWendu(int wendu) {
		this.wendu = wendu;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getWind() {
		return wind;
	}

	public void setWind(int wind) {
		this.wind = wind;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isZuoyou() {
		return zuoyou;
	}

	public void setZuoyou(boolean zuoyou) {
		this.zuoyou = zuoyou;
	}

	public boolean isBaifeng() {
		return baifeng;
	}

	public void setBaifeng(boolean baifeng) {
		this.baifeng = baifeng;
	}
}
