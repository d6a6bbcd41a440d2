/*
 * Backs the device-management list. Each row shows a device label and buttons that open the edit,
 * ganged, infrared-repair or OTA screens, or run a repair in place. Callers pass devices through
 * setList or setData, which also rebuild the strs labels that getView reads at the same position.
 * The repair path reads bounds and scene or ganged rows from the app database and rebuilds a set
 * of DevMessageBean entries. It sends each entry several times through the controller from
 * getCtrlZigBee, waits a second while MsgReceiver collects replies into rec_str, then checks the
 * entries against those replies with dataCompare. Call release when the list goes away, to
 * unregister the receiver and stop replyThread.
 */
package com.galdaro.gateway.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.OTA.ActivityOTA;
import com.galdaro.gateway.bean.DevMessageBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.DevEditActivity;
import com.galdaro.smarthome.anypad.GangedDevActivity;
import com.galdaro.smarthome.anypad.GangedEditActivity;
import com.galdaro.smarthome.anypad.InfraredPartnerRepair;
import com.galdaro.smarthome.anypad.ManageDev;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DevManageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Devices in row order. This stays null until setList or setData runs, so getCount and getView
	 * need one of those calls before the list is drawn.
	 */
	private List<DeviceBean> mlist;
	/**
	 * Row labels kept at the same index as mlist. getView reads strs.get(position), so both lists
	 * must always be rebuilt together.
	 */
	private List<String> strs = new ArrayList<String>();
	private App app;
	/**
	 * Refilled from getSafe() on each OTA click; only index 2 is read, as the expected password.
	 */
	private String[] password = null;
	/**
	 * Static, so the entry being built or resent is shared by every instance of this adapter, not
	 * just this one.
	 */
	private static DevMessageBean dmb;
	/**
	 * Entries rebuilt for the device being repaired: one per scene_list row that resolves to a
	 * scene or ganged record. Cleared at the start of each repair.
	 */
	private List<DevMessageBean> devmessagebean = new ArrayList<DevMessageBean>();

	private List<GangedBean> gangedBean_list;
	/**
	 * Synchronized because MsgReceiver appends on replyThread while the repair click reads it on
	 * the main thread.
	 */
	private List<String> rec_str = Collections.synchronizedList(new ArrayList<String>());
	private List<SceneListDevice> scenelistdevice;
	private SceneListDevice sld;
	/**
	 * count and countTime drive the resend loop. They are fields, not locals, so they are reset
	 * inside the loop rather than per click.
	 */
	private int count = 0;
	/**
	 * Hold fields of the most recent reply parsed by dataCompare; only the info, scene-time and
	 * address fields take part in the match.
	 */
	String info_rec, comid_rec, scene_time_rec, action_rec;
	private int countTime = 0;
	/**
	 * Recomputed at the end of each repair from the entries' compare flags.
	 */
	private boolean dev_repair_success = true;
	private boolean is_success;
	/**
	 * Used once in the constructor to read the theme name, so a theme change only shows in a newly
	 * built adapter.
	 */
	private Sdcardrw file_data;
	private String themeID;
	// Repair replies arrive on this thread, so they reach rec_str while a repair waits on the
	// main thread.
	private final HandlerThread replyThread = new HandlerThread("DevManageAdapter replies");

	public DevManageAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		app = (App) context.getApplicationContext();
		file_data = new Sdcardrw();
		file_data.init(mContext);
		themeID = file_data.readSDFile("Mythemefile");
		// getLooper returns null for a thread that has not started, so start must come before the
		// Handler is built on the next line.
		replyThread.start();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.galdaro.ComMessagePush.action");
		// Registering with a Handler on replyThread makes onReceive run there instead of on the
		// main thread; release undoes both steps.
		mContext.registerReceiver(MsgReceiver, intentfilter, null, new Handler(replyThread.getLooper()));
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids can't tell devices apart; rows are found by position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Reuses the holder tagged on a recycled view, so the findViewById lookups run only when a
		// row is first inflated.
		holder viewHolder = null;
		if (convertView != null) {
			viewHolder = (holder) convertView.getTag();
		} else {
			viewHolder = new holder();
			// A null theme and green both use the default layout, while blue uses its own layout.
			if (themeID == null) {
				convertView = mInflater.inflate(R.layout.adapter_dev_manage,
						null);
			} else if (themeID.equals("green")) {
				convertView = mInflater.inflate(R.layout.adapter_dev_manage,
						null);
			} else if (themeID.equals("blue")) {
				convertView = mInflater.inflate(
						R.layout.adapter_dev_manage_blue, null);
			}
			viewHolder.btnEdit = (ImageButton) convertView
					.findViewById(R.id.ib_edit);
			viewHolder.btnDel = (ImageButton) convertView
					.findViewById(R.id.ib_del);
			viewHolder.tvDevName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.btnGanaged = (ImageButton) convertView
					.findViewById(R.id.ib_ganged);
			viewHolder.btnRepair = (ImageButton) convertView
					.findViewById(R.id.ib_repair);
			viewHolder.otaUpdate = (ImageButton) convertView
					.findViewById(R.id.ota_update);
			convertView.setTag(viewHolder);
		}

		final DeviceBean dev = mlist.get(position);
		viewHolder.tvDevName.setText(strs.get(position));
		// The delete button is hidden on every row.
		viewHolder.btnDel.setVisibility(View.GONE);
		// Devices whose device_com is 7f get no repair button and never show the repair marker.
		if (dev.getDevice_com().equals("7f")) {
			viewHolder.btnRepair.setVisibility(View.INVISIBLE);
		} else {
			// is_repair 1 appends a marker to the label. A successful repair resets the label to
			// the plain strs text.
			if (dev.getIs_repair() == 1) {
				viewHolder.tvDevName.setText(strs.get(position) + " "
						+ "未修复");
			} else {
				viewHolder.tvDevName.setText(strs.get(position));
			}
			viewHolder.btnRepair.setVisibility(View.VISIBLE);
		}

		// The ganged button shows only for types that isGanaged accepts.
		if (isGanaged(dev.getDevType_Int())) {
			viewHolder.btnGanaged.setVisibility(View.VISIBLE);
		} else {
			viewHolder.btnGanaged.setVisibility(View.GONE);
		}
		// A final copy, so the repair listener can rewrite this row's label after the repair
		// finishes.
		final holder holderRef = viewHolder;
		viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, DevEditActivity.class);
				i.putExtra("dev", dev);
				mContext.startActivity(i);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_up_in,
						R.anim.slide_up_in);
				// Records the clicked row in ManageDev's static index after the activity is
				// started.
				ManageDev.index = position;
			}
		});

		viewHolder.btnGanaged.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = null;

				// Types 1, 2, 3, 7, 11, 51, 64, 65 and 66 open GangedDevActivity; every other type
				// opens GangedEditActivity.
				switch (dev.getDevType_Int()) {

				case 1:
				case 2:
				case 3:
				case 7:
				case 11:
				case 51:
				case 64:
				case 65:
				case 66:
					i = new Intent(mContext, GangedDevActivity.class);
					break;

				default:
					i = new Intent(mContext, GangedEditActivity.class);
					break;
				}
				ManageDev.index = position;
				i.putExtra("dev", dev);
				mContext.startActivity(i);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});

		viewHolder.btnRepair.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 8 has its own repair screen. Every other type runs the whole repair below
				// inside this click, on the main thread.
				if (dev.getDevType_Int() == 8) {
					Intent i2 = new Intent(mContext, InfraredPartnerRepair.class);
					i2.putExtra("dev", dev);
					mContext.startActivity(i2);
					((Activity) mContext).overridePendingTransition(
							R.anim.zoom_in, R.anim.zoom_out);
				} else {
					// Resends one b7 frame per ganged row of this device, with the payload key +
					// isOpen + 02 + ganged info. With no rows, nothing is sent here.
					gangedBean_list = app.getDb().getGanagedByDeviceId(
							"select * from ganged where " + "device_id ="
									+ dev.getDevice_id());
					if (gangedBean_list.size() > 0) {
						for (int i = 0; i < gangedBean_list.size(); i++) {
							GangedBean gangedBean = gangedBean_list.get(i);

							String key = StringUtil.key(dev);
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(), "b7", "00",
									key + gangedBean.getIsOpen() + "02"
											+ gangedBean.getGangedInfo());
						}
					}

					// The bound step depends on the type. Types 2 and 66 resend blind_delay; type
					// 3 copies other_bound into come_time; the other types in this group do
					// nothing. Type 12 resends the temperature and humidity bounds, and every
					// remaining type resends other_bound.
					if (dev.getDevType_Int() == 1 || dev.getDevType_Int() == 2
							|| dev.getDevType_Int() == 7
							|| dev.getDevType_Int() == 11
							|| dev.getDevType_Int() == 3
							|| dev.getDevType_Int() == 64
							|| dev.getDevType_Int() == 65
							|| dev.getDevType_Int() == 66) {
						if (dev.getDevType_Int() == 2
								|| dev.getDevType_Int() == 66) {
							String blind;
							blind = app.getDb().getbound(
									"select bound from device where "
											+ "device_id =" + dev.getDevice_id());
							// Any failure to parse the JSON or find the key is printed and ends
							// only this step. The scene resend below still runs.
							try {
								JSONObject jsonObject = new JSONObject(blind);
								String blind_delay = jsonObject
										.getString("blind_delay");
								if (blind_delay != null) {
									app.getCtrlZigBee().sendOther(
											dev.getThinId(),
											dev.getDeviceAdress(),
											dev.getDevice_com(), "06",
											"02" + blind_delay);
									Toast.makeText(mContext, "设备延时值修复完成",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (dev.getDevType_Int() == 3) {
							String other_bound;
							other_bound = app.getDb().getbound(
									"select bound from device where "
											+ "device_id =" + dev.getDevice_id());
							try {
								JSONObject jsonObject = new JSONObject(
										other_bound);
								String bound = jsonObject
										.getString("other_bound");
								if (bound != null) {
									// come_time gets the raw bound text. Only the database row
									// changes; no frame is sent for type 3.
									String sql = "update device set come_time ="
											+ bound
											+ " where device_id="
											+ dev.getDevice_id();
									app.getDb().execSql(sql);
									Toast.makeText(mContext, "设备延时值修复完成",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (dev.getDevType_Int() == 12) {
						String bound_temp_hum;
						bound_temp_hum = app.getDb().getbound(
								"select bound from device where " + "device_id ="
										+ dev.getDevice_id());
						try {
							JSONObject jsonObject = new JSONObject(
									bound_temp_hum);
							String bound_temp = jsonObject
									.getString("temperature_bound");
							String bound_hum = jsonObject
									.getString("humidity_bound");
							// Sends the bd frame with 0404 first, then the temperature bound on
							// sub-code 02 and the humidity bound on 03.
							if (bound_temp != null && bound_hum != null) {
								app.getCtrlZigBee().sendOther(dev.getThinId(),
										dev.getDeviceAdress(), "bd", "00",
										"0404");
								app.getCtrlZigBee().sendOther(dev.getThinId(),
										dev.getDeviceAdress(),
										dev.getDevice_com(), "02", bound_temp);
								app.getCtrlZigBee().sendOther(dev.getThinId(),
										dev.getDeviceAdress(),
										dev.getDevice_com(), "03", bound_hum);
								Toast.makeText(mContext, "设备上下限修复完成",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String other_bound;
						other_bound = app.getDb().getbound(
								"select bound from device where " + "device_id ="
										+ dev.getDevice_id());
						try {
							JSONObject jsonObject = new JSONObject(other_bound);
							String bound = jsonObject.getString("other_bound");
							if (bound != null) {
								app.getCtrlZigBee().sendOther(dev.getThinId(),
										dev.getDeviceAdress(), "bd", "00",
										"0202");
								app.getCtrlZigBee().sendOther(dev.getThinId(),
										dev.getDeviceAdress(),
										dev.getDevice_com(), "02", bound);
								Toast.makeText(mContext, "设备上下限修复完成",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// These are the scene and ganged membership rows for this device. If there are
					// none, the repair stops here with a toast, and the repair flag and label stay
					// as they were.
					scenelistdevice = app.getDb().getSceneDevice(
							"select * from scene_list where device_id="
									+ dev.getDevice_id());
					if (scenelistdevice.size() == 0) {
						Toast.makeText(mContext, "数据库设备信息缺失",
								Toast.LENGTH_SHORT).show();
					} else {
						// Both lists are emptied, so entries and replies from an earlier repair
						// can't be matched in this one.
						devmessagebean.clear();
						rec_str.clear();
						for (int j = 0; j < scenelistdevice.size(); j++) {
							sld = scenelistdevice.get(j);
							// is_scene 0 looks scene_id up as a scene and stores its info; 1 looks
							// it up as a ganged_id and stores the first row's ganged info. Other
							// values, or lookups that find nothing, add no entry.
							if (sld.getIs_scene() == 0) {
								SceneBean scenebean = app.getDb()
										.getListSceneById(sld.getScene_id());
								if (scenebean != null) {
									// A fresh bean is made for each entry; the static dmb only
									// points at the latest one.
									dmb = new DevMessageBean();
									dmb.setThinId(dev.getThinId());
									dmb.setDeviceAdress(dev.getDeviceAdress());
									dmb.setDeviceCom(dev.getDevice_com());
									dmb.setGangedInfo(null);
									dmb.setSceneInfo(scenebean.getSceneInfo());
									dmb.setCom_id(sld.getCom());
									dmb.setScene_time(sld.getScene_time());
									dmb.setAction_order(sld.getAction());
									dmb.setDev_type(dev.getDevType_Int());
									dmb.setDevice_num(dev.getDeviceNum());
									dmb.setDeviceName(dev.getDeviceName());
									dmb.setDeviceID(dev.getDevice_id());
									devmessagebean.add(dmb);
								}
							} else if (sld.getIs_scene() == 1) {
								List<GangedBean> gb_list = app.getDb()
										.getGanagedByDeviceId(
												"select * from ganged where ganged_id="
														+ sld.getScene_id());
								if (gb_list.size() != 0) {
									GangedBean gangedbean = gb_list.get(0);
									dmb = new DevMessageBean();
									dmb.setThinId(dev.getThinId());
									dmb.setDeviceAdress(dev.getDeviceAdress());
									dmb.setDeviceCom(dev.getDevice_com());
									dmb.setGangedInfo(gangedbean
											.getGangedInfo());
									dmb.setSceneInfo(null);
									dmb.setCom_id(sld.getCom());
									dmb.setScene_time(sld.getScene_time());
									dmb.setAction_order(sld.getAction());
									dmb.setDev_type(dev.getDevType_Int());
									dmb.setDevice_num(dev.getDeviceNum());
									dmb.setDeviceName(dev.getDeviceName());
									dmb.setDeviceID(dev.getDevice_id());
									devmessagebean.add(dmb);
								}
							}
						}
						// In the resend loop, countTime rises once per pass and at 6 forces count
						// to 3. With countTime starting at 0, each entry therefore goes out six
						// times (six pairs of frames for types 2 and 66).
						for (int j = 0; j < devmessagebean.size(); j++) {
							dmb = devmessagebean.get(j);
							while (count < 3) {
								// Entries without scene info are sent with selector AA and their
								// ganged info; entries with scene info use A3 and the scene info.
								if (dmb.getSceneInfo() == null) {
									if (dmb.getGangedInfo() != null) {
										// Types 2 and 66 send two frames per pass. With action 01,
										// device_num 01 sends channel 01 with trailing 01, then 02
										// with 00; device_num 02 does the same with 03 and 04.
										// Action 00 swaps which channel of the pair gets the
										// trailing 01. Any other action or device_num sends
										// nothing.
										if (dmb.getDev_type() == 2
												|| dmb.getDev_type() == 66) {
											if (dmb.getAction_order().equals(
													"01")) {
												if (dmb.getDevice_num()
														.equals("01")) {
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
												if (dmb.getDevice_num()
														.equals("01")) {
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
											// Every other type sends one frame: info + com id +
											// scene time + action.
											app.getCtrlZigBee().sendOther(
													dmb.getThinId(),
													dmb.getDeviceAdress(),
													"AA", dmb.getDeviceCom(),
													dmb.getGangedInfo()
															+ dmb.getCom_id()
															+ dmb.getScene_time()
															+ dmb.getAction_order());
										}
										countTime++;
										if (countTime > 5) {
											count = 3;
											countTime = 0;
										}

									} else {
										// With neither scene nor ganged info nothing is sent, but
										// the pass still counts toward the six.
										countTime++;
										if (countTime > 5) {
											count = 3;
											is_success = false;
											countTime = 0;
										}
									}
								} else {
									if (dmb.getDev_type() == 2
											|| dmb.getDev_type() == 66) {
										if (dmb.getAction_order().equals("01")) {
											if (dmb.getDevice_num()
													.equals("01")) {
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "01"
																+ dmb.getScene_time()
																+ "01");
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "02"
																+ dmb.getScene_time()
																+ "00");
											} else if (dmb.getDevice_num()
													.equals("02")) {
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "03"
																+ dmb.getScene_time()
																+ "01");
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "04"
																+ dmb.getScene_time()
																+ "00");
											}
										} else if (dmb.getAction_order()
												.equals("00")) {
											if (dmb.getDevice_num()
													.equals("01")) {
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "02"
																+ dmb.getScene_time()
																+ "01");
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "01"
																+ dmb.getScene_time()
																+ "00");
											} else if (dmb.getDevice_num()
													.equals("02")) {
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "04"
																+ dmb.getScene_time()
																+ "01");
												app.getCtrlZigBee().sendOther(
														dmb.getThinId(),
														dmb.getDeviceAdress(),
														"A3",
														dmb.getDeviceCom(),
														dmb.getSceneInfo()
																+ "03"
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
									if (countTime > 5) {
										count = 3;
										countTime = 0;
									}
								}
							}
							// Reset so that the next entry gets its own full set of passes.
							count = 0;
						}
						Toast.makeText(mContext, "正在修复...", Toast.LENGTH_SHORT)
								.show();
						// Blocks this thread for one second. Replies keep landing in rec_str on
						// replyThread during the wait; anything arriving later is not checked in
						// this repair.
						try {
							new Thread();
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Every collected reply is compared with every entry, so a single reply
						// can clear more than one entry.
						for (int j = 0; j < devmessagebean.size(); j++) {
							dmb = devmessagebean.get(j);
							if (rec_str.size() > 0) {
								for (int n = 0; n < rec_str.size(); n++) {
									dataCompare(rec_str.get(n), dmb);
								}
							}
						}

						// Success needs a matching reply for every entry.
						dev_repair_success = true;
						for (int j = 0; j < devmessagebean.size(); j++) {
							if (devmessagebean.get(j).getIsCompare()) {
								dev_repair_success = false;
							}
						}
						// On success the in-memory bean, the device row and this row's label all
						// drop the repair state. A failure changes nothing, so the user can repeat
						// the repair.
						if (dev_repair_success) {
							dev.setIs_repair(0);
							String sql = "Update device set is_repair = 0 where device_id = "
									+ dev.getDevice_id();
							app.getDb().execSql(sql);
							holderRef.tvDevName.setText(strs.get(position));
							Toast.makeText(mContext, "修复成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, "修复异常请重新修复",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		viewHolder.otaUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSafe() is read again on every click, so a changed password takes effect at
				// once.
				password = app.getDb().getSafe();
				final String pw = password[2];
				final View layout = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_input, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setView(layout);
				builder.setTitle("输入密码");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EditText etUp = (EditText) layout
										.findViewById(R.id.et_input_password);
								String up = etUp.getText().toString();
								if (up != null) {
									// Only an exact match opens the OTA screen for this device;
									// any other input shows the password error.
									if (up.equals(pw)) {
										Intent i = new Intent(mContext,
												ActivityOTA.class);
										i.putExtra("dev", dev);
										mContext.startActivity(i);
									} else {
										ShowMsg.show(app, R.string.password_error);
									}
								}
							}
						});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		return convertView;
	}

	/**
	 * Returns false for types 0, 2, 8, 9, 10 and 52, which hides their ganged button. Any other
	 * type, including unknown ones, returns true.
	 */
	private boolean isGanaged(int type) {
		boolean b = false;
		switch (type) {
		case 0:
		case 2:
		case 8:
		case 9:
		case 10:
		case 52:
			b = false;
			break;

		default:
			b = true;
			break;
		}
		return b;
	}

	/**
	 * Labels here are bare device names, and no redraw is requested, so a caller with a list
	 * already on screen must call notifyDataSetChanged itself.
	 */
	public void setList(List<DeviceBean> ls) {
		strs.clear();
		this.mlist = ls;
		for (DeviceBean dev : mlist) {
			strs.add(dev.getDeviceName());
		}
	}

	/**
	 * Stores the list first, because initData walks mlist; it then builds room-prefixed labels and
	 * redraws.
	 */
	public void setData(List<DeviceBean> ls, List<RoomBean> rbs) {
		this.mlist = ls;
		initData(rbs);
		notifyDataSetChanged();

	}

	/**
	 * For example, a device named Lamp whose room id matches a room named Kitchen gets the label
	 * Kitchen-Lamp.
	 */
	private void initData(List<RoomBean> rbs) {
		strs.clear();
		for (DeviceBean dev : mlist) {
			// Only the first room whose id matches is used; a device whose room is gone keeps its
			// own name, so each label stays at its device's position.
			int size = strs.size();
			for (RoomBean r : rbs) {
				if (dev.getRoom_id() == r.getRoom_id()) {
					strs.add(r.getRoomName() + "-" + dev.getDeviceName());
					break;
				}
			}
			if (strs.size() == size) {
				strs.add(dev.getDeviceName());
			}

		}
	}

	/** Stops taking repair replies; ManageDev calls it when its view goes. */
	public void release() {
		// Unregisters first, so no more broadcasts are queued for replyThread once its looper
		// quits.
		mContext.unregisterReceiver(MsgReceiver);
		replyThread.quit();
	}

	/**
	 * Row view references, kept in each row's tag by getView.
	 */
	private class holder {

		ImageButton btnEdit;
		ImageButton btnDel, btnRepair, btnGanaged;
		TextView tvDevName;
		ImageButton otaUpdate;

	}

	/*** 广播接收 ***/
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on replyThread. Intents without a message extra are ignored, and only the four
			// reply prefixes that dataCompare parses are kept.
			String message = intent.getStringExtra("message");

			if (message == null) {
				return;
			} else {

				if (message.startsWith("rxDatab0500da3")
						|| message.startsWith("rxDatab0500daa")
						|| message.startsWith("rxDatab05015a3")
						|| message.startsWith("rxDatab05015aa")) {
					rec_str.add(message);
				}

			}
		}
	};

	/**
	 * Clears the entry's compare flag when the reply carries the entry's scene info (or its ganged
	 * info when scene info is null), its device address and its scene time. The action field is
	 * read but not compared.
	 */
	private void dataCompare(String message, DevMessageBean dmb) {
		if (message.startsWith("rxDatab0500da3")
				|| message.startsWith("rxDatab0500daa")) {
			// For example, a 0500d reply with 12AB in characters 16 to 19 and 05 in characters 22
			// and 23 clears an entry whose ganged info is 12AB and scene time is 05, provided
			// characters 26 to 29 equal its address.
			info_rec = message.substring(16, 20);
			String adress = message.substring(26, 30);
			scene_time_rec = message.substring(22, 24);
			action_rec = message.substring(24, 26);
			if (dmb.getSceneInfo() == null) {
				if (info_rec.equals(dmb.getGangedInfo())) {
					if (adress.equals(dmb.getDeviceAdress())) {
						if (scene_time_rec.equals(dmb.getScene_time())) {
							if (dmb.getIsCompare()) {
								dmb.setIsCompare(false);
							}
						}
					}
				}
			} else {
				if (info_rec.equals(dmb.getSceneInfo())) {
					if (adress.equals(dmb.getDeviceAdress())) {
						if (scene_time_rec.equals(dmb.getScene_time())) {
							if (dmb.getIsCompare()) {
								dmb.setIsCompare(false);
							}
						}
					}
				}
			}
		} else {
			Log.e("DevManageAdapter", "message没有数据");
		}
		if (message.startsWith("rxDatab05015a3")
				|| message.startsWith("rxDatab05015aa")) {
			info_rec = message.substring(16, 20);
			// 05015 replies carry the same fields except the address, which is read from
			// characters 42 to 45 instead.
			String adress = message.substring(42, 46);
			scene_time_rec = message.substring(22, 24);
			action_rec = message.substring(24, 26);
			if (dmb.getSceneInfo() == null) {
				if (info_rec.equals(dmb.getGangedInfo())) {
					if (adress.equals(dmb.getDeviceAdress())) {
						if (scene_time_rec.equals(dmb.getScene_time())) {
							if (dmb.getIsCompare()) {
								dmb.setIsCompare(false);
							}
						}
					}
				}
			} else {
				if (info_rec.equals(dmb.getSceneInfo())) {
					if (adress.equals(dmb.getDeviceAdress())) {
						if (scene_time_rec.equals(dmb.getScene_time())) {
							if (dmb.getIsCompare()) {
								dmb.setIsCompare(false);
							}
						}
					}
				}
			}
		} else {
			Log.e("DevManageAdapter", "message没有数据");
		}

	}
}
