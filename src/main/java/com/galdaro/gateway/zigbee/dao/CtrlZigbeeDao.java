/*
 * Declares the control commands the gateway can send over ZigBee. Devices can be opened, stopped,
 * closed or set to a value; scenes and JD targets can be driven; raw strings can be sent with or
 * without a checksum; devices can be queried; and a thin gateway's connection can be told to
 * reconnect.
 */
package com.galdaro.gateway.zigbee.dao;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.SceneBean;

/**
 * ZigBee控制指令接口
 */
public interface CtrlZigbeeDao {
	/**
	 * 打开设备
	 */
	public void openDev(DeviceBean dev);

	/**
	 * 停止设备
	 */
	public void stopDev(DeviceBean dev);

	/**
	 * 关闭设备
	 */
	public void closeDev(DeviceBean dev);

	/**
	 * 控制设备数值
	 */
	public void value(DeviceBean dev, String htex);

	/**
	 * 控制场景
	 */
	public void ctrlScene(SceneBean scene, String data);

	/**
	 * 安防
	 */
	public void safeDev(String dev, String data);

	/**
	 * 控制禁动
	 */
	public void ctrlJD(String adress, String com, String data);

	/**
	 * 发送自定义指令
	 */
	public void sendStr(int thinid, String str);
	/**
	 * 发送自定义指令
	 */
	public void sendStrwithoutcrc(int thin_id, String str);

	/**
	 * 发送自定义指令
	 */
	public void sendOhter(int thinid, String adr, String com1,
			String com2, String data);

	/**
	 * 发送自定义指令
	 */
	public void querydev(int thin_id, String ctrl_id, String command,
			String adress);
	/**
	 * Takes only the thin gateway's id; the shown implementation hands that id straight to the
	 * output thread map's reconnect call.
	 */
	public void thinGwChangeReconnect(int thinID);

}
