/*
 * Handles scheduled and system intents, whose action string says which job to run, then finishes
 * at once without showing a layout. Battery-low and shutdown actions push a status message through
 * HoldService. A "$" suffix sends a fixed ZigBee command. A "#" or "##" suffix enables or disables
 * linkage for the device id in front of it, updating the radio, the in-memory device list and the
 * database. Any other action names a scene by its four-character info: exactly four characters
 * opens the scene, longer closes it. Afterwards a one-off ("当天") scene whose times have passed is
 * marked not enabled.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 定时触发Activity
 */

public class TimerActivity extends Activity {
	private final static String TAG = "TimerActivity";

	private App app;
	// 从文件读取数据
	private Sdcardrw file_data;
	private String themeID;
	private SendMsgClient net = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) { // 绿色
			setTheme(R.style.mystyle);
		} else {

			if (themeID.equals("green")) { // 绿色
				setTheme(R.style.mystyle);
			} else if (themeID.equals("blue")) { // 蓝色
				setTheme(R.style.mystyleBlue);
			}
		}
		super.onCreate(savedInstanceState);
		
		app = (App) getApplication();
		net = SendMsgClient.getInstance();

		Intent intent = getIntent();
		String action = intent.getAction();
		// Without a main screen registered in App, or without an action, nothing is done.
		if (app.getMain() == null || action == null) {
			finish();
			return;
		}
		if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			HoldService.getSingle().pushSafeInfo(
					DateUtil.getDateYear(StringUtil.getTimeNow()) + "网关电量过低");
		}else if(action.equals(Intent.ACTION_SHUTDOWN)){
			try { 
				HoldService.getSingle().pushSafeInfo(
						DateUtil.getDateYear(StringUtil.getTimeNow()) + "网关已关机"); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else {
			// 以$结尾为设备指令，#结尾为使能联动，##结尾为禁止联动，其他为场景定时
			int len = action.length();
			int room_id = -1;
			String device_id = "ffff";//设备地址
			if(action.endsWith("$")){
				String cmdkey = "b5";
				// A bare "$" (length 1) uses b3 instead of b5. The broadcast address "ffff" and
				// room -1 are passed unchanged.
				if(len == 1)
				cmdkey = "b3";
				String value = "";
				String key = "00";
				app.getCtrlZigBee().sendOther(room_id,device_id, cmdkey, key,
						value);//发送给对应设备
				}
				 else if (action.endsWith("#")) {
					String cmdkey = "bd";
					List<DeviceBean> list = app.getListDevs();
					if (action.endsWith("##")) {//设备使能关闭
						DeviceBean dbBean;
						String deviceName = "";
						String deviceroomName = "";
						// For "12##" this yields "12" and device id 12. A non-numeric prefix makes
						// parseInt throw, and nothing catches it.
						String mString = action.substring(0, len - 2);//所有设备使能都需要截取id
						int index2 = Integer.parseInt(mString);
						dbBean = app.getDb().getDeviceByID(index2);						
						if (dbBean != null) {
							String getkey = getkey(dbBean.getDeviceNum());//根据设备编号取键值
							device_id = dbBean.getDeviceAdress();//设备地址
							room_id = dbBean.getThinId();
							// The key is followed by "00", so device number "03" gives "0400". The
							// enable branch instead repeats the key, giving "0404".
							String value = getkey + "00";
							// Type 3 devices get no radio command, but their flag is still changed
							// in memory and in the database below.
							if(dbBean.getDevType_Int()!=3){//非联动设备，直接进行关闭操作
							app.getCtrlZigBee().sendOther(room_id,device_id, cmdkey, "00",
										value);//发送给对应设备
							}
							// Only the first matching bean in App's list is changed. If several
							// rooms share the id, the last one's name is shown.
							for (DeviceBean devb : list) {
								if (devb.getDevice_id() == dbBean.getDevice_id()) {
									devb.setGangedEnableState(0);
									deviceName = devb.getDeviceName();
									List<RoomBean> rms = app.getDb().getRms();
									// 循环出房间名称
									for (RoomBean roomsb : rms) {
										if (roomsb.getRoom_id() == devb.getRoom_id()) {
											deviceroomName = roomsb
													.getRoomName();
										}
									}
									break;
								}
							}

							Toast.makeText(
									TimerActivity.this,
									"你预约的" + deviceName + "禁止联动已经生效,设备所在房间为："
											+ deviceroomName, Toast.LENGTH_LONG)
									.show();
							// 修改关闭掉这个使能
							app.getDb().execSql(
									"UPDATE device set gangedEnable=0 where device_id="
											+ dbBean.getDevice_id());
							// 判断如果是联动设备，那么影响到自身
							List<GangedBean> gds = app.getDb()
									.getGanagedByDeviceId("select * from ganged");
							// Goes through every linkage row and sets is_Enable=0 for an enabled
							// device when both times are set, it repeats "当天", and its out time
							// has passed. Type 3 devices must also have devPrivate 0; other types
							// skip that check.
							for (GangedBean gd : gds) {
								DeviceBean dBean = app.getDb().getDeviceByID(
										gd.getDevice_id());
								if (app.getDb().getDeviceByID(gd.getDevice_id())
										.getDevType_Int() == 3) {
									if (app.getDb()
											.getDeviceByID(gd.getDevice_id())
											.getDevPrivate() == 0) {									
										if (dBean.isEnable()) 
										{
											if (gd.getComeTime() > 0&& gd.getOutTime() > 0)
											{
												if (gd.getRepeatDate().equals(
														"当天")) 	
												{
													if (gd.getOutTime() < System.currentTimeMillis())
													{
														// 当天生效，需要对数据库进行更改
														app.getDb().execSql(
																"update device set is_Enable="
																		+ 0
																		+ " where device_id="
																		+ dBean.getDevice_id());
														}
													}
												}
											}
										}	
									} 
								else {
									if (dBean.isEnable()) {
										if (gd.getComeTime() > 0
												&& gd.getOutTime() > 0) {
											if (gd.getRepeatDate().equals(
													"当天")) {
												if (gd.getOutTime() < System
														.currentTimeMillis()) {
													// 当天生效，需要对数据库进行更改
													app.getDb().execSql(
															"update device set is_Enable="
																	+ 0
																	+ " where device_id="
																	+ dBean.getDevice_id());
												}
											}
										}
									}
								}
							}
						}
					} else {
						// The single "#" suffix is stripped, so "12#" gives device id 12.
						int index = Integer.parseInt(action.substring(0, len - 1));
						DeviceBean dbBean;
						String deviceName = "";
						String deviceroomName = "";
						dbBean = app.getDb().getDeviceByID(index);
						if (dbBean != null) {
							String getkey = getkey(dbBean.getDeviceNum());//根据设备编号取键值
							device_id = dbBean.getDeviceAdress();//设备地址
							room_id = dbBean.getThinId();
							String value = getkey + getkey;
							if(dbBean.getDevType_Int()!=3){//非联动设备，直接发送
							app.getCtrlZigBee().sendOther(room_id,device_id, cmdkey, "00",
										value);//发送给对应设备
							}
							for (DeviceBean devb : list) {
								if (devb.getDevice_id() == dbBean.getDevice_id()) {
									devb.setGangedEnableState(1);
									deviceName = devb.getDeviceName();
									List<RoomBean> rms = app.getDb().getRms();
									// 循环出房间名称
									for (RoomBean roomsb : rms) {
										if (roomsb.getRoom_id() == devb.getRoom_id()) {
											deviceroomName = roomsb
													.getRoomName();
										}
									}
									break;
								}
							}
							Toast.makeText(
									TimerActivity.this,
									"你预约的" + deviceName + "使能联动已经生效,设备所在房间为："
											+ deviceroomName, Toast.LENGTH_LONG)
									.show();
							app.getDb().execSql(
									"UPDATE device set gangedEnable=1 where device_id="
											+ dbBean.getDevice_id());
						}
					}
					// This broadcast is sent after either linkage branch, even when the device id
					// was not found.
					Intent pushIntent = new Intent("com.galdaro.ComMessagePush.action");
					pushIntent.putExtra("message", "");
					app.sendBroadcast(pushIntent);

				} 
				// 场景定时
				else {
					SceneBean sb = null;
					int id = -1;
					// Longer actions keep only their first four characters, so "abcd&" closes
					// scene "abcd". Exactly four characters opens the scene.
					if (action.length() > 4) {
						// 关闭场景
						String info = action.substring(0, 4);
						sb = getSceneByInfo(info);
						if (sb == null) {
							finish();
							return;
						}
						sb.setSate(false);
						if (id != -1) {
							net.createJsonObject(sb.getScene_id(),
									30, "1");
						}
						app.getCtrlZigBee().ctrlScene(sb, 0);//关闭设备
					} else if (action.length() == 4) {

						sb = getSceneByInfo(action);
						if (sb == null) {
							// No scene matches, so both "每天" alarms for this key are cancelled to
							// stop them firing again.
							AlarmService as = new AlarmService();
							as.cancelAlarm(this, "每天", action);
							as.cancelAlarm(this, "每天", action
									+ "&");//试图阻止出现找不到场景的数据
							finish();
							return;
						}
						sb.setSate(true);//定时开启
						if (id != -1) {
							net.createJsonObject(sb.getScene_id(),
									30, "0");
						}
						app.getCtrlZigBee().ctrlScene(sb, 1);//开启设备
					}
					// 判断是否为当天，如果为当天，则需要更改使能
					SceneBean scened = sb;
					if (scened.getAlarmEnable()) 					//判断当前定时器使能是否有效，若无效下次预约时生效
					{
						if (scened.getComeTime() > 0 && scened.getOutTime() > 0) 		//关有效，使能联动也要有效
						{
							// Uses the later of the two times: come 1000 and out 2000 gives 2000.
							long timeindex = scened.getComeTime();
							if (scened.getComeTime() < scened.getOutTime())
								timeindex = scened.getOutTime();
							if (scened.getDates().equals("当天")) 	//判断是否为一次性的
							{
								if (timeindex < System.currentTimeMillis()) //判断是否达到执行时间
								{
									// Only when the out time has also passed is the one-off alarm
									// turned off, both in the scene table and on the bean.
									if (scened.getOutTime() < System.currentTimeMillis()) //判断当执行时间大于当前时间，则更改为，下次开始。
									{
										app.getDb().execSql(
												"update scene set sceneAlarmEnable=0 where scene_id= "
														+ scened.getScene_id());
										scened.setAlarmEnable(0);//设置为不使能
										// 更新程序动态参数
										List<SceneBean> listScenesindex = app
												.getListScenes();
										for (SceneBean bean : listScenesindex) {
											if (bean.getScene_id() == scened
													.getScene_id()) {
											}
										}
										app.setListScenes(listScenesindex);
									}
								}
							}
						}
					}
			}
		}
		// Every path that has not already returned ends the activity here.
		finish();
	}

	/**
	 * 根据识别信息获取场景
	 */
	private SceneBean getSceneByInfo(String info) {
		// Returns the first scene whose info equals the key exactly, or null when the list is null
		// or nothing matches.
		List<SceneBean> ls = app.getListScenes();
		if (ls != null) {
			Iterator<SceneBean> iterator = ls.iterator();
			while (iterator.hasNext()) {
				SceneBean sb = iterator.next();
				if (sb.getSceneInfo().equals(info))
					return sb;
			}
		}
		return null;
	}
	
	/**
	 * Maps device number "01" to "01", "02" to "02" and "03" to "04". Every other value, including
	 * unknown ones, maps to "08".
	 */
	public String getkey(String id){
		String getkey = "";
		if(id.equals("01"))
			 getkey = "01";
		else if(id.equals("02"))
			 getkey = "02";
		else if(id.equals("03"))
			 getkey = "04";
		else
			 getkey = "08";
		return getkey;
	}

}
