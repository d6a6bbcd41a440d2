/*
 * Mutable holder for one scene device's data. It has the ids, timestamp and action order sent to
 * hardware, plus address, LAN area, thin id, name, type and the raw reply strings. It has only
 * getters and setters and validates nothing.
 */
package com.galdaro.gateway.bean;

/**
 * 返回到主界面的场景设备信息     用于判断是否存在不匹配的问题
 *
 */
public class DevMessageBean
{
	//===========发送到硬件所需数据==============
	//智能网关id
	private String   com_id;
	//时间戳
	private String   scene_time;
	//action顺序
	private String   action_order;
	//==================================
	//子网关id  一般为0，控制485设备的分网关Id以hex形式存储
	private String   device_num;
	
	/**
	 * deviceID is an int kept apart from the string device_num.
	 */
	private int    deviceID;
	private String deviceAdress;
	//设备局域网区域Id
	private String deviceCom;
	
	//用于分组计算识别  实际是thinid
	private int    thinId;
	private String deviceName;
	//判断设备类型
	private int    dev_type;
	//0x0184 接收普通设备如开关等返回信息
	private String sceneInfo;	
	//组灯信息--0x0102
	private String gangedInfo;
	//用于判断是否超时或超时
	private boolean isCompare = true;
	
	
	/**
	 * dev_type and thinId are ints with no range check and stay 0 until set.
	 */
	public int getDev_type() {
		return dev_type;
	}
	public void setDev_type(int dev_type) {
		this.dev_type = dev_type;
	}
	public int getThinId() {
		return thinId;
	}
	public void setThinId(int thinId) {
		this.thinId = thinId;
	}
	/**
	 * The accessor names keep the field spelling deviceAdress.
	 */
	public String getDeviceAdress()
	{
		return deviceAdress;
	}
	public void setDeviceAdress(String deviceAdress)
	{
		this.deviceAdress = deviceAdress;
	}
	public String getDeviceCom()
	{
		return deviceCom;
	}
	public void setDeviceCom(String deviceCom)
	{
		this.deviceCom = deviceCom;
	}
	public String getSceneInfo()
	{
		return sceneInfo;
	}
	public void setSceneInfo(String sceneInfo)
	{
		this.sceneInfo = sceneInfo;
	}
	public String getGangedInfo()
	{
		return gangedInfo;
	}
	public void setGangedInfo(String gangedInfo)
	{
		this.gangedInfo = gangedInfo;
	}
	public String getCom_id()
	{
		return com_id;
	}
	public void setCom_id(String com_id)
	{
		this.com_id = com_id;
	}
	public String getScene_time()
	{
		return scene_time;
	}
	public void setScene_time(String scene_time)
	{
		this.scene_time = scene_time;
	}
	public String getAction_order()
	{
		return action_order;
	}
	public void setAction_order(String action_order)
	{
		this.action_order = action_order;
	}
	public String getDevice_num()
	{
		return device_num;
	}
	public void setDevice_num(String device_num)
	{
		this.device_num = device_num;
	}
	/**
	 * isCompare starts true on every new instance and stays true until setIsCompare changes it.
	 */
	public boolean getIsCompare()
	{
		return isCompare;
	}
	public void setIsCompare(boolean isCompare)
	{
		this.isCompare = isCompare;
	}
	public String getDeviceName()
	{
		return deviceName;
	}
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	public int getDeviceID()
	{
		return deviceID;
	}
	public void setDeviceID(int deviceID)
	{
		this.deviceID = deviceID;
	}
}
