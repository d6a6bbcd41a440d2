/*
 * Screen for swapping one gateway device for another: the user picks an original and a replacement
 * from the same device list, and the choice is checked and confirmed in a dialog. The dialog posts
 * a message to the handler, which calls updateDev on the main thread. updateDev walks the original
 * and replacement device rows in pairs and sends the original's linkages, bounds, and scene and
 * linkage entries to the new device through app.getCtrlZigBee().sendOther. It then waits for reply
 * broadcasts, which MsgReceiver gathers into rec_str, and checks them with dataCompare. Only when
 * every entry is confirmed does it rewrite the database tables. Device type 8 takes a separate
 * path that copies database rows and opens a restore progress screen.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.DevGatewayAdapter;
import com.galdaro.gateway.bean.DevMessageBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageGatewayDevReplace extends Activity {
	private App app;
	private CornerListView clvOld, clvNew;
	/**
	 * Backs both list views through the one adapter, so a click position in either list indexes
	 * straight into this list.
	 */
	private List<DeviceBean> ls;// 数据源
	private DevGatewayAdapter dga;
	/**
	 * Set only by a click in the original-device list; stays null until the user picks one, which
	 * the update button checks.
	 */
	private DeviceBean devOld = null;
	/**
	 * The current original/replacement pair while updateDev loops over devOld_list and
	 * devNew_list.
	 */
	private DeviceBean devOld_element = null, devNew_element = null;
	/**
	 * Set only by a click in the replacement-device list; null until chosen.
	 */
	private DeviceBean devNew = null;
	/**
	 * All device rows that share the chosen device's com and address, as returned by
	 * getListDevById_adress; updateDev pairs the two lists by index.
	 */
	private List<DeviceBean> devOld_list, devNew_list;
	private List<GangedBean> gangedBean_list;
	private DevMessageBean dmb;
	/**
	 * Scene and linkage entries to resend to the new device; dataCompare clears each entry's
	 * isCompare flag when a matching reply is found.
	 */
	private List<DevMessageBean> devmessagebean = new ArrayList<DevMessageBean>();

	/**
	 * dev_repair_success is set true at the start of each call to updateDev.
	 */
	private boolean is_success = true, dev_repair_success = true;
	/**
	 * Wrapped as a synchronized list because MsgReceiver adds to it on replyThread while updateDev
	 * reads and clears it on the main thread.
	 */
	private List<String> rec_str = Collections.synchronizedList(new ArrayList<String>());
	// Replies arrive on this thread, so they reach rec_str while updateDev waits.
	private final HandlerThread replyThread = new HandlerThread("ManageGatewayDevReplace replies");
	private String message = "null";
	/**
	 * Counts completed sends of the current entry; the send loop ends once this reaches 3, and it
	 * is reset to 0 before the next entry.
	 */
	private int count = 0;
	/**
	 * Counts passes of the send loop; on the third pass it pushes count to 3 and resets itself to
	 * 0.
	 */
	private int countTime = 0;
	String comid_rec, info_rec, action_rec, scene_time_rec;// 接收到的数据
	/** 本地文件操作 */
	private Sdcardrw file_data;
	private String themeID;// 皮肤主题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ----------------获取存储在SD卡中的皮肤文件-----------------
		file_data = new Sdcardrw();
		// init gets this activity as its context before readSDFile reads the stored theme name.
		file_data.init(this);
		// A null result and "green" both select the default style; "blue" selects the blue style
		// and layout.
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		}
		// -------------------皮肤设置--------------end-----------
		super.onCreate(savedInstanceState);

		// Android only accepts window features before the content view is set, so this stays ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (themeID == null) {
			setContentView(R.layout.manage_gateway_dev_replace);
		} else if (themeID.equals("green")) {
			setContentView(R.layout.manage_gateway_dev_replace);
		} else if (themeID.equals("blue")) {
			setContentView(R.layout.manage_gateway_dev_replace_blue);
		}

		app = (App) getApplication();
		// 控制列表的点击
		clvOld = (CornerListView) findViewById(R.id.lv_old_dev);
		clvNew = (CornerListView) findViewById(R.id.lv_new_dev);

		// One query fills both lists, so the same device can be picked as original and as
		// replacement; the update button rejects that case.
		ls = app.getDb().getListDev_com_adress();
		dga = new DevGatewayAdapter(this);
		dga.setList(ls);
		clvOld.setAdapter(dga);
		clvNew.setAdapter(dga);
		final TextView text_view_new = (TextView) findViewById(R.id.tv_dev_select_dev_new);
		final TextView text_view_old = (TextView) findViewById(R.id.tv_dev_select_dev_old);

		// 注册广播消息过滤
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdaro.ComMessagePush.action");
		replyThread.start();
		// Passing a Handler on replyThread's looper makes onReceive run on that thread instead of
		// the main thread.
		registerReceiver(MsgReceiver, intentFilter, null, new Handler(replyThread.getLooper()));

		// 检查所选的原设备和新设备，通过后弹出确认框
		findViewById(R.id.btn_dev_update).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Replacement is allowed only when both devices are chosen, they differ by
						// id, and they share the same device com; otherwise a message explains
						// which check failed.
						if (devOld != null && devNew != null) {
							if (devOld.getDevice_id() == devNew.getDevice_id()) {
								ShowMsg.show(ManageGatewayDevReplace.this,
										R.string.dev_xiangtong);
							} else if (!devOld.getDevice_com().equals(
									devNew.getDevice_com())) {
								Log.e("alexkim", devOld.getDevice_com());
								Log.e("alexkim", devNew.getDevice_com());
								ShowMsg.show(ManageGatewayDevReplace.this,
										R.string.dev_type);
							} else {
								showDiog();
							}
						} else {
							ShowMsg.show(ManageGatewayDevReplace.this,
									R.string.dev_select_dev);
						}
					}
				});

		findViewById(R.id.btn_gateway_exit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		clvOld.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				devOld = ls.get(arg2);
				// Picking a device also loads every row at the same com and address, so a device
				// with several entries is replaced entry by entry.
				devOld_list = app.getDb().getListDevById_adress(
						devOld.getDevice_com(), devOld.getDeviceAdress());
				text_view_old.setText("原设备："
						+ devOld.getDeviceName());
			}
		});

		clvNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				devNew = ls.get(arg2);
				devNew_list = app.getDb().getListDevById_adress(
						devNew.getDevice_com(), devNew.getDeviceAdress());
				text_view_new.setText("新设备："
						+ devNew.getDeviceName());
			}
		});

		// Made with the no-argument constructor inside onCreate, so the handler is bound to the
		// main looper: what 1 runs updateDev(false) and what 2 runs updateDev(true), both on the
		// UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					updateDev(false);
					break;
				case 2:
					updateDev(true);
					break;
				default:
					break;
				}
			}
		};
	}

	/** 转义SQL字符串中的单引号 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
		// becomes it''s; null stays null, and string concatenation then writes the word null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 修复设备
	 * 
	 * @param falg
	 */
	private void updateDev(boolean falg) {
		dev_repair_success = true;
		// Clearing the entry list and the stored replies keeps leftovers from an earlier run from
		// confirming this run's entries.
		devmessagebean.clear();
		rec_str.clear();

		// Pairs rows by index, so devNew_list must hold at least as many rows as devOld_list, or
		// get(j) throws.
		for (int j = 0; j < devOld_list.size(); j++) {
			devOld_element = devOld_list.get(j);
			devNew_element = devNew_list.get(j);

			// 先同步联动
			if (devOld_element.getDevType_Int() != 8) {
				// Each linkage row of the original device is written to the new device as one "b7"
				// frame whose payload is the original's key, the row's isOpen, "02", then the
				// linkage info.
				gangedBean_list = app.getDb().getGanagedByDeviceId(
						"select * from ganged where device_id ="
								+ devOld_element.getDevice_id());
				if (gangedBean_list.size() > 0) {
					for (int i = 0; i < gangedBean_list.size(); i++) {
						GangedBean gangedBean = gangedBean_list.get(i);
						String key = StringUtil.key(devOld_element);
						// 把联动写入新设备
						app.getCtrlZigBee().sendOther(
								devNew_element.getThinId(),
								devNew_element.getDeviceAdress(), "b7", "00",
								key + gangedBean.getIsOpen() + "02"
										+ gangedBean.getGangedInfo());
					}
				}
				// 按设备类型把原设备的bound写入新设备
				if (devOld_element.getDevType_Int() != 1
						&& devOld_element.getDevType_Int() != 2
						&& devOld_element.getDevType_Int() != 7
						&& devOld_element.getDevType_Int() != 11
						&& devOld_element.getDevType_Int() != 3
						&& devOld_element.getDevType_Int() != 64
						&& devOld_element.getDevType_Int() != 65
						&& devOld_element.getDevType_Int() != 66) {
					if (devOld_element.getDevType_Int() == 12) {
						String temp_hum_bound = app
								.getDb()
								.getbound(
										"select bound from device where device_id ="
												+ devOld_element.getDevice_id());
						try {
							// JSONObject.getString throws JSONException when a key is absent; that
							// exception is caught below, so a bound missing either key sends
							// nothing.
							JSONObject jsonObject = new JSONObject(temp_hum_bound);
							// temperature_bound ，humidity_bound
							String temp_bound = jsonObject
									.getString("temperature_bound");
							String hum_bound = jsonObject
									.getString("humidity_bound");
							if (temp_bound != null && hum_bound != null) {
								// The "bd" header frame goes first, then the temperature value
								// under subcode "02" and the humidity value under "03".
								app.getCtrlZigBee().sendOther(
										devNew_element.getThinId(),
										devNew_element.getDeviceAdress(), "bd",
										"00", "0404");
								app.getCtrlZigBee().sendOther(
										devNew_element.getThinId(),
										devNew_element.getDeviceAdress(),
										devNew_element.getDevice_com(), "02",
										temp_bound);
								app.getCtrlZigBee().sendOther(
										devNew_element.getThinId(),
										devNew_element.getDeviceAdress(),
										devNew_element.getDevice_com(), "03",
										hum_bound);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String other_bound = app
								.getDb()
								.getbound(
										"select bound from device where device_id ="
												+ devOld_element.getDevice_id());
						try {
							JSONObject jsonObject = new JSONObject(other_bound);
							String bound = jsonObject.getString("other_bound");
							if (bound != null) {
								// Same order as the temperature case: the "bd" header frame, then
								// the single bound under subcode "02".
								app.getCtrlZigBee().sendOther(
										devNew_element.getThinId(),
										devNew_element.getDeviceAdress(), "bd",
										"00", "0202");
								app.getCtrlZigBee().sendOther(
										devNew_element.getThinId(),
										devNew_element.getDeviceAdress(),
										devNew_element.getDevice_com(), "02",
										bound);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (devOld_element.getDevType_Int() != 2
						&& devOld_element.getDevType_Int() != 66) {
					// 修改come_time
					if (devOld_element.getDevType_Int() == 3) {
						String other_bound = app
								.getDb()
								.getbound(
										"select bound from device where device_id ="
												+ devOld_element.getDevice_id());
						try {
							JSONObject jsonObject = new JSONObject(other_bound);
							String bound = jsonObject.getString("other_bound");
							if (bound != null) {
								String sql = "update device set come_time ="
										+ bound
										+ " where device_id="
										+ devNew_element.getDevice_id();
								app.getDb().execSql(sql);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// Reached for types 2 and 66: the stored blind_delay is sent under subcode
					// "06" with "02" in front of the value.
					String blind = app
							.getDb()
							.getbound(
									"select bound from device where device_id ="
											+ devOld_element.getDevice_id());
					// 遮阳帘 bound={"blind_delay"}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(blind);
						String blind_delay = jsonObject
								.getString("blind_delay");
						if (blind_delay != null) {
							app.getCtrlZigBee().sendOther(
									devNew_element.getThinId(),
									devNew_element.getDeviceAdress(),
									devNew_element.getDevice_com(),
									"06", "02" + blind_delay);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 场景联动
				scenelistdevice = app.getDb().getSceneDevice(
						"select * from scene_list where device_id ="
								+ devOld_element.getDevice_id());
				if (scenelistdevice.size() != 0) {
					for (int i = 0; i < scenelistdevice.size(); i++) {
						SceneListDevice msld = scenelistdevice.get(i);
						// Every field comes from the new device except com_id, which takes the
						// original's device number and is used only in the generic frame below.
						dmb = new DevMessageBean();
						dmb.setThinId(devNew_element.getThinId());
						dmb.setDeviceAdress(devNew_element.getDeviceAdress());
						dmb.setDeviceCom(devNew_element.getDevice_com());
						dmb.setDev_type(devNew_element.getDevType_Int());
						dmb.setDevice_num(devNew_element.getDeviceNum());
						dmb.setDeviceName(devNew_element.getDeviceName());
						dmb.setDeviceID(devNew_element.getDevice_id());
						// is_scene 0 takes the scene's info, and 1 takes the info of the first
						// matching linkage row; other values, and linkages with no rows, add no
						// entry.
						if (msld.getIs_scene() == 0) {
							SceneBean scenebean = app.getDb().getListSceneById(
									msld.getScene_id());
							dmb.setGangedInfo(null);
							dmb.setSceneInfo(scenebean.getSceneInfo());
							dmb.setCom_id(devOld_element.getDeviceNum());
							dmb.setScene_time(msld.getScene_time());
							dmb.setAction_order(msld.getAction());
							// devmessagebean is cleared only when updateDev starts, so entries from
							// earlier pairs stay in it and are sent and checked again.
							devmessagebean.add(dmb);
						} else if (msld.getIs_scene() == 1) {
							List<GangedBean> gb_list = app.getDb()
									.getGanagedByDeviceId(
											"select * from ganged where ganged_id="
													+ msld.getScene_id());
							if (!gb_list.isEmpty()) {
								GangedBean gangedbean = gb_list.get(0);
								dmb.setGangedInfo(gangedbean.getGangedInfo());
								dmb.setSceneInfo(null);
								dmb.setCom_id(devOld_element.getDeviceNum());
								dmb.setScene_time(msld.getScene_time());
								dmb.setAction_order(msld.getAction());
								devmessagebean.add(dmb);
							}
						}
					}

					// 向新设备重发场景和联动数据，每条发送三次后比对回复
					for (int i = 0; i < devmessagebean.size(); i++) {
						dmb = devmessagebean.get(i);
						// countTime runs 1, 2, 3 over three passes; on the third pass count
						// becomes 3 and countTime returns to 0, so each entry is sent three times.
						while (count < 3) {
							if (dmb.getSceneInfo() == null) {
								// An entry with neither scene nor linkage info is never sent; it
								// spins three passes and then clears is_success.
								if (dmb.getGangedInfo() == null) {
									countTime++;
									if (countTime > 2) {
										count = 3;
										is_success = false;
										countTime = 0;
									}
									continue;
								} else {
									// Types 2 and 66 send two "AA" frames per pass, one ending
									// "01" and one ending "00". Action "01" with device number
									// "01" uses channel codes 01 then 02, and action "00" swaps
									// them to 02 then 01; device number "02" uses 03 and 04 the
									// same way. Other action or number values send nothing but
									// still use up a pass.
									if (dmb.getDev_type() == 2
											|| dmb.getDev_type() == 66) {
										if (dmb.getAction_order().equals("01")) {
											if (dmb.getDevice_num().equals(
													"01")) {
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "01"
																		+ dmb.getScene_time()
																		+ "01");
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "02"
																		+ dmb.getScene_time()
																		+ "00");
											} else if (dmb.getDevice_num()
													.equals("02")) {
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "03"
																		+ dmb.getScene_time()
																		+ "01");
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "04"
																		+ dmb.getScene_time()
																		+ "00");
											}
										} else if (dmb.getAction_order()
												.equals("00")) {
											if (dmb.getDevice_num().equals(
													"01")) {
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "02"
																		+ dmb.getScene_time()
																		+ "01");
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "01"
																		+ dmb.getScene_time()
																		+ "00");
											} else if (dmb.getDevice_num()
													.equals("02")) {
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "04"
																		+ dmb.getScene_time()
																		+ "01");
												app.getCtrlZigBee()
														.sendOther(
																dmb.getThinId(),
																dmb.getDeviceAdress(),
																"AA",
																dmb.getDeviceCom(),
																dmb.getGangedInfo()
																		+ "03"
																		+ dmb.getScene_time()
																		+ "00");
											}
										}
									} else {
										// All other types send one "AA" frame: linkage info,
										// com_id, scene time, then action order.
										app.getCtrlZigBee().sendOther(
												dmb.getThinId(),
												dmb.getDeviceAdress(),
												"AA",
												dmb.getDeviceCom(),
												dmb.getGangedInfo()
														+ dmb.getCom_id()
														+ dmb.getScene_time()
														+ dmb.getAction_order());
									}
									countTime++;
									if (countTime > 2) {
										count = 3;
										countTime = 0;
									}
									continue;
								}

							} else {
								// Scene entries use the same channel layout as the linkage frames
								// above, but with command "A3" and the scene info.
								if (dmb.getDev_type() == 2
										|| dmb.getDev_type() == 66) {
									if (dmb.getAction_order().equals("01")) {
										if (dmb.getDevice_num().equals("01")) {
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "01"
															+ dmb.getScene_time()
															+ "01");
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "02"
															+ dmb.getScene_time()
															+ "00");
										} else if (dmb.getDevice_num().equals(
												"02")) {
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "03"
															+ dmb.getScene_time()
															+ "01");
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "04"
															+ dmb.getScene_time()
															+ "00");
										}
									} else if (dmb.getAction_order().equals(
											"00")) {
										if (dmb.getDevice_num().equals("01")) {
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "02"
															+ dmb.getScene_time()
															+ "01");
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "01"
															+ dmb.getScene_time()
															+ "00");
										} else if (dmb.getDevice_num().equals(
												"02")) {
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "04"
															+ dmb.getScene_time()
															+ "01");
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(), "A3",
													dmb.getDeviceCom(),
													dmb.getSceneInfo() + "03"
															+ dmb.getScene_time()
															+ "00");
										}
									}
								} else {
									app.getCtrlZigBee().sendOther(
											dmb.getThinId(),
											dmb.getDeviceAdress(), "A3",
											dmb.getDeviceCom(),
											dmb.getSceneInfo()
													+ dmb.getCom_id()
													+ dmb.getScene_time()
													+ dmb.getAction_order());
								}
								countTime++;
								if (countTime > 2) {
									count = 3;
									countTime = 0;
								}
							}
						}
						// Reset here so the next entry starts with three fresh passes.
						count = 0;

						Toast.makeText(
								ManageGatewayDevReplace.this,
								"正在替换...", Toast.LENGTH_SHORT)
								.show();

						// 等待设备回复
						try {
							Thread thread = new Thread();
							// This holds the main thread for one second per entry; replies still
							// reach rec_str in the meantime because they are delivered on
							// replyThread.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Every stored reply is checked against every entry, including entries
						// from earlier pairs, so one reply can confirm any matching entry.
						for (int k = 0; k < devmessagebean.size(); k++) {
							dmb = devmessagebean.get(k);
							if (rec_str.size() > 0) {
								for (int n = 0; n < rec_str.size(); n++) {
									dataCompare(rec_str.get(n), dmb);
								}
							}
						}
						// 对比dmb 中的isCompare 判断是否全部执行了
						for (int m = 0; m < devmessagebean.size(); m++) {
							if (devmessagebean.get(m).getIsCompare()) {
								dev_repair_success = false;
							}
						}
					}
				}
			} else {
				String sql = null;
				String bound = app
						.getDb()
						.getbound(
								"select bound from device where device_id ="
										+ devOld_element.getDevice_id());
				// With no stored bound for the infrared device nothing is copied; only the warning
				// toast appears.
				if (bound != null) {
					// 把bound、jd关联和房间转到新设备
					sql = "Update device set bound='" + escapeSql(bound)
							+ "' where device_id="
							+ devNew_element.getDevice_id();
					app.getDb().execSql(sql);
					sql = "Update jd set jd_device="
							+ devNew_element.getDevice_id()
							+ " where jd_device="
							+ devOld_element.getDevice_id();
					app.getDb().execSql(sql);
					sql = "Update device set room_id="
							+ devOld_element.getRoom_id()
							+ " where device_id ="
							+ devNew_element.getDevice_id();
					app.getDb().execSql(sql);

					// 打开红外伴侣恢复进度界面
					Intent i = new Intent(ManageGatewayDevReplace.this,
							InfraredPartnerRestoreProgressBar.class);
					// putExtra with a DeviceBean compiles only if DeviceBean is Serializable or
					// Parcelable.
					i.putExtra("dev", devNew_element);
					startActivity(i);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

					// With the delete option, the new row takes the old device's name and the old
					// row is removed.
					if (falg) {
						// 新设备沿用原设备名称，并删除原设备
						sql = "Update device set device_name='"
								+ escapeSql(devOld_element.getDeviceName())
								+ "' where device_id ="
								+ devNew_element.getDevice_id();
						app.getDb().execSql(sql);
						sql = "Delete from device where device_id ="
								+ devOld_element.getDevice_id();
						app.getDb().execSql(sql);
					}
				} else {
					Toast.makeText(ManageGatewayDevReplace.this, "红外伴侣数据缺失",
							Toast.LENGTH_LONG).show();
				}
				// Ends the whole call after the first type-8 pair, so later pairs, the database
				// rewrite below and its toasts are skipped.
				return;
			}
		}
		// 判断是否成功，把所有的设备都要更新。
		if (dev_repair_success) {
			for (int j = 0; j < devOld_list.size(); j++) {
				devOld_element = devOld_list.get(j);
				devNew_element = devNew_list.get(j);
				// Plain replacement keeps both rows and moves the references: scene-list rows take
				// the new device's id, name, number and address, and linkages are renamed and then
				// moved to the new id.
				if (!falg) {
					// 修改设备
					String sql = "Update scene_list set device_id = "
							+ devNew_element.getDevice_id() + ",device_name ='"
							+ escapeSql(devNew_element.getDeviceName())
							+ "',com_id ='"
							+ devNew_element.getDeviceNum()
							+ "',device_adress='"
							+ devNew_element.getDeviceAdress()
							+ "' where device_id = "
							+ devOld_element.getDevice_id();
					app.getDb().execSql(sql);
					// 修改联动名称
					List<GangedBean> gb_list = app
							.getDb()
							.getGanagedByDeviceId(
									"select * from ganged where device_id="
											+ devOld_element.getDevice_id());
					for (int i = 0; i < gb_list.size(); i++) {
						GangedBean gangedbean = gb_list.get(i);
						String name = gangedbean.getGangedName();
						// Renaming expects the name to contain '(': for "Lamp(on)" the split gives
						// "Lamp" and "on)", and the row becomes the new device's name followed by
						// "(on)". Text after a second '(' is dropped, and a name without '('
						// throws.
						String Name[] = name.split("\\(");

						if (gangedbean.getIsOpen().equals("01")) {
							// The update matches only the current row. Only isOpen "01" and "03"
							// are renamed.
							app.getDb().execSql(
									"update ganged set gangedName='"
											+ escapeSql(devNew_element.getDeviceName())
											+ "(" + escapeSql(Name[1])
											+ "' where device_id="
											+ devOld_element.getDevice_id()
											+ " and isOpen='01' and ganged_id=?",
									new Object[] { gangedbean.getGanged_id() });
						} else if (gangedbean.getIsOpen().equals("03")) {
							app.getDb().execSql(
									"update ganged set gangedName='"
											+ escapeSql(devNew_element.getDeviceName())
											+ "(" + escapeSql(Name[1])
											+ "' where device_id="
											+ devOld_element.getDevice_id()
											+ " and isOpen='03' and ganged_id=?",
									new Object[] { gangedbean.getGanged_id() });
						}
					}

					// 联动转到新设备
					sql = "update ganged set device_id = "
							+ devNew_element.getDevice_id()
							+ " where device_id ="
							+ devOld_element.getDevice_id();
					app.getDb().execSql(sql);
					// 删除原设备剩余的联动
					sql = "Delete from ganged where device_id ="
							+ devOld_element.getDevice_id();
					app.getDb().execSql(sql);

				} else {
					// 修改设备
					String sql = "Update device set room_id="
							+ devNew_element.getRoom_id()
							+ ",ctrl_id='"
							+ devNew_element.getDevice_com()
							+ "',device_adress='"
							+ devNew_element.getDeviceAdress()
							+ "',device_ie_adress='"
							+ devNew_element.getDeviceIEAdress()
							+ "',device_num='"
							+ devNew_element.getDeviceNum()
							+ "',device_add_time='"
							+ devNew_element.getDeviceAddTime()
							+ "',thin_id="
							+ devNew_element.getThinId()
							+ ",dev_private="
							+ devNew_element.getDevPrivate()
							+ " where device_id ="
							+ devOld_element.getDevice_id();
					app.getDb().execSql(sql);
					// 删除新设备的记录
					sql = "Delete from device where device_id ="
							+ devNew_element.getDevice_id();
					app.getDb().execSql(sql);
					// 修改联动名称

					List<GangedBean> gb_list = app
							.getDb()
							.getGanagedByDeviceId(
									"select * from ganged where device_id="
											+ devOld_element.getDevice_id());
					for (int i = 0; i < gb_list.size(); i++) {
						GangedBean gangedbean = gb_list.get(i);
						String name = gangedbean.getGangedName();
						String Name[] = name.split("\\(");

						if (gangedbean.getIsOpen().equals("01")) {
							app.getDb().execSql(
									"update ganged set gangedName='"
											+ escapeSql(devNew_element.getDeviceName())
											+ "(" + escapeSql(Name[1])
											+ "' where device_id="
											+ devOld_element.getDevice_id()
											+ " and isOpen='01' and ganged_id=?",
									new Object[] { gangedbean.getGanged_id() });
						} else if (gangedbean.getIsOpen().equals("03")) {
							app.getDb().execSql(
									"update ganged set gangedName='"
											+ escapeSql(devNew_element.getDeviceName())
											+ "(" + escapeSql(Name[1])
											+ "' where device_id="
											+ devOld_element.getDevice_id()
											+ " and isOpen='03' and ganged_id=?",
									new Object[] { gangedbean.getGanged_id() });
						}
					}

					// 联动转到新设备: the old row now holds the new hardware, and the new row is gone
					sql = "update ganged set device_id = "
							+ devOld_element.getDevice_id()
							+ " where device_id ="
							+ devNew_element.getDevice_id();
					app.getDb().execSql(sql);
					// 删除原设备剩余的联动
					sql = "Delete from ganged where device_id ="
							+ devNew_element.getDevice_id();
					app.getDb().execSql(sql);
				}
			}
			Toast.makeText(ManageGatewayDevReplace.this, "替换成功",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ManageGatewayDevReplace.this, "替换异常请重新替换",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 对比透传数据
	 **/
	private void dataCompare(String message, DevMessageBean dmb) {
		// Fields are read at fixed offsets, so a reply must be at least 30 characters for these
		// prefixes and at least 46 for the second pair; info is the four characters from offset
		// 16.
		if (message.startsWith("rxDatab0500da3")
				|| message.startsWith("rxDatab0500daa")) {
			String info = message.substring(16, 20);
			String adress = message.substring(26, 30);
			String scene_time = message.substring(22, 24);
			String action_order = message.substring(24, 26);
			if (dmb.getSceneInfo() == null) {
				// A match needs the info, address and scene time all equal to the entry's; a match
				// clears isCompare, which marks the entry as confirmed.
				if (info.equals(dmb.getGangedInfo())
						&& adress.equals(dmb.getDeviceAdress())
						&& scene_time.equals(dmb.getScene_time())) {
					if (dmb.getIsCompare()) {
						dmb.setIsCompare(false);
					}
				}
			} else {
				if (info.equals(dmb.getSceneInfo())
						&& adress.equals(dmb.getDeviceAdress())
						&& scene_time.equals(dmb.getScene_time())) {
					if (dmb.getIsCompare()) {
						dmb.setIsCompare(false);
					}
				}
			}
		} else {
			Log.e("ManageGatewayDevReplace", "message没有数据");
		}
		if (message.startsWith("rxDatab05015a3")
				|| message.startsWith("rxDatab05015aa")) {
			String info = message.substring(16, 20);
			// These reply forms carry the address further along, at offsets 42 to 46 instead of 26
			// to 30.
			String adress = message.substring(42, 46);
			String scene_time = message.substring(22, 24);
			String action_order = message.substring(24, 26);

			if (dmb.getSceneInfo() == null) {
				if (info.equals(dmb.getGangedInfo())
						&& adress.equals(dmb.getDeviceAdress())
						&& scene_time.equals(dmb.getScene_time())) {
					if (dmb.getIsCompare()) {
						dmb.setIsCompare(false);
					}
				}
			} else {
				if (info.equals(dmb.getSceneInfo())
						&& adress.equals(dmb.getDeviceAdress())
						&& scene_time.equals(dmb.getScene_time())) {
					if (dmb.getIsCompare()) {
						dmb.setIsCompare(false);
					}
				}
			}
		} else {
			Log.e("ManageGatewayDevReplace", "message没有数据");
		}
	}

	/**
	 * 监听透传数据
	 */
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies come in the "message" extra; intents without it are ignored.
			String msg = intent.getStringExtra("message");
			if (msg != null) {
				// Only these four reply prefixes are kept, and rec_str is cleared when updateDev
				// starts.
				if (msg.startsWith("rxDatab0500da3")
						|| msg.startsWith("rxDatab0500daa")
						|| msg.startsWith("rxDatab05015a3")
						|| msg.startsWith("rxDatab05015aa")) {
					rec_str.add(msg);
				}
			}
		}
	};

	/**
	 * Assigned in onCreate before any dialog can post to it.
	 */
	private Handler handler = null;

	@Override
	protected void onDestroy() {
		// Unregistering before quitting replyThread stops broadcasts from being posted to a looper
		// that has already stopped.
		unregisterReceiver(MsgReceiver);
		replyThread.quit();
		super.onDestroy();
	}

	private void showDiog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setTitle(getResources().getString(R.string.dev_update));
		// The text names both chosen devices, so devOld and devNew must be non-null, which the
		// update button checks before calling this.
		builder.setMessage("确定将" + devOld.getDeviceName() + "更换成"
				+ devNew.getDeviceName());
		// The positive button is the cancel action and only closes the dialog; the negative and
		// neutral buttons start the two replacement modes.
		builder.setPositiveButton("取消", null);
		builder.setNegativeButton("更换", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Going through the handler runs updateDev on the main thread after the click
				// returns; what 1 keeps both device rows.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
		builder.setNeutralButton("更换并删除旧设备",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						// what 2 takes the replace-and-delete path in updateDev.
						msg.what = 2;
						handler.sendMessage(msg);

					}
				});
		builder.show();
	}

	// 数据源
	private List<SceneListDevice> scenelistdevice;

}
