package com.galdaro.gateway.util;

/**
 * Shared settings and state of the gateway, read and written by many classes. Addresses here
 * are only defaults: the config folder overrides them (MyFTPIPfile / MyFTPportfile for the FTP
 * server, the version reply for the download addresses).
 */
public class Constants {

	/** Config folder; set by Sdcardrw.init / MainActivity.init before any file is read. */
	public static String PATH_NET_CONFIG_FILE = null;

	/** FTP server of the app update (UpdateApk), overridden by MyFTPIPfile / MyFTPportfile. */
	public static String FTP_HOST = "127.0.0.1";
	public static int FTP_PORT = 21;

	/** Download addresses shown as QR codes; replaced by the version reply of the update server. */
	public static String ANDROIDDOWNLOAD_URI = "http://127.0.0.1/download/android";
	public static String IPHONEDOWNLOAD_URI = "http://127.0.0.1/download/ios";
	public static String GETWAYDOWNLOAD_URI = "http://127.0.0.1/download/gateway";

	/** APK name on the update server, and the file name it is saved under. */
	public static String UPDATE_APKNAME = "SmartHome.apk";
	public static String UPDATE_SAVENAME = "SmartHome.apk";

	/** Carrier token check (Activity_Auto_Login). */
	public static String TOKEN_CHECK_URL = "http://127.0.0.1/checkToken";

	/** "Do not show again" flags of the dialogs. */
	public static boolean NEVERSHOW_P2P_DIALOG = false;
	public static boolean NEVERSHOW_FIND_DEV_DIALOG = false;
	public static boolean NEVERSHOW_PING_DIALOG = false;

	/** Start results: 0 = running, -1 = not running / failed. */
	public static int NETWORKNSTART = -1;
	public static int P2PNSTART = -1;
	public static int nStart = -1;

	/** MQTT state: 0 = connected, -1 = not connected. */
	public static int MQTTSTART = -1;
	public static int MQTTHOLD = -1;
	public static String MQTTHOLDID = "";

	/** Count of client threads started (log only). */
	public static int counts = 0;

	/** Show Zigbee error reports as dialogs (setting "isshowzigbee_err"). */
	public static boolean isshowzigbee_err = false;

	/** A password input dialog is open. */
	public static boolean is_input_dialog_show = false;
}
