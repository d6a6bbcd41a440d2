/*
 * Edits the timed action list of one scene, found by the "info" intent extra. The scene's saved
 * actions are shown in lvAction, and the devices and JD groups that can be added are shown in
 * lvDev. When the user adds or inserts a device action, the code sends ZigBee commands through App
 * and then, for most device types, waits up to SECENE_TIMEOUT for a broadcast that confirms it.
 * scenehandler then writes the pending sld row to scene_list or reports the timeout. The fields
 * index, action, falg, maxTime, sld and the_select are shared between the click handlers,
 * addAction, the receiver and scenehandler.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.SceneActionAdaper;
import com.galdaro.gateway.adapter.SceneDevAdaper;
import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.SceneBean;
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

public class SceneActionActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Read once in onCreate, only to get the stored theme name.
	 */
	private Sdcardrw file_data;
	private String themeID;

	private CornerListView lvDev, lvAction;
	private EditText etTime;
	private Button btnAction, btnBack, btnSafeAction;
	private InputMethodManager imm;
	private SceneDevAdaper sd;
	/**
	 * Rows of scene_list for this scene with is_scene=0 and is_come=0, ordered by scene_time; it
	 * backs the action list adapter and is indexed by action.
	 */
	private List<SceneListDevice> actions = new ArrayList<SceneListDevice>();
	/**
	 * ActionBean rows of the JD last opened; lvDev shows this list in place of list while falg is
	 * 0 or 1.
	 */
	private List<Object> listJdAction = new ArrayList<Object>();
	private SceneActionAdaper sa;
	private App app;
	private LinearLayout ll;
	/**
	 * Devices of the accepted types followed by every JD, built by getDevAndJd; positions past the
	 * last device are JDs.
	 */
	private List<Object> list = null;
	private List<DeviceBean> devs;
	private List<JDBean> jds;
	/**
	 * On/off (or arm/disarm) choice used for the next device action; the dimmer seek bar also
	 * clears it when moved to 0.
	 */
	private boolean isOpen = true;
	private String info = null;
	/**
	 * index is the lvDev position, action the lvAction position, and -1 means nothing is selected.
	 * falg records what index refers to: 0 means JD actions were just opened, 1 a JD action was
	 * picked, 2 a device or the full list, 3 the initial state. maxTime is the largest scene_time
	 * offset in seconds.
	 */
	private int index = -1, action = -1, falg = 3, maxTime = 0, lastTime = 0,
			insertTime = 0;
	/**
	 * Last clicked rows, kept so their background can be cleared on the next click or after an
	 * add.
	 */
	private View actionView = null, indexView = null;
	/**
	 * sld is the action being built; addAction fills it and scenehandler saves it once the add is
	 * confirmed.
	 */
	private SceneListDevice sld, delSceneListDevice;
	/**
	 * the_select is the device whose com value the receiver compares against replies. Add and
	 * insert set it from selectDevice; a click on an action or a delete sets it from
	 * selectDevice_action.
	 */
	private DeviceBean the_select, selectDevice_action, selectDevice;
	private SeekBar seekBar1;
	private TextView textView1;
	/**
	 * Dimmer level; for dimmer types (11, 64) it is saved as action_order in place of the "86"
	 * code.
	 */
	private int progressSeekBar = 86;
	/**
	 * The JD last opened; its name labels any JD action added from it.
	 */
	private JDBean mjd;
	private SceneBean scene;
	private ProgressDialog pd;
	/**
	 * Remembered for scenehandler, which reloads the sorted list from the database after an
	 * insert.
	 */
	private boolean IsInsert;

	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate and before any view is inflated, so the
		// theme file is read first.
		file_data = new Sdcardrw();
		file_data.init(SceneActionActivity.this);
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			setTheme(R.style.mystyle);

		} else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);

		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);

		}
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above must come before setContentView, which is why the layout is
		// chosen only here.
		if (themeID == null) {

			setContentView(R.layout.scene_action_activity);
		} else if (themeID.equals("green")) {

			setContentView(R.layout.scene_action_activity);
		} else if (themeID.equals("blue")) {

			setContentView(R.layout.scene_action_activity_blue);
		}

		// 全局，隐藏虚拟键盘
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// App supplies the database, the ZigBee controller, the device and JD lists and the main
		// screen's handler.
		app = (App) getApplication();

		// initView must run first, because init attaches adapters to the views that it looks up.
		initView();
		init();
	}

	private void initView() {
		lvDev = (CornerListView) findViewById(R.id.lv_scene_action);
		lvAction = (CornerListView) findViewById(R.id.lv_scene_);
		etTime = (EditText) findViewById(R.id.et_time_jiange);
		btnAction = (Button) findViewById(R.id.btn_action);
		ll = (LinearLayout) findViewById(R.id.ll_action);
		btnBack = (Button) findViewById(R.id.btn_action_back);
		btnSafeAction = (Button) findViewById(R.id.btn_safe_action);

		// The seek bar and its label stay hidden until a dimmer (type 11 or 64) is picked in
		// onItemClick.
		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		textView1 = (TextView) findViewById(R.id.textView1);
		seekBar1.setProgress(progressSeekBar);
		textView1.setText("调光值:" + progressSeekBar);
		seekBar1.setVisibility(View.GONE);
		textView1.setVisibility(View.GONE);

		btnSafeAction.setOnClickListener(this);
		findViewById(R.id.btn_action_del).setOnClickListener(this);
		findViewById(R.id.btn_action_add).setOnClickListener(this);
		findViewById(R.id.btn_action_del).setOnClickListener(this);
		findViewById(R.id.btn_scene_action_exit).setOnClickListener(this);
		findViewById(R.id.btn_action_del_all).setOnClickListener(this);
		findViewById(R.id.btn_insert_action).setOnClickListener(this);
		// Moving the bar to 0 turns the choice to off, and any other value turns it to on, so the
		// button image follows the level.
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressSeekBar = seekBar.getProgress();
				textView1.setText("调光值:" + progressSeekBar);
				if (progressSeekBar == 0) {
					isOpen = false;
					btnAction.setBackgroundResource(R.drawable.d8_10_1);
				} else {
					isOpen = true;
					btnAction.setBackgroundResource(R.drawable.d8_10);
				}
			}
		});

		// 这里设置默认间隔为0秒
		etTime.setText("0");

		btnAction.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		lvDev.setOnItemClickListener(this);
		lvAction.setOnItemClickListener(this);
		// Shown while a device confirms a new action; it cannot be cancelled, and the timeout task
		// or the success handler dismisses it.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		pd.setMessage("正在添加动作，请稍后……");
		pd.setCancelable(false);// 设置是否可以通过点击Back键取消
	}

	private void init() {
		// info identifies the scene. It is also the prefix of every A3 and A4 payload sent for it.
		info = getIntent().getStringExtra("info");
		List<SceneBean> sbs = app.getDb().getListSceneByAction(info);
		// When no scene matches, the activity closes without registering the receiver, and
		// onDestroy checks scene before unregistering.
		if (sbs.size() > 0) {
			scene = sbs.get(0);
			// Unlike this query, getSceneMaxTime counts rows whatever their is_scene value.
			actions = app.getDb().getSceneDevice(
					"select * from scene_list where scene_id="
							+ scene.getScene_id()
							+ " and is_scene=0 "
							+ "and is_come=0 order by scene_time");// 这个语句（全部，顺序排序）
			// 获取该场景的最大的间隔值
			maxTime = getSceneMaxTime(scene);
			// Fills list before it is handed to the device adapter below.
			getDevAndJd();
			sa = new SceneActionAdaper(SceneActionActivity.this, actions,
					false);
			lvAction.setAdapter(sa);
			// A transparent selector; the selection is shown by the row view itself instead.
			lvAction.setSelector(new ColorDrawable(0));
			sd = new SceneDevAdaper(SceneActionActivity.this, app);
			sd.setList(list);
			lvDev.setAdapter(sd);
			lvDev.setSelector(new ColorDrawable(0));
			// 注册广播接收器--用来接收场景动作确认信息
			IntentFilter intentFilter = new IntentFilter();
			// Replies from devices come as broadcasts with this action and are checked by
			// SceneMsgReceiver.
			intentFilter.addAction("com.galdaro.ComMessagePush.action");
			this.registerReceiver(SceneMsgReceiver, intentFilter);
		} else {
			Toast.makeText(SceneActionActivity.this, "请删除该场景重新添加", Toast.LENGTH_SHORT)
					.show();
			SceneActionActivity.this.finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A touch on the window background hides the soft keyboard opened for the interval field.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 隐藏虚拟键盘
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	public void onClick(View v) {
		// Each click first posts message 338 to the main screen's updatahandler, whatever the
		// button.
		app.getMain().updatahandler
				.sendEmptyMessage(338);

		switch (v.getId()) {

		case R.id.btn_scene_action_exit:
			SceneActionActivity.this.finish();
			break;
		case R.id.btn_action:
			if (isOpen) {
				isOpen = false;
				btnAction.setBackgroundResource(R.drawable.d8_10_1);
				return;
			} else {
				btnAction.setBackgroundResource(R.drawable.d8_10);
				isOpen = true;
			}
			break;
		case R.id.btn_safe_action:
			// The state is read from the button text, so the comparison needs the exact padded
			// label. The arm label switches to off and shows the disarm label.
			if ("    布防     ".equals(btnSafeAction.getText())) {
				isOpen = false;
				btnSafeAction.setText("    撤防     ");
				return;
			} else {
				isOpen = true;
				btnSafeAction.setText("    布防     ");
			}
			break;
		// Leaves the JD action view: the full device and JD list is restored, the controls row is
		// shown and the back button is hidden.
		case R.id.btn_action_back:
			falg = 2;// 更改标记位
			index = -1;
			sd.setList(list);
			sd.notifyDataSetChanged();
			// 0 is View.VISIBLE.
			ll.setVisibility(0);
			btnBack.setVisibility(View.GONE);
			break;
		case R.id.btn_action_add:// 添加动作
			// the_select must be the device being added, because the receiver compares its com
			// value with the reply.
			the_select = selectDevice;
			try {
				addAction(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_insert_action:// 插入动作
			// An insert needs a selected action: its hex scene_time becomes the base time. For
			// example, "0A" (10) with an interval of 5 gives the new action time 15.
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
			// Deleting one action needs one selected in lvAction; delAllAction asks for
			// confirmation first.
			the_select = selectDevice_action;
			if (action == -1) {
				ShowMsg.show(app, R.string.select_rignt_dev);
				return;
			}
			delAllAction(false);
			break;
		case R.id.btn_action_del_all:
			delAllAction(true);
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A click in the action list records the row and makes the device run a query; the reply
		// reaches SceneMsgReceiver, which shows a toast when no add is pending.
		if (parent.getId() == R.id.lv_scene_) {
			if (actionView != null)
				actionView.setBackgroundDrawable(null);
			actionView = view;
			action = position;
			delSceneListDevice = actions.get(action);
			// JD actions (isJD 1) resolve their device and address through DevUtil. Other actions
			// use the device id directly, and type 3 devices get no query.
			if (delSceneListDevice.getIsJD() == 1) {
				String address = DevUtil.reStr(delSceneListDevice.getDevice_id(), app);
				selectDevice_action = app.getDb().getDeviceByID(DevUtil.reStr_id(delSceneListDevice.getDevice_id(), app));
				if (selectDevice_action != null) {
					app.getCtrlZigBee().sendOther(selectDevice_action.getThinId(), 
							address, "85",
							"13", "01");
				}
			} else {
				selectDevice_action = app.getDb().getDeviceByID(
						delSceneListDevice.getDevice_id());
				if (selectDevice_action != null) {
					if (selectDevice_action.getDevType_Int() != 3) {
						app.getCtrlZigBee().sendOther(
								selectDevice_action.getThinId(),
								selectDevice_action.getDeviceAdress(),
								"A8",
								selectDevice_action.getDevice_com(),
								scene.getSceneInfo());
					}
				}
			}
			// Replies to the query above are matched against this device.
			the_select = selectDevice_action;

		} else if (parent.getId() == R.id.lv_scene_action) {
			if (indexView != null)
				indexView.setBackgroundDrawable(null);
			indexView = view;
			index = position;
			indexView.setId(index);
			indexView.setSelected(true);
			Object o;
			// While JD actions are shown (falg 0 or 1), positions refer to listJdAction, not list.
			if (falg == 1 || falg == 0) {
				o = listJdAction.get(position);
			} else {
				o = list.get(position);
			}

			// A JD opens its actions in place of the list. The selection is cleared, so the next
			// click must pick one ActionBean, and the interval defaults to 1 second.
			if (o instanceof JDBean) {
				if (indexView != null)
					indexView.setBackgroundDrawable(null);
				index = -1;
				listJdAction.clear();
				etTime.setText("1");// 设置间隔值等于1秒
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
			} else if (o instanceof DeviceBean) {
				DeviceBean dBean = (DeviceBean) o;
				// The chosen type decides the controls: dimmers show the level bar, types 3 and 51
				// swap in the arm/disarm button, and others show the on/off button.
				switch (dBean.getDevType_Int()) {
				case 11:
				case 64:
					seekBar1.setVisibility(View.VISIBLE);
					textView1.setVisibility(View.VISIBLE);
					break;
				case 3:
				case 51:
					btnAction.setVisibility(View.GONE);
					btnSafeAction.setVisibility(View.VISIBLE);
					if (isOpen) {
						btnSafeAction.setText("    布防     ");
					} else {
						btnSafeAction.setText("    撤防     ");
					}
					break;
				default:
					btnAction.setVisibility(View.VISIBLE);
					btnSafeAction.setVisibility(View.GONE);
					seekBar1.setVisibility(View.GONE);
					textView1.setVisibility(View.GONE);
					if (isOpen) {
						btnAction.setBackgroundResource(R.drawable.d8_10);
					} else {
						btnAction.setBackgroundResource(R.drawable.d8_10_1);
					}
				}
				selectDevice = (DeviceBean) o;
				falg = 2;
			} else {
				falg = 1;
			}

		}
	}

	/**
	 * 添加一个动作
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private void addAction(boolean isInsert) throws Exception {
		// Needs an item selected in lvDev. An interval that is empty or not a number makes
		// parseInt throw, and onClick's catch absorbs it.
		if (index == -1) {
			ShowMsg.show(app, R.string.select_left_dev);
			return;
		} else {
			IsInsert = isInsert;
			sld = new SceneListDevice();
			sld.setScene_id(scene.getScene_id());
			sld.setAddTime(System.currentTimeMillis());
			// time() may raise maxTime, so the old value is kept for the paths that abort after
			// that call.
			int bakMaxTime = maxTime;
			// 获取用户设置的间隔时间，设置到执行动作的时间
			String time = etTime.getText().toString();
			lastTime = Integer.parseInt(time);
			// 设置添加时间
			String str = time(time, isInsert);
			// null means the resulting time exceeds 255 seconds; maxTime is unchanged in that
			// case.
			if (str == null) {
				ShowMsg.show(app, R.string.xiaoyu);
				return;
			}
			sld.setScene_time(str);

			// JD actions are saved at once through scenehandler, with no device confirmation.
			if (falg == 1) {
				if (index > listJdAction.size()) {
					maxTime = bakMaxTime;
					if (indexView != null)
						indexView.setBackgroundDrawable(null);
					index = -1;
					return;
				}
				ActionBean ab = (ActionBean) listJdAction.get(index);
				sld.setDevice_id(ab.getJd_id());
				sld.setIsJD(1);// 经典动作标记位值
				sld.setAction(ab.getOrder());
				sld.setActionName(ab.getOrderName());
				if(mjd != null){
					sld.setDeviceName(mjd.getJdName());
				}

				addState = AddState.ADD_SUCCESS;
				scenehandler.sendEmptyMessage(addState.ordinal());
			} else if (falg == 2) {
				if (index > list.size()) {
					maxTime = bakMaxTime;
					if (indexView != null)
						indexView.setBackgroundDrawable(null);
					index = -1;
					return;
				}
				DeviceBean dev = (DeviceBean) list.get(index);
				// A device may appear only once as a plain action (isJD 0). Devices of type 3 or
				// 51 are stored with isJD 2, so this check lets them repeat.
				if (isOn(dev.getDevice_id())) {
					ShowMsg.show(app, R.string.dev_has);
					if (indexView != null)
						indexView.setBackgroundDrawable(null);
					maxTime = bakMaxTime;
					index = -1;
					return;
				}

				sld.setDevice_id(dev.getDevice_id());
				sld.setDeviceName(dev.getDeviceName());
				int typeInt = dev.getDevType_Int();
				if (typeInt == 3 || typeInt == 51) {
					sld.setIsJD(2);
				} else {
					sld.setIsJD(0);
				}
				sld.setAdress(dev.getDeviceAdress());
				sld.setType(dev.getDevType_Int());
				sld.setCom(dev.getDeviceNum());
				// 这里针对双路开关来进行处理
				if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
					if (dev.getDeviceNum().equals("02")) {
						if (isOpen) {
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "03" + sld.getScene_time() + "01" );
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "04" + sld.getScene_time() + "00");
						} else {
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "04" + sld.getScene_time() + "01");
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "03" + sld.getScene_time() + "00");
						}
					}
					if (dev.getDeviceNum().equals("01")) {
						if (isOpen) {
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "01" + sld.getScene_time() + "01" );
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "02" + sld.getScene_time() + "00");
						} else {
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "02" + sld.getScene_time() + "01");
							app.getCtrlZigBee().sendOther(dev.getThinId(),
									dev.getDeviceAdress(),
									"A3",
									dev.getDevice_com(),
									info + "01" + sld.getScene_time() + "00");
						}
					}
				}

				sld.setActionName(dev.getDeviceName());

				// Action codes: dimmers on use "86", other devices on use "01", and off is "00".
				if (isOpen) {
					// 如果为调光器
					if (dev.getDevType_Int() == 11
							|| dev.getDevType_Int() == 64) {
						sld.setAction("86");// 亮
					} else {
						sld.setAction("01");// 开
					}
				} else {
					sld.setAction("00");// 关
				}

				// Payload example: info "12AB", com "01", time "0f" and action "01" give
				// "12AB010f01".
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), "A3",
						dev.getDevice_com(),
						info + sld.getCom() + sld.getScene_time() + sld.getAction());
				// Types 3 and 51 are saved at once. The others send the A8 query with the scene
				// info and wait for the receiver to confirm it.
				if (typeInt == 3 || typeInt == 51) {
					addState = AddState.ADD_SUCCESS;
					scenehandler.sendEmptyMessage(addState.ordinal());
				} else {
					app.getCtrlZigBee().sendOther(dev.getThinId(),
							dev.getDeviceAdress(),
							"A8",
							dev.getDevice_com(),
							scene.getSceneInfo());
					pd.show();
					// Any earlier timeout is cancelled, so only one task can post ADD_TIME_OUT.
					// ADD_INIT marks the add as awaiting a reply.
					if (timerTask != null) {
						timerTask.cancel();
						timerTask = null;
					}
					addState = AddState.ADD_INIT;
					// Runs on the Timer thread after 10 000 ms; scenehandler carries the timeout
					// back to the UI thread.
					timerTask = new TimerTask() {
						@Override
						public void run() {
							addState = AddState.ADD_TIME_OUT;
							scenehandler.sendEmptyMessage(addState.ordinal());
							pd.dismiss();
						}
					};
					Timer timer = new Timer();
					timer.schedule(timerTask, SECENE_TIMEOUT);
				}
			}

			// Reached after a successful send or an immediate save; index is also reset when falg
			// matches neither branch, such as the initial 3.
			index = -1;
		}
	}

	/**
	 * 判断设备是否已在动作列表中
	 * 
	 * @param devId
	 * @return
	 */
	private boolean isOn(int devId) {
		// Only plain device actions (isJD 0) count; JD and arm/disarm rows are ignored.
		for (SceneListDevice sld : actions) {
			if (sld.getIsJD() == 0 && sld.getDevice_id() == devId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除一个动作
	 */
	@SuppressWarnings("deprecation")
	private void delAction() {
		// For plain device actions, the thin id and address come from the app's device list; if
		// several match, the last one wins.
		SceneListDevice sld = actions.get(action);
		int thin_id = -1;
		String dev_address = "";
		if (sld.getIsJD() == 0) {

			for (DeviceBean dev : app.getListDevs()) {
				if (sld.getDevice_id() == dev.getDevice_id()) {
					thin_id = dev.getThinId();
					dev_address = dev.getDeviceAdress();
				}
			}
			// An empty address means no device matched. Only the main screen is told, and the
			// database row is still deleted below.
			if (dev_address.equals("")) {
				Message msg = new Message();
				msg.what = 335;
				msg.obj = "删除场景失败，没有找到该设备的地址！";
				app.getMain().updatahandler.sendMessage(msg);
			} else {
				// Two-way switches remove both sub-channels they were programmed with, 01/02 or
				// 03/04, matching the pairs sent in addAction.
				if (sld.getType() == 2 || sld.getType() == 66) {
					// 删除的场景为双路开关场景
					if (sld.getCom().equals("01")) {
						// 删除A4种情景模式序号的场景
						app.getCtrlZigBee().sendOther(thin_id, dev_address,
								"A4", "00",
								info + "01");
						app.getCtrlZigBee().sendOther(thin_id, dev_address,
								"A4", "00",
								info + "02");
					} else {
						// 删除A4种情景模式序号的场景
						app.getCtrlZigBee().sendOther(thin_id, dev_address,
								"A4", "00",
								info + "03");
						app.getCtrlZigBee().sendOther(thin_id, dev_address,
								"A4", "00",
								info + "04");
					}
				} else {
					// 删除A4种情景模式序号的场景
					app.getCtrlZigBee().sendOther(thin_id, dev_address,
							"A4", "00",
							info + sld.getCom());
				}
			}
		}
		// With a row id, the row is deleted by key. Otherwise it is matched by is_jd, device,
		// scene, is_scene and add_time, which is why addAction stamps add_time.
		if (actions.get(action).getSceneListDevice_id() != 0) {
			app.getDb().execSql(
					"delete from scene_list where scene_list_id="
							+ actions.get(action).getSceneListDevice_id(), null);
		} else {
			app.getDb().execSql(
					"delete from scene_list where is_jd="
							+ actions.get(action).getIsJD()// 这个是动作标签
							+ " and device_id="
							+ actions.get(action).getDevice_id()// 这个是设备ID----动作对应
							+ " and scene_id="
							+ scene.getScene_id()// 这个是场景的ID
							+ " and is_scene=0"
							+ " and add_time="
							+ actions.get(action).getAddTime(), null);
		}
		// The adapter shares this list, so removing from it and notifying updates lvAction.
		actions.remove(action);
		action = -1;
		sa.notifyDataSetChanged();
	}

	/**
	 * 删除当前场景的所有动作
	 * 
	 * 
	 * @param falg
	 *            选择是删除一个动作还是删除当前场景的动作
	 */
	@SuppressWarnings("deprecation")
	private void delAllAction(final boolean falg) {
		// The falg parameter shadows the field: true clears the whole scene, and false deletes the
		// selected action.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setTitle("删除现有动作");
		builder.setMessage("确定删除吗?");
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (falg) {
							// Clearing everything sends a6 with the scene info to address "ffff"
							// and deletes every is_scene 0 row of the scene.
							app.getCtrlZigBee().sendOther(
									-1,
									"ffff",
									"a6",
									"00",
									scene.getSceneInfo());
							app.getDb()
									.execSql(
											"delete from scene_list where is_scene='0' and scene_id="
													+ scene.getScene_id(), null);
							actions.clear();
							action = -1;
							sa.notifyDataSetChanged();
						} else {
							delAction();
						}
						// Recomputed after either kind of delete, so the next add starts from the
						// remaining rows.
						maxTime = getSceneMaxTime(scene);
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();

	}

	/**
	 * 给SceneDevAdaper设置数据list,适配器UI显示
	 * 
	 * @return
	 */
	private List<Object> getDevAndJd() {
		// Only devices of types 1, 2, 3, 7, 11, 51, 64, 65 and 66 are listed. The result is also
		// stored in the list field.
		list = new ArrayList<Object>();
		// 设置设备
		devs = app.getListDevs();
		for (DeviceBean dev : devs) {
			int type = dev.getDevType_Int();
			if (type == 1 || type == 2 || type == 7 || type == 11 || type == 3
					|| type == 64 || type == 65 || type == 66 || type == 51) {
				list.add(dev);
			}
		}
		// 设置经典动作，数安动作
		jds = app.getListJds();
		for (JDBean jd : jds) {
			list.add(jd);
		}
		return list;
	}

	/**
	 * 计算动作的执行时间（十六进制），并更新最大间隔值。
	 * 
	 * @return
	 */
	private String time(String time, boolean isInsert) {
		// The new time is the base plus the interval: maxTime when appending, or insertTime when
		// inserting. For example, maxTime 20 with an interval of 5 gives 25, written "19" in hex,
		// and maxTime becomes 25.
		int curTime;
		if (isInsert) {
			curTime = insertTime;
		} else {
			curTime = maxTime;
		}
		String str;
		if (time == null || "".equals(time)) {
			str = StringUtil.to16(curTime);
			// Single hex digits are padded, so 9 becomes "09".
			if (str.length() < 2) {
				str = "0" + str;
			}
		} else {
			int count = curTime + Integer.parseInt(time);
			str = StringUtil.to16(count);
			if (str.length() < 2) {
				str = "0" + str;
			} else {
				// Any count above 255 has at least three hex digits, so this check sees every
				// value that does not fit in one byte.
				if (count > 255) {
					ShowMsg.show(app, R.string.dayu);
					return null;
				}
			}
			// maxTime never drops. An insert at 15 leaves a maxTime of 25 as it is.
			if (maxTime > count) {
				count = maxTime;
			}
			maxTime = count;
		}
		return str;
	}

	/**
	 * 获取场景的最大的间隔值
	 */
	private int getSceneMaxTime(SceneBean scene) {
		// 筛选出是情景模式的时间间隔最大值得结果
		String sql = "select * from scene_list where is_Come=0 and scene_id="
				+ scene.getScene_id();
		// Returns 0 for a scene with no rows. Rows with an empty time are skipped, times are
		// parsed as hex, and the result is capped at 255.
		List<SceneListDevice> sldList = app.getDb().getSceneDevice(sql);
		int time = 0;
		if (sldList.size() > 0) {
			for (SceneListDevice sld : sldList) {
				if (sld.getScene_time() == null
						|| "".equals(sld.getScene_time())) {
					continue;
				}
				int sceneTime = Integer.parseInt(sld.getScene_time(), 16);
				if (sceneTime > time) {
					time = sceneTime;
				}
			}
			if (time > 255) {
				time = 255;
			}
		}
		return time;
	}

	/**
	 * 场景动作确认信息的广播接收器
	 */
	private BroadcastReceiver SceneMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies starting with either prefix carry the device byte at characters 14 to 16 and
			// the scene info at 16 to 20.
			String message = intent.getStringExtra("message");
			if (message == null || message.equals("SceneNotExist")) {
				return;
			}
			if (message.startsWith("rxDatab05013a8")
					|| message.startsWith("rxDatab0501ba8")) {
				sa.notifyDataSetChanged();
				String devcieID = message.substring(14, 16);
				String SceneInfo = message.substring(16, 20);
				if (scene.getSceneInfo().equals(SceneInfo)) {
					// The expected device byte is the selected device's com value plus 128, in
					// hex: com "01" gives 129, or "81". It is compared in lower case.
					String str_dev_com = StringUtil.byte2HexStr(new byte[] {(byte)(Integer.parseInt(the_select.getDevice_com(), 16)+128)},
							1);
					if (str_dev_com.toLowerCase().equals(devcieID)) {
						// The add completes only when one is pending (ADD_INIT with a live timer);
						// otherwise the reply only confirms an existing action.
						if(timerTask != null && addState == AddState.ADD_INIT){
							addState = AddState.ADD_SUCCESS;
							timerTask.cancel();
							timerTask = null;
							scenehandler.sendEmptyMessage(addState.ordinal());
						}else{
							Toast.makeText(app, "场景动作正常",Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	};

	private TimerTask timerTask;
	/**
	 * Milliseconds to wait for a device reply before ADD_TIME_OUT.
	 */
	private final int SECENE_TIMEOUT = 10 * 1000;

	/**
	 * Passed through Message.what as the ordinal and mapped back with values(). ADD_HOLD means no
	 * add is pending.
	 */
	private enum AddState {
		ADD_HOLD, ADD_INIT, ADD_SUCCESS, ADD_TIME_OUT, ADD_FAILURE;
	}

	private AddState addState = AddState.ADD_HOLD;
	/**
	 * Created with the activity on the main thread, so timer and receiver messages are handled on
	 * the UI thread.
	 */
	private Handler scenehandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			AddState local = AddState.values()[msg.what];
			switch (local) {
			case ADD_SUCCESS:
				if (sld == null) {
					System.out.println("sld==null");
				} else {
					System.out.println(sld.toString());
				}
				// Dimmer rows store the seek bar level as action_order. The in-memory action then
				// becomes "00" at level 0, or the level otherwise.
				if (sld.getType() == 11 || sld.getType() == 64) {
					app.getDb()
							.execSql(
									"insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,com_id,is_scene,device_adress,dev_type,add_time,is_come)values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] {
											sld.getDevice_id(),
											String.valueOf(progressSeekBar),
											sld.getScene_id(),
											sld.getScene_time(),
											sld.getIsJD(),
											sld.getActionName(),
											sld.getDeviceName(),
											sld.getCom(),
											0, // 为0
											sld.getAdress(),
											sld.getType(),
											sld.getAddTime(), 0 });
					if (progressSeekBar == 0) {
						sld.setAction("00");
					} else {
						sld.setAction(String.valueOf(progressSeekBar));
					}
				} else {
					app.getDb()
							.execSql(
									"insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,com_id,is_scene,device_adress,dev_type,add_time,is_come)values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] { sld.getDevice_id(),
											sld.getAction(), sld.getScene_id(),
											sld.getScene_time(),
											sld.getIsJD(), sld.getActionName(),
											sld.getDeviceName(), sld.getCom(),
											0, // 为0
											sld.getAdress(), sld.getType(),
											sld.getAddTime(), 0 });
				}
				// After an insert, the list is reloaded in scene_time order so the new row sits in
				// its time slot.
				actions.add(sld);
				if (IsInsert) {
					actions.clear();
					actions.addAll(app.getDb().getSceneDevice(
							"select * from scene_list where scene_id="
									+ scene.getScene_id() + " and is_scene=0 "
									+ "and is_come=0 order by scene_time ASC"));// 这个（全部，顺序排序）
				}

				sa.setData(actions);
				if (indexView != null)
					indexView.setBackgroundDrawable(null);
				pd.dismiss();
				Toast.makeText(app, "添加动作成功", Toast.LENGTH_SHORT).show();
				break;
			case ADD_TIME_OUT:
				// The row was not saved, so maxTime, raised by time(), is recomputed from the
				// database.
				maxTime = getSceneMaxTime(scene);
				lastTime = 0;
				Toast.makeText(app, "添加动作超时", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Every message ends the pending add and cancels any timer still scheduled.
			addState = AddState.ADD_HOLD;
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		}

	};

	@Override
	protected void onDestroy() {
		// init registers the receiver only when it found the scene.
		if (scene != null)
			unregisterReceiver(SceneMsgReceiver);
		super.onDestroy();
	}
}
