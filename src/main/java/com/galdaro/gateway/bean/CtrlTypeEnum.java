package com.galdaro.gateway.bean;

public enum CtrlTypeEnum {

	/**
	 * 控制方式
	 */
	ZIGBEE,
	PLCBUS,
	VBUS,//VBUS包含RF433|315 RFPA-4C,RF4IO,8SCE
	/**
	 * The leading underscore is needed because identifiers cannot start with a digit.
	 */
	_433_315
	
}
