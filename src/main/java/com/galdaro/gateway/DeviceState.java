/*
 * Turns device reports from the gateway network into in-memory device state, app-wide broadcasts
 * and outgoing messages through SendMsgClient, and raises security alarms. Switch bitmasks and
 * sensor values update the matching DeviceBean entries in app.getListDevs(), call resolve, and are
 * forwarded with net.createJsonObject. safe finds the alarming device, fires its linked commands
 * through sendGanged, shows a dialog, and for smoke, one-key and gas alarms pushes each unshown
 * HandlerDev.queue message once; showBulie later checks a password and marks queued messages as
 * verified. The static account array and the AlarmInfo setting decide whether alarms also go to
 * the HTTP service, and every new instance overwrites the static fields.
 */
package com.galdaro.gateway;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.galdaro.smarthome.anypad.R;
import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.bean.SecurityInfraredBean;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.HoldService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceState {
	private App app;
	private Dialog dialog = null;
	private Alarm_message alarm_message;
	/**
	 * Static, so the most recently built instance's service, account JSON and account fields are
	 * seen by every instance.
	 */
	private static HttpWebService hws;
	private static String data = null;
	/**
	 * Slots hold id, account, phone number, user name, address code, region group, room and the
	 * decrypted password, in that order; alarm reporting reads slots 1, 2, 3, 5, 6 and 7.
	 */
	private static String[] account = new String[8];
	/**
	 * Reloaded from the AlarmInfo setting on each safe call; it is read as a comma-separated list
	 * of IEEE addresses for smoke, one-key and gas alarms, and as the flag "true" for the other
	 * alarm types.
	 */
	private String alarmState;
	/**
	 * ieadr and Adress keep the addresses of the last alarm so that showBulie can match queued
	 * messages after the user confirms.
	 */
	private String ieadr;
	private String Adress;

	/**
	 * These codes are the index values accepted by safe, and they are also the value stored by
	 * app.setJcbj.
	 */
	private final int AlARM_LOW_VOLTAGE = 0; // 低电压
	private final int AlARM_SMOKE = 1; // 火灾
	private final int AlARM_ONE_KEY = 2; // 一键报警
	private final int AlARM_PASSIVITY = 3; // 陌生人到访
	private final int AlARM_GAS = 4; // 煤气泄漏
	private final int AlARM_METHANAL = 5; // 甲醛
	private final int AlARM_DOOR_CONTACT_OPEN = 6; //门磁打开
	private final int AlARM_DOOR_CONTACT_CLOSE = 7; //门磁闭合

	/**
	 * showBulie fills this from HandlerDev.queue, updates the flags on those same message objects
	 * and clears it again, so it is empty between confirmations.
	 */
	public static Queue<Alarm_message> queue_fifo = new ConcurrentLinkedQueue<Alarm_message>(); // 队列用于存储未验证的报警信息，验证后从队列中移除该条报警信息。


	/**
	 * @功能描述：接口监测类，用来对接收到的设备指令或是用户的操作进行解析，映射到服务器
	 */
	public DeviceState(App app) {
		super();
		this.app = app;
		// net, gds and czs are declared further down with null initializers; field initializers
		// run before this body, so these assignments are the values that remain.
		net = SendMsgClient.getInstance();
		gds = app.getDb();
		czs = new CtrlZigbeeServiceImpl(app);
		// If the account setting is null, the static account slots keep whatever an earlier
		// instance stored.
		data = app.getDb().getConfiger("account");

		if (data != null) {
			JSONObject jsonbject;
			try {
				// getString throws on the first missing key, so slots after that key keep their
				// old values and the exception is only printed.
				jsonbject = new JSONObject(data);

				account[0] = jsonbject.getString("id");
				account[1] = jsonbject.getString("account");
				account[2] = jsonbject.getString("Phone_number");
				account[3] = jsonbject.getString("User_Name");
				account[4] = jsonbject.getString("Precise_Address_Code");
				account[5] = jsonbject.getString("Region_id_group");
				account[6] = jsonbject.getString("Precise_room");
				// The password is kept decrypted because Send_Alarm_to_server receives it
				// directly.
				account[7] = EncryptUtil.aesDecrypt(
						jsonbject.getString("password"), "YOUR_AES_KEY_16B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		hws = new HttpWebService(app.getApplicationContext());
	}

	private SendMsgClient net = null;
	private GatewayDbService gds = null;
	private CtrlZigbeeService czs = null;

	/**
	 * 将一组数据封装后发送给服务器，状态由开关情况确定
	 */
	public void setDeviceState(String adress, String num, int sum, int thin_id) {
		// b is the first byte of num. Its low nibble holds the on flags for ways 01 to 04; for
		// type 2 devices the high bits are the on and off flags for two ways. For example, "53"
		// gives b = 0x53 and a = 3, so ways 01 and 02 are on.
		int a = 0;
		int b = HexString2Bytes(num);
		a = b & 0x0F;
		if (a == -1)
			return;
		// i counts the matching devices, and the loop stops once sum of them have been handled.
		int i = 0;
		int z = 0;
		List<DeviceBean> list = app.getListDevs();
		for (DeviceBean dev : list) {

			if (dev.getThinId() == thin_id
					&& adress.equals(dev.getDeviceAdress())) {
				i++;
				String value = "0";
				String com1 = dev.getDeviceNum();
				if (dev.getDevType_Int() == 2) {
					if (com1.equals("01")) {
						// 01统计第一路开关信息
						z = b & 0x10;
						if (z == 16) {
							// 开
							value = "1";
						}
						// The off flag is tested after the on flag, so when both bits are set the
						// result is "0".
						z = b & 0x20;
						if (z == 32) {
							// 关
							value = "0";
						}
					} else if (com1.equals("02")) {
						// 02统计第二路开关信息
						z = b & 0x40;
						if (z == 64) {
							// 开
							value = "1";
						}
						// b is a signed byte, but the & promotes it to an int with sign extension,
						// so 0x80 still yields 128 when the top bit is set.
						z = b & 0x80;
						if (z == 128) {
							// 关
							value = "0";
						}
					}
				} else {
					if (com1.equals("01")) {
						// 01统计第一路开关信息
						z = a & 0x01;
						if (z == 1) {
							// 开
							value = "1";
						}
					} else if (com1.equals("02")) {
						// 02统计第二路开关信息
						z = a & 0x02;
						if (z == 2) {
							// 开
							value = "1";
						}
					} else if (com1.equals("03")) {
						// 03统计第三路开关信息
						z = a & 0x04;
						if (z == 4) {
							// 开
							value = "1";
						}
					} else if (com1.equals("04")) {
						// 04统计第四路开关信息
						z = a & 0x08;
						if (z == 8) {
							// 开
							value = "1";
						}
					}
				}

				// Each matching device is updated, broadcast and reported with message type 25
				// separately.
				dev.setValue(value);
				resolve("");

				net.createJsonObject(dev.getDevice_id(), 25, value);
				if (i == sum) {
					break;
				}
			}
		}
	}

	/**
	 * Parses hex digit pairs but returns only the first byte, so "0A1F" gives 10. A string shorter
	 * than two characters, or of odd length, makes charAt throw.
	 */
	public byte HexString2Bytes(String src) {
		int len = src.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(src.charAt(i), 16) << 4) + Character
					.digit(src.charAt(i + 1), 16));
		}
		return data[0];
	}

	/**
	 * @param thin_id
	 *            传感器设备所在的路由器id
	 * @param adr
	 *            传感器设备地址
	 * @param value
	 *            传感器数值
	 */
	void sensorValue(int thin_id, String adr, String value) {
		// Only the first device matching both the short address and the router id gets the value.
		List<DeviceBean> list = app.getListDevs();
		for (DeviceBean dev : list) {
			if (adr.equals(dev.getDeviceAdress()) && thin_id==dev.getThinId()) {
				dev.setValue(value);
				resolve("");
				break;
			}
		}
	}

	/**
	 * Holds delayed out-link commands that are waiting on their countdown. The timer thread and
	 * the alarm path both touch it, which is why it is a copy-on-write list.
	 */
	private List<SecurityInfraredBean> list = new CopyOnWriteArrayList<SecurityInfraredBean>();
	/**
	 * listcopy and listRemeove are only used inside the timer task: one is the per-tick snapshot
	 * and the other gathers expired entries.
	 */
	private List<SecurityInfraredBean> listcopy = new ArrayList<SecurityInfraredBean>();
	private List<SecurityInfraredBean> listRemeove = new ArrayList<SecurityInfraredBean>();
	/**
	 * Created at most once, by sendGanged, and never reset, so only one timer ever runs per
	 * instance.
	 */
	private TimerTask task = null;

	/**
	 * @功能描述 安全事件解析,捕获设备并显示到界面上
	 * @param index
	 *            报警类型
	 * @param adr
	 *            设备短地址
	 * @param ieAdr
	 *            设备IEEE地址
	 * @param happenTime
	 *            报警发生时间
	 */
	public void safe(int index, String adr, String ieAdr, String happenTime) {
		RoomBean rb = null;
		DeviceBean dev = null;
		String msg = null;
		List<DeviceBean> list = app.getListDevs();
		List<RoomBean> rbs = app.getListRooms();
		try {
			// The setting is read again on each call; if parsing fails, alarmState keeps its
			// previous value.
			JSONObject jsonbject = new JSONObject(app.getDb().getConfiger(
					"AlarmInfo"));
			alarmState = jsonbject.getString("data");

		} catch (Exception e) {
			e.printStackTrace();
		}
		ieadr = ieAdr;
		Adress = adr;

		// Sensor types 9, 3, 4 and 51 whose IEEE address matches but whose short address differs
		// get the new short address and are saved, so later lookups by short address find them.
		for (DeviceBean devb : list) {
			int typeInt = devb.getDevType_Int();
			if (typeInt == 9 || typeInt == 3 || typeInt == 4 || typeInt == 51) {
				if (devb.getDeviceIEAdress().equals(ieAdr)
						&& !devb.getDeviceAdress().equals(adr)) {
					devb.setDeviceAdress(adr);
					gds.updateDev(devb, false);
				}
			}
			// An empty ieAdr means the device is matched by short address; otherwise it is matched
			// by IEEE address.
			if (ieAdr.equals("")) {

				if (devb.getDeviceAdress().equals(adr)) {
					// Types 3 and 51 (except the low-voltage index 0 for type 51) send linked
					// commands. Private devices always do; other devices only do when linking is
					// enabled. Index 7 (door closed) sends the out links and every other index
					// sends the in links.
					if (typeInt == 3 || (typeInt == 51 && index != 0)) {
						if (devb.getDevPrivate() == 1) {
							if (index == 6) {
								sendGanged(devb, true);
							} else if (index == 7) {
								sendGanged(devb, false);
							} else {
								sendGanged(devb, true);
							}
						} else {
							if (devb.getGangedEnableState()) {
								if (index == 6) {
									sendGanged(devb, true);
								} else if (index == 7) {
									sendGanged(devb, false);
								} else {
									sendGanged(devb, true);
								}
							}
						}
						// Safe state 0 silences these sensor types completely, and state 2
						// silences them unless the device is private. Other device types always
						// continue to the dialog.
						if (app.getSafeState() == 0) {
							return;
						} else if (app.getSafeState() == 2
								&& devb.getDevPrivate() != 1) {
							return;
						}
					}
					dev = devb;
					for (RoomBean room : rbs) {
						if (room.getRoom_id() == dev.getRoom_id()) {
							rb = room;
							break;
						}
					}
					break;
				}
			} else {
				if (devb.getDeviceIEAdress().equals(ieAdr)) {

					if (typeInt == 3 || (typeInt == 51 && index != 0)) {
						if (devb.getDevPrivate() == 1) {
							if (index == 6) {
								sendGanged(devb, true);
							} else if (index == 7) {
								sendGanged(devb, false);
							} else {
								sendGanged(devb, true);
							}
						} else {
							if (devb.getGangedEnableState()) {
								if (index == 6) {
									sendGanged(devb, true);
								} else if (index == 7) {
									sendGanged(devb, false);
								} else {
									sendGanged(devb, true);
								}
							}
						}
						if (app.getSafeState() == 0) {
							return;
						} else if (app.getSafeState() == 2
								&& devb.getDevPrivate() != 1) {
							return;
						}
					}
					dev = devb;
					for (RoomBean room : rbs) {
						if (room.getRoom_id() == dev.getRoom_id()) {
							rb = room;
							break;
						}
					}

					break;
				}
			}
		}
		// Nothing is shown when no device matched or its room id has no RoomBean.
		if (rb == null || dev == null) {
			return;
		}
		// The previous alarm dialog is closed so that only the newest one stays on screen.
		if (dialog != null) {

			dialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getMain());
		// The room name plus "的" is added only when the device name does not already contain it.
		// For room "客厅", device "烟感" gives "客厅的烟感检测到", while device "客厅烟感" gets no prefix.
		String info = DateUtil.getDateYear(StringUtil.getTimeNow())
				+ (dev.getDeviceName().indexOf(rb.getRoomName()) < 0 ? (rb
						.getRoomName() + "的") : "") + dev.getDeviceName() + "检测到";
		String info_hint = (dev.getDeviceName()
				.indexOf(rb.getRoomName()) < 0 ? (rb
				.getRoomName() + "的") : "") + dev.getDeviceName() + "检测到";
		// showBulie later sends this stored index with message type 105 once the password is
		// accepted.
		app.setJcbj(index);
		// Smoke, one-key and gas alarms build their text from happenTime; the others use the
		// current date prefix. An unknown index leaves the title unset and msg null.
		switch (index) {
		case AlARM_LOW_VOLTAGE:
			app.getMain().StopSound();
			app.getMain().PlaySound(R.raw.dianl);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.asd_03);
			builder.setTitle("低电压报警");
			builder.setMessage(info + "低电压报警");
			info += "电压不足！";
			info_hint += "电压不足";
			msg = "低压确认";
			break;
		case AlARM_SMOKE:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.yg);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.adf_03);
			builder.setTitle("烟雾报警");
			builder.setMessage(happenTime + info_hint + "发生火灾");
			info = happenTime + info_hint + "发生火灾！";
			info_hint += "发生火灾";
			msg = "火灾解除";
			break;
		case AlARM_ONE_KEY:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.help);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.sa_03);
			builder.setTitle("一键报警");
			builder.setMessage(happenTime + info_hint + "一键报警求救");
			info = happenTime + info_hint + "报警！";
			info_hint += "生命危急";
			msg = "求救收到";
			break;
		case AlARM_PASSIVITY:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.hw);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.asddftg_03);
			builder.setTitle("陌生人到访");
			builder.setMessage(info + "陌生人到访");
			info += "陌生人到访！";
			info_hint += "陌生人到访";
			msg = "陌生人解除";
			break;
		case AlARM_GAS:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.rq);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.d_g_1);
			builder.setTitle("煤气泄漏");
			builder.setMessage(happenTime + info_hint + "煤气泄漏");
			info = happenTime + info_hint + "煤气泄漏！";
			info_hint += "煤气泄漏";
			msg = "燃气解除";
			break;
		case AlARM_METHANAL:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.jqchaobiao);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.d_g_1);
			builder.setTitle("甲醛浓度超标提醒");
			builder.setMessage(info + "甲醛浓度超标");
			info += "甲醛超标！";
			info_hint += "甲醛超标";
			msg = "好的，解除报警";
			break;
		case AlARM_DOOR_CONTACT_OPEN:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.door_alarm);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.d_g_1);
			builder.setTitle("门磁传感器提醒");
			builder.setMessage(info + "门磁被打开");
			info += "门磁被打开！";
			info_hint += "门磁被打开";
			msg = "好的，解除报警";
			break;
		case AlARM_DOOR_CONTACT_CLOSE:
			app.getMain().StopSound();
			app.getMain().PlaySound(com.galdaro.smarthome.anypad.R.raw.door_close);
			builder.setIcon(com.galdaro.smarthome.anypad.R.drawable.d_g_1);
			builder.setTitle("门磁传感器提醒");
			builder.setMessage(info + "门磁被关闭");
			info += "门磁被关闭！";
			info_hint += "门磁被关闭";
			msg = "好的，解除报警";
			break;
		default:
			break;
		}
		Log.d("safe", "收到警报" + info);
		// The positive button only closes the dialog; the negative button, labelled with msg,
		// opens the password check.
		builder.setPositiveButton("谢谢，我知道了", null);
		builder.setNegativeButton(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showBulie();
			}
		});
		// No dialog appears while the main activity is finishing or the password dialog is open,
		// and the alarm is still pushed and logged below.
		if (!app.getMain().isFinishing() && !Constants.is_input_dialog_show) {
			dialog = builder.show();
		}
		// For these three types, a push is sent only for queued messages not yet shown whose IEEE
		// or short address matches. Setting IS_show true stops repeats until showBulie resets the
		// flag.
		if (index == AlARM_SMOKE || index == AlARM_ONE_KEY
				|| index == AlARM_GAS) {
				String alarmText = info;
				Iterator<Alarm_message> iter = HandlerDev.queue.iterator();
				while (iter.hasNext()) {
					alarm_message = iter.next();
					// Restored on each pass because the server branch below replaces info with the
					// account summary.
					info = alarmText;
					if (alarm_message.getIS_show() == false
							&& alarm_message.getAddr_of_IEEE().equals(ieadr)) {
						net.createJsonObject(index, 26, info);
						HoldService.getSingle().pushSafeInfo(info);// 发送报警信息到手机
						Log.i("DeviceStateIE", "向手机端发送数据");
						alarm_message.setIS_show(true);
						// Single quotes are doubled so the text stays inside the SQL string
						// literal.
						gds.execSql("insert into log (device_id,log,log_time)values("
								+ dev.getDevice_id()
								+ ",'"
								+ info.replace("'", "''")
								+ "',"
								+ System.currentTimeMillis() + ")");// 记录到本地

						// A device is reported to the server only when its IEEE address appears in
						// the list; for example, "A1,B2" reports device B2. Both the account name
						// and the password must be present.
						if (alarmState != null && !alarmState.equals("")) {// 记录到服务器,先判断报警允许状态开启
																			// 再看用户信息是否为空
							String[] alarm_allow = alarmState.split(",");

							for (String IE : alarm_allow) {
								if (IE.equals(dev.getDeviceIEAdress())) {

									if (account[1] != null
											&& account[7] != null) {
										info = account[6] + "," + account[3]
												+ "," + account[2] + ","
												+ info_hint;
										// account[5] must be a decimal integer, otherwise parseInt
										// throws and the report is not sent.
										hws.Send_Alarm_to_server(index, info,
												Integer.parseInt(account[5]),
												account[1], account[7]);
									}
									break;
								}
							}
						}
					} else if (alarm_message.getIS_show() == false
							&& alarm_message.getAdress().equals(adr)) {
						net.createJsonObject(index, 26, info);
						HoldService.getSingle().pushSafeInfo(info);// 发送报警信息到手机
						Log.i("DeviceStateAdr", "向手机端发送数据");
						alarm_message.setIS_show(true);
						gds.execSql("insert into log (device_id,log,log_time)values("
								+ dev.getDevice_id()
								+ ",'"
								+ info.replace("'", "''")
								+ "',"
								+ System.currentTimeMillis() + ")");// 记录到本地
						if (alarmState != null && !alarmState.equals("")) {// 记录到服务器,先判断报警允许状态开启
																			// 再看用户信息是否为空
							String[] alarm_allow = alarmState.split(",");
							for (String IE : alarm_allow) {
								if (IE.equals(dev.getDeviceIEAdress())) {

									if (account[1] != null
											&& account[7] != null) {
										info = account[6] + "," + account[3]
												+ "," + account[2] + ","
												+ info_hint;
									
										hws.Send_Alarm_to_server(index, info,
												Integer.parseInt(account[5]),
												account[1], account[7]);
									}
									break;
								}
							}
						}
					}

				}

			} else {
				// Other alarm types are pushed and logged on every event without any queue check,
				// and are sent to the server only when alarmState is exactly "true".
				net.createJsonObject(index, 26, info);
				HoldService.getSingle().pushSafeInfo(info);
				gds.execSql("insert into log (device_id,log,log_time)values("
						+ dev.getDevice_id() + ",'" + info.replace("'", "''") + "',"
						+ System.currentTimeMillis() + ")");
				if (alarmState != null && !alarmState.equals("")
						&& alarmState.equals("true")) {
						if (account[1] != null && account[7] != null) {
							info = account[6] + "," + account[3] + ","
									+ account[2] + "," + info_hint;
							hws.Send_Alarm_to_server(index, info,
									Integer.parseInt(account[5]), account[1],
									account[7]);
						}
				}

			}
	}

	/**
	 * @功能描述 如果同一遥控已经在列表，则更改其时间而不添加新数据
	 */
	private boolean isDevHas(DeviceBean dev) {
		// A pending countdown for the same short address is restarted at comeTime seconds
		// (comeTime 30 gives 30000 ms), and true tells sendGanged not to queue a second entry.
		boolean isHas = false;
		for (SecurityInfraredBean sib : list) {
			if (sib.getAdr().equals(dev.getDeviceAdress())) {
				sib.setTime(dev.getComeTime() * 1000L);
				isHas = true;
				break;
			}
		}
		return isHas;
	}

	/**
	 * @功能描述 找出联动关联点并发送联动命令
	 */
	private void sendGanged(DeviceBean dev, Boolean isInAction) {
		// For type 3, a repeat trigger only restarts the existing countdown.
		if (dev.getDevType_Int() == 3 && isDevHas(dev)) {
			return;
		}
		// 寻找部分
		List<GangedBean> gangedIns = new ArrayList<GangedBean>();
		List<GangedBean> gangedOuts = new ArrayList<GangedBean>();
		String ctrl = null;
		// devPrivate 0 selects ganged rows with ctrl_id "02" and devPrivate 1 selects "04"; any
		// other value skips linking.
		if (dev.getDevPrivate() == 0) {
			ctrl = "02";
		} else if (dev.getDevPrivate() == 1) {
			ctrl = "04";
		} else {
			return;
		}
		List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
				"select * from ganged where device_id=" + dev.getDevice_id()
						+ " and ctrl_id='" + ctrl + "'");
		// isOpen "01" marks in links and "03" marks out links; rows with any other value are
		// ignored.
		for (GangedBean mgb : gbs) {
			if (mgb.getIsOpen().equals("01")) {
				gangedIns.add(mgb);
			} else if (mgb.getIsOpen().equals("03")) {
				gangedOuts.add(mgb);
			} else {
				continue;
			}
		}
		// 找出Ganged后发送数据部分
		switch (dev.getDevType_Int()) {
		case 3:
			// Because of the break, only the first in link is considered, and it is sent at once
			// if its scene has rows with is_scene=1.
			for (GangedBean gd : gangedIns) {
				List<SceneListDevice> sceneList = app
						.getDb()
						.getSceneDevice(
								"select * from scene_list where scene_id="
										+ gd.getGanged_id() + " and is_scene=1");
				if (sceneList != null && sceneList.size() > 0) {
					// 发送联动命令
					czs.sendOther(-1, "ffff", "b0", "00", gd.getGangedInfo());
				}
				break;
			}
			// Only the first out link is queued, with a countdown of comeTime seconds, and is sent
			// later by the timer.
			for (GangedBean gd : gangedOuts) {
				List<SceneListDevice> sceneList = app
						.getDb()
						.getSceneDevice(
								"select * from scene_list where scene_id="
										+ gd.getGanged_id() + " and is_scene=1");
				if (sceneList != null && sceneList.size() > 0) {
					SecurityInfraredBean sib = new SecurityInfraredBean();

					sib.setAdr(dev.getDeviceAdress());
					sib.setTime(dev.getComeTime() * 1000L);
					sib.setInfo(gd.getGangedInfo());
					list.add(sib);
				}
				break;
			}
			// The timer starts after one second and ticks every second. For example, comeTime 5
			// starts at 5000 ms and the command is sent on the fifth tick, when the time reaches
			// 0.
			if (task == null && list.size() > 0) {
				task = new TimerTask() {
					@Override
					public void run() {
						// 进行时间复制
						listcopy.addAll(list);
						if (!listcopy.isEmpty()) {
							// 倒计时，到时后发送联动命令
							for (SecurityInfraredBean sib : listcopy) {
								sib.setTime(sib.getTime() - 1000L);
								Log.i("sql",
										Thread.currentThread().getId()
												+ "--------" + sib.getTime()
												+ ":time" + sib.getInfo());
								if (sib.getTime() <= 0L) {
									czs.sendOther(-1, "ffff", "b0", "00",
											sib.getInfo());
									listRemeove.add(sib);
								}
							}
						}
						if (listRemeove.size() > 0) {
							list.removeAll(listRemeove);
							listRemeove.clear();
						}
						listcopy.clear();
					}
				};
				Timer timer = new Timer();
				timer.schedule(task, 1000L, 1000L);
			}
			break;
		case 51:
			// Type 51 sends the first in link or the first out link immediately, depending on
			// isInAction, with no countdown.
			if (isInAction) {
				for (GangedBean gd : gangedIns) {
					List<SceneListDevice> sceneList = app
							.getDb()
							.getSceneDevice(
									"select * from scene_list where scene_id="
											+ gd.getGanged_id()
											+ " and is_scene=1");
					if (sceneList.size() > 0) {
						// 发送联动命令
						czs.sendOther(-1, "ffff", "b0", "00",
								gd.getGangedInfo());
					}
					break;
				}
			} else {
				for (GangedBean gd : gangedOuts) {
					List<SceneListDevice> sceneList = app
							.getDb()
							.getSceneDevice(
									"select * from scene_list where scene_id="
											+ gd.getGanged_id()
											+ " and is_scene=1");
					if (sceneList.size() > 0) {
						// 发送联动命令
						czs.sendOther(-1, "ffff", "b0", "00",
								gd.getGangedInfo());
					}
					break;
				}
			}
			break;
		default:
			break;
		}

	}

	private void showBulie() {
		// While this flag is set, safe does not open new alarm dialogs; it is cleared on confirm
		// or cancel.
		Constants.is_input_dialog_show = true;
		// strs[0] is the password the input is compared with.
		final String[] strs = app.getDb().getSafe();
		LayoutInflater inflater1 = LayoutInflater.from(app);
		final View layout1 = inflater1.inflate(
				com.galdaro.smarthome.anypad.R.layout.dialog_input, null);

		AlertDialog.Builder builder1 = new AlertDialog.Builder(app.getMain());
		builder1.setView(layout1);
		builder1.setTitle(com.galdaro.smarthome.anypad.R.string.input_password);
		builder1.setPositiveButton(
				com.galdaro.smarthome.anypad.R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText etUp = (EditText) layout1
								.findViewById(com.galdaro.smarthome.anypad.R.id.et_input_password);
						String up = etUp.getText().toString();
						if (up != null) {
							// A wrong password only shows an error, leaving the queue and the
							// sound untouched.
							if (!up.equals(strs[0])) {
								ShowMsg.show(app,com.galdaro.smarthome.anypad.R.string.password_error);
								} else {
								// The copy is made while holding the queue's lock. The objects are
								// shared, so the flag changes below affect the entries in
								// HandlerDev.queue.
								synchronized (HandlerDev.queue) {
									queue_fifo.addAll(HandlerDev.queue);

									Log.i("DeviceStateAdress", "密码正确");
									Iterator<Alarm_message> iter = queue_fifo.iterator();
									while (iter.hasNext()) {
										Alarm_message alarm_message_one = iter
												.next();
										Log.i("DeviceStateWhile", "遍历元素");
										Log.i("alarm_message_one.getAddr_of_IEEE:", alarm_message_one.getAddr_of_IEEE());
										Log.i("ieadr:", 	ieadr);
										Log.i("alarm_message_one.getAdress:", 	alarm_message_one.getAdress());
										Log.i("Adress:", Adress);
										// A message matching the last alarm's IEEE or short
										// address becomes verified. Each time one does, every
										// unverified message gets IS_show false, so safe will push
										// those alarms again if they repeat.
										if (alarm_message_one.getAddr_of_IEEE()
												.equals(ieadr)) {
											alarm_message_one
													.setIS_Verify_By_user(true);
											Log.i("DeviceStateIE",
													"alarm_message.setIS_Verify_By_user(true)");
											Iterator<Alarm_message> iter2_delete = queue_fifo
													.iterator();
											while (iter2_delete.hasNext()) {
												Alarm_message alarm_message_two = iter2_delete
														.next();
												if (alarm_message_two
														.getIS_Verify_By_user() == false) {
													alarm_message_two
															.setIS_show(false);
												}

											}
										} else if (alarm_message_one
												.getAdress().equals(Adress)) {
											alarm_message_one
													.setIS_Verify_By_user(true);
											Log.i("DeviceStateAdress",
													"alarm_message.setIS_Verify_By_user(true)");
											Iterator<Alarm_message> iter3_delete = queue_fifo
													.iterator();
											while (iter3_delete.hasNext()) {
												Alarm_message alarm_message_three = iter3_delete
														.next();
												if (alarm_message_three
														.getIS_Verify_By_user() == false) {
													alarm_message_three
															.setIS_show(false);
												}

											}
										}
									}
									queue_fifo.clear();
								}
								app.getMain().StopSound();
								// Type 105 sends the index of the alarm that was last stored by
								// setJcbj.
								net.createJsonObject(0, 105, app.getJcbj() + "");
								}
							
							
						}
						// Reached after any confirm, including one with a wrong password, so alarm
						// dialogs are allowed again.
						Constants.is_input_dialog_show = false;
					}
				});
		builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Constants.is_input_dialog_show = false;
			}
		});
		builder1.show();
	}

	public void devValue(int thin_id, String adress, int[] ints, int sum) {
		int i = 0;
		List<DeviceBean> list = app.getListDevs();
		for (DeviceBean dev : list) {
			if (adress.equals(dev.getDeviceAdress()) && dev.getThinId()==thin_id) {
				i++;
				String value = "";
				String com1 = dev.getDeviceNum();

				// Way numbers 01 to 04 select ints[0] to ints[3]; any other number sends and
				// stores an empty value.
				if (com1.equals("01")) {
					value = ints[0] + "";
				} else if (com1.equals("02")) {
					value = ints[1] + "";
				} else if (com1.equals("03")) {
					value = ints[2] + "";
				} else if (com1.equals("04")) {
					value = ints[3] + "";
				}

				net.createJsonObject(dev.getDevice_id(), 25, value);
				dev.setValue(value);
				// "02" is the message body that tells receivers this update came from devValue.
				resolve("02");
			}
			// This check runs for every device, not only matches, so a sum of 0 ends the loop at
			// the first device that does not match.
			if (i == sum) {

				break;
			}
		}
	}

	/**
	 * 根据命令找到场景集合中的场景对象并更新其状态
	 * 
	 * @param info
	 * @param falg
	 */
	public void getSceneByInfo(String info, boolean falg) {

		List<SceneBean> list = app.getListScenes();
		// "ffff" skips the search and controls the first scene directly, with 0 for falg true and
		// 1 for false. Any other info updates the first scene whose info matches and reports its
		// state with type 30.
		if (!info.equals("ffff")) {

			for (SceneBean sb : list) {
				if (sb.getSceneInfo().equals(info)) {
					sb.setSate(falg);
					if (falg) {
						net.createJsonObject(sb.getScene_id(), 30, "1");
						app.getCtrlZigBee().ctrlJdBySceneAndGangedByCome(
								sb.getScene_id(), 0);
					} else {
						net.createJsonObject(sb.getScene_id(), 30, "0");
						app.getCtrlZigBee().ctrlJdBySceneAndGangedByOut(
								sb.getScene_id(), 0);
					}
					resolve("");
					break;
				}
			}
		} else {
			if (falg) {
				czs.ctrlScene(list.get(0), 0);
			} else {
				czs.ctrlScene(list.get(0), 1);
			}
		}
	}

	/**
	 * @功能描述 根据遥控器根据返回信息继续进行操作
	 * @param info
	 */
	public void getGangedByInfo(String info) {
		int id = -1;
		String isOpen = null;
		// All ganged rows are loaded, and the first one whose info matches decides the action:
		// "01" runs the come control, and any other value runs the out control. If nothing
		// matches, nothing is done.
		List<GangedBean> list = app.getDb().getGanagedByDeviceId(
				"select * from ganged");
		for (GangedBean gb : list) {
			if (gb.getGangedInfo().equals(info)) {
				id = gb.getGanged_id();
				isOpen = gb.getIsOpen();
				break;
			}
		}
		if (id != -1) {
			if ("01".equals(isOpen)) {
				app.getCtrlZigBee().ctrlJdBySceneAndGangedByCome(id, 1);
			} else {
				app.getCtrlZigBee().ctrlJdBySceneAndGangedByOut(id, 1);
			}
		} else {
			return;
		}
	}

	/**
	 * 该方法用来将数据以广播的形式向各个Activity发送
	 * 
	 * @param body
	 *            用来携带数据的字符串
	 */
	public void resolve(String body) {
		// Receivers read the "message" extra: "" from switch and sensor updates, "02" from
		// devValue.
		Intent i = new Intent("com.galdaro.ComMessagePush.action");
		i.putExtra("message", body);
		app.sendBroadcast(i);
	}

	/**
	 * 该方法用来将信号信息以广播的形式向各个Activity发送
	 * 
	 * @param body
	 *            用来携带数据的字符串
	 */
	public void resolve_signal(String body) {
		// Uses a separate action and the "signalmessage" extra, so signal receivers and
		// device-state receivers stay apart.
		Intent i = new Intent("com.galdaro.SIGNAL.MessagePush.action");
		i.putExtra("signalmessage", body);
		app.sendBroadcast(i);
	}
}
