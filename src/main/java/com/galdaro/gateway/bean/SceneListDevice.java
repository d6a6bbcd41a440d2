/*
 * Serializable row that ties one device action to a scene. It holds the device, its category and
 * type, the action and delay as hex text, the display names, ctrl_id, short address and the time
 * the row was added. It has getters and setters only; no field is parsed or validated here.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class SceneListDevice implements Serializable {

	private static final long serialVersionUID = 2086473910582216417L;
	private int sceneListDevice_id;// 情景列表id
	private int device_id;// 设备id
	private int scene_id;// 情景模式id
	/**
	 * isJD is a small category code (0, 1 or 2 per the note), not a boolean.
	 */
	private int isJD;// 0普通设备，1家电，2安防
	private int is_scene;
	/**
	 * This is the same integer device type code that NetUtil switches on, such as 1, 2, 7, 11 and
	 * 0x40 to 0x42.
	 */
	private int type;// 设备类型(getDevType_Int)
	/**
	 * action and scene_time stay as hex strings, so readers must parse them with radix 16; for
	 * example, a scene_time of "0a" is 10 seconds.
	 */
	private String action;// 动作(十六进制)
	private String scene_time;// 延时(十六进制秒)
	private String actionName;// 动作名称
	private String deviceName;// 设备名称
	private String com;// ctrl_id
	private String adress;// 设备短地址
	private long addTime;// 添加时间(毫秒)

	public int getSceneListDevice_id() {
		return sceneListDevice_id;
	}

	public void setSceneListDevice_id(int sceneListDevice_id) {
		this.sceneListDevice_id = sceneListDevice_id;
	}

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public int getScene_id() {
		return scene_id;
	}

	public void setScene_id(int scene_id) {
		this.scene_id = scene_id;
	}

	public int getIsJD() {
		return isJD;
	}

	public void setIsJD(int isJD) {
		this.isJD = isJD;
	}

	public int getIs_scene() {
		return is_scene;
	}

	public void setIs_scene(int is_scene) {
		this.is_scene = is_scene;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getScene_time() {
		return scene_time;
	}

	public void setScene_time(String scene_time) {
		this.scene_time = scene_time;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getCom() {
		return com;
	}

	public void setCom(String com) {
		this.com = com;
	}

	public String getAdress() {
		return adress;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}
}
