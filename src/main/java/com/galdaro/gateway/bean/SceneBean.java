package com.galdaro.gateway.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable scene record: id, name, info text, come and out times as longs, a boolean state, a
 * list of SceneListDevice entries, an alarm flag and a dates string. Every value passes through
 * plain accessors except the alarm flag, which is set from an int and read back as a boolean.
 */
public class SceneBean implements Serializable {
	private static final long serialVersionUID = -7913841771800250584L;
	private int scene_id;// 情景模式id
	private String sceneName;// 情景模式名称
	private String sceneInfo;// 情景模式信息
	private long comeTime;// 进入时间
	private long outTime;// 出去时间
	private boolean sate;// 情景模式状态
	/**
	 * Starts null and is stored and returned as the same reference, so callers check for null
	 * before iterating.
	 */
	private List<SceneListDevice> list;// 情景列表设备
	private boolean alarmEnable = false;// 探头是否启动
	private String dates; //多个时间

	public int getScene_id() {
		return scene_id;
	}

	public void setScene_id(int scene_id) {
		this.scene_id = scene_id;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public String getSceneInfo() {
		return sceneInfo;
	}

	public void setSceneInfo(String sceneInfo) {
		this.sceneInfo = sceneInfo;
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

	public boolean isSate() {
		return sate;
	}

	public void setSate(boolean sate) {
		this.sate = sate;
	}

	public List<SceneListDevice> getList() {
		return list;
	}

	public void setList(List<SceneListDevice> list) {
		this.list = list;
	}

	/**
	 * Only 0 disables the alarm; any other value, negatives included, enables it.
	 */
	public void setAlarmEnable(int statues) {
		if (statues == 0) {
			alarmEnable = false;
		} else
			alarmEnable = true;
	}

	public boolean getAlarmEnable() {
		return alarmEnable;
	}

	public String getDates() {
		return dates;
	}

	public void setDates(String dates) {
		this.dates = dates;
	}
}
