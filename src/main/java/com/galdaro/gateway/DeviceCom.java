package com.galdaro.gateway;

/**
 * Device type codes. The values are not contiguous, for example 23 and 25–35 have no constant. Use
 * the names and do not assume ranges.
 */
public class DeviceCom {
	public static final int ONELIGHT_VALUE = 1;			//单一色灯		新
	public static final int TWOLIGHT_VALUE = 2;			//双色灯		新
	public static final int THIRELIGHT_VALUE = 3;		//RGB色灯		新
	public static final int FOURLIGHT_VALUE = 4;		//RGBW色灯		新
	public static final int ONELIGHT = 5;				//灯				新
	public static final int TWOLIGHT = 6;				//双色灯
	public static final int THIRELIGHT = 7;				//RGB色灯
	public static final int FOURLIGHT = 8;				//RGBW色灯
	public static final int ONEBLIND = 9;				//窗帘
	public static final int TWOBLIND = 10;			    //浴霸
	public static final int FOURSCENE = 11;				//情景
	public static final int ONEONOFF = 12;				//继电器
	public static final int PASSIVITY = 13;				//无源开关
	public static final int POLICE = 14;				//紧急报警设备
	public static final int SMOKE = 15;					//烟感
	public static final int FIRE = 16;					//火灾
	public static final int AIR = 17;					//空气检测
	public static final int C20 = 18;					//adc_c20
	public static final int IR = 19;					//红外
	public static final int LIGHT = 20;					//ADC110光照
	public static final int RAIN = 21;					//雨滴
	public static final int JCJS = 22;					//甲醛
	public static final int DOORMAGNET = 24;			//门磁

	
	/**
	 * Most "_1" codes are the base code plus 128, e.g. ONELIGHT_VALUE 1 → 129, FIRE 16 → 144, RAIN
	 * 21 → 149. DOORMAGNET_1 is 151 while DOORMAGNET + 128 would be 152, so map each pair by name,
	 * not by arithmetic.
	 */
	public static final int ONELIGHT_VALUE_1 = 129;		//单一色灯		新
	public static final int TWOLIGHT_VALUE_1 = 130;		//双色灯		新
	public static final int THIRELIGHT_VALUE_1 = 131;	//RGB色灯		新
	public static final int FOURLIGHT_VALUE_1 = 132;	//RGBW色灯		新
	public static final int ONELIGHT_1 = 133;			//灯			新
	public static final int TWOLIGHT_1 = 134;			//双色灯
	public static final int THIRELIGHT_1 = 135;			//RGB色灯
	public static final int FOURLIGHT_1  = 136;			//RGBW色灯
	public static final int ONEBLIND_1 = 137;			//单窗帘
	public static final int TWOBLIND_1 = 138;			//双窗帘
	public static final int FOURSCENE_1 = 139;			//情景
	public static final int ONEONOFF_1 = 140;			//继电器
	public static final int passivity_1 = 141;			//无源开关
	public static final int FIRE_1 = 144;				//火灾
	public static final int AIR_1 = 145;				//空气检测
	public static final int JCJS_1 = 150;				//甲醛检测
	public static final int DOORMAGNET_1 = 151;			//门磁
	public static final int RAIN_1 = 149;				//雨滴
	/**
	 * HCHO and JCJS both carry the formaldehyde label but are distinct codes, 36/164 and 22/150.
	 */
	public static final int HCHO = 36;					//甲醛
	public static final int HCHO_1 = 164;				//甲醛
	/**
	 * COME_SCENE and OUT_SCENE have no base code below 128.
	 */
	public static final int COME_SCENE = 162;			//全局情景
	public static final int OUT_SCENE = 160;			//外挂情景
	/**
	 * Single-live-wire devices follow the same +128 pairing: 37–44 map to 165–172.
	 */
	public static final int SINGLE_FIRE_ONELIGHT_VALUE = 37;  	//单火线单一色灯	新
	public static final int SINGLE_FIRE_TOWLIGHT_VALUE = 38;	//单火线双色灯   新
	public static final int SINGLE_FIRE_THIRELIGHT_VALUE = 39; 	//单火线RGB色灯	新
	public static final int SINGLE_FIRE_ONELIGHT = 40;			//单火线单一色灯
	public static final int SINGLE_FIRE_TOWLIGHT = 41;     		//单火线双色灯
	public static final int SINGLE_FIRE_THIRELIGHT = 42;     	//单火线RGB色灯
	public static final int SINGLE_FIRE_ONEBLIND = 43;     		//单火线窗帘
	public static final int SINGLE_FIRE_TOWBLIND = 44;     		//单火线双窗帘
	public static final int SINGLE_FIRE_ONELIGHT_VALUE_1 = 165; //单火线单一色灯	新
	public static final int SINGLE_FIRE_TOWLIGHT_VALUE_1 = 166; //单火线双色灯   新
	public static final int SINGLE_FIRE_THIRELIGHT_VALUE_1 = 167; //单火线RGB色灯	新
	public static final int SINGLE_FIRE_ONELIGHT_1 = 168;		//单火线单一色灯
	public static final int SINGLE_FIRE_TOWLIGHT_1 = 169;       //单火线双色灯
	public static final int SINGLE_FIRE_THIRELIGHT_1 = 170;     //单火线RGB色灯
	public static final int SINGLE_FIRE_ONEBLIND_1 = 171;       //单火线窗帘
	public static final int SINGLE_FIRE_TOWBLIND_1 = 172;       //单火线双窗帘
	
	/**
	 * 176 has no lower counterpart.
	 */
	public static final int SEND_GANGED = 176;					//群组

}
