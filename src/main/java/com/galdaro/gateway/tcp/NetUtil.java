/*
 * Carries out phone-client commands on the tablet. Each public method finds its target (device,
 * scene, appliance or HVAC unit) in the App's lists and drives it through app.getCtrlZigBee() or
 * DeviceGroup. The result goes out as {ID,type,value} JSON through SendMsgClient, to every phone
 * or to one OutputThread. One shared instance keeps a device-id route map, rebuilt whenever the
 * App's device list object changes. Infrared keys are resolved to order strings from the
 * ActionBean list, sorted by jdTypeId. Away arming runs after a TimerTask delay, and disarming
 * cancels it.
 */
package com.galdaro.gateway.tcp;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.galdaro.gateway.Alarm_message;
import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.KTBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.smarthome.anypad.ACDevice;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.Device;
import com.galdaro.smarthome.anypad.DeviceGroup;
import com.galdaro.smarthome.anypad.EHDevice;
import com.galdaro.smarthome.anypad.R;
import com.galdaro.smarthome.anypad.VentilationDevice;
import com.galdaro.smarthome.anypad.WHDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机客户端命令的执行者：InputThread 按 type 调用这里的方法，每个方法做平板界面上同一个操作
 * （经 app.getCtrlZigBee()、app.getDb()、DeviceGroup），再像 SendMsgClient 那样把结果
 * {ID,type,value} 告诉手机。
 */
public class NetUtil {
	private static final String TAG = "NetUtil";
	/**
	 * Created lazily in getSingle; the App passed on any later call is ignored.
	 */
	private static NetUtil single = null;

	/**
	 * 手机控制空调(100)用的状态码，同 FragmentKT 的消息号
	 */
	private static final int KT_OFF = 0;
	private static final int KT_ON = 1;
	private static final int KT_WENDU_ADD = 2;
	private static final int KT_WENDU_REDUCE = 3;
	private static final int KT_WIND = 4;
	private static final int KT_MODE = 5;
	private static final int KT_ZUOYOU = 6;
	private static final int KT_SHANGXIA = 7;
	private static final int KT_HOT = 8;
	private static final int KT_COLD = 9;

	/**
	 * 中央空调、地暖、水暖、新风(114/116/118/117)的状态码：0 关机，1 开机，2 模式切换，3 风速切换，
	 * 5..35 设定温度
	 */
	private static final int HVAC_MODE = 2;
	private static final int HVAC_SPEED = 3;
	/**
	 * The bounds are inclusive: st 5 and 35 set the temperature, while 4 or 36 are ignored by
	 * setHvac.
	 */
	private static final int HVAC_TEMP_MIN = 5;
	private static final int HVAC_TEMP_MAX = 35;

	private App app;
	/**
	 * createJsonObject on this client reaches every phone; the 2one variants reach only the
	 * OutputThread passed in.
	 */
	private SendMsgClient net;
	/**
	 * 路由表：设备id → 设备（含 thin_id 和短地址）。建表所用的 app 设备列表换了就重建。
	 */
	private HashMap<Integer, DeviceBean> route = new HashMap<Integer, DeviceBean>();
	/**
	 * This is the exact list object the map was built from; getDev compares it by identity, so a
	 * reloaded list forces a rebuild.
	 */
	private List<DeviceBean> routeOf = null;
	/**
	 * 外出布防的延时任务，在家撤防时取消
	 */
	private TimerTask safeTask = null;

	/**
	 * Synchronized so that concurrent callers get a single instance.
	 */
	public static synchronized NetUtil getSingle(App app) {
		if (single == null) {
			single = new NetUtil(app);
		}
		return single;
	}

	private NetUtil(App app) {
		this.app = app;
		net = SendMsgClient.getInstance();
	}

	/**
	 * 刷新路由表（设备列表重新载入后调用）
	 */
	public synchronized void updataNetutil() {
		route.clear();
		// If the list is null, the map stays empty and getDev will try a rebuild on every lookup.
		routeOf = app.getListDevs();
		if (routeOf == null) {
			return;
		}
		// Iterates a snapshot copy of the list; when two beans share a device_id, the later one
		// wins.
		for (DeviceBean dev : new ArrayList<DeviceBean>(routeOf)) {
			route.put(dev.getDevice_id(), dev);
		}
	}

	private synchronized DeviceBean getDev(int id) {
		// Rebuilds when the App holds a different list object or the id is unknown, so an absent
		// id means a full rebuild on every call; if the id is still absent, null is returned.
		if (routeOf != app.getListDevs() || !route.containsKey(id)) {
			updataNetutil();
		}
		return route.get(id);
	}

	//创建JSon格式，与 SendMsgClient 相同的 [{"ID":..,"type":..,"value":..}]
	public String createJsonObject(int id, int type, String value) {
		// For example, (5, 25, "1") yields a one-element array holding ID 5, type 25 and value
		// "1"; a JSONException keeps only the keys put so far.
		JSONObject jo = new JSONObject();
		try {
			jo.put("ID", id);
			jo.put("type", type);
			jo.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "[" + jo.toString() + "]";
	}

	/**
	 * 开关 1/2/7：st 1 开，0 关，其余停（窗帘），同 DeviceAdapter、CurtainAdapter
	 */
	public void ctrlDev(int id, int st) {
		DeviceBean dev = getDev(id);
		if (dev == null) {
			Log.w(TAG, "ctrlDev: no device " + id);
			return;
		}
		// The command goes out first. Only st 0 or 1 updates the cached value, so a stop reports
		// the previous value.
		app.getCtrlZigBee().ctrlDev(dev, st);
		if (st == 0 || st == 1) {
			dev.setValue(st + "");
		}
		answerDev(dev);
	}

	/**
	 * 调光 11：st 为亮度，同 DeviceAdapter 的滑动条
	 */
	public void valueDev(int id, int st) {
		DeviceBean dev = getDev(id);
		if (dev == null) {
			Log.w(TAG, "valueDev: no device " + id);
			return;
		}
		app.getCtrlZigBee().value(dev, st);
		// The brightness is cached unchecked as text; for example, st 60 stores "60".
		dev.setValue(st + "");
		answerDev(dev);
	}

	/**
	 * 单火线调光 64（0x40）：同调光
	 */
	public void single_fire_valueDev(int id, int st) {
		valueDev(id, st);
	}

	/**
	 * 单火线灯 65（0x41）、窗帘 66（0x42）：同开关
	 */
	public void single_fire_ctrlDev(int id, int st) {
		ctrlDev(id, st);
	}

	// 设备新状态：告诉所有手机(25)并刷新平板界面
	private void answerDev(DeviceBean dev) {
		net.createJsonObject(dev.getDevice_id(), 25, dev.getValue() == null ? "" : dev.getValue());
		resolve();
	}

	private void resolve() {
		// The tablet refresh is a broadcast on this action with an empty "message" extra.
		Intent i = new Intent("com.galdaro.ComMessagePush.action");
		i.putExtra("message", "");
		app.sendBroadcast(i);
	}

	/**
	 * 场景 30：st 1 开启，0 关闭，同 ModeAdapter；忙时只回这个手机 112
	 */
	public void ctrlScene(int id, int st, OutputThread out) {
		SceneBean sb = null;
		List<SceneBean> list = app.getListScenes();
		if (list != null) {
			for (SceneBean s : list) {
				if (s.getScene_id() == id) {
					sb = s;
					break;
				}
			}
		}
		// The scene must be in the scene list and must also have a getSceneState entry keyed by
		// the id as text; otherwise nothing is sent and the phone gets no reply.
		if (sb == null || app.getSceneState() == null
				|| app.getSceneState().get(id + "") == null) {
			Log.w(TAG, "ctrlScene: no scene " + id);
			return;
		}
		app.getCtrlZigBee().ctrlScene(sb, st, out);
	}

	/**
	 * 红外电器 17/18/20/21/22/31：st 为按键（动作的 index_id），同 FragmentVedio
	 */
	public void ctrlJd(int st, int id) {
		JDBean jd = null;
		List<JDBean> jds = app.getListJds();
		if (jds != null) {
			for (JDBean j : jds) {
				if (j.getJd_id() == id) {
					jd = j;
					break;
				}
			}
		}
		if (jd == null) {
			Log.w(TAG, "ctrlJd: no appliance " + id);
			return;
		}
		// -1 takes all of this appliance's actions. getOrder then returns the order of the last
		// action whose jdTypeId equals st, or null.
		String data = getOrder(getActions(id, -1), st);
		DeviceBean ir = findIR(jd.getJdDevice_id());
		// Sends only when there is a non-empty order and an infrared device with an address;
		// otherwise it only logs, and the phone gets no reply.
		if (data != null && !"".equals(data) && ir != null
				&& ir.getDeviceAdress() != null && !"".equals(ir.getDeviceAdress())) {
			// The echo to all phones uses the appliance's own type and the key as the value; for
			// example, key 3 gives value "3".
			app.getCtrlZigBee().sendOther(ir.getThinId(), ir.getDeviceAdress(), "13", "04", data);
			net.createJsonObject(id, jd.getDevType_Int(), st + "");
		} else {
			Log.w(TAG, "ctrlJd: no order " + st + " for appliance " + id);
		}
	}

	/**
	 * 红外转发器；未入网(thin_id 0)时同 FragmentVedio/FragmentKT 的 findIR 一样提示
	 */
	private DeviceBean findIR(int devId) {
		DeviceBean dev = getDev(devId);
		// thin_id 0 sends the two sendOther frames and message 339 to the main handler, but the
		// device is still returned and the caller goes on.
		if (dev != null && dev.getThinId() == 0) {
			Log.d("netutil_339", "NetUtil");
			app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
			if (app.getMain() != null) {
				Message msg = app.getMain().updatahandler.obtainMessage(339, dev.getDeviceName());
				msg.sendToTarget();
			}
		}
		return dev;
	}

	/**
	 * 该电器的动作，按 index_id 排序；isKt 不为 -1 时只取 is_kt 相同的
	 */
	private List<ActionBean> getActions(int jdId, int isKt) {
		List<ActionBean> list = new ArrayList<ActionBean>();
		for (ActionBean ab : app.getDb().getListAbs()) {
			if (ab.getJd_id() == jdId && (isKt == -1 || ab.getJdType() == isKt)) {
				list.add(ab);
			}
		}
		Collections.sort(list, new Comparator<ActionBean>() {
			@Override
			public int compare(ActionBean a, ActionBean b) {
				// Collections.sort is stable, so actions with equal jdTypeId keep their list
				// order, and getOrder's last-match-wins rule picks the later one.
				return a.getJdTypeId() - b.getJdTypeId();
			}
		});
		return list;
	}

	// 同一 index_id 后面的覆盖前面的，同界面按钮的 tag
	private String getOrder(List<ActionBean> abs, int jdTypeId) {
		String order = null;
		for (ActionBean ab : abs) {
			if (ab.getJdTypeId() == jdTypeId) {
				order = ab.getOrder();
			}
		}
		return order;
	}

	/**
	 * Both bounds are inclusive; the input is already sorted, so the result is sorted too.
	 */
	private List<ActionBean> getRange(List<ActionBean> abs, int from, int to) {
		List<ActionBean> list = new ArrayList<ActionBean>();
		for (ActionBean ab : abs) {
			if (ab.getJdTypeId() >= from && ab.getJdTypeId() <= to) {
				list.add(ab);
			}
		}
		return list;
	}

	/**
	 * 红外空调 100：st 为 FragmentKT 的按键
	 * 0 关，1 开，2 温度加，3 温度减，4 风速，5 模式，6 左右摆风，7 上下摆风，8 制热，9 制冷。
	 * 发出后经 ctrlKt 通知界面并把空调状态(100)发给所有手机。
	 */
	public void ctrlKt(int st, int id) {
		KTBean kt = null;
		List<KTBean> kts = app.getKts();
		if (kts != null) {
			for (KTBean k : kts) {
				if (k.getId() == id) {
					kt = k;
					break;
				}
			}
		}
		if (kt == null) {
			Log.w(TAG, "ctrlKt: no air conditioner " + id);
			return;
		}
		// Only actions with jdType 19 are used; every key lookup below comes from this list.
		List<ActionBean> abs = getActions(kt.getId(), 19);
		// The jdTypeId bands are: 0 and 1 for power, 2 to 6 for modes, 7 to 14 for the swing
		// pairs, 15 to 17 for wind, 18 to 33 for the hots table, and 34 and up for colds.
		List<ActionBean> modes = getRange(abs, 2, 6);
		List<ActionBean> winds = getRange(abs, 15, 17);
		List<ActionBean> hots = getRange(abs, 18, 33);
		List<ActionBean> colds = getRange(abs, 34, Integer.MAX_VALUE);
		// -1 表示未初始化，取第一个模式
		if (modes.size() > 0 && kt.getMode() == -1) {
			// Mode is stored as jdTypeId minus 2; for example, a first mode action with jdTypeId 3
			// gives mode 1, which selects the hots table.
			kt.setMode(modes.get(0).getJdTypeId() - 2);
		}
		DeviceBean ir = findIR(kt.getDevId());
		String adr = ir == null ? null : ir.getDeviceAdress();
		// With no infrared device, thinId is -1 and adr is null, so the send checks below skip
		// sending.
		int thinId = ir == null ? -1 : ir.getThinId();
		String data = null;
		// Power is handled before the isOpen check, so it works while the unit is off, and the
		// open flag changes even when no order exists.
		if (st == KT_ON || st == KT_OFF) {
			kt.setOpen(st == KT_ON);
			data = getOrder(abs, st == KT_ON ? 0 : 1);
			if (data != null && !"".equals(data) && adr != null) {
				app.getCtrlZigBee().sendOther(thinId, adr, "13", "04", data);
			}
			// 界面的 0/1 号消息会强制制热，开关只需重画（每个消息都会重画开关）
			app.getCtrlZigBee().ctrlKt(KT_WENDU_ADD, kt.getId(), kt);
			return;
		}
		// While the unit is off, every other key leaves data null and falls through to reporting
		// the current state.
		if (kt.isOpen()) {
			switch (st) {
			case KT_WENDU_ADD:
			case KT_WENDU_REDUCE:
				// mode <= 1 admits 0, 1 and -1; wendu returns null for -1, while wind does not
				// look at mode.
				if (kt.getMode() <= 1) {
					data = wendu(kt, hots, colds, st == KT_WENDU_ADD);
				}
				break;
			case KT_WIND:
				if (kt.getMode() <= 1) {
					data = wind(kt, winds);
				}
				break;
			case KT_MODE:
				// When the new mode is 1 or 0, the mode order is replaced by the first entry of
				// hots or colds, because wendu is reset to 15. If that table is empty, data
				// becomes null and only the state is reported.
				data = ctrlMode(kt, modes);
				kt.setWendu(15);
				if (kt.getMode() == 1) {
					data = wendu(kt, hots, colds, true);
				} else if (kt.getMode() == 0) {
					data = wendu(kt, hots, colds, false);
				}
				break;
			case KT_ZUOYOU:
			case KT_SHANGXIA:
				data = baifeng(kt, abs, st == KT_ZUOYOU);
				break;
			case KT_HOT:
			case KT_COLD:
				int mode = st == KT_HOT ? 1 : 0;
				// Switching mode restarts at the first temperature entry. When the unit is already
				// in that mode, or the table is empty, the action with jdTypeId 3 (st 8) or 2 (st
				// 9) is sent instead.
				if (kt.getMode() != mode) {
					// 切换过来时从第一个温度开始
					kt.setMode(mode);
					kt.setWendu(15);
					data = wendu(kt, hots, colds, mode == 1);
				}
				if (data == null) {
					data = getOrder(abs, st == KT_HOT ? 3 : 2);
				}
				break;
			default:
				break;
			}
		}
		// Only a sent order updates the UI through ctrlKt. Anything else, including "" from wind
		// or ctrlMode, sends the current state to the phones.
		if (data != null && !"".equals(data) && adr != null && !"".equals(adr)) {
			app.getCtrlZigBee().sendOther(thinId, adr, "13", "04", data);
			app.getCtrlZigBee().ctrlKt(st, kt.getId(), kt);
		} else {
			// 没有发出命令：把当前状态告诉手机
			net.sendKt(kt);
		}
	}

	// 同 FragmentKT.wendu：在当前模式的温度表里前后移一格，15 取第一个
	private String wendu(KTBean kt, List<ActionBean> hots, List<ActionBean> colds, boolean falg) {
		List<ActionBean> list;
		if (kt.getMode() == 1) {
			list = hots;
		} else if (kt.getMode() == 0) {
			list = colds;
		} else {
			return null;
		}
		int size = list.size();
		if (size == 0) {
			return null;
		}
		// For example, with hots holding jdTypeIds 18, 19 and 20, a wendu of 15 becomes 18 and
		// that order is sent.
		if (kt.getWendu() == 15) {
			kt.setWendu(list.get(0).getJdTypeId());
			return list.get(0).getOrder();
		}
		for (int i = 0; i < size; i++) {
			if (list.get(i).getJdTypeId() == kt.getWendu()) {
				// Wraps around the table: for size 3, stepping up from index 2 gives 0, and
				// stepping down from index 0 gives 2.
				int next = falg ? (i + 1) % size : (i + size - 1) % size;
				kt.setWendu(list.get(next).getJdTypeId());
				return list.get(next).getOrder();
			}
		}
		// null when the stored wendu matches no entry of this table.
		return null;
	}

	// 同 FragmentKT.wind：风速循环
	private String wind(KTBean kt, List<ActionBean> winds) {
		int size = winds.size();
		if (size == 0) {
			return null;
		}
		// A wind of 0 means unset, so the first speed is picked.
		if (kt.getWind() == 0) {
			kt.setWind(winds.get(0).getJdTypeId());
			return winds.get(0).getOrder();
		}
		for (int i = 0; i < size; i++) {
			if (winds.get(i).getJdTypeId() == kt.getWind()) {
				ActionBean next = winds.get((i + 1) % size);
				kt.setWind(next.getJdTypeId());
				return next.getOrder();
			}
		}
		// A wind value that is not in the table returns "", not null; ctrlKt treats both as
		// nothing to send.
		return "";
	}

	// 同 FragmentKT.ctrlMode：模式 = index_id - 2，循环
	private String ctrlMode(KTBean kt, List<ActionBean> modes) {
		int size = modes.size();
		for (int i = 0; i < size; i++) {
			if (kt.getMode() == modes.get(i).getJdTypeId() - 2) {
				ActionBean next = modes.get((i + 1) % size);
				kt.setMode(next.getJdTypeId() - 2);
				return next.getOrder();
			}
		}
		// With no mode actions, or a mode that none of them produces, this returns "" and the mode
		// is unchanged.
		return "";
	}

	// 同 FragmentKT.baifeng：制热 7/8 左右、9/10 上下，制冷 11/12、13/14；[1] 开 [0] 关
	private String baifeng(KTBean kt, List<ActionBean> abs, boolean zuoyou) {
		int base;
		if (kt.getMode() == 1) {
			base = zuoyou ? 7 : 9;
		} else if (kt.getMode() == 0) {
			base = zuoyou ? 11 : 13;
		} else {
			return null;
		}
		boolean on;
		if (zuoyou) {
			on = !kt.isZuoyou();
			kt.setZuoyou(on);
		} else {
			on = !kt.isBaifeng();
			kt.setBaifeng(on);
		}
		// The flag flips before the lookup, so it flips even when no order exists; for example,
		// mode 1 with zuoyou false turns it on and looks up jdTypeId 8.
		return getOrder(abs, on ? base + 1 : base);
	}

	private Device findGroupDevice(DevTypeEnum type, int id) {
		// Searches a copy of DeviceGroup's list for that type and matches on the DeviceBean each
		// subclass exposes; other Device kinds never match.
		for (Device d : new ArrayList<Device>(DeviceGroup.getSingle(app).getDeviceByType(type))) {
			DeviceBean bean = null;
			if (d instanceof ACDevice) {
				bean = ((ACDevice) d).acDeviceBean;
			} else if (d instanceof EHDevice) {
				bean = ((EHDevice) d).DeviceBean;
			} else if (d instanceof WHDevice) {
				bean = ((WHDevice) d).DeviceBean;
			} else if (d instanceof VentilationDevice) {
				bean = ((VentilationDevice) d).DeviceBean;
			}
			if (bean != null && bean.getDevice_id() == id) {
				return d;
			}
		}
		Log.w(TAG, "no " + type + " device " + id);
		return null;
	}

	// 开关机与设定温度，同各设备的适配器
	private void setHvac(Device d, int st, String tempItem) {
		// st 0 and 1 switch power. Values 2 to 4 and anything above 35 change nothing here, and
		// with a null tempItem only power can change.
		if (st == 0) {
			d.setState("OnOff", "关机");
		} else if (st == 1) {
			d.setState("OnOff", "开机");
		} else if (tempItem != null && st >= HVAC_TEMP_MIN && st <= HVAC_TEMP_MAX) {
			d.setState(tempItem, st + "");
		}
	}

	/**
	 * 中央空调 114：0 关机，1 开机，2 模式切换，3 风速切换，5..35 设定温度
	 */
	public void ctrlZYKt(int st, int id) {
		// The result is cast to ACDevice; a null result (no match) ends with no reply to the
		// phone.
		ACDevice d = (ACDevice) findGroupDevice(DevTypeEnum.AirConditioner, id);
		if (d == null) {
			return;
		}
		if (st == HVAC_MODE) {
			d.setState("Mode", "click");
		} else if (st == HVAC_SPEED) {
			d.setState("Speed", "click");
		} else {
			setHvac(d, st, "SetTemp");
		}
		// The state goes to the phones and DeviceGroup is notified even when st matched no branch.
		net.sendAirKt(d);
		DeviceGroup.getSingle(app).notification(DevTypeEnum.AirConditioner);
	}

	/**
	 * 地暖 116：0 关机，1 开机，5..35 设定温度
	 */
	public void ctrlElectricHeat(int st, int id) {
		EHDevice d = (EHDevice) findGroupDevice(DevTypeEnum.ElectricHeat, id);
		if (d == null) {
			return;
		}
		// st 2 and 3 reach setHvac here, and setHvac ignores them.
		setHvac(d, st, "SetTempIn");
		net.sendElectricHeat(d);
		DeviceGroup.getSingle(app).notification(DevTypeEnum.ElectricHeat);
	}

	/**
	 * 水暖 118：0 关机，1 开机，5..35 设定温度
	 */
	public void ctrlWaterHeat(int st, int id) {
		WHDevice d = (WHDevice) findGroupDevice(DevTypeEnum.WaterHeat, id);
		if (d == null) {
			return;
		}
		setHvac(d, st, "SetTempIn");
		net.sendWaterHeat(d);
		DeviceGroup.getSingle(app).notification(DevTypeEnum.WaterHeat);
	}

	/**
	 * 新风 117：0 关机，1 开机，2 模式切换，3 风速切换
	 */
	public void ctrlVentilation(int st, int id) {
		VentilationDevice d = (VentilationDevice) findGroupDevice(DevTypeEnum.Ventilation, id);
		if (d == null) {
			return;
		}
		if (st == HVAC_MODE) {
			d.setState("Mode", "click");
		} else if (st == HVAC_SPEED) {
			d.setState("WindSpeed", "click");
		} else {
			// A null tempItem means st 5 to 35 changes nothing for this device.
			setHvac(d, st, null);
		}
		net.sendVentilation(d);
		DeviceGroup.getSingle(app).notification(DevTypeEnum.Ventilation);
	}

	/**
	 * 查询一个设备的状态 101，只回这个手机：{ID,25,value}；中央空调等回它们的状态 JSON（所有手机）。
	 * 开关类设备同时向设备查询一次，新的状态上报照常(25)发给手机。st 不用。
	 */
	public void queryState(int id, int st, OutputThread out) {
		DeviceBean dev = getDev(id);
		if (dev == null) {
			Log.w(TAG, "queryState: no device " + id);
			return;
		}
		DevTypeEnum type = dev.getDevType();
		// HVAC types answer with their full state through net and skip the one-phone reply; if no
		// group device matches, the code falls through to the {ID,25,value} reply.
		if (type == DevTypeEnum.AirConditioner || type == DevTypeEnum.ElectricHeat
				|| type == DevTypeEnum.WaterHeat || type == DevTypeEnum.Ventilation) {
			Device d = findGroupDevice(type, id);
			if (d instanceof ACDevice) {
				net.sendAirKt((ACDevice) d);
				return;
			} else if (d instanceof EHDevice) {
				net.sendElectricHeat((EHDevice) d);
				return;
			} else if (d instanceof WHDevice) {
				net.sendWaterHeat((WHDevice) d);
				return;
			} else if (d instanceof VentilationDevice) {
				net.sendVentilation((VentilationDevice) d);
				return;
			}
		}
		// Types outside the switch below get only this cached answer, with no query to the device.
		net.createJsonObject2one(id, 25, dev.getValue() == null ? "" : dev.getValue(), out);
		switch (dev.getDevType_Int()) {
		case 1:
		case 2:
		case 7:
		case 11:
		case 0x40:
		case 0x41:
		case 0x42:
			// 同 DevStateByRm 的查询
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "81", "00", "0affff");
			break;
		default:
			break;
		}
	}

	/**
	 * 查询一个房间的开关类设备 113：同 FragmentLight/FragmentCurtain 打开房间时的查询，
	 * 设备的状态上报(25)发给所有手机
	 */
	public void querydevs(int id) {
		// The type list matches the queryState switch: 1, 2, 7, 11, 0x40, 0x41 and 0x42.
		app.getCtrlZigBee().DevStateByRm(id, new int[] { 1, 2, 7, 11, 0x40, 0x41, 0x42 });
	}

	/**
	 * 安防 102 外出布防、103 在家撤防、104 单个防区（st 0 撤防 1 布防 2 关闭），同 FragmentOfSafe、
	 * SafeAdaper；结果由 safeDev 发给所有手机 {ID,type,state}。jo 是手机的整条命令，这里不用。
	 */
	public void ctrlIR(int st, int type, int id, JSONObject jo) {
		switch (type) {
		case 102:
			armOut();
			break;
		case 103:
			synchronized (this) {
				// A pending delayed arm is cancelled before disarming, so a 102 followed quickly
				// by a 103 does not end armed.
				if (safeTask != null) {
					safeTask.cancel();
					safeTask = null;
				}
			}
			app.getCtrlZigBee().safeDev(0, 0, 103);
			// After disarming, every phone gets type 105 with app.getJcbj() as text.
			net.createJsonObject(0, 105, app.getJcbj() + "");
			break;
		case 104:
			// 104 needs the device in the route map; st is passed on unchecked.
			if (getDev(id) == null) {
				Log.w(TAG, "ctrlIR: no device " + id);
				return;
			}
			app.getCtrlZigBee().safeDev(id, st, 104);
			break;
		default:
			break;
		}
	}

	// 外出布防：有人体红外(3)或门磁(51)时，延时(safe 表)后布防
	private void armOut() {
		boolean found = false;
		List<DeviceBean> list = app.getListDevs();
		if (list != null) {
			for (DeviceBean dev : list) {
				// Only device types 3 and 51 count. With neither present, the phone gets type 102
				// with the current safe state and nothing is armed.
				if (dev.getDevType_Int() == 3 || dev.getDevType_Int() == 51) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			Log.w(TAG, "armOut: no passive infrared");
			net.createJsonObject(0, 102, app.getSafeState() + "");
			return;
		}
		int time = 0;
		// In safe state 1 the delay stays 0, so the task runs as soon as the Timer starts it.
		if (app.getSafeState() != 1) {
			String strTime = app.getDb().getSafe()[1];
			if (strTime != null && !strTime.equals("")) {
				// The value is in seconds, so "30" gives 30000 ms. A negative value falls back to
				// 15 s, 0 becomes 1 s, and a non-numeric value throws NumberFormatException out of
				// ctrlIR.
				time = Integer.parseInt(strTime) * 1000;
			}
			if (time < 0) {
				time = 15 * 1000;
			}
			if (time == 0) {
				time = 1 * 1000;
			}
		}
		if (app.getMain() != null) {
			app.getMain().PlaySound(R.raw.out);
		}
		synchronized (this) {
			if (safeTask != null) {
				safeTask.cancel();
			}
			// Replacing the task cancels any earlier pending arm, so a repeated 102 restarts the
			// delay; each call creates a new Timer and its thread.
			safeTask = new TimerTask() {
				@Override
				public void run() {
					if (app.getMain() != null) {
						app.getMain().StopSound();
					}
					// safeTask is not cleared after it runs, so a later 103 calls cancel on a task
					// that has already finished.
					app.getCtrlZigBee().safeDev(0, 1, 102);
				}
			};
			new Timer().schedule(safeTask, time);
		}
	}

	/**
	 * 解除警报 105（InputThread 已回 {0,105,"1"}）：同 FragmentOfSafe 的解除警报
	 */
	public void safe() {
		// Marks every queued Alarm_message as verified by the user; nothing is removed from
		// HandlerDev.queue.
		Iterator<Alarm_message> iter = HandlerDev.queue.iterator();
		while (iter.hasNext()) {
			iter.next().setIS_Verify_By_user(true);
		}
		if (app.getMain() != null) {
			app.getMain().StopSound();
		}
	}

	/**
	 * 版本 107/108：数据版本（同步时间，safe 表 _type_id=2）只回这个手机
	 */
	public void version(int type, OutputThread out) {
		long ver = app.getVer();
		// A version of zero or less falls back to app.getDb().getVersion(2).
		if (ver <= 0) {
			ver = app.getDb().getVersion(2);
		}
		net.createJsonObject2one(0, type, ver + "", out);
	}

	/**
	 * 下载 109：一条消息把房间、设备、场景、电器表发给这个手机
	 * [{"ID":0,"type":109,"value":"版本","rooms":[{ID,name,order}],
	 * "devices":[{ID,type,value,name,room}],"scenes":[{ID,type:30,value,name}],
	 * "jds":[{ID,type,name,room,deviceId}]}]
	 * 其中 type 是手机控制它时用的 type（空调 100，中央空调 114，地暖 116，水暖 118，新风 117）。
	 */
	public void downLoad(OutputThread out) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ID", 0);
			jo.put("type", 109);
			// Uses app.getVer() as it is, without the database fallback that version() applies.
			jo.put("value", app.getVer() + "");
			JSONArray rooms = new JSONArray();
			if (app.getListRooms() != null) {
				for (RoomBean rm : app.getListRooms()) {
					JSONObject o = new JSONObject();
					o.put("ID", rm.getRoom_id());
					o.put("name", str(rm.getRoomName()));
					o.put("order", str(rm.getRoomOrder()));
					rooms.put(o);
				}
			}
			jo.put("rooms", rooms);
			JSONArray devices = new JSONArray();
			if (app.getListDevs() != null) {
				for (DeviceBean dev : new ArrayList<DeviceBean>(app.getListDevs())) {
					JSONObject o = new JSONObject();
					o.put("ID", dev.getDevice_id());
					o.put("type", ctrlType(dev));
					o.put("value", str(dev.getValue()));
					o.put("name", str(dev.getDeviceName()));
					o.put("room", dev.getRoom_id());
					devices.put(o);
				}
			}
			jo.put("devices", devices);
			JSONArray scenes = new JSONArray();
			if (app.getListScenes() != null) {
				for (SceneBean sb : new ArrayList<SceneBean>(app.getListScenes())) {
					JSONObject o = new JSONObject();
					o.put("ID", sb.getScene_id());
					o.put("type", 30);
					// The scene value is "1" or "0" from isSate.
					o.put("value", sb.isSate() ? "1" : "0");
					o.put("name", str(sb.getSceneName()));
					scenes.put(o);
				}
			}
			jo.put("scenes", scenes);
			JSONArray jds = new JSONArray();
			if (app.getListJds() != null) {
				for (JDBean jd : app.getListJds()) {
					JSONObject o = new JSONObject();
					o.put("ID", jd.getJd_id());
					// ElectricalKT appliances are listed as 100, the type that the ctrlKt comment
					// gives; other appliances keep their own type number.
					o.put("type", jd.getDevType() == DevTypeEnum.ElectricalKT ? 100 : jd.getDevType_Int());
					o.put("name", str(jd.getJdName()));
					o.put("room", jd.getJdRoom());
					o.put("deviceId", jd.getJdDevice_id());
					jds.put(o);
				}
			}
			jo.put("jds", jds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		net.sendData2one(jo.toString(), out);
	}

	// 手机控制该设备时用的 type
	private int ctrlType(DeviceBean dev) {
		// The four HVAC kinds map to the numbers in the comments of ctrlZYKt, ctrlElectricHeat,
		// ctrlWaterHeat and ctrlVentilation; every other device uses its own type number.
		switch (dev.getDevType()) {
		case AirConditioner:
			return 114;
		case ElectricHeat:
			return 116;
		case WaterHeat:
			return 118;
		case Ventilation:
			return 117;
		default:
			return dev.getDevType_Int();
		}
	}

	private String str(String s) {
		// JSONObject.put with null drops the key, so null is turned into "" to keep the field.
		return s == null ? "" : s;
	}
}
