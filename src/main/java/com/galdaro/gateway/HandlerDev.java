/*
 * Receives ZigBee frames wrapped in JSON, decodes each by its hex prefix and type byte, and turns
 * it into device-table updates, UI notifications and reply commands. putMsg feeds a bounded queue.
 * The init_Get_data thread drains that queue into typeByData, which dispatches to addDevice,
 * error, getStateDevice and the address helpers, then passes the frame to DeviceState and
 * DeviceGroup. Queued alarms live in the static queue: one timer counts them down every second and
 * another re-announces unconfirmed ones every three seconds, both through the handler. While
 * Ota_flag is set, incoming data goes to the OTA UART queue and is not parsed.
 */
package com.galdaro.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galdaro.smarthome.anypad.R;
import com.galdaro.gateway.OTA.UartOfOta;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.single_fire.ClearIeeelisennerThread;
import com.galdaro.gateway.single_fire.LisenningThread;
import com.galdaro.gateway.single_fire.bean.List_single_fire_monitor;
import com.galdaro.gateway.single_fire.bean.Single_fire_monitor;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.DeviceGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several threads share this state: init_Get_data parses frames, tTask and restar_cc2530_timer run
 * delayed tasks, and the handler's Looper thread shows toasts and walks the alarm queue. list and
 * addDevList are guarded by synchronizing on themselves.
 */
public class HandlerDev {
	private App app;
	private CtrlZigbeeService czs = null;
	private GatewayDbService gds = null;
	/**
	 * Bounded to 100 frames. putMsg uses offer, so when 100 frames are already waiting, a new one
	 * is dropped instead of blocking the caller.
	 */
	private ArrayBlockingQueue<String> msg_init_getdata_queue;

	private init_Get_data initdataThread;

	private SharedPreferences myshare;
	/**
	 * Read once from the "netset" preferences. When true, typeByData skips sending the restart
	 * command but still starts the cooldown.
	 */
	private boolean issetgateway_restart;

	/**
	 * Pending dimmer-report task. getStateDevice cancels it before scheduling a replacement 10 ms
	 * out, so of several reports arriving within that window only the last reaches
	 * DeviceState.devValue.
	 */
	private TimerTask tt;
	/**
	 * Static, so every HandlerDev shares one queue. Its iterators are weakly consistent, which
	 * lets the handler and getStateDevice remove entries while iterating without
	 * ConcurrentModificationException.
	 */
	public static Queue<Alarm_message> queue = new ConcurrentLinkedQueue<Alarm_message>(); // 报警消息队列

	/**
	 * 用于判断设备是否在升级
	 */
	public static boolean Ota_flag = false;

	private Iterator<Alarm_message> iter;
	/**
	 * A java.util.Timer has one background thread, so the dimmer tasks and the address-flush task
	 * scheduled here run one after another, never at the same time.
	 */
	private Timer tTask = new Timer();
	/**
	 * Scratch string for the flush task. With more than 20 pending addresses they are concatenated
	 * here, and it is reset to empty after every flush.
	 */
	private String adress = "";

	/**
	 * The flush task currently waiting in tTask. Each new address replaces it, so the flush runs
	 * 1200 ms after the last address arrives rather than after the first.
	 */
	private TimerTask task = null;
	/**
	 * Short addresses waiting for the flush, kept without duplicates. Reads and writes inside
	 * sendDataToZigbee and its task synchronize on the list itself.
	 */
	private List<String> list = new ArrayList<String>();

	/**
	 * Name-suffix counters keyed by a two-character type code. A value of 3 under "05" means the
	 * next switch light is named with suffix 3. initMap rebuilds them from the device list and
	 * addDevice advances them.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();

	private DeviceState ds = null;
	/**
	 * Time of the last initMap rebuild triggered by addDevice, used to rebuild at most once per
	 * 5000 ms during a burst of joins.
	 */
	private long oldTime = 0;

	private Alarm_message alarm_message = null;
	/**
	 * Scratch flag for the alarm de-duplication in getStateDevice. It is set false when an
	 * incoming frame matches a queued entry, then reset to true after every check.
	 */
	boolean flag = true;
	/**
	 * Countdown length in ticks of the one-second fifo_timer, so a newly queued alarm starts with
	 * about ten seconds.
	 */
	private int alert_delay = 10;

	/**
	 * New devices waiting for the flush task to insert them through gds.addDev. It is guarded by
	 * its own monitor because addDevice and the Timer thread both touch it.
	 */
	List<DeviceBean> addDevList = new ArrayList<DeviceBean>();

	private List<DeviceBean> listDevs;

	/**
	 * Loaded from resources in the constructor; error() scans errorCode for the reported code.
	 */
	private String[] errorInfo;
	private int[] errorCode;

	private static final String SEND_STATE = "0200";
	/**
	 * It counts consecutive b05009fd frames for which qureyError returns false; typeByData resets
	 * it to 0 on any other frame.
	 */
	private int afUnsuccessCount = 0; // 需要重启的错误码计数器

	private RestartCcError restart_cc2530_errorcode; // 重启CC2530错误码

	/**
	 * The same list object is handed to the List_single_fire_monitor singleton, and that singleton
	 * is passed to LisenningThread.
	 */
	private List<Single_fire_monitor> listofsinglefire = null; // 单火线绑定过滤的设备信息
	private LisenningThread lisenner_thread; // 监听单火线的线程

	private TimerTask restar_cc2530_timertask = null;
	private Timer restar_cc2530_timer = null;

	/**
	 * fifo_timer posts what=24 every second and wicket_timer posts what=25 every three seconds.
	 * The tasks only send messages, so the alarm countdown itself runs on the handler's thread.
	 */
	private Timer fifo_timer = new Timer();
	private Timer wicket_timer = new Timer();
	private TimerTask fifo_timertask = new TimerTask() {
		public void run() {
			Message m = new Message();
			m.what = 24;
			handler.sendMessage(m);
		}
	};
	private TimerTask wicket_timertask = new TimerTask() {
		@Override
		public void run() {
			Message m = new Message();
			m.what = 25;
			handler.sendMessage(m);

		}
	};
	/**
	 * Gate for b05009fd handling. It is false during the cooldown after a restart command, when
	 * such frames are ignored, and restar_cc2530_timertask sets it back to true.
	 */
	private boolean ZtFSM_statu = true;

	private DeviceGroup dg;

	/**
	 * 处理handler返回的信息
	 */
	private Handler handler = new Handler() {
		// The no-argument Handler constructor binds to the Looper of the thread that builds
		// HandlerDev, so toasts, DeviceState.safe and the alarm-queue walks run there. The
		// message's what selects the action.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// SendMsg2handler joins fields with "xxx", and String.split drops trailing empty
				// strings, so "1a2bxxx00124bxxx" yields two parts and the missing time becomes "".
				// The length checks cover that case.
				int index = msg.arg1;
				String[] adr = msg.obj.toString().split("xxx");
				ds.safe(index, adr[0], adr.length > 1 ? adr[1] : "", adr.length > 2 ? adr[2] : "");
			} else if (msg.what == 1) {
				ds.resolve(msg.obj.toString());
			} else if (msg.what == 20) {
				// arg1 holds a string resource id, as set by init_Get_data when a frame throws.
				Toast.makeText(app, msg.arg1, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 21) {
				Toast.makeText(app, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 22) {
				Toast.makeText(app, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 23) {
				// ZigBee error-code toasts from typeByData appear only when
				// Constants.isshowzigbee_err is true; the constructor loads that flag from
				// preferences.
				if (Constants.isshowzigbee_err)
					Toast.makeText(app, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 24) {
				// One-second tick: an entry whose count has already reached 0 is removed, and any
				// other entry loses 1.
				Iterator<Alarm_message> iter_one = queue.iterator();
				while (iter_one.hasNext()) {
					Alarm_message alarm_message_one = iter_one.next();
					if (alarm_message_one.getRemaining_Time() == 0) {
						Log.e("HandlerDev", "移除:" + alarm_message_one.getFrame_id());
						queue.remove(alarm_message_one);
					} else {
						alarm_message_one.setRemaining_Time(alarm_message_one.getRemaining_Time() - 1);
						Log.e("HandlerDev", "计时:" + alarm_message_one.getRemaining_Time());
					}
				}
			} else if (msg.what == 25) {
				// Three-second pass: each entry not yet confirmed by the user is announced again
				// through SendMsg2handler and its count is reset to alert_delay. That puts it back
				// to 10 while the tick subtracts only about three in between, so an unconfirmed
				// entry stays queued. Only confirmed entries count down to removal.
				if (!queue.isEmpty()) {
					Iterator<Alarm_message> iter_two = queue.iterator();
					while (iter_two.hasNext()) {
						Alarm_message alarm_message_two = iter_two.next();
						if (!alarm_message_two.getIS_Verify_By_user()) {
							alarm_message_two.setRemaining_Time(alert_delay);
							SendMsg2handler(alarm_message_two.getIndex(), alarm_message_two.getAdress(),
									alarm_message_two.getAddr_of_IEEE(), alarm_message_two.getHappen_time());
							Log.e("HandlerDev", "帧号:" + alarm_message_two.getFrame_id());
							Log.e("HandlerDev", "发生时间:" + alarm_message_two.getHappen_time());
						}
					}
				}
			}
		}
	};

	/**
	 * Maps each pending short address to the thin gateway that reported it, so the flush sends
	 * each query through the right host. Thin_ID is scratch for that loop and is -1 when idle.
	 */
	Map<String, Integer> thin_idmap = new HashMap<String, Integer>();
	int Thin_ID = -1;

	/**
	 * 构造函数
	 */
	public HandlerDev(App app) {
		// Construction order matters: listDevs must be loaded before initMap counts devices, and
		// ds must exist before the timers start posting messages at delay 0.
		this.app = app;
		czs = new CtrlZigbeeServiceImpl(app);
		gds = app.getDb();
		msg_init_getdata_queue = new ArrayBlockingQueue<String>(100);
		myshare = app.getSharedPreferences("netset", Context.MODE_PRIVATE);
		issetgateway_restart = myshare.getBoolean("setgateway_restart", false);
		// Constants.isshowzigbee_err is static, so this load changes it for every reader.
		Constants.isshowzigbee_err = myshare.getBoolean("isshowzigbee_err", false);
		listDevs = app.getListDevs();
		errorInfo = app.getResources().getStringArray(R.array.errorInfo);
		errorCode = app.getResources().getIntArray(com.galdaro.smarthome.anypad.R.array.erroCode);
		ds = new DeviceState(app);
		initMap();
		fifo_timer.schedule(fifo_timertask, 0, 1000);
		wicket_timer.schedule(wicket_timertask, 0, 3000);
		// 开新线程处理接收的数据
		initdataThread = new init_Get_data();
		// The reader thread starts here and blocks on the queue until putMsg supplies frames.
		initdataThread.start();

		restart_cc2530_errorcode = new RestartCcError();
		listofsinglefire = new ArrayList<Single_fire_monitor>();
		// app.objofsinglefire holds the singleton, so other parts of the app reach the same
		// single-fire list.
		app.objofsinglefire = List_single_fire_monitor.GetInstance();
		app.objofsinglefire.setSingle_fire_monitor_list(listofsinglefire);

		lisenner_thread = new LisenningThread(app.objofsinglefire, czs);
		lisenner_thread.start();

		dg = DeviceGroup.getSingle(app);
	}

	private void initMap() {
		// devCount has 80 slots, one per type code 1 to 80. The switch below uses it only for the
		// codes listed there.
		Integer[] devCount = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, // 20
				2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, // 40
				2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, // 60
				2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, };// 80
		// 这里放各设备的数量，有几个可以控制一样的就放几个
		map.put("05", 1);
		// Seeding the counters to 1 first makes a repeated call start from scratch. It also
		// ensures that every key addDevice reads is present, so its int unboxing of map.get never
		// meets null.
		map.put("09", 1);
		map.put("0d", 1);
		map.put("0f", 1);
		map.put("10", 1);
		map.put("0c", 1);
		map.put("13", 1);
		map.put("0e", 1);
		map.put("0b", 1);
		map.put("01", 1);
		map.put("16", 1);
		map.put("11", 1);
		map.put("12", 1);
		map.put("14", 1);
		map.put("15", 1);
		map.put("17", 1);
		map.put("18", 1);
		map.put("19", 1);

		map.put("1a", 1);
		map.put("1b", 1);
		map.put("1c", 1);
		map.put("1d", 1);
		map.put("1e", 1);
		map.put("1f", 1);
		map.put("20", 1);
		map.put("21", 1);
		map.put("22", 1);
		map.put("23", 1);
		map.put("24", 1);
		map.put("25", 1);

		map.put("26", 1);
		map.put("27", 1);
		map.put("28", 1);
		map.put("29", 1);
		map.put("2A", 1);
		map.put("2B", 1);
		map.put("2C", 1);
		map.put("2d", 1);
		map.put("2e", 1);
		map.put("2f", 1);
		map.put("30", 1);

		// devCount is indexed by type minus 1 and starts at 2, so after this loop each key holds
		// the next free name suffix (number of devices of that type + 1); keys with none stay at 1.
		for (DeviceBean tempdev : listDevs) {
			// Codes with no case, including high-bit forms such as 0x85, leave their counters at
			// 1. Example: two devices with type 1 take case 0 and set "05" to 2 and then 3.
			switch (tempdev.getDevType_Int() - 1) {
			case 0:
				map.put("05", devCount[0]++);
				break;
			case 1:
				map.put("09", devCount[1]++);
				break;
			case 2:
				map.put("0d", devCount[2]++);
				break;
			case 3:
				map.put("0f", devCount[3]++);
				break;
			case 4:
				map.put("", devCount[4]++);
				break;
			case 5:
				map.put("10", devCount[5]++);
				break;
			case 6:
				map.put("0c", devCount[6]++);
				break;
			case 7:
				map.put("13", devCount[7]++);
				break;
			case 8:
				map.put("0e", devCount[8]++);
				break;

			case 9:
				map.put("0b", devCount[9]++);
				break;
			case 10:
				map.put("01", devCount[10]++);
				break;
			case 11:
				map.put("16", devCount[11]++);
				break;
			case 12:
				map.put("11", devCount[12]++);
				break;

			case 13:
				map.put("", devCount[13]++);
				break;
			case 14:
				map.put("12", devCount[14]++);
				break;
			case 15:
				map.put("14", devCount[15]++);
				break;
			case 16:
				map.put("17", devCount[16]++);
				break;
			case 17:
				map.put("18", devCount[17]++);
				break;

			case 49:
				map.put("17", devCount[49]++);
				break;
			case 50:
				map.put("18", devCount[50]++);
				break;
			case 51:
				map.put("19", devCount[51]++);
				break;
			case 52:
				map.put("1a", devCount[52]++);
				break;
			case 53:
				map.put("1b", devCount[53]++);
				break;
			case 54:
				map.put("1c", devCount[54]++);
				break;
			case 55:
				map.put("1d", devCount[55]++);
				break;
			case 56:
				map.put("1e", devCount[56]++);
				break;
			case 57:
				map.put("1f", devCount[57]++);
				break;
			case 58:
				map.put("20", devCount[58]++);
				break;
			case 59:
				map.put("21", devCount[59]++);
				break;
			case 60:
				map.put("22", devCount[60]++);
				break;
			case 61:
				map.put("23", devCount[61]++);
				break;

			case 62:
				map.put("24", devCount[62]++);
				break;
			case 63:
				map.put("25", devCount[63]++);
				break;
			case 64:
				map.put("26", devCount[64]++);
				break;
			case 65:
				map.put("27", devCount[65]++);
				break;
			case 66:
				map.put("28", devCount[66]++);
				break;
			case 67:
				map.put("29", devCount[67]++);
				break;
			case 68:
				map.put("2A", devCount[68]++);
				break;
			case 69:
				map.put("2B", devCount[69]++);
				break;
			case 70:
				map.put("2C", devCount[70]++);
				break;
			case 71:
				map.put("2d", devCount[71]++);
				break;
			case 72:
				map.put("2e", devCount[72]++);
				break;
			case 73:
				map.put("2f", devCount[73]++);
				break;
			case 74:
				map.put("30", devCount[74]++);
				break;

			}// switch end
		}
	}

	/**
	 * 添加数据信息到接收的数据队列
	 */
	public void putMsg(String data) {
		// When Ota_flag is set, the frame is passed as raw bytes in the platform default charset
		// to UartOfOta, bypassing JSON parsing. Otherwise it joins the bounded parse queue.
		Log.d("Discovery", "putMsg:" + data);
		if (Ota_flag) {
			UartOfOta.Uart_Circle_Queue.offer(data.getBytes());
		} else {
			msg_init_getdata_queue.offer(data);
		}

	}

	/**
	 * 构建JSON格式字符串
	 */
	public synchronized String createJsonMsg(int thinId, String str) {
		// Produces the shape that init_Get_data parses back: createJsonMsg(3, "b050...") gives an
		// object with Id 3 and Data "b050...". A JSONException is only printed, leaving whatever
		// keys were already set.
		JSONObject json = new JSONObject();
		try {
			json.put("Id", thinId);
			json.put("Data", str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 计算数据的长度成协议格式
	 */
	private synchronized String strLength(String str) {
		// The length field is the payload's byte count (two hex characters per byte) plus 4,
		// written in hex and padded to two digits. Example: "0102" is 2 bytes, 2+4=6, giving
		// "b05006" + "0102" + "0200".
		String strLen = Integer.toHexString((str.length() / 2) + 4);
		strLen = strLen.length() == 2 ? strLen : ("0" + strLen);
		str = "b050" + strLen + str + SEND_STATE;
		return str;
	}

	/**
	 * 建立初始定时器任务
	 */
	private void init_timertask() {
		// A TimerTask cannot be scheduled again once it has run or been cancelled, so typeByData
		// calls this to get a fresh one for each cooldown.
		restar_cc2530_timertask = new TimerTask() {
			@Override
			public void run() {
				ZtFSM_statu = true;
			}
		};
	}

	/**
	 * 根据命令码区分处理数据包
	 */
	private void typeByData(int thin_id, String data, String str) {
		// Frames starting with b05009fd carry a ZigBee error code in characters 10–12. While the
		// cooldown is active (ZtFSM_statu false), they skip straight to the shared steps at the
		// end.
		if (str.startsWith("b05009fd")) {
			if (ZtFSM_statu) {
				// 取得错误信息返回码
				String error_code_value_for_restart = str.substring(10, 12);
				// The code's name from restart_cc2530_errorcode goes only into the toast text.
				String error_code_key_for_restart = (String) restart_cc2530_errorcode.getKey(error_code_value_for_restart);

				Message m = new Message();
				m.obj = "zigbee返回信息: 0x" + error_code_value_for_restart + "—" + error_code_key_for_restart;
				m.what = 23;
				handler.sendMessage(m);

				if (!restart_cc2530_errorcode.qureyError(error_code_value_for_restart)) {
					// The counter's old value is compared, so Error_max_count + 1 such frames in a
					// row return early, and the next one resets the counter and takes the restart
					// path. The early return also skips checkAddress and the DeviceState and
					// DeviceGroup calls at the end.
					if (afUnsuccessCount++ <= RestartCcError.Error_max_count) {
						return;
					}
					afUnsuccessCount = 0;
					// The 7f/02/03 command to short address 0000 is the one logged as a restart.
					// The setgateway_restart preference suppresses it, yet the cooldown below
					// still starts.
					if (!issetgateway_restart) {
						Log.e("zigbee_error", "收到需要重启的错误码三次，重启");
						czs.sendOther(thin_id, "0000", "7f", "02", "03");
					}

					// Any earlier cooldown timer and task are cancelled first, so only one
					// re-enable is pending. A fresh pair then waits time_filter ms before setting
					// ZtFSM_statu back to true.
					if (restar_cc2530_timer != null) {
						restar_cc2530_timer.cancel();
						restar_cc2530_timer = null;
					}

					if (restar_cc2530_timertask != null) {
						restar_cc2530_timertask.cancel();
						restar_cc2530_timertask = null;
					}
					ZtFSM_statu = false;

					init_timertask();
					restar_cc2530_timer = new Timer();
					restar_cc2530_timer.schedule(restar_cc2530_timertask, restart_cc2530_errorcode.time_filter);
				}
			}
		} else {
			// Any other frame breaks the run of error frames, so only consecutive ones lead to a
			// restart.
			afUnsuccessCount = 0;
			if (str.startsWith("b0501181")) { // 将接收到的设备添加到数据库
				addDevice(thin_id, str);
				ShowMsg.LOGMSG("handlerdev", "--------刷新设备--->" + str);
			} else if (str.startsWith("b0500cfe")) { // 接收到错误信息
				error(str);
				ShowMsg.LOGMSG("handlerdev", "--------错误上报--->" + str);
			} else if (str.startsWith("b0500c81") || str.startsWith("b0500f81")) {
				// The short address sits between 14 and 10 characters before the end of the frame.
				// checkAddress, addDevice and getStateDevice use the same offsets.
				String adress = StringUtil.subStr(data, data.length() - 14, data.length() - 10);
				sendDataToZigbee(thin_id, adress);
				getStateDevice(thin_id, str); // 解析str
			} else if (str.startsWith("b0500a81")) { // 返回的信号值
				// These signal-report frames carry the value at fixed distances from the end:
				// 16–14 characters here and 32–30 for b0501281. DeviceState receives it prefixed
				// with "{", and the frame prefixed with "signal" or "signal2".
				String adress = StringUtil.subStr(data, data.length() - 16, data.length() - 14);
				ds.resolve("{" + adress);
				ds.resolve_signal("signal" + str);
			} else if (str.startsWith("b0501281")) { // 返回的信号值
				String adress = StringUtil.subStr(data, data.length() - 32, data.length() - 30);
				ds.resolve("{" + adress);
				ds.resolve_signal("signal2" + str);
			} else if (str.startsWith("b0501091")) { // 返回EPID
				// The EPID is the 16 hex characters (8 bytes) from index 10, read only when the
				// frame is long enough.
				if (str.length() > 26) {
					String epid = str.substring(10, 26);
					ds.resolve(epid);
				}
			} else {
				try {
					// For types 0x25 to 0x2c, the frame also carries an 8-byte IEEE address just
					// before the short address. It is used to refresh the stored short address and
					// then cut out, so getStateDevice receives the shorter layout.
					String str_single_fire = StringUtil.subStr(str, 6, 8);

					int code = StringUtil.to10(str_single_fire);

					// 单火线设备：去掉IEEE地址并修正长度
					if (code > 0x24 && code < 0x2d) {
						int cmd2 = Integer.parseInt(str.substring(8, 10), 16);
						// The IEEE address is the 16 characters ending 14 before the end, and the
						// short address is the 4 characters that follow it.
						String ieeeAdress = data.substring(data.length() - 30, data.length() - 14);
						String shortadress = data.substring(data.length() - 14, data.length() - 10);

						// Only the first device with that IEEE address is updated, in memory and
						// in the device table, and only when its short address changed.
						for (DeviceBean tempdb : listDevs) {
							if (tempdb.getDeviceIEAdress().equals(ieeeAdress)) {
								new ClearIeeelisennerThread(ieeeAdress, app.objofsinglefire);
								if (!tempdb.getDeviceAdress().equals(shortadress)) {
									String sql = "update device set device_adress='" + escapeSql(shortadress)
											+ "' where device_ie_adress='" + escapeSql(ieeeAdress) + "'";
									tempdb.setDeviceAdress(shortadress);
									gds.execSql(sql);
								}
								break;
							}
						}
						// A cmd2 of 0x10 is answered with 0x90 and payload "00" at the device's
						// current short address.
						switch (cmd2) {
						case 0x10:
							int cmd2_tempData = 0x90;
							czs.sendOther(thin_id, shortadress, str_single_fire, Integer.toHexString(cmd2_tempData),
									"00");
							break;

						default:
							break;
						}
						// The length byte at 4–6 drops by 8 because the 8-byte IEEE address is
						// removed. Example: "1a" (26) becomes 18, written as "12".
						String str_length_old = StringUtil.subStr(data, 4, 6);
						int int_length = StringUtil.to10(str_length_old);
						String str_length_new = StringUtil.to16(int_length - 8);
						str_length_new = str_length_new.length() < 2 ? ("0" + str_length_new) : str_length_new;
						str = str.replace(ieeeAdress, "");
						str = str.replace(str_length_old, str_length_new);
					}

				} catch (StringIndexOutOfBoundsException e) {
					// A frame too short for these offsets throws here. It is logged, and the
					// unmodified str still goes to getStateDevice.
					e.printStackTrace();
				}

				getStateDevice(thin_id, str);

				ShowMsg.LOGMSG("handlerdev", "接收数据设备返回状态，传感器值");
			}
		}
		// Every path except the early return above reaches these steps. Address upkeep uses the
		// original data, while DeviceState and DeviceGroup get the possibly stripped str.
		checkAddress(thin_id, data);
		ds.resolve("rxData" + str);
		dg.parsingCmd(str);
	}

	// 更新设备的短地址和THIN_ID
	private void checkAddress(int id, String data) {
		// Nothing happens for null data, for frames under 14 characters, or when a device already
		// has this short address on this thin gateway.
		if (data == null) {
			return;
		}
		int len = data.length();
		if (len < 14) {
			return;
		}
		List<DeviceBean> listDb = app.getListDevs();
		String addr = data.substring(len - 14, len - 10);
		for (DeviceBean db : listDb) {
			if (addr.equals(db.getDeviceAdress()) && db.getThinId() == id) {
				return;
			}
		}
		// In ZigBee, 0x0000 is the coordinator address and 0xffff, 0xfffd and 0xfffc are broadcast
		// addresses, so none of them names a single device.
		if (addr == null || addr.equals("0000") || addr.equals("ffff") || addr.equals("fffd") || addr.equals("fffc"))
			return;
		// These frame prefixes return before any lookup or query.
		if (data.startsWith("b050120e03") || data.startsWith("b050170e03") || data.startsWith("b050120f02")
				|| data.startsWith("b050170f02") || data.startsWith("b050121803") || data.startsWith("b050121804"))
			return;

		// b0501a8f00 frames carry the IEEE address at 30–46, so the matching device's short
		// address and thin id can be updated directly. Any other unknown address is asked for
		// device information with 81/00/01 instead.
		if (data.startsWith("b0501a8f00")) {
			String ieAdress = data.substring(30, 46);
			for (DeviceBean db : listDb) {
				if (db.getDeviceIEAdress().equals(ieAdress)) {
					String sql = "update device set device_adress='" + escapeSql(addr) + "',thin_id =" + id
							+ " where device_ie_adress='" + escapeSql(ieAdress) + "'";
					db.setDeviceAdress(addr);
					db.setThinId(id);
					gds.execSql(sql);
					break;
				}
			}
		} else {
			app.getCtrlZigBee().sendOther(id, addr, "81", "00", "01");// 获取设备信息
		}
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles single quotes so a value stays inside its SQL string literal; for example, a'b
		// becomes a''b. Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 校验字符串的CRC
	 */
	private boolean validate(String data) throws Exception {
		// The string CRC16M.getBufHexStr builds from all but the last 6 characters must equal the
		// whole frame after lowercasing, so data must already be lowercase. Frames under 20
		// characters fail.
		boolean flag = false;
		int len = data.length();
		if (len < 20) {
			return flag;
		}
		int tempLen = len - 6;
		String str = data.substring(0, tempLen);
		str = CRC16M.getBufHexStr(str);
		str = str.toLowerCase();
		if (str.equals(data))
			flag = true;
		return flag;
	}

	/**
	 * 将A0发送到kzb上
	 */
	private void sendDataToZigbee(int thin_id, String adress1) {
		// Duplicates are dropped, so an address already pending neither re-arms the timer nor
		// records a new thin id.
		synchronized (list) {
			for (String tempAd : list) {
				if (tempAd.equals(adress1)) {
					return;// 如果adress存在直接返回不在发送
				}
			}
			list.add(adress1);// 保存到List
			thin_idmap.put(adress1, thin_id);

		}

		// Normally the flush waits 1200 ms to gather more addresses; with 30 pending it runs at
		// once.
		int len = 1200;
		if (list.size() >= 30) {
			len = 0;
		}

		// Cancelling the pending task before scheduling a new one restarts the wait with each new
		// address. Example: addresses at 0, 500 and 900 ms flush together at 2100 ms.
		if (task != null) {
			task.cancel();
			task = null;
		}

		task = new TimerTask() {
			@Override
			public void run() {
				// New devices are written to the database before the addresses are queried.
				synchronized (addDevList) {
					if (addDevList.size() > 0) {
						gds.addDev(addDevList);
						addDevList.clear();
					}
				}
				synchronized (list) {
					// More than 20 addresses go out as one broadcast to ffff with thin id -1. The
					// loop prepends, so [a1, a2] builds "a2a1". Up to 20 addresses are queried one
					// by one through the thin gateway each came from.
					if (list.size() > 20) {
						for (String str : list) {
							adress = str + adress;
						}
						czs.sendOther(-1, "ffff", "81", "00", "7f" + adress);
					} else if (list.size() > 0 && list.size() <= 20) {
						for (String str : list) {
							adress = str;
							Thin_ID = thin_idmap.get(str);
							czs.sendOther(Thin_ID, adress, "81", "00", "7f" + adress);
						}
					}

				}
				// Clearing list and thin_idmap under the lock lets later addresses start a new
				// batch. ds.resolve("1") then reports that a flush ran.
				synchronized (list) {
					list.clear();
					thin_idmap.clear();
					Thin_ID = -1;
				}
				adress = "";
				ds.resolve("1");
			}
		};
		tTask.schedule(task, len);

	}

	/**
	 * 添加设备
	 */
	private synchronized void addDevice(int id, String data) {
		// The device list is re-read from App, so beans added elsewhere are counted.
		listDevs = app.getListDevs();
		String ieAdress, adress;
		int devType;
		try {
			// 设备类型
			String str = data.substring(8, 10);
			// Type, IEEE address and short address come from fixed offsets. A frame that is too
			// short, or has a non-hex type, is ignored.
			devType = Integer.parseInt(str, 16);
			// IEEE地址
			ieAdress = data.substring(data.length() - 30, data.length() - 14);
			// 短地址
			adress = data.substring(data.length() - 14, data.length() - 10);
		} catch (Exception e) {
			return;
		}
		// A 0x7f type in this frame only notifies DeviceState with "5".
		if (data.startsWith("b05011817f")) {// 0x7F
			ds.resolve("5");
		} else {
			// For 0xff, if the list holds any device of type 0, the table rows with short address
			// 0000 on this thin id get the frame's IEEE address and nothing else is done.
			// Otherwise the list is reloaded from the database.
			if (data.startsWith("b0501181ff")) {// 0xFF
				for (DeviceBean db : listDevs) {
					if (db.getDevType_Int() == 0) {
						gds.execSql("update device set device_ie_adress='" + escapeSql(ieAdress) + "' where device_adress='0000' and thin_id=" + id);
						return;
					}
				}
				listDevs = app.getDb().getListDev(null, 0);
			}

			int devPrivate = 0;
			// Address 0000 is not queued for the batched query.
			if (!adress.equals("0000")) {
				sendDataToZigbee(id, adress);// 发送给Kzb
			}
			// For a known IEEE address, it optionally requests info with 81/00/03. It then updates
			// the stored short address and thin id if either changed, and returns without creating
			// beans.
			for (DeviceBean d : listDevs) {
				if (d.getDeviceIEAdress().equals(ieAdress)) {
					if (app.autoreportdevinfo) {
						app.getCtrlZigBee().sendOther(d.getThinId(), adress, "81", "00", "03");
					}
					// 修改短地址
					if (adress.equals(d.getDeviceAdress()) && d.getThinId() == id) {
						return;
					}
					String sql = "update device set device_adress='" + escapeSql(adress) + "',thin_id =" + id + " where device_ie_adress='"
							+ escapeSql(ieAdress) + "'";
					d.setDeviceAdress(adress);
					d.setThinId(id);
					gds.execSql(sql);
					return;
				}
			}
			int j = 0;// 名字后缀
			// A new device receives 8c/00/0001 before its beans are built.
			czs.sendOther(id, adress, "8c", "00", "0001");
			long now = StringUtil.getTimeNow();
			// Counters are rebuilt from the list at most every 5 s. Joins in quick succession keep
			// advancing the in-memory counters in between, so a join 2 s after another reuses the
			// counters the first one advanced.
			if (now - oldTime > 5000) {
				oldTime = now;
				initMap();
			}
			int num = 0;
			String name = null;
			String devtypehex = null;
			// Each type is accepted as its plain code or with the high bit set, such as 5 and
			// 0x85. num is how many beans are created, j is the first name suffix, and the key is
			// then advanced by num. Example: "05" at 3 and type 6 give j=3 and num=2, producing
			// 灯光3 and 灯光4, and "05" becomes 5.
			switch (devType) {

			// The gateway types get num 1, but the bean loop stops on "7f" before creating any, so
			// only DeviceGroup.listChanged runs.
			case 127:
			case 0xff:
				num = 1;
				devtypehex = "7f";
				name = "网关";
				break;
			// 调光灯
			case 1:
			case 0x81:
				j = map.get("01");
				num = 1;
				name = "可调光";
				devtypehex = "01";
				map.put("01", num + j);
				break;
			case 2:
			case 0x82:
				j = map.get("01");
				num = 2;
				name = "可调光";
				devtypehex = "02";
				map.put("01", num + j);
				break;
			case 3:
			case 0x83:
				j = map.get("01");
				num = 3;
				name = "可调光";
				devtypehex = "03";
				map.put("01", num + j);
				break;
			case 4:
			case 0x84:
				j = map.get("01");
				num = 4;
				name = "可调光";
				devtypehex = "04";
				map.put("01", num + j);
				break;
			// 开关灯
			case 5:
			case 0x85:
				j = map.get("05");
				num = 1;
				name = "灯光";
				devtypehex = "05";
				map.put("05", num + j);
				break;
			case 6:
			case 0x86:
				j = map.get("05");
				num = 2;
				name = "灯光";
				devtypehex = "06";
				map.put("05", num + j);
				break;
			case 7:
			case 0x87:
				j = map.get("05");
				num = 3;
				name = "灯光";
				devtypehex = "07";
				map.put("05", num + j);
				break;
			case 8:
			case 0x88:
				j = map.get("05");
				num = 4;
				name = "灯光";
				devtypehex = "08";
				map.put("05", num + j);
				break;
			// 窗帘
			case 9:
			case 0x89:
				j = map.get("09");
				num = 1;
				name = "窗帘";
				devtypehex = "09";
				map.put("09", num + j);
				break;
			case 10:
			case 0x8a:
				j = map.get("09");
				num = 2;
				name = "窗帘";
				devtypehex = "0a";
				map.put("09", num + j);
				break;
			// 场景面板
			case 11:
			// The scene panel gets four beans, which the loop below numbers 01, 02, 04 and 08.
			case 0x8b:
				j = map.get("0b");
				num = 4;
				name = "场景面板";
				devtypehex = "0b";
				map.put("0b", num + j);
				break;
			// 插座
			case 12:
			case 0x8c:
				j = map.get("0c");
				num = 1;
				name = "随意插";
				devtypehex = "0c";
				map.put("0c", num + j);
				break;
			// 被动红外
			case 13:
			case 0x8d:
				j = map.get(("0d"));
				num = 1;
				name = "被动红外";
				devtypehex = "0d";
				// The passive infrared bean starts with the arming state held by App.
				devPrivate = app.getSafeState();// 从APP取出状态
				map.put("0d", num + j);
				break;
			// 一键报警
			case 14:
			case 0x8e:
				j = map.get(("0e"));
				num = 1;
				name = "一键报警";
				devtypehex = "0e";
				map.put("0e", num + j);
				break;
			case 15:
			case 0x8f:
				j = map.get(("0f"));
				num = 1;
				name = "烟雾探测";
				devtypehex = "0f";
				map.put("0f", num + j);
				break;
			// 燃气报警
			case 16:
			case 0x90:
				j = map.get(("10"));
				num = 1;
				name = "燃气报警";
				devtypehex = "10";
				map.put("10", num + j);
				break;
			// 空气检测
			case 17:
			case 0x91:
				j = map.get(("11"));
				num = 1;
				name = "空气检测";
				devtypehex = "11";
				map.put("11", num + j);

				break;
			// 二氧化碳
			case 18:
			case 0x92:
				j = map.get(("12"));
				num = 1;
				name = "二氧化碳";
				devtypehex = "12";
				map.put("12", num + j);
				break;
			// 红外伴侣
			case 19:
			case 0x93:
				j = map.get(("13"));
				num = 1;
				name = "红外伴侣";
				devtypehex = "13";
				map.put("13", num + j);
				break;
			// 光照
			case 20:
			case 0x94:
				j = map.get(("14"));
				num = 1;
				name = "光照传感";
				devtypehex = "14";
				map.put("14", num + j);
				break;
			case 21:
			case 0x95:
				j = map.get(("15"));
				num = 1;
				name = "风雨传感";
				devtypehex = "15";
				map.put("15", num + j);
				break;
			case 22:
			case 0x96:
				j = map.get(("16"));
				num = 1;
				name = "温湿度";
				devtypehex = "16";
				map.put("16", num + j);
				break;
			case 23:
			case 0x97:
				j = map.get(("17"));
				num = 1;
				name = "PM2.5传感器";
				devtypehex = "17";
				map.put("17", num + j);
				break;
			case 24:
			case 0x98:
				j = map.get(("18"));
				num = 1;
				name = "门磁传感器";
				devtypehex = "18";
				map.put("18", num + j);
				break;
			case 25:
			case 0x99:
				j = map.get(("19"));
				num = 1;
				name = "功率放大器";
				devtypehex = "19";
				map.put("19", num + j);
				break;
			case 26:
			case 0x9a:
				j = map.get(("1a"));
				num = 1;
				name = "瘦网关";
				devtypehex = "1a";
				map.put("1a", num + j);
				break;
			case 27:
			case 0x9b:
				j = map.get(("1b"));
				num = 1;
				name = "WIFI转ZibBee";
				devtypehex = "1b";
				map.put("1b", num + j);
				break;
			case 28:
			case 0x9c:
				j = map.get(("1c"));
				num = 1;
				name = "LAN转ZibBee";
				devtypehex = "1c";
				map.put("1c", num + j);
				break;
			case 29:
			case 0x9d:
				j = map.get(("1d"));
				num = 1;
				name = "声光报警器";
				devtypehex = "1d";
				map.put("1d", num + j);
				break;
			case 30:
			case 0x9e:
				j = map.get(("1e"));
				num = 1;
				name = "跌倒检测传感器";
				devtypehex = "1e";
				map.put("1e", num + j);
				break;
			case 31:
			case 0x9f:
				j = map.get(("1f"));
				num = 1;
				name = "玻璃碎裂检测传感器";
				devtypehex = "1f";
				map.put("1f", num + j);
				break;
			case 32:
			case 0xa0:
				j = map.get(("20"));
				num = 1;
				name = "液位泄露传感器";
				devtypehex = "20";
				map.put("20", num + j);
				break;
			case 33:
			case 0xa1:
				j = map.get(("21"));
				num = 1;
				name = "室内定位基站";
				devtypehex = "21";
				map.put("21", num + j);
				break;
			case 34:
			case 0xa2:
				j = map.get(("22"));
				num = 1;
				name = "室内定位传感器";
				devtypehex = "22";
				map.put("22", num + j);
				break;
			case 35:
			case 0xa3:
				j = map.get(("23"));
				num = 1;
				name = "通用Zigbee IO对接器";
				devtypehex = "23";
				map.put("23", num + j);
				break;
			case 36:
			case 0xa4:
				j = map.get(("24"));
				num = 1;
				name = "甲醛检测";
				devtypehex = "24";
				map.put("24", num + j);
				break;
			// 单火线调光灯
			case 37:
			// Single-fire dimmers, lights and curtains share the counters of their ordinary
			// counterparts ("01", "05", "09"), so their names continue the same sequence.
			case 0xa5:
				j = map.get(("01"));
				num = 1;
				name = "单火线可调光";
				devtypehex = "25";
				map.put("01", num + j);
				break;
			case 38:
			case 0xa6:
				j = map.get(("01"));
				num = 2;
				name = "单火线可调光";
				devtypehex = "26";
				map.put("01", num + j);
				break;
			case 39:
			case 0xa7:
				j = map.get(("01"));
				num = 3;
				name = "单火线可调光";
				devtypehex = "27";
				map.put("01", num + j);
				break;
			// 单火线开关灯
			case 40:
			case 0xa8:
				j = map.get(("05"));
				num = 1;
				name = "单火线灯光";
				devtypehex = "28";
				map.put("05", num + j);
				break;
			case 41:
			case 0xa9:
				j = map.get(("05"));
				num = 2;
				name = "单火线灯光";
				devtypehex = "29";
				map.put("05", num + j);
				break;
			case 42:
			case 0xaa:
				j = map.get(("05"));
				num = 3;
				name = "单火线灯光";
				devtypehex = "2A";
				map.put("05", num + j);
				break;
			// 单火线窗帘
			case 43:
			case 0xab:
				j = map.get(("09"));
				num = 1;
				name = "单火线窗帘";
				devtypehex = "2B";
				map.put("09", num + j);
				break;
			case 44:
			case 0xac:
				j = map.get(("09"));
				num = 1;
				name = "单火线窗帘";
				devtypehex = "2C";
				map.put("09", num + j);
				break;

			case 45:
			case 0xad:
				j = map.get(("2d"));
				num = 1;
				name = "中央空调";
				devtypehex = "2d";
				map.put("2d", num + j);
				break;
			case 46:
			case 0xae:
				j = map.get(("2e"));
				num = 1;
				name = "地暖";
				devtypehex = "2e";
				map.put("2e", num + j);
				break;
			case 47:
			case 0xaf:
				j = map.get(("2f"));
				num = 1;
				name = "水暖";
				devtypehex = "2f";
				map.put("2f", num + j);
				break;
			case 48:
			case 0xb0:
				j = map.get(("30"));
				num = 1;
				name = "新风";
				devtypehex = "30";
				map.put("30", num + j);
				break;
			default:
				return;
			}
			// Ids continue from the list size before this device; for example, 12 existing beans
			// and num 2 give ids 13 and 14.
			int sence = listDevs.size() + 1;
			for (int i = 0; i < num; i++) {
				String ctrlType = "zb";
				if (devtypehex.equals("7f"))
					break;
				DeviceBean device = new DeviceBean();
				device.setDevice_id(sence + i);
				// Name suffixes run upward from j, and device numbers from "01".
				device.setDeviceName(name + (i + j));
				device.setState(0);
				device.setDeviceAddTime(new Date().toString());
				device.setDeviceAdress(adress);
				device.setDeviceIEAdress(ieAdress);
				device.setDevice_com(devtypehex);
				device.setDeviceNum("0" + (i + 1));
				device.setValue("0");
				device.setCtrlType(ctrlType);

				device.setRoom_id(1);
				device.setDevType(Integer.valueOf(devtypehex, 16));
				if (devtypehex.equals("0d")) {
					device.setDevPrivate(devPrivate);
				}// 被动感应
				device.setGangedEnableState(1);

				device.setThinId(id);
				int comeTime = 0;
				// Types 13 and 0x8d (141) get comeTime 6; all other types get 0.
				if (devType == 13 || devType == 141)
					comeTime = 6;

				// For scene panels (11 and 0x8b), the third and fourth beans take "04" and "08"
				// instead of "03" and "04".
				if (devType == 11 || devType == 139) {
					if (i == 2)
						device.setDeviceNum("04");
					else if (i == 3)
						device.setDeviceNum("08");
				}
				device.setComeTime(comeTime);
				// Beans go into the live list and into addDevList, from which the next flush
				// scheduled by sendDataToZigbee inserts them into the database.
				listDevs.add(device);
				synchronized (addDevList) {
					addDevList.add(device);
				}
			}
			DeviceGroup.listChanged();
		}
	}

	/**
	 * Gives the channel count that setDeviceState and devValue receive for light, curtain and
	 * socket types, in plain or high-bit form. For example, 0x87 (135) gives 3, and codes not
	 * listed give 0.
	 */
	private int reIndex(int devType) {
		int type = 0;
		switch (devType) {
		case 1:
		case 5:
		case 9:
		case 12:
		case 37:
		case 40:
		case 43:
		case 129:
		case 133:
		case 137:
		case 140:
			type = 1;
			break;
		case 2:
		case 6:
		case 10:
		case 38:
		case 41:
		case 44:
		case 130:
		case 134:
		case 138:
			type = 2;
			break;
		case 7:
		case 39:
		case 42:
		case 135:
			type = 3;
			break;
		case 8:
		case 136:
			type = 4;
			break;
		}
		return type;
	}

	/**
	 * 对数据进行解析
	 */
	private void getStateDevice(int thin_id, String data) {
		// The type code at 6–8, command at 8–10 and first data byte at 10–12 are read the same way
		// for every type, and the short address comes from the frame's end.
		final int THIN_ID = thin_id;// 设置最终主机ID

		// 设备类型
		String str = StringUtil.subStr(data, 6, 8);
		// 短地址
		final String adress = StringUtil.subStr(data, data.length() - 14, data.length() - 10);

		String com2 = StringUtil.subStr(data, 8, 10);
		String num = StringUtil.subStr(data, 10, 12);
		int code = StringUtil.to10(str);
		int int_com2 = StringUtil.to10(com2);
		// sum is the channel count from reIndex, passed on to DeviceState.
		int sum = reIndex(code);
		Log.v("Single_fire_monitor", "收到int_com2=" + int_com2 + "str = " + str + "___________");
		switch (code) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x04:
		case 0x25:
		case 0x26:
		case 0x27:
			// 调光灯
			if (com2.equals("07") || com2.equals("87")) {
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				// The previous pending task is cancelled, and a new one runs 10 ms later with the
				// two level bytes at 10–14. A RuntimeException inside it is caught, which keeps
				// tTask's thread alive for later tasks.
				tt = new TimerTask() {
					public void run() {
						try {
							int[] value = { StringUtil.to10(StringUtil.subStr(data, 10, 12)),
									StringUtil.to10(StringUtil.subStr(data, 12, 14)), };
							ds.devValue(THIN_ID, adress, value, 2);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				};
				tTask.schedule(tt, 10);
			}
			break;
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x28:
		case 0x29:
		case 0x2a:
			// 开关灯
			if (com2.equals("05") || com2.equals("85")) {
				// State replies 05 or 85 pass the channel byte and the reIndex count.
				ds.setDeviceState(adress, num, sum, thin_id);
			}
			break;
		case 0x09:
		case 0x0a:
		case 0x2b:
		case 0x2c:
			if (com2.equals("05")) {
				ds.setDeviceState(adress, num, sum, thin_id);
			} else if (com2.equals("86") && num.equals("01")) {
				// Reply 86 with num 01 carries 4 characters at 12–16, which are passed on as
				// "time" followed by the value.
				try {
					ds.resolve("time" + StringUtil.subStr(data, 12, 16));
				} catch (Exception e) {
					System.out.println(e.getMessage() + "eeor");
				}
			}
			break;
		case 0x0c:
			if (com2.equals("05") || com2.equals("85")) {
				ds.setDeviceState(adress, num, sum, thin_id);
			}
			break;
		case 0x0d:
			// The infrared report is acknowledged, and an alarm (02) is acknowledged with 82 and
			// shown at once with index 0.
			if (com2.equals("81")) {
				czs.sendOther(thin_id, adress, "0d", "81", "");
			} else if (com2.equals("02")) {// 被动红外报警
				String ieeAdr5 = StringUtil.subStr(data, data.length() - 30, data.length() - 14);
				czs.sendOther(thin_id, adress, "0d", "82", "");
				SendMsg2handler(0, adress, ieeAdr5, "");
			}
			break;

		case 0x0e:
			ShowMsg.LOGMSG("handlerdev", "一键报警触发");
			String ieAdr;
			// A 44-character frame carries the IEEE address before the short address; shorter
			// frames hold it at 20–36.
			if (data.length() == 44) {
				ieAdr = StringUtil.subStr(data, data.length() - 30, data.length() - 14);
			} else {
				ieAdr = StringUtil.subStr(data, 20, 36);
			}

			// Command 02 shows an alert immediately, while 03 is acknowledged and queued for the
			// countdown.
			if (com2.equals("02")) {
				czs.sendOther(thin_id, adress, "0e", "81", "");
				SendMsg2handler(0, adress, ieAdr, "");// 向界面发送报警信息
			} else if (com2.equals("03")) {
				czs.sendOther(thin_id, adress, "0e", "83", "");
				// De-duplication against the queue runs only for frames that are not 44 characters
				// long. The same frame id and IEEE address refresh the existing countdown and add
				// nothing, while a different frame id from the same IEEE address removes the old
				// entry. Example: with frame id 05 queued, a repeat 05 resets it to 10, and a
				// following 06 replaces it.
				alarm_message = new Alarm_message();
				if (queue.isEmpty()) {
					alarm_message.setIS_Verify_By_user(false);
					alarm_message.setIS_show(false);
					alarm_message.setIndex(2);
					alarm_message.setAdress(adress);
					alarm_message.setAddr_of_IEEE(ieAdr);
					alarm_message.setFrame_id(StringUtil.subStr(data, 14, 16));
					alarm_message.setRemaining_Time(alert_delay);
					alarm_message.setHappen_time(DateUtil.getDateYear(StringUtil.getTimeNow()));
					queue.add(alarm_message);
				} else {
					iter = queue.iterator();
					while (iter.hasNext()) {
						Alarm_message am = iter.next();
						if (data.length() != 44) {
							if (am.getFrame_id().equals(StringUtil.subStr(data, 14, 16)) && am.getAddr_of_IEEE().equals(StringUtil.subStr(data, 20, 36))) {
								am.setRemaining_Time(alert_delay);
								flag = false;
							} else {
								if (am.getAddr_of_IEEE().equals(StringUtil.subStr(data, 20, 36))) {
									Log.e("HandlerDev", "一键报警移除:" + am.getFrame_id());
									queue.remove(am);
								}
							}
						}
					}
					if (flag) {
						alarm_message.setIS_Verify_By_user(false);
						alarm_message.setIS_show(false);
						alarm_message.setIndex(2);
						alarm_message.setAdress(adress);
						alarm_message.setAddr_of_IEEE(ieAdr);
						alarm_message.setFrame_id(StringUtil.subStr(data, 14, 16));
						alarm_message.setRemaining_Time(alert_delay);
						alarm_message.setHappen_time(DateUtil.getDateYear(StringUtil.getTimeNow()));
						queue.add(alarm_message);
					}
					flag = true;
				}
			}
			break;

		case 0x0f:
			String ieAdr1;
			if (data.length() == 44) {
				ieAdr1 = StringUtil.subStr(data, data.length() - 30, data.length() - 14);
			} else {
				ieAdr1 = StringUtil.subStr(data, 20, 36);
			}

			// Here 03 is the immediate alert and 02 the queued one, with index 1.
			if (com2.equals("03")) {
				czs.sendOther(thin_id, adress, "0f", "81", "");
				SendMsg2handler(0, adress, ieAdr1, "");// 向界面发送信息
			} else if (com2.equals("02")) {
				czs.sendOther(thin_id, adress, "0f", "02", "");
				alarm_message = new Alarm_message();
				if (queue.isEmpty()) {
					alarm_message.setIS_Verify_By_user(false);
					alarm_message.setIS_show(false);
					alarm_message.setIndex(1);
					alarm_message.setAdress(adress);
					alarm_message.setAddr_of_IEEE(ieAdr1);
					alarm_message.setFrame_id(StringUtil.subStr(data, 14, 16));
					alarm_message.setRemaining_Time(alert_delay);
					alarm_message.setHappen_time(DateUtil.getDateYear(StringUtil.getTimeNow()));
					queue.add(alarm_message);
				} else {
					iter = queue.iterator();
					while (iter.hasNext()) {
						Alarm_message am = iter.next();
						if (data.length() != 44) {
							if (am.getFrame_id().equals(StringUtil.subStr(data, 14, 16)) && am.getAddr_of_IEEE().equals(StringUtil.subStr(data, 20, 36))) {
								am.setRemaining_Time(alert_delay);
								flag = false;
							} else {
								if (am.getAddr_of_IEEE().equals(StringUtil.subStr(data, 20, 36))) {
									queue.remove(am);
								}
							}
						}
					}
					if (flag) {
						alarm_message.setIS_Verify_By_user(false);
						alarm_message.setIS_show(false);
						alarm_message.setIndex(1);
						alarm_message.setAdress(adress);
						alarm_message.setAddr_of_IEEE(ieAdr1);
						alarm_message.setFrame_id(StringUtil.subStr(data, 14, 16));
						alarm_message.setRemaining_Time(alert_delay);
						alarm_message.setHappen_time(DateUtil.getDateYear(StringUtil.getTimeNow()));
						queue.add(alarm_message);
					}
					flag = true;
				}

			}
			break;
		case 0x10:
		case 0x90:
			if (com2.equals("85")) {
				int co = StringUtil.to10(StringUtil.subStr(data, 10, 14));
				int temp = StringUtil.to10(StringUtil.subStr(data, 14, 18));

				String message = co + "," + temp;
				ds.resolve(message);
			} else if (com2.equals("04")) {
				// A gas alarm (04 with num 01) is queued with index 4 and the frame id at 12–14. A
				// 26-character frame has no IEEE part, so an empty address is stored and matching
				// is skipped.
				if (num.equals("01")) {
					StringUtil.subStr(data, 18, 34);
					String ieEd;
					if (data.length() == 26) {
						ieEd = "";
					} else {
						ieEd = StringUtil.subStr(data, 18, 34);
					}

					czs.sendOther(thin_id, adress, "10", "84", "01");
					alarm_message = new Alarm_message();
					if (queue.isEmpty()) {
						alarm_message.setIS_Verify_By_user(false);
						alarm_message.setIS_show(false);
						alarm_message.setIndex(4);
						alarm_message.setAdress(adress);
						alarm_message.setAddr_of_IEEE(ieEd);
						alarm_message.setFrame_id(StringUtil.subStr(data, 12, 14));
						alarm_message.setRemaining_Time(alert_delay);
						alarm_message.setHappen_time(DateUtil.getDateYear(StringUtil.getTimeNow()));
						queue.add(alarm_message);
					} else {
						iter = queue.iterator();
						while (iter.hasNext()) {
							Alarm_message am = iter.next();
							if (data.length() != 26) {
								if (am.getFrame_id().equals(StringUtil.subStr(data, 12, 14)) && am.getAddr_of_IEEE().equals(StringUtil.subStr(data, 18, 34))) {
									am.setRemaining_Time(alert_delay);
									flag = false;
								} else {
									if (am.getAddr_of_IEEE().equals(StringUtil.subStr(data, 18, 34))) {
										queue.remove(am);
									}
								}
							}
						}
						if (flag) {
							alarm_message.setIS_Verify_By_user(false);
							alarm_message.setIS_show(false);
							alarm_message.setIndex(4);
							alarm_message.setAdress(adress);
							alarm_message.setAddr_of_IEEE(ieEd);
							alarm_message.setFrame_id(StringUtil.subStr(data, 12, 14));
							alarm_message.setRemaining_Time(alert_delay);
							alarm_message.setHappen_time(DateUtil.getDateYear(StringUtil.getTimeNow()));
							queue.add(alarm_message);
						}
						flag = true;
					}

				} else if (num.equals("00")) {
					czs.sendOther(thin_id, adress, "10", "84", "01");
				}
			} else if (com2.equals("81")) {
				// The gas reading uses four characters: 0000 shows "无燃气", and anything else shows
				// its decimal value.
				num = StringUtil.subStr(data, 10, 14);
				String value = "";
				if (!num.equals("0000")) {
					int devState = getValueByFIREglas(num);
					value += devState;
				} else {
					value = "无燃气";
				}
				ds.sensorValue(thin_id, adress, value);
			}
			break;
		case 0x11:
		case 0x91:
			if (com2.equals("81")) {
				int co = StringUtil.to10(StringUtil.subStr(data, 10, 14));
				float value = (float) (co / 4096.0F * 3.3);
				String strValue = "";
				// The raw value is graded as 优 up to 1000, 良 up to 1400, 中 up to 1800 and 差 above
				// that. For example, 0x0578 = 1400 gives "1400(良)".
				if (co <= 1000) {
					strValue = co + "(优)";
				} else if (co > 1000 && co <= 1400) {
					strValue = co + "(良)";
				} else if (co > 1400 && co <= 1800) {
					strValue = co + "(中)";
				} else {
					strValue = co + "(差)";
				}
				String message = "质量等级" + ":" + strValue;
				ds.sensorValue(thin_id, adress, message);
			} else if (com2.equals("85")) {
				int co = StringUtil.to10(StringUtil.subStr(data, 10, 14));
				int temp = StringUtil.to10(StringUtil.subStr(data, 14, 18));
				String message = co + "," + temp;
				ds.resolve(message);
			}

			break;
		case 0x12:
			if (com2.equals("81")) {
				num = StringUtil.subStr(data, 10, 14);
				String value = "浓度值:";
				int co2Value = 0;
				// Raw 0000 reports 0 directly. Converting it would give exp(23.91), which the int
				// cast clamps to Integer.MAX_VALUE.
				if (!num.equals("0000")) {
					co2Value = getValueByCo2(num);
				}
				value += co2Value + "ppm";
				ds.sensorValue(thin_id, adress, value);
			} else if (com2.equals("85")) {
				// The pair is sent with the second field first, and both fields are converted.
				String co = StringUtil.subStr(data, 10, 14);
				String temp = StringUtil.subStr(data, 14, 18);
				String message = getValueByCo2(temp) + "," + getValueByCo2(co);
				ds.resolve(message);
			}
			break;
		case 0x13:
			if (com2.equals("81")) {
				ds.resolve("2");
			} else if (com2.equals("83")) {
				num = StringUtil.subStr(data, 10, 14);
				System.out.println(com2 + "--" + num);
				ds.resolve(num);
			}
			break;
		case 0x14:// 光照
			if (com2.equals("81")) {
				num = StringUtil.subStr(data, 10, 14);
				String message = "光照值：" + StringUtil.to10(num) + "LX";
				ds.sensorValue(thin_id, adress, message);
			} else if (com2.equals("85")) {
				int co = StringUtil.to10(StringUtil.subStr(data, 10, 14));
				int temp = StringUtil.to10(StringUtil.subStr(data, 14, 18));
				String message = co + "," + temp;
				ds.resolve(message);
			}
			break;
		case 0x16:
		case 0x96:
			if (com2.equals("81")) {
				// i advances inside the expression, which Java evaluates left to right, so
				// temperature is read at 10–14 and humidity at 14–18. Each is divided by 100 with
				// integer division, so 0a28 (2600) gives 26 and 0a5a (2650) also gives 26.
				int i = 10;
				String value = "温度:" + StringUtil.to10(StringUtil.subStr(data, i, i += 4)) / 100 + "℃" + "\t湿度:"
						+ StringUtil.to10(StringUtil.subStr(data, i, i += 4)) / 100 + "%";

				ds.sensorValue(thin_id, adress, value);
			} else if (com2.equals("85")) {
				// Commands 85 and 86 carry the same two numbers, and the separator "," or "@"
				// tells DeviceState which reply it is.
				int dryTime = StringUtil.to10(StringUtil.subStr(data, 10, 14));
				int remainTime = StringUtil.to10(StringUtil.subStr(data, 14, 18));
				String message = dryTime + "," + remainTime;
				ds.resolve(message);
			} else if (com2.equals("86")) {
				int dryTime = StringUtil.to10(StringUtil.subStr(data, 10, 14));
				int remainTime = StringUtil.to10(StringUtil.subStr(data, 14, 18));
				String message = dryTime + "@" + remainTime;
				ds.resolve(message);
			}
			break;
		case 0x18:
		case 0x98: {
			// Door-sensor commands 04, 03 and 02 become alert indexes 7, 6 and 0.
			String adress_device = StringUtil.subStr(data, data.length() - 30, data.length() - 14);
			if (com2.equals("04")) {
				SendMsg2handler(7, adress, adress_device, "");
			} else if (com2.equals("03")) {
				SendMsg2handler(6, adress, adress_device, "");
			} else if (com2.equals("02")) {
				SendMsg2handler(0, adress, adress_device, "");
			}
			break;
		}
		case 0x24:
		case 0xa4:
			if ("81".equals(com2)) {
				// Eight hex characters are converted by StringUtil.toFloat and shown with two
				// decimals in mg/m3.
				Float value = StringUtil.toFloat(StringUtil.subStr(data, 10, 18));
				ds.sensorValue(thin_id, adress, String.format("%.2f", value) + "mg/m3");
			} else if ("83".equals(com2)) {
				Float upLimt = StringUtil.toFloat(StringUtil.subStr(data, 10, 18));
				Float lowLimt = StringUtil.toFloat(StringUtil.subStr(data, 18, 26));
				String limits = String.format("%.2f", upLimt) + "&&" + String.format("%.2f", lowLimt);
				ds.resolve(limits);
			} else if ("04".equals(com2)) {
				// Status 00 is only acknowledged, 01 raises alert index 5, and 02 marks the sensor
				// as broken. Each is acknowledged with 84 and the same status.
				if (num.equals("00")) {
					czs.sendOther(thin_id, adress, "24", "84", "00");
				} else if (num.equals("01")) {
					String adr = StringUtil.subStr(data, data.length() - 30, data.length() - 14);
					SendMsg2handler(5, adress, adr, "");
					czs.sendOther(thin_id, adress, "24", "84", "01");
				} else if (num.equals("02")) {
					ds.sensorValue(thin_id, adress, "传感器已损坏");
					czs.sendOther(thin_id, adress, "24", "84", "02");
				}

			}
			break;
		case 127:
			// zigbee 返回信道 PANID
			if (num.equals("04")) {
				// For the gateway type, num 04 gives the channel as a decimal and 05 the
				// 4-character PAN ID. Command 8c independently yields the EPID at 10–26.
				String xindao = StringUtil.subStr(data, 12, 14);
				int value = Integer.parseInt(xindao, 16);
				ds.resolve(value + "");
			} else if (num.equals("05")) {
				String panid = StringUtil.subStr(data, 12, 16);
				ds.resolve(panid);
			}
			if ("8c".equals(com2)) {
				String epid = data.substring(10, 26);
				ds.resolve(epid);
			}
			break;
		case 160:
			// Types 160 and 162 pass the 4 characters at 10–14 to getSceneByInfo, differing only
			// in its flag.
			String info = StringUtil.subStr(data, 10, 14);
			ds.getSceneByInfo(info, false);
			break;
		case 162:
			String info1 = StringUtil.subStr(data, 10, 14);
			ds.getSceneByInfo(info1, true);
			break;
		case 0x81:
			// With num 0a, the command byte is reinterpreted as the device type and reIndex is
			// recomputed from it. Dimmer types send two level bytes at 16–20, and switch-like
			// types send their state byte at 16–18.
			if (num.equals("0a")) {
				code = StringUtil.to10(com2);
				sum = reIndex(code);
				switch (code) {

				case 0x81:
				case 0x82:
				case 0xa5:
				case 0xa6:
				case 0xa7:
					int[] ints = new int[2];
					ints[0] = StringUtil.to10(StringUtil.subStr(data, 16, 18));
					ints[1] = StringUtil.to10(StringUtil.subStr(data, 18, 20));
					ds.devValue(THIN_ID, adress, ints, sum);
					break;
				case 0x85:
				case 0x86:
				case 0x87:
				case 0x88:
				case 0x89:
				case 0x8a:
				case 0x8c:
				case 0xa8:
				case 0xa9:
				case 0xaa:
				case 0xab:
				case 0xac:
					num = StringUtil.subStr(data, 16, 18);
					ds.setDeviceState(adress, num, sum, thin_id);
					break;
				}
			} else if (num.equals("02")) {
				// The leading digit added to each value (2 to 7) matches num, so DeviceState can
				// tell the fields apart.
				String hard = StringUtil.subStr(data, 14, 18);
				ds.resolve("2" + hard);
			} else if (num.equals("03")) {
				String soft = StringUtil.subStr(data, 14, 18);
				ds.resolve("3" + soft);
				ds.resolve_signal("3" + data);
				System.out.println(3 + soft);
			} else if (num.equals("04")) {
				String version = StringUtil.subStr(data, 14, 18);
				ds.resolve("4" + version);
			} else if (num.equals("05")) {
				String easy = StringUtil.subStr(data, 12, 18);
				ds.resolve("5" + easy);
			} else if (num.equals("06")) {
				String easy = StringUtil.subStr(data, 12, 18);
				ds.resolve("6" + easy);
			} else if (num.equals("07")) {
				String guide = StringUtil.subStr(data, 14, 16);
				ds.resolve("7" + guide);

			}
			break;
		case 0x8e:
			// Channel counts for this type are passed shifted by 4.
			if (com2.equals("05") || com2.equals("85")
					|| com2.equals("06") || com2.equals("86")
					|| com2.equals("07") || com2.equals("87")
					|| com2.equals("08") || com2.equals("88")
					|| com2.equals("09") || com2.equals("89")
					|| com2.equals("0a") || com2.equals("8a")
					|| com2.equals("0c") || com2.equals("8c")) {
				ds.setDeviceState(adress, num, sum + 4, thin_id);
			} else if (com2.equals("01") || com2.equals("81")
					|| com2.equals("02") || com2.equals("82")
					|| com2.equals("03") || com2.equals("83")
					|| com2.equals("04") || com2.equals("84")) {
				int j = 0;
				for (int i = 1; i <= 4; i++) {
					String numByte = StringUtil.subStr(num, j, j + 2);
					if (numByte.equals("00")) {
						ds.setDeviceState(adress, "0" + i, sum + 4, thin_id);
					} else {
						ds.setDeviceState(adress, "0" + i, sum + 4, thin_id);
					}
					j += 2;
				}

			}
			break;
		case 0x8f: {
			// The IEEE address from the frame's end is sent with alert index 3.
			String ieAdr2 = StringUtil.subStr(data, data.length() - 30, data.length() - 14);
			SendMsg2handler(3, adress, ieAdr2, "");
			break;
		}
		case 0xb0:
			// 广播数据转发给其他主机
			if (adress.equals("ffff")) {
				for (ThinGatewayBean thinGateway : app.getList_thin_gateway()) {
					if (thinGateway.getThin_id() != thin_id) {
						czs.sendOtherwithoutcrc(thinGateway.getThin_id(), data);
					}
				}
			}
			break;
		default:

			break;
		}
	}

	/**
	 * 发送相关信息给界面
	 */
	private void SendMsg2handler(int index, String adr, String adress_device, String times) {
		// Packs the address, IEEE address and time into a what=0 message. The handler splits them
		// and calls DeviceState.safe with the index on its own thread.
		Message m1 = new Message();
		m1.obj = adr + "xxx" + adress_device + "xxx" + times;
		m1.arg1 = index;
		m1.what = 0;
		handler.sendMessage(m1); // 向Handler返回结果
	}

	/**
	 * hdVal*3300 fits in an int for any four hex digits. Example: raw 3000 gives hd ≈ 278.6 and
	 * exp(8.42), about 4500. The result falls as the raw value rises.
	 */
	private int getValueByCo2(String str) {
		int hdVal = StringUtil.to10(str);
		double hd = hdVal * 3300 / 30208.0 * 0.85;
		return (int) StrictMath.exp(-0.0556 * hd + 23.91);
	}

	/**
	 * Plain hex-to-decimal conversion, with no scaling.
	 */
	private int getValueByFIREglas(String str) {
		return StringUtil.to10(str);
	}

	/**
	 * 取得错误相关信息
	 */
	private void error(String str) {
		// The four characters at 14–18 are parsed as decimal. Hex letters there throw
		// NumberFormatException, which init_Get_data catches and reports.
		String value = StringUtil.subStr(str, 14, 18);
		ShowMsg.LOGMSG("error", "错误上报：" + str);

		int code = Integer.parseInt(value);
		// These specific codes become named DeviceState events.
		if (code == 1030 || code == 1031 || code == 1033) {
			ds.resolve("delIr");
		}
		if (code == 1015) {// 联动组中没有该设备
			ds.resolve("GangedNotExist");
		}
		if (code == 1012 || code == 1013) {// 场景不存在
			ds.resolve("SceneNotExist");
		}
		// Code 1009 skips the table scan. For a listed code, only the two prefixes below show the
		// error_switch message, and the scan stops at the first match.
		if (code != 1009) {
			for (int i = 0; i < errorCode.length; i++) {
				if (code == errorCode[i]) {
					if (str.startsWith("b0500cfe8caa0c") || str.startsWith("b0500cfe8ca30c")) {
						try {
							ShowMsg.show(app, com.galdaro.smarthome.anypad.R.string.error_switch);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}

			}
		}

	}

	/**
	 * 处理接收队列中的数据
	 */
	private class init_Get_data extends Thread {
		@Override
		public void run() {
			// Runs until interrupted: take blocks while the queue is empty, a JSON error skips one
			// frame, and an exception from typeByData is reported with what=20.
			for (;;) {
				try {
					String msgData = null;
					msgData = msg_init_getdata_queue.take();
					if (null != msgData) {

						JSONObject json = new JSONObject(msgData);
						// Missing keys give "" and 0 rather than throwing.
						String data = json.optString("Data");
						int thinId = json.optInt("Id");
						// Lowercasing lets the lowercase prefix checks such as "b05009fd" and the
						// hex comparisons match.
						data = data.toLowerCase(Locale.getDefault());
						ShowMsg.LOGMSG("handlerdev", "开始分类处理数据 thin_id:" + thinId + " str:" + data);
						try {
							// One bad frame is caught here so the loop keeps running; an interrupt
							// ends it.
							typeByData(thinId, data, data);
						} catch (Exception e) {
							e.printStackTrace();
							ShowMsg.LOGMSG("handlerdev", "init_Get_data:thinId:" + thinId + " str:" + data + " catch=" + e);
							Message m = new Message();
							m.arg1 = com.galdaro.smarthome.anypad.R.string.action_error;
							m.what = 20;
							handler.sendMessage(m);
							System.out.println(e.getMessage() + "--");
						}
					}
				} catch (InterruptedException e) {
					// Interruption is the only way the loop ends.
					ShowMsg.LOGMSG("recv", "接收数据线程 id= " + Thread.currentThread().getId() + ":发生错误");
					e.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
