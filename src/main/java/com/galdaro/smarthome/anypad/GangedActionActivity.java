/*
 * Edits the timed device actions of one linkage rule, the GangedBean passed in the intent as "gb",
 * and keeps the scene_list table and the ZigBee devices in step. The left list offers devices and
 * JD entries, and a JD entry opens into its stored actions; the right list shows the rule's stored
 * rows. Adding a device action sends "AA" frames, then an "AD" query one second later, and waits
 * up to ten seconds for a matching broadcast in MsgReceiver; the Handler then stores the row or
 * reports a timeout. addState, timerTask and the_select are shared by the click handlers, the
 * timer thread and the receiver. Deleting sends "Ab" frames, or one "ba" frame for all rows, and
 * removes the rows from the database.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.SceneActionAdaper;
import com.galdaro.gateway.adapter.SceneDevAdaper;
import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.DevUtil;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GangedActionActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private CornerListView lvDev;
	private App app;
	private CornerListView lvAction;
	/**
	 * Stored rows of this rule as shown in the right list; resetData replaces the list object, so
	 * the adapter has to be handed the new one through setData.
	 */
	private List<SceneListDevice> actions = new ArrayList<SceneListDevice>();
	/**
	 * Stored actions of the JD entry last opened; the left list shows them while falg is 0 or 1.
	 */
	private List<Object> listJdAction = new ArrayList<Object>();;
	/**
	 * Devices of the supported types followed by every JD entry, built by getDevAndJd; left-list
	 * positions index into it while falg is 2 or 3.
	 */
	private List<Object> list = null;
	private DeviceBean selectDevice;
	/**
	 * Set by the btn_action toggle; decides whether a device action is stored as on ("01", or "86"
	 * for types 0x0B and 0x40) or as off ("00").
	 */
	private boolean isOpen = true;
	boolean isSensor = false;
	private Button btnAction;
	private Button btnBack;
	private SceneDevAdaper sd;
	private SceneActionAdaper sa;
	private DeviceBean selectDevice_save2usefordelete;
	private EditText etTime;
	private GangedBean gb;
	/**
	 * Left-list position picked, -1 when none; addAction resets it after every attempt, so each
	 * add needs a fresh pick.
	 */
	private int index = -1;
	/**
	 * Right-list position picked; btn_insert_action takes that row's delay as the base for the new
	 * one.
	 */
	private int action = -1;
	/**
	 * Tells which left list is shown and what was picked: 0 after opening a JD entry, 1 when one
	 * of its actions is picked, 2 for a device or after going back, 3 before any pick.
	 */
	private int falg = 3;
	private JDBean mjd;
	private DeviceBean the_select;
	private EditText etValue;
	private TextView tvValue;
	/**
	 * Ordinals travel as Message.what and are turned back with values(), so the constants must
	 * keep their order.
	 */
	private enum AddState{
		ADD_HOLD,ADD_INIT,ADD_SUCCESS,ADD_TIME_OUT,ADD_FAILURE;
	};

	/**
	 * ADD_INIT only while a device add waits for confirmation; the handler sets ADD_HOLD again
	 * after every message.
	 */
	private AddState addState = AddState.ADD_HOLD;
	private TimerTask timerTask;
	private Handler handler;
	/**
	 * Decoded delay of the right-list row chosen for insert; time() adds the new delay to it
	 * instead of to maxTime.
	 */
	private int insertTime = 0;
	/**
	 * Largest delay in seconds for this rule, capped at 255; appended actions are placed this many
	 * seconds plus the typed delay.
	 */
	private int maxTime = 0;
	private int lastTime = 0;
	/**
	 * Written to the is_scene column; resetData and getGangedMaxTime select rows with is_scene=1.
	 */
	final int GANGED = 1;

	private Sdcardrw file_data ;
	private String themeID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme name kept in "Mythemefile" picks the style: null or "green" give mystyle and
		// "blue" gives mystyleBlue; setTheme has to run before super.onCreate to affect this
		// activity.
		file_data = new Sdcardrw();
		file_data.init(GangedActionActivity.this);
	  	 themeID = file_data.readSDFile("Mythemefile");

     if(themeID==null)
    {
    	setTheme(R.style.mystyle);
	}
  else if(themeID.equals("green"))
    {
	    setTheme(R.style.mystyle);
    }
   else if(themeID.equals("blue"))
    {
	    setTheme(R.style.mystyleBlue);
    }
		super.onCreate(savedInstanceState);
		 // Android requires window features to be requested before setContentView.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout follows the same theme choice as the style above.
		if(themeID==null)
		{
			setContentView(R.layout.scene_action_activity);
		}
		else if(themeID.equals("green"))
		{
			setContentView(R.layout.scene_action_activity);
		}
		else if(themeID.equals("blue"))
		{
			setContentView(R.layout.scene_action_activity_blue);
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		app = (App) getApplication();
		initView();
		init();
	}
    private InputMethodManager imm;
	/**
	 * A touch-down that no view consumes hides the soft keyboard of the focused field, such as the
	 * delay or value box.
	 */
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		if (getCurrentFocus() != null) {
		if (getCurrentFocus().getWindowToken() != null) {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		InputMethodManager.HIDE_NOT_ALWAYS);
		}
		}
		}
		return super.onTouchEvent(event);
		}
	private LinearLayout ll;

	private void initView() {
		lvDev = (CornerListView) findViewById(R.id.lv_scene_action);
		lvAction = (CornerListView) findViewById(R.id.lv_scene_);
		etTime = (EditText) findViewById(R.id.et_time_jiange);
		btnAction = (Button) findViewById(R.id.btn_action);
		ll = (LinearLayout) findViewById(R.id.ll_action);
		etValue = (EditText) findViewById(R.id.et_deng_value);
		tvValue = (TextView) findViewById(R.id.tv_deng_);
		btnBack = (Button) findViewById(R.id.btn_action_back);
		findViewById(R.id.btn_action_del).setOnClickListener(this);
		findViewById(R.id.btn_action_add).setOnClickListener(this);
		findViewById(R.id.btn_action_del).setOnClickListener(this);
		findViewById(R.id.btn_scene_action_exit).setOnClickListener(this);
		findViewById(R.id.btn_action_del_all).setOnClickListener(this);
		btnAction.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		lvDev.setOnItemClickListener(this);
		lvAction.setOnItemClickListener(this);
		// Starting at "0" makes the first append use maxTime itself as the delay.
		etTime.setText("0");
		findViewById(R.id.btn_insert_action).setOnClickListener(this);
		lvAction.setSelector(new ColorDrawable(0));
		lvDev.setSelector(new ColorDrawable(0));
		// The user cannot cancel this dialog; it closes only on the success path of the handler or
		// in the timeout task.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在添加动作，请稍后……");
		pd.setCancelable(false);
	}

	/**
	 * resetData runs before the adapters exist, so its setData call is skipped here; getDevAndJd
	 * has to fill list before sd.setList.
	 */
	private void init() {
		resetData();
		getDevAndJd();
		sa = new SceneActionAdaper(GangedActionActivity.this, actions, false);
		lvAction.setAdapter(sa);
		sd = new SceneDevAdaper(GangedActionActivity.this, app);
		sd.setList(list);
		lvDev.setAdapter(sd);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdaro.ComMessagePush.action");
		// Registered here and unregistered in onDestroy.
		registerReceiver(MsgReceiver, intentFilter);
		// Runs on the main thread; messages come from the timeout task, from MsgReceiver and from
		// addAction for JD actions.
		handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				AddState currentState = AddState.values()[msg.what];
				switch (currentState) 
				{
				case ADD_SUCCESS:
					// Stores the pending sld with is_scene set to GANGED; resetData then reloads
					// actions from the database in stored order and recomputes maxTime.
					app.getDb()
							.execSql(
									"insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,com_id,is_scene,device_adress,dev_type)values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] { sld.getDevice_id(),
											sld.getAction(), sld.getScene_id(),
											sld.getScene_time(),
											sld.getIsJD(), sld.getActionName(),
											sld.getDeviceName(), sld.getCom(),
											GANGED,
											sld.getAdress(),sld.getType()});
					actions.add(sld);
					resetData();
					pd.dismiss();
					Toast.makeText(app, "添加动作成功", Toast.LENGTH_SHORT)
							.show();
					selectDevice_save2usefordelete = null;
					break;
				case ADD_TIME_OUT:
					// The add that timed out was not stored, so maxTime is recomputed from the
					// stored rows. lastTime is then zeroed.
					maxTime = getGangedMaxTime(gb);
					lastTime = 0;
					Toast.makeText(app, "添加动作超时", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
				// Every handled message clears the wait and the pending timer, so a late reply
				// only produces the normal-state toast.
				addState = AddState.ADD_HOLD;
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
			}
		};
	}

	private void resetData() {
		// gb is read from the intent again on each call; rows are chosen by scene_id and
		// is_scene=1 and sorted by the scene_time text.
		gb = (GangedBean) getIntent().getSerializableExtra("gb");
		actions = app.getDb()
				.getSceneDevice(
						"select * from scene_list where scene_id="
								+ gb.getGanged_id()
								+ " and is_scene=1 order by scene_time ASC");

		if (sa != null) {
			sa.setData(actions);
		}
		maxTime = getGangedMaxTime(gb);

	}

	@Override
	public void onClick(View v) {
		// Every click, and every list pick in onItemClick, first posts message 338 to the main
		// screen's handler.
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.btn_scene_action_exit:		
			finish();
			break;
		case R.id.btn_action:
			if (isOpen) {
				isOpen = false;
				btnAction.setBackgroundResource(R.drawable.d8_10_1);
			} else {
				btnAction.setBackgroundResource(R.drawable.d8_10);
				isOpen = true;
			}
			break;
		case R.id.btn_action_back:
			// Leaves the JD action list: the left list shows devices and JD entries again with no
			// item picked.
			falg = 2;
			index = -1;
			sd.setList(list);
			sd.notifyDataSetChanged();
			ll.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
			break;

		case R.id.btn_action_add:
			the_select = selectDevice;
			addAction(false);

			break;
		case R.id.btn_insert_action:
			// Insert places the new action relative to the right-list row picked; its delay is
			// stored as hex, so "10" gives insertTime 16 and a typed delay of 3 gives "13".
			the_select = selectDevice;
			if (action == -1) {
				ShowMsg.show(app, R.string.select_rignt_dev);
				return;
			}
			SceneListDevice sld = actions.get(action);
			insertTime = Integer.parseInt(sld.getScene_time(), 16);
			try {
				addAction(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.btn_action_del:
			// The row to delete was picked in onItemClick; the confirmation dialog in delAllAction
			// does the removal.
			the_select = selectDevice_action;

				if(delSceneListDevice != null)
					delAllAction(false);
				else {
					ShowMsg.show(app, R.string.select_rignt_dev);
				}
			
			
			break;
		case R.id.btn_action_del_all:
			delAllAction(true);
			break;
		default:
			break;
		}
	}

	private View actionView = null;
	private View indexView = null;
	private String TAG = GangedActionActivity.class.getSimpleName();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		// A right-list pick makes the row both the delete target and the insert base, and sends a
		// query to its device.
		if (parent.getId() == R.id.lv_scene_) {
			if (actionView != null) {
				actionView.setBackgroundDrawable(null);
			}
			actionView = view;
			delSceneListDevice = actions.get(position);
			action = position;
			if (delSceneListDevice.getIsJD() == 1) {
				// For JD rows the stored device_id is resolved by DevUtil into an address and a
				// device id; the frame goes to that device with the address.
				String address = DevUtil.reStr(
						delSceneListDevice.getDevice_id(), app);
				int device_id = DevUtil.reStr_id(
						delSceneListDevice.getDevice_id(), app);
				selectDevice_action = app.getDb().getDeviceByID(device_id);
				if (selectDevice_action != null) {
					app.getCtrlZigBee().sendOther(
							selectDevice_action.getThinId(), address, "85",
							"13", "01");
				} else {
					Log.e(TAG,
							"没有找到" + (delSceneListDevice.getActionName())
									+ "对应的红外伴侣设备");
				}
			} else {
				// Device rows get the same "AD" query that follows an add; since no add is
				// pending, MsgReceiver answers with the normal-state toast.
				selectDevice_action = app.getDb().getDeviceByID(
						delSceneListDevice.getDevice_id());
				if (selectDevice_action != null) {
					app.getCtrlZigBee().sendOther(
							selectDevice_action.getThinId(),
							selectDevice_action.getDeviceAdress(), "AD",
							selectDevice_action.getDevice_com(),
							gb.getGangedInfo());
				}
			}
			// MsgReceiver matches the reply channel against the_select.
			the_select = selectDevice_action;
		} else if (parent.getId() == R.id.lv_scene_action) {
			if (indexView != null) {
				indexView.setBackgroundDrawable(null);
			}
			indexView = view;
			index = position;
			// While falg is 0 or 1 the left list shows listJdAction, so positions index into that
			// list.
			Object o = (falg == 1 || falg == 0 ? listJdAction.get(position)
					: list.get(position));
			if (o instanceof JDBean) {
				// Opening a JD entry replaces the left list with its actions from the action
				// table, hides ll, shows the back button, sets the delay field to 1 and clears
				// index so an action must be picked.
				if (indexView != null) {
					indexView.setBackgroundDrawable(null);
				}
				etTime.setText("1");
				index = -1;
				listJdAction.clear();
				falg = 0;
				JDBean jd = (JDBean) o;
				mjd = jd;
				List<ActionBean> l = app.getDb().getListAbs(
						"select * from action where jd_id=" + jd.getJd_id());
				for (ActionBean ab : l) {
					listJdAction.add(ab);
				}
				sd.setList(listJdAction);
				sd.notifyDataSetChanged();
				ll.setVisibility(View.GONE);
				btnBack.setVisibility(View.VISIBLE);
				return;
			} else if (o instanceof DeviceBean) {
				selectDevice = (DeviceBean) o;
				falg = 2;
			} else {
				// Anything else here is an ActionBean from listJdAction.
				falg = 1;
			}
		}
	}

	private SceneListDevice sld;

	/**
	 * b true inserts relative to insertTime; false appends relative to maxTime.
	 */
	private void addAction(boolean b) {
		if (index == -1) {
			ShowMsg.show(app, R.string.select_left_dev);
		} else {
			sld = new SceneListDevice();
			sld.setScene_id(gb.getGanged_id());
			// time() moves maxTime forward, so each early return below restores bakMaxTime.
			int bakMaxTime = maxTime;
			String time = etTime.getText().toString();
			if ("".equals(time)) {
				time = "0";
			}
			lastTime = Integer.parseInt(time);
			String str = time(time, b);
			// null means the sum passed 255; time() has already shown its own message.
			if (str == null) {
				ShowMsg.show(app, R.string.xiaoyu);
				return;
			}
			sld.setScene_time(str);
			// JD actions need no device round trip and are stored through ADD_SUCCESS at the end
			// of this method.
			if (falg == 1) {
				if (index > listJdAction.size()) {
					maxTime = bakMaxTime;
					if (indexView != null) {
						indexView.setBackgroundDrawable(null);
					}
					index = -1;
					return;
				}
				ActionBean ab = (ActionBean) listJdAction.get(index);
				sld.setDevice_id(ab.getJd_id());
				sld.setIsJD(1);
				sld.setAction(ab.getOrder());
				sld.setActionName(ab.getOrderName());
				if (mjd != null) {
					sld.setDeviceName(mjd.getJdName());
				}
			} else {
				if (falg == 2) {
					if (index > list.size()) {
						maxTime = bakMaxTime;
						if (indexView != null) {
							indexView.setBackgroundDrawable(null);
						}
						index = -1;
						return;
					}
					DeviceBean dev = (DeviceBean) list.get(index);
					// A device may appear only once among this rule's device rows.
					if (isOn(dev.getDevice_id())) {
						ShowMsg.show(app, R.string.dev_has);
						if (indexView != null) {
							indexView.setBackgroundDrawable(null);
						}
						maxTime = bakMaxTime;
						index = -1;
						return;
					}
					sld.setDevice_id(dev.getDevice_id());
					sld.setDeviceName(dev.getDeviceName());
					sld.setIsJD(0);
					sld.setAdress(dev.getDeviceAdress());
					sld.setType(dev.getDevType_Int());
					sld.setCom(dev.getDeviceNum());
					// For types 0x02 and 0x42 channel "01" covers sub-outputs 01 and 02, channel
					// "02" covers 03 and 04; with isOpen the first gets "01" and the second "00",
					// otherwise the reverse. Each payload is ganged info, sub-output, two-char
					// delay, state.
					if (dev.getDevType_Int() == 0x02||dev.getDevType_Int() == 0x42) {
						if (dev.getDeviceNum().equals("02")) {
							if (isOpen) {								
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"03"+sld.getScene_time()+"01");
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"04"+sld.getScene_time()+"00");
							} else {								
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"04"+sld.getScene_time()+"01");
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"03"+sld.getScene_time()+"00");
							}
						}
						if (dev.getDeviceNum().equals("01")) {
							if (isOpen) {								
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"01"+sld.getScene_time()+"01");
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"02"+sld.getScene_time()+"00");
							} else {								
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"02"+sld.getScene_time()+"01");
								app.getCtrlZigBee()
										.sendOther(
												dev.getThinId(),
												dev.getDeviceAdress(),
												"AA",
												dev.getDevice_com(),
												gb.getGangedInfo()+"01"+sld.getScene_time()+"00");
							}
						}
					} 
					sld.setActionName(dev.getDeviceName());
					// The action code stored in the row and sent below.
					if (isOpen) {
						if (dev.getDevType_Int() == 0x0B||dev.getDevType_Int() == 0x40) {
							sld.setAction("86");
						} else {
							sld.setAction("01");
						}
					} else {
						sld.setAction("00");
					}
					// Every type but 0x02 gets one frame of ganged info, channel, delay and
					// action; type 0x42 thus gets this frame after its two pair frames.
					if (dev.getDevType_Int() != 0x02) {						
					app.getCtrlZigBee()
							.sendOther(
									dev.getThinId(),
									dev.getDeviceAdress(),
									"AA",
									dev.getDevice_com(),
									gb.getGangedInfo()+sld.getCom()+sld.getScene_time()+sld.getAction());
					}
					// The confirmation query goes out after one second and the dialog stays until
					// MsgReceiver confirms or the timeout fires.
					query_if_addsuccess(dev,gb);
					pd.show();
					// An older timeout is cancelled so it cannot end this new wait.
					if (timerTask != null) {
						timerTask.cancel();
						timerTask = null;
					}
					addState = AddState.ADD_INIT;
					// gives up if the device does not confirm within 10 s
					timerTask = new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer thread; the state change reaches the UI through
							// handler.
							addState = AddState.ADD_TIME_OUT;
							handler.sendEmptyMessage(addState.ordinal());
							pd.dismiss();
						}
					};
					Timer timer = new Timer();
					timer.schedule(timerTask, 10000);
				}
			}
			if (falg == 1) {
				addState = AddState.ADD_SUCCESS;
				handler.sendEmptyMessage(addState.ordinal());
			}
			index = -1;
		}
	}

	/**
	 * Sends one "AD" frame with the rule's ganged info after one second, on a new Timer per call;
	 * the reply is handled by MsgReceiver.
	 */
	private void query_if_addsuccess(final DeviceBean dev,final GangedBean gb) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "AD", dev.getDevice_com(), gb.getGangedInfo());
			}
		}, 1000);
	}

	/**
	 * Linear scan over actions; JD rows are skipped because their device_id holds a JD id.
	 */
	private boolean isOn(int id) {
		boolean b = false;
		for (SceneListDevice sld : actions) {
			if (sld.getIsJD() == 0 && sld.getDevice_id() == id) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Device entries get "Ab" removal frames first; types 0x02 and 0x42 clear both outputs of their pair. The
	 * row is deleted from the database even when no address is found, in which case failure is
	 * reported to the main screen.
	 */
	private void delAction() 
	{
		// JD rows send no frames and are only removed from the database and the list.
		if (delSceneListDevice.getIsJD() == 0) 
		{
			int dev_thin_id = -1;
			String dev_adress = "";
			// When several devices match, the last one in the list supplies the thin id and
			// address.
			for (DeviceBean dev : app.getListDevs()) 
			{
				if (dev.getDevice_id() == delSceneListDevice.getDevice_id())
				{
					dev_thin_id = dev.getThinId();
					dev_adress = dev.getDeviceAdress();	
				}
			}
			if(dev_adress.equals(""))
			{				
				Message msg = new Message();
				msg.what = 335;
				msg.obj = "删除场景失败，没有找到该设备的地址！";
				app.getMain().updatahandler.sendMessage(msg);									
			}
			else
			{				
				if(delSceneListDevice.getType() == 0x02 || delSceneListDevice.getType() == 0x42)
				{
					if(delSceneListDevice.getCom().equals("01"))
					{
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"01");
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"02");
					}
					else
					{
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"03");
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"04");
					}
				}
				else
				{
					app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
							gb.getGangedInfo()+delSceneListDevice.getCom());
				}			
			}			
		} 
		// After this the row leaves actions, the selection is dropped and the highlight cleared.
		app.getDb().execSql(
				"delete from scene_list where scene_list_id="
						+ delSceneListDevice.getSceneListDevice_id());
		actions.remove(delSceneListDevice);
		delSceneListDevice = null;
		sa.notifyDataSetChanged();
		if (actionView != null) {
			actionView.setBackgroundDrawable(null);
		}
	}
	/**
	 * Same removal, but the device is looked up in the database by the given id, and only type
	 * 0x02 gets the pair frames.
	 */
	private void delAction(int dev_adderror_id) 
	{
		if (delSceneListDevice.getIsJD() == 0) 
		{
			int dev_thin_id ;
			String dev_adress ;
			System.out.println();
			DeviceBean dev_adderror = app.getDb().getDeviceByID(dev_adderror_id);
			dev_adress = dev_adderror.getDeviceAdress();
			dev_thin_id = dev_adderror.getThinId();	
			if(dev_adress.equals(""))
			{				
				Message msg = new Message();
				msg.what = 335;
				msg.obj = "删除场景失败，没有找到该设备的地址！";
				app.getMain().updatahandler.sendMessage(msg);									
			}
			else
			{				
				if(delSceneListDevice.getType() == 0x02)
				{
					if(delSceneListDevice.getCom().equals("01"))
					{
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"01");
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"02");
					}
					else
					{
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"03");
						app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
								gb.getGangedInfo()+"04");
					}
				}
				else
				{
					app.getCtrlZigBee().sendOther(dev_thin_id, dev_adress, "Ab", "00",
							gb.getGangedInfo()+delSceneListDevice.getCom());
				}			
			}			
		} 
		app.getDb().execSql(
				"delete from scene_list where scene_list_id="
						+ delSceneListDevice.getSceneListDevice_id());
		actions.remove(delSceneListDevice);
		delSceneListDevice = null;
		sa.notifyDataSetChanged();
		if (actionView != null) {
			actionView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Nothing happens unless the user confirms; flag true removes every row of the rule, false
	 * removes delSceneListDevice.
	 */
	private void delAllAction(final boolean flag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setTitle("删除现有动作");
		builder.setMessage("确定删除吗?");
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (flag) {
							// One "ba" frame to address "ffff" with thin id -1 carries the ganged
							// info, then every row with is_scene '1' for this rule is deleted.
							app.getCtrlZigBee().sendOther(-1, "ffff", "ba",
									"00", gb.getGangedInfo());
							app.getDb()
									.execSql(
											"delete from scene_list where is_scene='1' and scene_id="
													+ gb.getGanged_id());
							actions.clear();
							sa.notifyDataSetChanged();
							maxTime = 0;
							action = -1;
						} else {
							if (delSceneListDevice != null) {
								delAction();
								action = -1;
								// Recomputed from the remaining rows, so removing the latest
								// action lets the next append start earlier.
								maxTime = getGangedMaxTime(gb);
								delSceneListDevice = null;
							}

						}

					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private List<JDBean> jds;

	private List<DeviceBean> devs;

	/**
	 * Keeps devices of types 0x01, 0x02, 0x07, 0x0B, 0x40, 0x41 and 0x42, then appends all JD
	 * entries.
	 */
	private List<Object> getDevAndJd() {
		list = new ArrayList<Object>();
		devs = app.getListDevs();
		for (DeviceBean dev : devs) {
			int type = dev.getDevType_Int();
			if (type == 0x01 || type == 0x02 || type == 0x07
					|| type == 0x0B||type == 0x40||type == 0x41||type == 0x42) {
				list.add(dev);
			}
		}
		jds = app.getListJds();
		for (JDBean jd : jds) {
			list.add(jd);
		}
		return list;
	}

	/**
	 * Takes the last row by scene_time for the current gb, decodes its hex delay and caps it at
	 * 255; returns 0 when there are no rows.
	 */
	private int getGangedMaxTime(GangedBean gd) {
		int sceneTime = 0;													
		List<SceneListDevice> sldList = app
				.getDb()
				.getSceneDevice(
						"select * from scene_list where scene_id="
								+ gb.getGanged_id()
								+ " and is_scene=1 order by scene_time");
		if (sldList.size() > 0) {
			SceneListDevice sld = sldList.get(sldList.size() - 1);
			sceneTime = Integer.parseInt(sld.getScene_time(), 16);
			if (sceneTime > 255) {
				sceneTime = 255;
			}
		}
		return sceneTime;
	}

	/**
	 * Returns the new delay as at least two hex characters. With maxTime 30 and time "5", count is
	 * 35, the result is "23" and maxTime becomes 35; count 9 gives "09". Past 255 it returns null
	 * and leaves maxTime unchanged.
	 */
	private String time(String time, boolean isInsert) {
		int curTime;
		if (isInsert) {
			curTime = insertTime;
		} else {
			curTime = maxTime;
		}
		String str = "00";
		if (time != null && !("".equals(time))) {
			int count = curTime + Integer.parseInt(time);
			str = StringUtil.to16(count);
			if (str.length() < 2) {
				str = "0" + str;
			} else {
				if (count > 255) {
					ShowMsg.show(app, R.string.dayu);
					return null;
				}
			}
			// For an insert below the current end maxTime keeps its larger value.
			if (maxTime > count) {
				count = maxTime;
			}
			 maxTime = count;
		} else {
			// With no typed delay the base alone is returned and maxTime is not changed.
			str = StringUtil.to16(curTime);
			if (str.length() < 2) {
				str = "0" + str;
			}
		}
		return str;
	}

	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String message = intent.getStringExtra("message");
			// Null messages and "GangedNotExist" are ignored.
			if (message == null || message.equals("GangedNotExist")) {
				return;
			} else if (message.startsWith("rxDatab05013ad")
					|| message.startsWith("rxDatab0501bad")) {
				// After the 14-character prefix come two hex characters of device channel and four
				// of ganged info.
				String devcieID = message.substring(14, 16);
				String gangeID = message.substring(16, 20);
				if (gb.getGangedInfo().equals(gangeID)) {
					// the reply carries the device channel with the high bit set
					String curDevID = StringUtil.byte2HexStr(new byte[] { (byte) (128 + Integer
							.parseInt(the_select.getDevice_com(), 16)) }, 1);
					if (curDevID.toLowerCase().equals(devcieID)) {
						// Counts as confirmation only while an add is pending; otherwise it
						// answers a right-list query.
						if (timerTask != null&& addState == AddState.ADD_INIT) {
							addState = AddState.ADD_SUCCESS;
							timerTask.cancel();
							timerTask = null;
							handler.sendEmptyMessage(addState.ordinal());
						}
						else{
							Toast.makeText(app, "联动动作正常", Toast.LENGTH_SHORT)
							.show();
						}
					}
				}
			}
		}
	};
	

	private ProgressDialog pd;
	private SceneListDevice delSceneListDevice;
	private DeviceBean selectDevice_action;

	@Override
	protected void onDestroy() {
		unregisterReceiver(MsgReceiver);
		super.onDestroy();
	}
}
