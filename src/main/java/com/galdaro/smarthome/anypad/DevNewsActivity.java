/*
 * Shows one device's details and lets the user rename it, move it to another room, open its ganged
 * editor, or repair it by resending its stored settings through app.getCtrlZigBee(). The device
 * comes from the list and index passed in the intent. On start, one query frame is sent to it, and
 * a reply pushed to onMessagePush fills the ruanjian label with a "V"-prefixed string. Repair
 * resends ganged rules and stored bounds, then resends every scene_list entry of the device, waits
 * one second while MsgReceiver collects replies into rec_str, and uses dataCompare to match those
 * replies against the entries to decide success. Renaming writes the device row, rows sharing its
 * address, scene_list and ganged names to the database, then broadcasts a list refresh.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.bean.DevMessageBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver.IMessagePushEvent;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DevNewsActivity extends Activity implements OnClickListener,IMessagePushEvent {

	private GatewayDbService gds = null;
	private EditText name ;
	private TextView adr;
	private TextView IEadr;
	private TextView time;
	private TextView ganged_text;
	private TextView ruanjian;
	private TextView yingjian;
	private TextView time1;
	private TextView xulie;
	private TextView canshu;
	private ImageButton btnEdit,btnGanaged,btnRepair;

	private DeviceBean dev;
	private ArrayList<DeviceBean> devs;
	private List<RoomBean> rooms;
	String info_rec,action_rec,scene_time_rec,comid_rec;
	/**
	 * Static, so the entry being built or sent is shared by every instance of this activity; the
	 * repair handler reassigns it for each entry.
	 */
	private static DevMessageBean dmb;
	private List<SceneListDevice> scenelistdevice;
	private List<GangedBean> gangedBean_list;
	/**
	 * Rebuilt on each repair from scene_list rows; dataCompare clears an entry's isCompare flag
	 * when a matching reply is seen.
	 */
	private List<DevMessageBean> devmessagebean = new ArrayList<DevMessageBean>();
	/**
	 * Written by MsgReceiver and read by the repair handler on the UI thread, hence the
	 * synchronized wrapper; cleared at the start of each scene resend.
	 */
	private List<String> rec_str = Collections.synchronizedList(new ArrayList<String>());
	// Repair replies arrive on this thread, so they reach rec_str while a repair waits.
	private final HandlerThread replyThread = new HandlerThread("DevNewsActivity replies");
	/**
	 * Retry counters for the repair send loop: countTime counts passes for the current entry, and
	 * count is forced to 3 to end its while loop.
	 */
	private int count = 0;
	private int countTime = 0;
	private boolean is_success = true;
	private boolean dev_repair_success = true;
	private MessagePushReceiver mpr;
	private App app;
	private Context mContext;
	private EditText room;
	private Spinner spRoom;
	private  String message = "null";
	/**
	 * Command and sub-command for the query frame sent by sendData; onCreate switches them to
	 * "7f"/"7e" for device type 0.
	 */
	private String com_2="81";
	private String com2="00";
	String strs[] = new String[]{"02","03","04","05","06","07"};
	TimerTask tt = null;
	int i = 0;
	int position;
	private Sdcardrw file_data;
	private String themeID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		// The saved theme id picks both the style and the matching layout: null or "green" give
		// the default pair, "blue" the blue pair.
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID==null) {
			setTheme(R.style.mystyle);
		}else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);
		}else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		}
		
		// setTheme must run before super.onCreate so the style applies to the window being
		// created.
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (themeID==null) {
			setContentView(R.layout.activity_dev_news);
		}else if (themeID.equals("green")) {
			setContentView(R.layout.activity_dev_news);
		}else if (themeID.equals("blue")) {
			setContentView(R.layout.activity_dev_news_blue);
		}
		
		
		position = getIntent().getIntExtra("arg2",0);
		devs = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("devs");
		// Requires the "devs" extra to be present and to hold index position, which the "arg2" extra gives (default 0).
		dev =  devs.get(position);
		// Type 0 devices are queried with a different command pair; every other type keeps
		// "81"/"00".
		if (dev.getDevType_Int()==0) {
			com_2="7f";
			com2 = "7e";
		}
		app = (App) getApplication();
		mContext = this.getBaseContext();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdaro.ComMessagePush.action");
		// The thread must be started before getLooper is called; onDestroy unregisters the
		// receiver and quits the thread.
		replyThread.start();
		mContext.registerReceiver(MsgReceiver, intentFilter, null, new Handler(replyThread.getLooper()));
		rooms = app.getListRooms();
		// Registered in onResume and unregistered in onPause, so pushes reach onMessagePush only
		// while the screen is visible.
		mpr = new MessagePushReceiver();
		
		findViewById(R.id.btn_dev_info_exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		name =(EditText)findViewById(R.id.dev_info_name);
		adr = (TextView)findViewById(R.id.dev_info_adr);
		IEadr = (TextView)findViewById(R.id.dev_info_ieadr);
		time = (TextView)findViewById(R.id.dev_info_time);
		ruanjian = (TextView)findViewById(R.id.dev_info_ruanjian);
		yingjian = (TextView)findViewById(R.id.dev_info_yingjian);
		time1 = (TextView)findViewById(R.id.dev_info_time1);
		xulie = (TextView)findViewById(R.id.dev_info_xulie);
		canshu = (TextView)findViewById(R.id.dev_info_canshu);
		spRoom = (Spinner)findViewById(R.id.sp_room_dev);

		ganged_text = (TextView)findViewById(R.id.ganged_text);
		btnEdit = (ImageButton)findViewById(R.id.ib_edit);
		btnGanaged = (ImageButton)findViewById(R.id.ib_ganged);
		btnRepair = (ImageButton)findViewById(R.id.ib_repair);

		yingjian.setVisibility(View.GONE);
		time1.setVisibility(View.GONE);
		xulie.setVisibility(View.GONE);
		canshu.setVisibility(View.GONE);

		findViewById(R.id.ib_edit_dev).setOnClickListener(this);
		findViewById(R.id.ib_cal_dev).setOnClickListener(this);

		name.setText(dev.getDeviceName());
		adr.setText(dev.getDeviceAdress());
		IEadr.setText(dev.getDeviceIEAdress());
		time.setText(dev.getDeviceAddTime());

		ArrayAdapter<RoomBean> uda1 = new  ArrayAdapter<RoomBean>(this, android.R.layout.simple_spinner_item, rooms);
		uda1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRoom.setAdapter(uda1);
		// Preselects the device's current room; init falls back to index 0 when none matches.
		spRoom.setSelection(init());

		// Queries the device once, about 100 ms from now; the answer is handled by onMessagePush.
		sendData();

		if(isGanaged(dev.getDevType_Int())) {
			btnGanaged.setVisibility(View.VISIBLE);
			ganged_text.setVisibility(View.VISIBLE);
		}else {
			btnGanaged.setVisibility(View.GONE);
			ganged_text.setVisibility(View.GONE);
		}

		btnEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,DevEditActivity.class);
				i.putExtra("dev",dev);
				startActivity(i);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		});

		btnGanaged.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i;
				// These types open GangedDevActivity, all others GangedEditActivity; the device is
				// passed as a serializable extra either way.
				if(dev.getDevType_Int() == 1
					||dev.getDevType_Int() == 2
					||dev.getDevType_Int() == 7
					||dev.getDevType_Int() == 11
					||dev.getDevType_Int() == 3
					||dev.getDevType_Int() == 64
					||dev.getDevType_Int() == 65
					||dev.getDevType_Int() == 66)
				{
					i = new Intent(mContext,GangedDevActivity.class);
				}
				else i = new Intent(mContext,GangedEditActivity.class);
				i.putExtra("dev",dev);
				startActivity(i);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		});

		btnRepair.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gangedBean_list = app.getDb().getGanagedByDeviceId("select * from ganged where device_id =" + dev.getDevice_id());
				if(gangedBean_list.size()>0)
				{
					for(int i = 0 ; i < gangedBean_list.size() ; i++){
						GangedBean gangedBean = gangedBean_list.get(i);
						// Each stored ganged rule is resent with command "b7" as key + isOpen +
						// "02" + gangedInfo; the key depends only on the device.
						String key = StringUtil.key(dev);

						app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", key + gangedBean.getIsOpen() + "02" + gangedBean.getGangedInfo());

					}
				}
				//恢复上下限
				if((dev.getDevType_Int() == 1 || dev.getDevType_Int() == 2
						|| dev.getDevType_Int() == 7
						|| dev.getDevType_Int() == 11
						|| dev.getDevType_Int() == 3
						|| dev.getDevType_Int() == 64
						|| dev.getDevType_Int() == 65
						|| dev.getDevType_Int() == 66))
				{
					// Types 2 and 66 resend the blind_delay value from the stored bound JSON as
					// "02" + delay under sub-command "06". Type 3 only copies other_bound into
					// come_time in the database and sends nothing. Types 1, 7, 11, 64 and 65 skip
					// this step.
					if(dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66){
						String blind = app.getDb().getbound("select bound from device where device_id =" + dev.getDevice_id());
						try {
							// A missing key or unparsable bound text throws, and the exception is
							// printed. The send and toast are skipped, and the repair goes on to
							// the scene resend.
							JSONObject jsonObject = new JSONObject(blind);
							String blind_delay = jsonObject.getString("blind_delay");
							if(blind_delay !=null){
								app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), dev.getDevice_com(), "06", "02"
										+ blind_delay);
								Toast.makeText(mContext, "设备延时值修复完成", 0).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if(dev.getDevType_Int() == 3){
						String other_bound = app.getDb().getbound("select bound from device where device_id =" + dev.getDevice_id());
						try {
							JSONObject jsonObject = new JSONObject(other_bound);
							String bound = jsonObject.getString("other_bound");
							if(bound !=null){
								// other_bound is spliced unquoted into the SQL, so it must be a
								// numeric literal.
								String sql = "update device set come_time =" + bound + " where device_id="+ dev.getDevice_id();
								app.getDb().execSql(sql);
								Toast.makeText(mContext, "设备延时值修复完成", 0).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}else
				{
					// Type 12 announces two bounds with "bd"/"00"/"0404", then sends the
					// temperature bound under "02" and the humidity bound under "03"; both keys
					// must be present or nothing is sent.
					if(dev.getDevType_Int() == 12)
					{
						String bound_temp_hum = app.getDb().getbound("select bound from device where device_id =" + dev.getDevice_id());
						try {
							JSONObject jsonObject = new JSONObject(bound_temp_hum);
							String bound_temp = jsonObject.getString("temperature_bound");
							String bound_hum = jsonObject.getString("humidity_bound");
							if(bound_temp !=null&&bound_hum!=null){
								app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "bd", "00","0404");
								app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), dev.getDevice_com(), "02", bound_temp);
								app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), dev.getDevice_com(), "03", bound_hum);
								Toast.makeText(mContext, "设备上下限修复完成", 0).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else
					{
						// All remaining types announce one bound with "0202" and send other_bound
						// under "02".
						String other_bound = app.getDb().getbound("select bound from device where device_id =" + dev.getDevice_id());
						try {
							//只要的上下限的值存在就把修改的上下限往模块发送
							JSONObject jsonObject = new JSONObject(other_bound);
							String bound = jsonObject.getString("other_bound");
							if(bound !=null){
								app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "bd", "00","0202");
								app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), dev.getDevice_com(), "02", bound);
								Toast.makeText(mContext, "设备上下限修复完成", 0).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// An empty result skips the whole resend and shows the missing-data toast instead
				// of a success or failure result.
				scenelistdevice = app.getDb().getSceneDevice("select * from scene_list where device_id=" + dev.getDevice_id());
				if (scenelistdevice.size() != 0) {
					devmessagebean.clear();
					rec_str.clear();
					for (int i = 0; i < scenelistdevice.size(); i++) {
						SceneListDevice msld = scenelistdevice.get(i);
						// is_scene 0 rows point at a scene and is_scene 1 rows at a ganged rule,
						// both through scene_id. Rows whose target is gone, or with any other
						// is_scene value, produce no entry.
						if (msld.getIs_scene() == 0) {
							SceneBean scenebean = app.getDb().getListSceneById(msld.getScene_id());
								if (scenebean != null){
									dmb = new DevMessageBean();
									dmb.setThinId(dev.getThinId());
									dmb.setDeviceAdress(dev.getDeviceAdress());
									dmb.setDeviceCom(dev.getDevice_com());
									dmb.setGangedInfo(null);
									dmb.setSceneInfo(scenebean.getSceneInfo());
									dmb.setCom_id(msld.getCom());
									dmb.setScene_time(msld.getScene_time());
									dmb.setAction_order(msld.getAction());
									dmb.setDev_type(dev.getDevType_Int());
									dmb.setDevice_num(dev.getDeviceNum());
									dmb.setDeviceName(dev.getDeviceName());
									dmb.setDeviceID(dev.getDevice_id());
									devmessagebean.add(dmb);
								}
						} else if (msld.getIs_scene() == 1) {
							List<GangedBean> gb_list = app.getDb().getGanagedByDeviceId("select * from ganged where ganged_id=" + msld.getScene_id());
							if (gb_list.size() != 0) {
								GangedBean gangedbean = gb_list.get(0);
								dmb = new DevMessageBean();
								dmb.setThinId(dev.getThinId());
								dmb.setDeviceAdress(dev.getDeviceAdress());
								dmb.setDeviceCom(dev.getDevice_com());
								dmb.setGangedInfo(gangedbean.getGangedInfo());
								dmb.setSceneInfo(null);
								dmb.setCom_id(msld.getCom());
								dmb.setScene_time(msld.getScene_time());
								dmb.setAction_order(msld.getAction());
								dmb.setDev_type(dev.getDevType_Int());
								dmb.setDevice_num(dev.getDeviceNum());
								dmb.setDeviceName(dev.getDeviceName());
								dmb.setDeviceID(dev.getDevice_id());
								devmessagebean.add(dmb);
							}
						}
					}

					// Each entry is sent on six passes: countTime runs from 1 to 6, and only when
					// it exceeds 5 is count set to 3, ending the while loop. count is then reset
					// to 0, so the next entry gets its own six passes, and countTime is already
					// back to 0.
					for (int i = 0; i < devmessagebean.size(); i++) {
						dmb = devmessagebean.get(i);
						while (count < 3) {
							// Entries without scene info are ganged entries sent with command
							// "AA"; scene entries use "A3". An entry with neither is never sent,
							// still uses up its six passes, and sets is_success to false.
							if (dmb.getSceneInfo() == null) {
								if (dmb.getGangedInfo() != null) {
									// Types 2 and 66 send two frames per pass, one for each
									// channel of a pair chosen by device_num: "01" selects
									// channels 01 and 02, "02" selects 03 and 04. Action "01"
									// gives the first channel action 01 and the second 00; action
									// "00" reverses this. For device_num "02", action "00", info X
									// and time T, the frames are X+"04"+T+"01" then X+"03"+T+"00".
									// The row's com_id is not used here, and any other action or
									// device_num sends nothing.
									if (dmb.getDev_type() == 2 || dmb.getDev_type() == 66) {
										if (dmb.getAction_order().equals("01")) {
											if (dmb.getDevice_num().equals("01")) {
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "01" + dmb.getScene_time() + "01");
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "02" + dmb.getScene_time() + "00");
											} else if (dmb.getDevice_num().equals("02")) {
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "03" + dmb.getScene_time() + "01");
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "04" + dmb.getScene_time() + "00");
											}
										} else if (dmb.getAction_order().equals("00")) {
											if (dmb.getDevice_num().equals("01")) {
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "02" + dmb.getScene_time() + "01");
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "01" + dmb.getScene_time() + "00");
											} else if (dmb.getDevice_num().equals("02")) {
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "04" + dmb.getScene_time() + "01");
												app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + "03" + dmb.getScene_time() + "00");
											}
										}
									} else {
										// Other types send one frame per pass: info + com_id +
										// scene_time + action.
										app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "AA", dmb.getDeviceCom(), dmb.getGangedInfo() + dmb.getCom_id() + dmb.getScene_time() + dmb.getAction_order());
									}
									countTime = countTime + 1;
									if (countTime > 5) {
										count = 3;
										countTime = 0;
									}
									continue;
								} else {
									countTime = countTime + 1;
									if (countTime > 5) {
										count = 3;
										is_success = false;
										countTime = 0;
									}
									continue;
								}
							} else {
								// Same pairing rule as the ganged branch, with command "A3" and
								// the scene info as prefix.
								if (dmb.getDev_type() == 2 || dmb.getDev_type() == 66) {
									if (dmb.getAction_order().equals("01")) {
										if (dmb.getDevice_num().equals("01")) {
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "01" + dmb.getScene_time() + "01");
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "02" + dmb.getScene_time() + "00");
										} else if (dmb.getDevice_num().equals("02")) {
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "03" + dmb.getScene_time() + "01");
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "04" + dmb.getScene_time() + "00");
										}
									} else if (dmb.getAction_order().equals("00")) {
										if (dmb.getDevice_num().equals("01")) {
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "02" + dmb.getScene_time() + "01");
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "01" + dmb.getScene_time() + "00");
										} else if (dmb.getDevice_num().equals("02")) {
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "04" + dmb.getScene_time() + "01");
											app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + "03" + dmb.getScene_time() + "00");
										}
									}
								} else {
									app.getCtrlZigBee().sendOther(dmb.getThinId(), dmb.getDeviceAdress(), "A3", dmb.getDeviceCom(), dmb.getSceneInfo() + dmb.getCom_id() + dmb.getScene_time() + dmb.getAction_order());
								}
								countTime = countTime + 1;
								if (countTime > 5) {
									count = 3;
									countTime = 0;
								}
							}
						}
						count = 0;
					}

					Toast.makeText(mContext, "正在修复...", Toast.LENGTH_SHORT).show();

					// Blocks the calling thread for one second. Replies arriving later are not
					// examined by this repair.
					try{
						new Thread();
						Thread.sleep(1000);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
					
					// Every reply is compared with every entry, so the order of replies does not
					// matter, and one reply can clear every entry it matches.
					for (int j = 0; j < devmessagebean.size(); j++) {
						dmb = devmessagebean.get(j);
							if (rec_str.size() > 0) {
								for (int n = 0; n < rec_str.size(); n++) {
									dataCompare(rec_str.get(n),dmb);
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
					// Success clears is_repair both on the in-memory device and in the device
					// table.
					if (dev_repair_success) {
						dev.setIs_repair(0);
						Toast.makeText(mContext, "修复成功", Toast.LENGTH_SHORT).show();
						String sql = "Update device set is_repair = 0 where device_id = " + dev.getDevice_id();
						app.getDb().execSql(sql);
					} else {
						Toast.makeText(mContext, "修复异常请重新修复", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(mContext, "数据库设备信息缺失", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Types 0, 2, 8, 9, 10 and 52 hide the ganged button and label; every other type shows them.
	 */
	private boolean isGanaged(int type) {
		switch(type) {

			case 0:
			case 2:
			case 8:
			case 9:
			case 10:
			case 52:
				return false;
		default :
			return true;
		}

	}


	/**
	 * Returns the index of the first room whose id equals the device's room id, or 0 when none
	 * matches or the list is empty.
	 */
	private int init() {
		for(int i = 0 ; i < rooms.size() ;i++)
		{
			if(rooms.get(i).getRoom_id() == dev.getRoom_id())
			{
				return i;
			}
		}
		return 0 ;
	}

	/**
	 * Keeps only messages starting with one of the two reply prefixes that dataCompare parses.
	 * Other broadcasts on the same action, such as the ListViewUpdate message sent by resolve, are
	 * ignored.
	 */
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("message");
			if(msg != null){
				if(msg.startsWith("rxDatab0500da3")||msg.startsWith("rxDatab0500daa")){
					rec_str.add(msg);
				}
			}
		}
	};


	/**
	 * Sends one query frame with com_2/com2 and payload "03" on the Timer's thread about 100 ms
	 * after the call. The task cancels itself and the timer on its first run, so the 500 ms period
	 * never produces a second frame.
	 */
	private void  sendData()
	{
		final Timer t = new Timer();
		tt = new TimerTask()
		{
		    @Override
		    public void run()
		    {
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), com_2, com2,"03");

			tt.cancel();
			tt = null;
			t.cancel();
		    }
		};

		t.schedule(tt, 100,500);
	}


	@Override
	public void onPause() {
		super.onPause();
		if(mpr!=null) mpr.unRegister(this);
	}
	/**
	 * Unregisters through the same base context used for registering, then stops replyThread so
	 * its looper ends with the activity.
	 */
	@Override
	protected void onDestroy() {
		mContext.unregisterReceiver(MsgReceiver);
		replyThread.quit();
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		mpr.register(this, this);
	}


	/**
	 * Only messages starting with "3" are used. The text after the leading character is sliced at
	 * offsets 0–1, 1–2 and 2–4 and joined with dots behind "V" in ruanjian. Any exception is
	 * printed and the message dropped.
	 */
	@Override
	public void onMessagePush(String message) {
		try {
			String str = StringUtil.subStr(message, 1, message.length());
			if(message.startsWith("3"))
			{
				ruanjian.setText("V" + StringUtil.subStr(str, 0, 1) + "." + StringUtil.subStr(str, 1, 2) + "." + StringUtil.subStr(str, 2, 4));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons first send message 338 to the handler of app.getMain().
		app.getMain().updatahandler.sendEmptyMessage(338);
		dev.getDeviceAdress();

		switch(v.getId()) {
			case R.id.ib_edit_dev:
				String devName = name.getText().toString();
				// An empty name or an empty room list blocks the save; the update toast below is
				// shown after either branch.
				if(devName.equals("") || (rooms.size()<=0)) {
					Toast.makeText(this, R.string.room_dev_null, Toast.LENGTH_SHORT).show();
				}else {
					RoomBean rb = (RoomBean)spRoom.getSelectedItem();
					devs.get(position).setRoom_id(rb.getRoom_id());
					devs.get(position).setDeviceName(devName);
					// Inside this loop dev is the loop variable, not the field. Devices with the
					// same id get the new room and name; devices sharing the address and
					// device_com get only the new room.
					for (DeviceBean dev : app.getListDevs()) {
						if(devs.get(position).getDevice_id() == dev.getDevice_id()){
							dev.setRoom_id(rb.getRoom_id());
							dev.setDeviceName(devName);
						}
						if(devs.get(position).getDeviceAdress().equals(dev.getDeviceAdress())&&devs.get(position).getDevice_com().equals(dev.getDevice_com())){
							dev.setRoom_id(rb.getRoom_id());
						}
					}
					// Single quotes in the name are doubled so it stays one SQL string literal.
					// The second update moves every row with the same address and ctrl_id to the
					// new room, matching the in-memory loop above.
					String sql = "update device set device_name='" + devs.get(position).getDeviceName().replace("'", "''") + "',room_id=" + devs.get(position).getRoom_id() + " where device_id=" + dev.getDevice_id();
					app.getDb().execSql(sql);
					sql = "update device set room_id=" + devs.get(position).getRoom_id() + " where device_adress='" + dev.getDeviceAdress()  + "'and ctrl_id='" + dev.getDevice_com()  + "'";
					app.getDb().execSql(sql);
					sql = "update scene_list set device_name='" + devs.get(position).getDeviceName().replace("'", "''") + "' where device_id=" + dev.getDevice_id();
					app.getDb().execSql(sql);

					List<GangedBean> gb_list = app.getDb().getGanagedByDeviceId("select * from ganged where device_id=" + dev.getDevice_id());
					for (int i = 0; i < gb_list.size(); i++) {
						GangedBean gangedbean = gb_list.get(i);
						// The ganged name is rebuilt as the new device name + "(" + the text
						// between the first and second "(". Renaming to "Hall" turns "Lamp(on)"
						// into "Hall(on)". The stored name must contain "(", else Name[1] throws.
						// Only rows with isOpen "01" or "03" are renamed.
						String[] Name = gangedbean.getGangedName().split("\\(");
						if (gangedbean.getIsOpen().equals("01")) {
							app.getDb().execSql("update ganged set gangedName='" + devs.get(position).getDeviceName().replace("'", "''") + "(" + Name[1] + "' where device_id=" + dev.getDevice_id() + " and isOpen='01' and ganged_id=?", new Object[] { gangedbean.getGanged_id() });
						} else if (gangedbean.getIsOpen().equals("03")) {
							app.getDb().execSql("update ganged set gangedName='" + devs.get(position).getDeviceName().replace("'", "''") + "(" + Name[1] + "' where device_id=" + dev.getDevice_id() + " and isOpen='03' and ganged_id=?", new Object[] { gangedbean.getGanged_id() });
						}
					}

					// Broadcasts "ListViewUpdate" plus the room id, for example "ListViewUpdate4"
					// for room 4.
					resolve("ListViewUpdate" + String.valueOf(devs.get(position).getRoom_id()));
				}
				Toast.makeText(this, R.string.update, Toast.LENGTH_SHORT).show();
			break;
			case R.id.ib_cal_dev:
				finish();
			break;
		}
	}

	/**
	 * Sends body as the message extra on the same action MsgReceiver listens to.
	 */
	public void resolve(String body){
		Intent i = new Intent("com.galdaro.ComMessagePush.action");
		i.putExtra("message",body);
		app.sendBroadcast(i);
	}

	/**
	 * Reads fixed columns of the reply: characters 16–19 as the info, 22–23 as scene_time and
	 * 26–29 as the address, so the message must be at least 30 characters long. The info is
	 * checked against gangedInfo when the entry has no scene info, else against sceneInfo. A full
	 * match clears isCompare once; later matches leave it unchanged.
	 */
	private void dataCompare(String message,DevMessageBean dmb)
	{
		if(message.startsWith("rxDatab0500da3")||message.startsWith("rxDatab0500daa")) {
			String info = message.substring(16, 20);
			String adress = message.substring(26, 30);
			String scene_time = message.substring(22, 24);
			message.substring(24, 26);
			if (dmb.getSceneInfo() == null) {
				if (info.equals(dmb.getGangedInfo()) && adress.equals(dmb.getDeviceAdress()) && scene_time.equals(dmb.getScene_time()) && dmb.getIsCompare()) {
					Log.e("repairlog", message + "");
					dmb.setIsCompare(false);
				}
			} else {
				if (info.equals(dmb.getSceneInfo()) && adress.equals(dmb.getDeviceAdress()) && scene_time.equals(dmb.getScene_time()) && dmb.getIsCompare()) {
					Log.e("repairlog", message + "");
					dmb.setIsCompare(false);
				}
			}
		} else {
			Log.e("DevNewsActivity", "message没有数据");
		}
	}
}
