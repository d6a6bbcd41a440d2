/*
 * Turns app-level requests into Zigbee and network actions: switching devices, setting levels,
 * running and deleting scenes, running linked-device ("jd") entries, arming and disarming
 * security, and polling device state. Frames go out through CtrlZigbeeDao, while SendMsgClient
 * uploads state and an Intent broadcast notifies the message push service. Scenes are gated by the
 * per-scene state map kept in App: a scene is only run while its entry reads "ready", and
 * SyncThread or SyncoutThread holds it at "running" for the scene's longest delay. Delayed steps
 * are counted down once per second by TimerTasks, and pending linked-device tasks are kept in
 * mapTimer so that a rerun can cancel them.
 */
package com.galdaro.gateway.zigbee.service.impl;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.KTBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.tcp.OutputThread;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.gateway.util.DevUtil;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.dao.CtrlZigbeeDao;
import com.galdaro.gateway.zigbee.dao.impl.CtrlZigbeeDaoImpl;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrlZigbeeServiceImpl implements CtrlZigbeeService {
	private static final String TAG = "CtrlZigbeeService";

	private App app;

	private CtrlZigbeeDao czd;

	private SendMsgClient net = null;
	/**
	 * Pending linked-device countdowns, keyed by id plus "#" for scene entries (isScene 0) and by
	 * the bare id for isScene 1, so that both kinds can coexist for the same number.
	 */
	private Map<String, TimerTask> mapTimer = new HashMap<String, TimerTask>();

	public CtrlZigbeeServiceImpl(App a) {
		app = a;
		net = SendMsgClient.getInstance();
		czd = CtrlZigbeeDaoImpl.GetInstance(a);
	}

	@Override
	public void ctrlKt(int id, int ktId, KTBean kt) {
		// An id of -1 skips the push broadcast, but the air-conditioner command is still sent.
		if (id != -1)
			sendBroadcast(true, id, ktId);
		net.sendKt(kt);
	}

	@Override
	public void ctrlDev(DeviceBean dev, int type) {
		// Devices with thin id 0 first get two extra frames through App's control service, and the
		// device name is handed to the main screen's handler as message 0x153. handleMessage is
		// called directly, so it runs on the calling thread.
		if (dev.getThinId() == 0) {
			app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
			String Str_dev_name = dev.getDeviceName();
			Message msg = new Message();
			msg.what = 0x153;
			msg.obj = Str_dev_name;
			app.getMain().updatahandler.handleMessage(msg);
		}
		// 1 opens and 0 closes; any other value, such as 2, stops the device.
		if (type == 1) {
			czd.openDev(dev);
		} else if (type == 0) {
			czd.closeDev(dev);
		} else {
			czd.stopDev(dev);
		}
	}

	@Override
	public void value(DeviceBean dev, int value) {

		// The DAO gets a hex string of at least two digits. For example 10 becomes "a" and then
		// "0a", and 255 stays "ff". The single case 1 is turned into "100" instead of "01".
		String hexValue = Integer.toHexString(value);
		if (hexValue.length() == 1) {
			if (hexValue.equals("1")) {
				hexValue = "100";
			} else
				hexValue = "0" + hexValue;
		}
		czd.value(dev, hexValue);
		if (dev.getThinId() == 0) {
			app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
			String Str_dev_name = dev.getDeviceName();
			Message msg = new Message();
			msg.what = 0x153;
			msg.obj = Str_dev_name;
			app.getMain().updatahandler.handleMessage(msg);
		}
	}

	@Override
	public void valueoutside(DeviceBean dev, int value) {

		String hexValue = Integer.toHexString(value);
		if (hexValue.length() == 1 && !hexValue.equals("1")) {
			hexValue = "0" + hexValue;
		}

	}

	/**
	 * Shared by every ctrlScene call. The delayed unicast task reads this field when it fires, not
	 * when it is created, so it sends whatever action the latest call set.
	 */
	private String action = "a0";
	private TimerTask mytask = null;

	@Override
	public void ctrlScene(SceneBean scene, int type) {
		// Only a scene whose state is "ready" is run. Otherwise the else branch uploads code 112
		// with the opposite of the requested type.
		if(app.getSceneState().get(scene.getScene_id()+"").equals("ready")){
			// Cancels the countdown left by the previous unicast run, so its pending devices are
			// not switched.
			if (mytask != null) {
				mytask.cancel();
				mytask = null;
			}
			app.getDb().CreatConfiger("modeScene");
			String modeScene=app.getDb().getConfiger("modeScene");
			// A config value of a single space is read as not yet set. "unicast" is then stored as
			// {"modeScene_state":"unicast"} and used.
			if(modeScene.equals(" ")){
				JSONObject o=new JSONObject();
				try {
					o.put("modeScene_state", "unicast");
					app.getDb().setConfiger("modeScene", o);
					modeScene="unicast";
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				try {
					JSONObject o=new JSONObject(modeScene);
					modeScene=o.getString("modeScene_state");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			action = "a0";
			// Type 1 enters the scene with "a2" and runs the entry-side linked devices; any other
			// type leaves it with "a0" and runs the exit side. Either way a sync thread holds the
			// scene at "running" for a while.
			if (type == 1) {
				scene.setSate(true);
				action = "a2";
				Thread th = new Thread(new SyncThread(scene.getScene_id()));
				th.start();
				ctrlJdBySceneAndGangedByCome(scene.getScene_id(), 0);

			} else {
				scene.setSate(false);
				Thread thout = new Thread(new SyncoutThread(scene
						.getScene_id()));
				thout.start();
				ctrlJdBySceneAndGangedByOut(scene.getScene_id(), 0);
			}
			// 上传情景联动模块 状态信息
			net.createJsonObject(scene.getScene_id(), 30, type + "");
			// In broadcast mode one scene frame goes through the DAO. In unicast mode each plain
			// (is_jd = 0) member device is driven one by one.
			if(modeScene.equals("broadcast")){
				czd.ctrlScene(scene, action);
			}else if(modeScene.equals("unicast")){
				Map<SceneListDevice,Integer> map = new HashMap<SceneListDevice,Integer>();
				List<SceneListDevice> scenelistdevice= app.getDb().getSceneDevice("select * from scene_list where is_jd = 0 and scene_id ="+scene.getScene_id());
				for(SceneListDevice sld:scenelistdevice){
					int times = 0;
					if (sld.getScene_time() != null
							&& !"0".equals(sld.getScene_time())
							&& !"".equals(sld.getScene_time())
							&& !"00".equals(sld.getScene_time())){
						// scene_time is hex seconds. "0a" gives 10, while null, "", "0" and "00"
						// all mean no delay.
						times = Integer.parseInt(sld.getScene_time(), 16);
					}
					// Delays only apply when entering. On exit every member is switched off at
					// once.
					if(action.equals("a2")){
						if(times==0){
							Device_open_close(sld,action);
						}else{
							map.put(sld, Integer.parseInt(sld.getScene_time(), 16));
						}
					}else{
						Device_open_close(sld,action);
					}
				}
				if(map.size()>0){
					final List<SceneListDevice> list = new ArrayList<SceneListDevice>(); 
					// Runs every second starting after one second, lowering each remaining delay
					// by one. A device with "0a" therefore fires on about the tenth tick, with a
					// 50 ms pause before each send. Fired devices are collected and removed after
					// the loop so the map is not changed while it is being iterated.
					mytask = new TimerTask() {

						@Override
						public void run() {
							for (SceneListDevice key : map.keySet()) {
								map.put(key, map.get(key)-1);
								if (map.get(key) <= 0) {
									list.add(key);
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Device_open_close(key,action);
								}
							}
							for (SceneListDevice str : list) {
								map.remove(str);
							}
							list.clear();
							if (map.size() == 0)
								cancel();
						}
					};
					Timer timer=new Timer();
					timer.schedule(mytask, 1000, 1000);
				}
			}
			sendBroadcast(false, 0, 0);
		} else {
			net.createJsonObject(scene.getScene_id(), 112, (type > 0 ? "0" : "1"));
		}
		

	}
	
	/**
	 * Looks the member up again by id and, if it exists, switches it by its numeric type. Types 1,
	 * 2, 7, 0x41 and 0x42 are turned on or off. Types 0xb and 0x40 get the entry's action, parsed
	 * as a decimal level, on "a2", and are closed otherwise. Any other type is left alone.
	 */
	public void  Device_open_close(SceneListDevice sld,String action){
		DeviceBean dev = new DeviceBean();
		dev = app.getDb().getListDevById(sld.getDevice_id());
		if(dev!=null){
			int devType = dev.getDevType_Int();
			switch (devType) {
				case 1:
				case 2:
				case 7:
				case 0x41:
				case 0x42:
					if(action.equals("a2")){
						app.getCtrlZigBee().ctrlDev(dev, 1);
					}else{
						app.getCtrlZigBee().ctrlDev(dev, 0);
					}
					break;
				case 0xb:
				case 0x40:
					if(action.equals("a2")){
						app.getCtrlZigBee().value(dev, Integer.parseInt(sld.getAction()));
					}else{
						app.getCtrlZigBee().ctrlDev(dev, 0);
					}
					break;
				}
		}
	}

	@Override
	public void ctrlScene(SceneBean scene, int type, OutputThread out) {
		// When the scene is busy, only the requesting client gets an answer (code 112). It echoes
		// the requested type if that matches the scene's current state in App's scene list, and
		// the opposite value otherwise.
		if(!app.getSceneState().get(scene.getScene_id()+"").equals("ready")){
			for (SceneBean sceneb : app.getListScenes()) {
				if (scene.getScene_id() == sceneb.getScene_id()) {
					if (type == (sceneb.isSate() ? 1 : 0)) {
						net.createJsonObject2one(scene.getScene_id(), 112,
								type + "", out);
					} else {
						net.createJsonObject2one(scene.getScene_id(), 112,
								(type > 0 ? "0" : "1"), out);
					}
					continue;
				}
			}
			return;
		}
		
		// Same as the one-argument ctrlScene but with a local action, and it always sends the
		// scene as a single DAO frame whatever the stored mode is.
		String action = "a0";
		if (type == 1) {
			scene.setSate(true);
			action = "a2";
			Thread th = new Thread(new SyncThread(scene.getScene_id()));
			th.start();
			ctrlJdBySceneAndGangedByCome(scene.getScene_id(), 0);

		} else {
			scene.setSate(false);
			Thread thout = new Thread(new SyncoutThread(scene.getScene_id()));
			thout.start();
			ctrlJdBySceneAndGangedByOut(scene.getScene_id(), 0);
		}
		// 上传情景联动模块 状态信息
		net.createJsonObject(scene.getScene_id(), 30, type + "");
		czd.ctrlScene(scene, action);
		sendBroadcast(false, 0, 0);
	}

	@Override
	public void delScene(SceneBean scene) {
		// Deletion reuses the scene frame with action "a6".
		czd.ctrlScene(scene, "a6");

	}

	/**
	 * 通过广播发送给接口服务，需上传服务器。 发送消息给服务器
	 */
	private void sendBroadcast(boolean isKt, int id, int ktId) {
		// Air-conditioner notices carry id and ktId extras. Every other notice carries an empty
		// "message" extra.
		Intent i = new Intent();
		i.setAction("com.galdaro.ComMessagePush.action");
		if (isKt) {
			i.putExtra("id", id);
			i.putExtra("ktId", ktId);
		} else
			i.putExtra("message", "");
		app.sendBroadcast(i);

	}

	/**
	 * Marks a scene "running" for its longest entry-side delay (see getSceneMaxTime), then sets it
	 * back to "ready". The same HashMap instance is written back through setSceneState.
	 */
	private class SyncThread implements Runnable {
		int scene_id;

		public SyncThread(int scene_id) {
			this.scene_id = scene_id;
		}

		@Override
		public void run() {
			HashMap<String, String> map = app.getSceneState();
			map.put(scene_id + "", "running");
			app.setSceneState(map);
			try {
				Thread.sleep(getSceneMaxTime(scene_id) * 1000);

			} catch (InterruptedException e) {
				map.put(scene_id + "", "ready");
				app.setSceneState(map);
				e.printStackTrace();
			}
			map.put(scene_id + "", "ready");
			app.setSceneState(map);

		}
	}

	/**
	 * Exit-side counterpart of SyncThread. Its wait comes from getSceneoutMaxTime.
	 */
	private class SyncoutThread implements Runnable {
		int scene_id;

		public SyncoutThread(int scene_id) {
			this.scene_id = scene_id;
		}

		@Override
		public void run() {
			HashMap<String, String> map = app.getSceneState();
			map.put(scene_id + "", "running");
			app.setSceneState(map);
			try {
				Thread.sleep(getSceneoutMaxTime(scene_id) * 1000);

			} catch (InterruptedException e) {
				map.put(scene_id + "", "ready");
				app.setSceneState(map);
				e.printStackTrace();
			}
			map.put(scene_id + "", "ready");
			app.setSceneState(map);
		}
	}

	@Override
	public void sendStr(int thin_id, String str) {

		// Strings ending in "Safe" are security keys built by the linked-device methods as
		// "deviceId action Safe". For example "12 01 Safe" cancels the alarm for device 12 with
		// state 1, and any action other than "01" gives state 0.
		if (str.endsWith("Safe")) {
			String[] strs = str.split(" ");
			int deviceId = Integer.parseInt(strs[0]);
			DeviceBean dBean = app.getDb().getDeviceByID(deviceId);
			String action = strs[1];
			int state = 0;
			if ("01".equals(action)) {
				state = 1;
			} else {
				state = 0;
			}
			safeDev(dBean.getDevice_id(), state, 104);
		} else {
			String s;
			// Other keys from show() carry map.size() appended to keep them distinct. Only the
			// part that StringUtil.subStr(str, 0, 12) returns goes to the DAO.
			s = StringUtil.subStr(str, 0, 12);
			czd.sendStr(thin_id, s);
		}

	}

	@Override
	public void sendStrwithoutcrc(int thin_id, String str) {
		czd.sendStrwithoutcrc(thin_id, str);

	}
	

	@Override
	public void sendStrwithoutcrc(int thin_id,int[] str) {
		// Values are joined in decimal with no separators, so {1, 23} and {12, 3} both become
		// "123".
		String STR="";
		for(int i=0;i<str.length;i++){
			try{
				STR +=str[i]+"";
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		Log.e("发送数据:", STR);
		czd.sendStrwithoutcrc(thin_id, STR);
	}

	@Override
	public void safeDev(int devId, int state, int type) {
		// The requested state is stored first. Type 104 overwrites it with 2 further down.
		app.setSafeState(state);
		List<DeviceBean> list = app.getListDevs();
		// 防盗功能提示音开关;
		if (type == 102) {
			app.getMain().PlaySound(R.raw.shefang);
		} else if (type == 103) {
			app.getMain().StopSound();
			app.getMain().PlaySound(R.raw.chefang);
		}
		// 102 (arm) and 103 (disarm) set the private flag on every in-memory device of type 3 or
		// 0x33. They also update the device rows with ctrl_id '0d' or '18' and the delay of the
		// safe row with _type_id 3.
		if (type == 102 || type == 103) {
			for (DeviceBean dev : list) {
				int typeInt = dev.getDevType_Int();
				if (typeInt == 3 || typeInt == 0x33) {
					dev.setDevPrivate(state);
				} else {
					continue;
				}
			}
			app.getDb().execSql(
					"update device set dev_private=" + state
							+ " where ctrl_id='0d'");
			app.getDb().execSql(
					"update device set dev_private=" + state
							+ " where ctrl_id='18'");
			// 布防撤防设置防盗主机本身
			app.getDb().execSql("update safe set delay=" + state
					+ " where _type_id=3");
		} else if (type == 104) {// 报警后取消报警
			app.getMain().StopSound();
			app.setSafeState(2);
			app.getDb().execSql("update safe set delay=2 where _type_id=3");
			for (DeviceBean dev : list) {
				if (dev.getDevice_id() == devId) {
					app.getDb().execSql(
							"update device set dev_private=" + state
									+ " where device_id="
									+ dev.getDevice_id());
					dev.setDevPrivate(state);
					break;
				}
			}
			sendBroadcast(false, 0, 0);
			net.createJsonObject(devId, type, state + "");
		}
		// 发送消息
		sendBroadcast(false, 0, 0);
		net.createJsonObject(devId, type, state + "");
	}

	@Override
	public void sensorState(DeviceBean dev) {
		// Queries one sensor with second command byte "01" and no data.
		czd.sendOhter(dev.getThinId(), dev.getDeviceAdress(),
				dev.getDevice_com(), "01", "");
	}

	@Override
	public void sendOther(int thin_id, String adr, String com1, String com2,
			String data) {
		czd.sendOhter(thin_id, adr, com1, com2, data);

	}

	private List<DeviceBean> listDb = new ArrayList<DeviceBean>();
	private TimerTask getStateTsk;
	private Timer time;
	private String curRoomID;

	@Override
	public void DevStateByRm(int rmId, int[] typeList) {
		// Restarts polling for one room. The previous task and timer are cancelled and the queue
		// is rebuilt, so only the latest request keeps polling.
		synchronized (listDb) {
			if (getStateTsk != null) {
				getStateTsk.cancel();
				getStateTsk = null;
			}
			if (time != null) {
				time.cancel();
				time = null;
			}
			listDb.clear();

			curRoomID = StringUtil.roomId(rmId);
			for (DeviceBean dBean : app.getListDevs()) {
				// Only devices in the room whose device number is "01" and whose type is in
				// typeList are queued.
				if (dBean.getRoom_id() == rmId
						&& dBean.getDeviceNum().equals("01")) {
					int typeInt = dBean.getDevType_Int();

					for (int type : typeList) {
						if (typeInt == type) {
							listDb.add(dBean);
							break;
						}
					}

				}
			}

			if (listDb.size() > 0) {
				// Every 100 ms the head of the queue gets one "81"/"00" state query and is
				// dropped. Five devices are polled at 0, 100, 200, 300 and 400 ms, after which the
				// task cancels itself.
				getStateTsk = new TimerTask() {
					@Override
					public void run() {

						if (listDb.size() > 0) {
							sendOther(listDb.get(0).getThinId(), listDb.get(0)
									.getDeviceAdress(), "81", "00", "0affff");
							if (listDb.size() > 0)
								listDb.remove(0);

							if (listDb.size() == 0) {
								if (getStateTsk != null) {
									getStateTsk.cancel();
									getStateTsk = null;
								}
								listDb.clear();
							}
						}
					}
				};
				time = new Timer();
				time.schedule(getStateTsk, 0, 100);
			}
		}
	}

	@Override
	public void ctrlJdBySceneAndGangedByCome(int id, int isScene) {
		String sceneID = id + "";
		if (isScene == 0) {
			sceneID = id + "#";
		}
		// Cancels the countdown still pending from an earlier run of the same key before new
		// entries are scheduled.
		TimerTask task = mapTimer.get(sceneID);

		if (task != null)
			task.cancel();

		// Scene entries (isScene 0) take only the entry-side rows (is_come = 0). For isScene 1,
		// rows on both sides are taken.
		String sql = "select * from scene_list where is_jd>0 and is_come=0 and scene_id="
				+ id + " and is_scene=" + isScene;
		Map<String, Integer> map = new HashMap<String, Integer>();

		if (isScene == 1) {
			sql = "select * from scene_list where is_jd>0 and scene_id=" + id
					+ " and is_scene=" + isScene;
		}
		List<SceneListDevice> list = app.getDb().getSceneDevice(sql);

		for (int i = 0; i < list.size(); i++) {
			SceneListDevice sld = list.get(i);
			String str = DevUtil.reStr(sld.getDevice_id(), app);

			if (sld.getScene_time() != null
					&& !"0".equals(sld.getScene_time())
					&& !"00".equals(sld.getScene_time())
					&& !"".equals(sld.getScene_time())) {
				StringBuffer sb = new StringBuffer();
				int time = Integer.parseInt(sld.getScene_time(), 16);
				// Delayed security rows (is_jd = 2) become "id action Safe" keys. Other delayed
				// rows become "13" + "04" + action + device address, plus the current map size so
				// that repeated rows keep separate keys.
				if (sld.getIsJD() == 2) {
					sb.append(sld.getDevice_id() + " ");
					sb.append(sld.getAction() + " ");
					sb.append("Safe");
					map.put(sb.toString(), time);
				} else {
					sb.append("13");
					sb.append("04");
					sb.append(sld.getAction());
					sb.append(str);

					map.put(sb.toString() + map.size(), time);
				}
			} else {
				if (sld.getIsJD() != 2) {
					int device_thin_id = -1;
					// Uses the thin id of the last in-memory device with this id, or -1 if none
					// matches.
					for (DeviceBean dev : app.getListDevs()) {
						if (sld.getDevice_id() == dev.getDevice_id())
							device_thin_id = dev.getThinId();
					}
					this.sendOther(device_thin_id, str, "13", "04",
							sld.getAction());
				} else {
					DeviceBean dBean = app.getDb().getDeviceByID(
							sld.getDevice_id());
					int state = 0;
					if ("01".equals(sld.getAction())) {
						state = 1;
					} else {
						state = 0;
					}
					safeDev(dBean.getDevice_id(), state, 104);
				}

			}
		}
		if (map.size() > 0) {
			String str = id + "";
			if (isScene == 0) {
				str = id + "#";
			}
			show(map, str);
		}

	}

	/**
	 * Counts each key down once per second, starting after one second. A key that reaches zero is
	 * passed to sendStr, and the task cancels itself once all keys are sent. The task is stored
	 * under id so the next linked-device run for that id can cancel it.
	 */
	private void show(final Map<String, Integer> map, final String id) {
		final List<String> list = new ArrayList<String>();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				for (String key : map.keySet()) {
					map.put(key, map.get(key) - 1);
					if (map.get(key) <= 0) {
						sendStr(-1, key);
						list.add(key);
					}
				}
				for (String s : list) {
					map.remove(s);
				}
				list.clear();
				if (map.size() == 0)
					cancel();
			}
		};
		Timer timer=new Timer();
		timer.schedule(task, 1000, 1000);
		mapTimer.put(id, task);

	}

	@Override
	public void ctrlJdBySceneAndGangedByOut(int id, int isScene) {
		String sceneID = id + "";
		if (isScene == 0) {
			sceneID = id + "#";
		}
		TimerTask task = mapTimer.get(sceneID);
		if (task != null) {
			task.cancel();
		}
		// Exit-side version of ctrlJdBySceneAndGangedByCome, reading is_come = 1 rows.
		String sql = "select * from scene_list where is_jd>0 and is_come=1 and scene_id="
				+ id + " and is_scene=" + isScene;
		if (isScene == 1) {
			sql = "select * from scene_list where is_jd>0 and scene_id=" + id
					+ " and is_scene=" + isScene;
		}
		Map<String, Integer> map = new HashMap<String, Integer>();

		List<SceneListDevice> list = app.getDb().getSceneDevice(sql);
		for (SceneListDevice sld : list) {
			String str = DevUtil.reStr(sld.getDevice_id(), app);
			if (sld.getScene_time() != null
					&& !"0".equals(sld.getScene_time())
					&& !"".equals(sld.getScene_time())
					&& !"00".equals(sld.getScene_time())) {
				int time = Integer.parseInt(sld.getScene_time(), 16);
				// A value such as "000" passes the string checks but parses to 0, so it is sent
				// immediately instead of being scheduled.
				if (time == 0) {
					int device_thin_id = -1;
					for (DeviceBean dev : app.getListDevs()) {
						if (sld.getDevice_id() == dev.getDevice_id())
							device_thin_id = dev.getThinId();
					}
					this.sendOther(device_thin_id, str, "13", "04",
							sld.getAction());
					continue;
				}
				StringBuffer sb = new StringBuffer();
				time = Integer.parseInt(sld.getScene_time(), 16);
				if (sld.getIsJD() == 2) {
					sb.append(sld.getDevice_id() + " ");
					sb.append(sld.getAction() + " ");
					sb.append("Safe");
					map.put(sb.toString(), time);
				} else {
					sb.append("13");
					sb.append("04");
					sb.append(sld.getAction());
					sb.append(str);
					map.put(sb.toString() + map.size(), time);
				}
			} else {
				if (sld.getIsJD() == 2) {
					DeviceBean dBean = app.getDb().getDeviceByID(
							sld.getDevice_id());
					int state = 0;
					if ("01".equals(sld.getAction())) {
						state = 1;
					} else {
						state = 0;
					}
					safeDev(dBean.getDevice_id(), state, 104);
				} else {
					int device_thin_id = -1;
					for (DeviceBean dev : app.getListDevs()) {
						if (sld.getDevice_id() == dev.getDevice_id())
							device_thin_id = dev.getThinId();
					}
					this.sendOther(device_thin_id, str, "13", "04",
							sld.getAction());
				}
			}
		}
		if (map.size() > 0) {
			String str = id + "";
			if (isScene == 0) {
				str = id + "#";
			}
			show(map, str);
		}
	}
	
	/**
	 * Returns how long a scene stays "running" on entry: the largest hex scene_time among its
	 * entry-side rows, held between 3 and 255 seconds. For example "0a" and "1e" give 30, "01"
	 * alone gives 3 and "100" gives 255. Every row of the scene counts here, whether it is a
	 * linked-device row or a plain member.
	 */
	private int getSceneMaxTime(int scene_id){
		String sql = "select * from scene_list where is_come=0 and scene_id="
				+ scene_id;
		List<SceneListDevice> sldList = app.getDb().getSceneDevice(sql);
		int time = 3;
		if (sldList.size() > 0) {
			for (SceneListDevice sld : sldList) {
				if (sld.getScene_time() != null
						&& !"".equals(sld.getScene_time())) {
					int sceneTime = Integer.parseInt(sld.getScene_time(), 16);
					if (sceneTime > time) {
						time = sceneTime;
					}
				}
			}
			if (time > 255) {
				time = 255;
			}
			if (time < 3) {
				time = 3;
			}
			return time;
		}
		return time;
	}
	
	/**
	 * Same rule as getSceneMaxTime, applied to the exit-side rows.
	 */
	private int getSceneoutMaxTime(int scene_id){
		String sql = "select * from scene_list where is_come=1 and scene_id="
				+ scene_id;
		List<SceneListDevice> sldList = app.getDb().getSceneDevice(sql);
		int time = 3;
		if (sldList.size() > 0) {
			for (SceneListDevice sld : sldList) {
				if (sld.getScene_time() != null
						&& !"".equals(sld.getScene_time())) {
					int sceneTime = Integer.parseInt(sld.getScene_time(), 16);
					if (sceneTime > time) {
						time = sceneTime;
					}
				}
			}
			if (time > 255) {
				time = 255;
			}
			if (time < 3) {
				time = 3;
			}
			return time;
		}
		return time;
	}

	@Override
	public void ctrlDevoutside(DeviceBean dev, int type) {
		// Same sequence as ctrlDev: the extra frames and name message for thin id 0, then open,
		// close or stop.
		if (dev.getThinId() == 0) {
			app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
			String Str_dev_name = dev.getDeviceName();
			Message msg = new Message();
			msg.what = 0x153;
			msg.obj = Str_dev_name;
			app.getMain().updatahandler.handleMessage(msg);
		}
		if (type == 1) {
			czd.openDev(dev);
		} else if (type == 0) {
			czd.closeDev(dev);
		} else {
			czd.stopDev(dev);
		}

	}

	@Override
	public void querydevByadr(int thin_id, String ctrl_type, String dev_adr) {
		// Device query sent with command "8e", followed by the control type and address.
		czd.querydev(thin_id, "8e", ctrl_type, dev_adr);
	}

	@Override
	public void sendOtherwithoutcrc(int thin_id, String data) {
		czd.sendStrwithoutcrc(thin_id, data);
	}
}
