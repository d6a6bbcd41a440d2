package com.galdaro.gateway.bean;

/**
 * Group entries (Light, Security, Sensor, Electrical) precede their specific kinds. Inserting a
 * constant in the middle shifts ordinal() of every later constant.
 */
public enum DevTypeEnum {
	
	Light,//灯光
	LightGeneral,//普通灯
	LightDimmable,//调光灯
	Curtain,//窗帘
	Switch,//插座
	IRPartner,//红外转发器
	Scene,//情景设备
	PA,//广播
	ThinGateway,//Thin网关下的设备
	WiFiToZigbee,//WiFi转Zigbee网关
	LanToZigbee,//以太网口转Zigbee 网关
	Security,//安防IO设备
	SecurityAlarm,//一般IO安防设备 0x0203
	SecuritySmoke,//智能烟感
	SecurityGas,//天然气等
	SecurityDoor,//门磁
	SecurityDoorMagnet,//0x0176 门磁（模拟量：数值是门开的角度，0~90°；
	SecurityInfrared,//人体红外
	SecurityOneKeyAlarm,//一键报警 一键SOS
	Sensor,//各种传感器
	SensorWSD,//温湿度
	SensorKQZL,//空气质量。
	SensorJQ,//甲醛
	SensorEYHT,//二氧化碳
	SensorGZ,//光照；
	SensorFY,//浮游	
	SensorPM25,// PM2.5传感感器
	SensorSoundLightAlarm,//声光报警
	SensorFallDown,//摔倒
	SensorGlassBroken,//玻璃震动
	SensorLiquidLeakage,//水浸
	SensorGPS,//GPS定位
	HomeGPS,//家庭定位
	GeneralZigbeeIO,//一般Zigbee IO设备03B4 只能接收一些IO安防设备的信息
	SensorHcho,//甲醛
	SINGLE_fire_LIGHT_VALUE,//单火线灯光调光接收
	SINGLE_fire_LIGHT,//单火线灯光接收
	SINGLE_fire_BLIND,//单火线窗帘接收
	Electrical,//电器
	ElectricalTV,//电视
	ElectricalKT,//空调
	ElectricalBM,//背景音乐
	ElectricalDVD,//南派DVD
	ElectricalMB,//盟博电视、空调、背景音乐
	ElectricalOther,//其它电器
	ElectricalJDH,//机顶盒
	AirConditioner,
	/**
	 * The water heater adapter registers and looks up its devices under this key.
	 */
	WaterHeat,
	ElectricHeat,
	Ventilation,
	Other,
	
}
