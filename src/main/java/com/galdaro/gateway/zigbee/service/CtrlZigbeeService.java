package com.galdaro.gateway.zigbee.service;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.KTBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.tcp.OutputThread;

/**
 * 控制设备服务类
 */
public interface CtrlZigbeeService {

	/**
	 * 传感器查询
	 * 
	 * @param dev 传感器(zigbee地址)
	 */
	void sensorState(DeviceBean dev);

	/**
	 * 安防设备控制查询
	 * 
	 * @param devID
	 * @param addr
	 * @param data
	 */
	void safeDev(int devID, int addr, int data);

	/**
	 * 设备查询 addr 根据地址查询
	 * 
	 * @param type 4条485,5条485，其余为网关
	 * @param adr 地址
	 * @param cmd 指令
	 */
	void querydevByadr(int type, String adr, String cmd);

	/**
	 * 开关量控制
	 * 
	 * @param devs --开关量设备dev 数据库的设备
	 * @param value 0..5
	 */
	void value(DeviceBean devs, int value);

	/**
	 * 开关量控制
	 * 
	 * @param dev --开关量设备dev 数据库的设备
	 * @param outside 根据数据判断是控制内部485还是外部485 >0 表示外部 否则是内网
	 */
	void valueoutside(DeviceBean dev, int outside);


	/**
	 * （电调\ dmx）
	 * 
	 * @param deviceBean -设备dev 数据库的设备
	 * @param value -0 .. 4
	 */
	void ctrlDev(DeviceBean deviceBean, int value);

	/**
	 * 电调控制
	 * 
	 * @param value 1...5
	 * @param dev 传感器(zigbee地址)
	 */
	void ctrlDevoutside(DeviceBean dev, int value);

	/**
	 * 空调控制
	 * 
	 * @param type -哪条控制线路
	 * @param value -0 .. 4
	 * @param kt 空调类
	 */
	void ctrlKt(int type, int value, KTBean kt);

	/**
	 * (执行-- -自定义模式)
	 * 
	 * @param type 0 -使能开启 1 -停用开启 2001 -来电开启 2002 -来电不开启
	 */
	void ctrlScene(SceneBean sb, int type);

	/**
	 * (执行-- -房间模式)
	 * 
	 * @param type 0 -使能开启 1 -停用开启 2001 -来电开启
	 */
	void ctrlScene(SceneBean sb, int type, OutputThread ot);

	/**
	 * 删除联动
	 */
	void delScene(SceneBean sb);


	/**
	 * 根据房间状态控制
	 * 
	 * @param state
	 * @param rmids
	 */
	void DevStateByRm(int state, int[] rmids);

	/**
	 * 联动设备来电重启
	 * 
	 */
	void ctrlJdBySceneAndGangedByCome(int rm_id, int value);

	/**
	 * 联动设备断电重启
	 * 
	 */
	void ctrlJdBySceneAndGangedByOut(int rm_id, int value);

	/**
	 * The frame parts are passed separately here, and the CRC is added on sending.
	 * sendOtherwithoutcrc takes a single cmd string instead.
	 */
	void sendOther(int thin_id, String adr, String com1, String com2, String data);

	/**
	 * Same parameters as sendStrwithoutcrc(int, String), so callers pick the behaviour by method
	 * name, not by argument types.
	 */
	void sendStr(int thin_id, String cmd);

	/**
	 * 发送数据
	 */
	public void sendStrwithoutcrc(int thin_id, String cmd);

	/**
	 * -发送string
	 */
	public void sendOtherwithoutcrc(int thin_id, String cmd);

	/**
	 * 发送数据
	 */
	public void sendStrwithoutcrc(int thin_id, int[] array);


}
