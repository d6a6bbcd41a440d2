/*
 * Serializable holder for one linkage row. It carries the triggering device id, the command text,
 * a name, the repeat-date text and the enter and exit times. It has getters and setters only, with
 * no checks and no derived values.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class GangedBean implements Serializable {

	private static final long serialVersionUID = -3391829412975103664L;
	private int ganged_id;// 联动id(情景列表的scene_id)
	private int device_id;// 触发设备id
	private String action_id;// ctrl_id
	private String gangedInfo;// 联动命令
	/**
	 * isOpen is a two-character code string, not a boolean, so compare it with equals; per the
	 * note, "01" is enter and "03" is exit.
	 */
	private String isOpen;// "01"进入，"03"退出
	private String gangedName;// 联动名称
	private String repeatDate;// 重复日期
	/**
	 * comeTime and outTime are plain longs that are never checked here; a new bean holds 0 in
	 * both.
	 */
	private long comeTime;// 进入时间
	private long outTime;// 退出时间

	public int getGanged_id() {
		return ganged_id;
	}

	public void setGanged_id(int ganged_id) {
		this.ganged_id = ganged_id;
	}

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public String getAction_id() {
		return action_id;
	}

	public void setAction_id(String action_id) {
		this.action_id = action_id;
	}

	public String getGangedInfo() {
		return gangedInfo;
	}

	public void setGangedInfo(String gangedInfo) {
		this.gangedInfo = gangedInfo;
	}

	public String getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}

	public String getGangedName() {
		return gangedName;
	}

	public void setGangedName(String gangedName) {
		this.gangedName = gangedName;
	}

	public String getRepeatDate() {
		return repeatDate;
	}

	public void setRepeatDate(String repeatDate) {
		this.repeatDate = repeatDate;
	}

	public long getComeTime() {
		return comeTime;
	}

	public void setComeTime(long comeTime) {
		this.comeTime = comeTime;
	}

	public long getOutTime() {
		return outTime;
	}

	public void setOutTime(long outTime) {
		this.outTime = outTime;
	}
}
