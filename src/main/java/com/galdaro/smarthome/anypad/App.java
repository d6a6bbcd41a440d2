/*
 * Application subclass holding the process-wide state that screens and services share: the gateway
 * database service, the ZigBee control service, the main activity, device, scene, room and other
 * lists, and counters. onCreate starts push messaging, the crash handler and the log and
 * error-upload helpers. Most references start null and are filled through setters by other code,
 * so each getter returns null until its setter has run.
 */
package com.galdaro.smarthome.anypad;

import android.app.Application;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.KTBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.debugs.LogcatHelper;
import com.galdaro.gateway.debugs.SendErrorHelper;
import com.galdaro.gateway.single_fire.bean.List_single_fire_monitor;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.HashMap;
import java.util.List;

public class App extends Application {
	public  List_single_fire_monitor objofsinglefire;
    private GatewayDbService db;
	private CtrlZigbeeService ctrlZigBee;
	private MainActivity main;
	private List<SceneBean> listScenes;
	private List<DeviceBean> listDevs;
	private List<RoomBean> listRooms;
	private List<JDBean> listJds;
	private List<KTBean> kts;
	private Handler handler;
	private long ver;
	private String imei;
	private int safeState;
	private int jcbj;
	private String mDeviceID ;
	/**
	 * Starts at -1 rather than 0, so a value never set through setnStart can be told apart from a
	 * real zero.
	 */
	private int nStart = -1;
	private boolean DEVELOPER_MODE = false; 
	private List<ThinGatewayBean> list_thin_gateway;
	/**
	 * 场景的状态，如果是1，则代表激活状态
	 */
	private	HashMap<String, String> sceneState ;
	/**
	 * 灯的重发消息次数
	 */
	private	HashMap<String, Integer> lightresendNum ;
	/**
	 * 和网关建立P2P通信的客户端个数
	 */
	public int P2P_CLIENT_CONT_NUM=0;
	/**
	 * 自动上报所有设备信息 
	 */
	public boolean autoreportdevinfo=true;
	/**
	 * 网络是否可用
	 */
	public boolean  networkiscisiable=true;
	/**
	 * 网络发生变化的时间
	 */
	public long  NET_WORK_CHANGE_TIME=0;
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 极光推送初始化
		JPushInterface.init(this);    
		// 异常捕获
		ErrorException error = ErrorException.getInstance();
		error.init(getApplicationContext());
		// 日志记录
		LogcatHelper.getInstance(this).start();
		// 异常应用上传相关
		SendErrorHelper.getInstance(this).start();
		// 重发消息次数

		lightresendNum=new HashMap<String, Integer>();
	}
	
	/**
	 * The increment and decrement are synchronized on the App instance, so two threads changing
	 * the client count at once cannot lose an update.
	 */
	public  synchronized void plus_p2pclient(){
		this.P2P_CLIENT_CONT_NUM++;
	}
	public   synchronized void minus_p2pclient(){
		this.P2P_CLIENT_CONT_NUM--;
	}
	
	public List<RoomBean> getListRooms() {
		return listRooms;
	}

	public void setListRooms(List<RoomBean> listRooms) {
		this.listRooms = listRooms;
	}


	public CtrlZigbeeService getCtrlZigBee() {
		return ctrlZigBee;
	}

	public void setCtrlZigBee(CtrlZigbeeService ctrlZigBee) {
		this.ctrlZigBee = ctrlZigBee;
	}

	public GatewayDbService getDb() {
		return db;
	}

	public void setDb(GatewayDbService db) {
		this.db = db;
	}

	/**
	 * Returns the stored reference itself, not a copy, so changes made through it are seen by
	 * every caller; synchronized only guards the read of the field.
	 */
	public synchronized List<DeviceBean> getListDevs() {
		return listDevs;
	}

	public void setListDevs(List<DeviceBean> listDevs) {
		this.listDevs = listDevs;
		// listChanged runs after the assignment, so a getListDevs call made from within it already
		// returns the new list; replacing the list any other way skips this call.
		DeviceGroup.listChanged();
	}

	public List<ThinGatewayBean> getList_thin_gateway() {
		return list_thin_gateway;
	}

	public void setList_thin_gateway(List<ThinGatewayBean> list_thin_gateway) {
		this.list_thin_gateway = list_thin_gateway;
	}

	public List<JDBean> getListJds() {
		return listJds;
	}

	public void setListJds(List<JDBean> listJds) {
		this.listJds = listJds;
	}

	public synchronized List<SceneBean> getListScenes() {
		return listScenes;
	}

	public void setListScenes(List<SceneBean> listScenes) {
		this.listScenes = listScenes;
	}

	public MainActivity getMain() {
		return main;
	}

	public void setMain(MainActivity main) {
		this.main = main;
	}

	public List<KTBean> getKts() {
		return kts;
	}

	public void setKts(List<KTBean> kts) {
		this.kts = kts;
	}

	public long getVer() {
		return ver;
	}

	public void setVer(long ver) {
		this.ver = ver;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public int getSafeState() {
		return safeState;
	}

	public void setSafeState(int safeState) {
		this.safeState = safeState;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getJcbj() {
		return jcbj;
	}

	public void setJcbj(int jcbj) {
		this.jcbj = jcbj;
	}

	public String getmDeviceID() {
		return mDeviceID;
	}

	public void setmDeviceID(String mDeviceID) {
		this.mDeviceID = mDeviceID;
	}

	public int getnStart() {
		return nStart;
	}

	public void setnStart(int nStart) {
		this.nStart = nStart;
	}

	/**
	 * Nothing here creates this map, so it stays null until setSceneState is called.
	 */
	public HashMap<String, String> getSceneState() {
		return sceneState;
	}

	public void setSceneState(HashMap<String, String> sceneState) {
		this.sceneState = sceneState;
	}

	public HashMap<String, Integer> getLightresendNum() {
		return lightresendNum;
	}


	
	

	/**
	 * Stored like the other shared services and returned as set, null before setHandlerDev runs.
	 */
	private HandlerDev handDev;
	public void setHandlerDev(HandlerDev handDev) {
		this.handDev = handDev;
	}
	
	public HandlerDev getHandlerDev(){
		return this.handDev;
	}

	
}
