/*
 * Adds or edits one scene: its name, start and stop times, repeat days and timer switch, saved to
 * the database with its AlarmService alarms re-armed. onCreate reads the optional "scene" extra,
 * and showScene fills the form from it. The hour and minute wheels pass each reading through a
 * Handler into whichever time field last had focus. save() validates the form, then inserts or
 * updates the scene and schedules an alarm keyed by the scene info for the start and by info + "&"
 * for the stop. A new scene learns its id only after the insert reloads App's scene list, and the
 * action screen needs that id, so it opens only after a save.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.NumericWheelAdapter;
import com.galdaro.gateway.view.OnWheelChangedListener;
import com.galdaro.gateway.view.OnWheelScrollListener;
import com.galdaro.gateway.view.WheelView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 添加/编辑场景：名称和定时（开启时间、关闭时间、重复日期、定时开关）。不带 extra "scene" 时新建，
 * 带 SceneBean 时编辑该场景。保存后按定时设置 AlarmService 闹钟（场景信息为开启，信息+"&" 为关闭，
 * 与 MainActivity.initAlarm 相同）；“场景动作”打开 SceneActionActivity（extra "info"）。
 */
public class SceneAddActivity extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {

	/** 重复日期的选项，周一到周日；保存的文字如 "周一,周三"，DateUtil.getInts 解析 */
	static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	/** Calendar.DAY_OF_WEEK of each WEEK entry */
	private static final int[] WEEK_DAYS = { Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
			Calendar.SUNDAY };
	/**
	 * EVERY_DAY and TODAY are the stored repeat texts for all seven days and for no day.
	 * chooseRepeat produces them, and save hands repeat unchanged to AlarmService.
	 */
	static final String EVERY_DAY = "每天";
	static final String TODAY = "当天";

	/** 选择重复日期后的回调 */
	interface RepeatListener {
		void onRepeat(String repeat);
	}

	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private InputMethodManager imm;

	private EditText etName, etComeTime, etOutTime;
	private CheckBox cbAlarm;
	private TextView tvRepeat;

	/** null while adding a new scene */
	private SceneBean scene;
	/**
	 * Times hold the value returned by DateUtil.getTimes. Any value of 0 or below means that end
	 * has no time and gets no alarm.
	 */
	private long comeTime = 0, outTime = 0;
	private String repeat = EVERY_DAY;
	/** 1 开启时间, 2 关闭时间：滚轮修改的那一个 */
	private int foucs = 0;
	/**
	 * h and m hold the last wheel reading, carried from the wheel callback to handler.
	 */
	private int h, m;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		if ("blue".equals(themeID)) {
			setTheme(R.style.mystyleBlue);
		} else {
			setTheme(R.style.mystyle);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if ("blue".equals(themeID)) {
			setContentView(R.layout.scene_add_blue);
		} else {
			setContentView(R.layout.scene_add);
		}
		app = (App) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// When the extra is absent this is null, and that null selects add mode in showScene,
		// onClick and save.
		scene = (SceneBean) getIntent().getSerializableExtra("scene");
		// initView must run first because initWheel's callback and showScene both write to the
		// views it looks up.
		initView();
		initWheel();
		showScene();
	}

	private void initView() {
		etName = (EditText) findViewById(R.id.et_scene_name);
		etComeTime = (EditText) findViewById(R.id.et_come_time);
		etOutTime = (EditText) findViewById(R.id.et_out_time);
		cbAlarm = (CheckBox) findViewById(R.id.scene_ck_alarm_enable1);
		tvRepeat = (TextView) findViewById(R.id.tv_scene_repeat);
		// The times are set with the wheels only.
		etComeTime.setInputType(InputType.TYPE_NULL);
		etOutTime.setInputType(InputType.TYPE_NULL);
		etComeTime.setOnFocusChangeListener(this);
		etOutTime.setOnFocusChangeListener(this);
		View.OnLongClickListener clear = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press clears the time: no alarm for that end of the scene.
				if (v.getId() == R.id.et_come_time) {
					comeTime = 0;
					etComeTime.setText("");
				} else {
					outTime = 0;
					etOutTime.setText("");
				}
				return true;
			}
		};
		etComeTime.setOnLongClickListener(clear);
		etOutTime.setOnLongClickListener(clear);
		tvRepeat.setOnClickListener(this);
		findViewById(R.id.ib_edit_scene).setOnClickListener(this);
		findViewById(R.id.ib_canel).setOnClickListener(this);
		findViewById(R.id.btn_come_acton).setOnClickListener(this);
	}

	private void initWheel() {
		initTimeWheels(this, R.id.hour, R.id.mins, new TimeListener() {
			@Override
			public void onTime(int hour, int minute) {
				h = hour;
				m = minute;
				// The reading is applied through the handler. If neither time field has focus yet
				// (foucs is 0), the reading is dropped.
				handler.sendEmptyMessage(0);
			}
		});
	}

	/** 把滚轮的时间写入选中的时间框 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (foucs == 1) {
				// DateUtil.getTimes turns the hour and minute into the stored time value, and
				// DateUtil.getDate formats that value back for display.
				comeTime = DateUtil.getTimes(h, m);
				etComeTime.setText(DateUtil.getDate(comeTime));
			} else if (foucs == 2) {
				outTime = DateUtil.getTimes(h, m);
				etOutTime.setText(DateUtil.getDate(outTime));
			}
		}
	};

	private void showScene() {
		// A new scene starts with the timer off and the repeat shown as 每天.
		if (scene == null) {
			cbAlarm.setChecked(false);
			tvRepeat.setText(repeat);
			return;
		}
		// The list beans carry the alarm flag; reload in case the extra is older than the table.
		for (SceneBean sb : app.getDb().getListScene()) {
			if (sb.getScene_id() == scene.getScene_id()) {
				scene = sb;
				break;
			}
		}
		etName.setText(scene.getSceneName());
		comeTime = scene.getComeTime();
		outTime = scene.getOutTime();
		// A time of 0 leaves its field empty, the same state a long press produces.
		if (comeTime > 0) {
			etComeTime.setText(DateUtil.getDate(comeTime));
		}
		if (outTime > 0) {
			etOutTime.setText(DateUtil.getDate(outTime));
		}
		// A null or empty dates column falls back to 每天.
		if (scene.getDates() != null && !"".equals(scene.getDates())) {
			repeat = scene.getDates();
		}
		tvRepeat.setText(repeat);
		cbAlarm.setChecked(scene.getAlarmEnable());
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus changes nothing, so foucs keeps naming the last focused time field until
		// the other one gains focus.
		if (!hasFocus) {
			return;
		}
		switch (v.getId()) {
		case R.id.et_come_time:
			foucs = 1;
			break;
		case R.id.et_out_time:
			foucs = 2;
			break;
		default:
			foucs = 0;
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && app.getMain() != null) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (app.getMain() != null) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		switch (v.getId()) {
		case R.id.tv_scene_repeat:
			// The dialog starts from the current repeat text. It writes a new value back only when
			// 确定 is pressed.
			chooseRepeat(this, repeat, new RepeatListener() {
				@Override
				public void onRepeat(String r) {
					repeat = r;
					tvRepeat.setText(repeat);
				}
			});
			break;
		case R.id.ib_edit_scene:
			// save() shows its own message on every failure, so only success is announced here.
			if (save()) {
				ShowMsg.show(app, R.string.set_ok);
			}
			break;
		case R.id.btn_come_acton:
			// SceneActionActivity needs the scene in the table, so a new scene is saved first.
			if (scene == null && !save()) {
				return;
			}
			Intent i = new Intent(this, SceneActionActivity.class);
			i.putExtra("info", scene.getSceneInfo());
			startActivity(i);
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
			break;
		case R.id.ib_canel:
		default:
			finish();
			break;
		}
	}

	/**
	 * Adds or updates the scene and re-arms its alarms. Returns false (with a toast) when the
	 * input is not valid.
	 */
	private boolean save() {
		String name = etName.getText().toString().trim();
		if ("".equals(name)) {
			ShowMsg.show(app, R.string.name_null);
			return false;
		}
		// Names must be unique, compared exactly after trimming. The scene being edited is
		// excluded by its id, so saving it under its own name passes.
		for (SceneBean sb : app.getDb().getListScene()) {
			if (sb.getSceneName() != null && sb.getSceneName().equals(name)
					&& (scene == null || sb.getScene_id() != scene.getScene_id())) {
				ShowMsg.show(app, R.string.scene_has);
				return false;
			}
		}
		boolean alarm = cbAlarm.isChecked();
		// With the timer on, at least one of the two times is required. With the timer off, the
		// times are stored but no alarm is set.
		if (alarm && comeTime <= 0 && outTime <= 0) {
			Toast.makeText(this, "请设置开启或关闭的时间", Toast.LENGTH_SHORT).show();
			return false;
		}
		AlarmService as = new AlarmService();
		if (scene == null) {
			SceneBean sb = new SceneBean();
			sb.setSceneName(name);
			sb.setSceneInfo(proScene());
			sb.setComeTime(comeTime);
			sb.setOutTime(outTime);
			sb.setDates(repeat);
			sb.setAlarmEnable(alarm ? 1 : 0);
			app.getDb().addScene(sb);
			// addScene reloads App's scene list; the new row carries the id.
			for (SceneBean added : app.getListScenes()) {
				if (added.getSceneInfo() != null && added.getSceneInfo().equals(sb.getSceneInfo())) {
					scene = added;
				}
			}
			if (scene == null) {
				ShowMsg.show(app, R.string.save_fail);
				return false;
			}
			// A new scene is marked "ready" in App's scene-state map, keyed by its id as text. A
			// null map is replaced with a new one first.
			HashMap<String, String> states = app.getSceneState();
			if (states == null) {
				states = new HashMap<String, String>();
			}
			states.put(scene.getScene_id() + "", "ready");
			app.setSceneState(states);
		} else {
			// The old alarms are cancelled before the fields change, because cancelAlarm reads the
			// info and dates from the bean. For example, changing the repeat from 周一 to 每天 first
			// cancels the alarms armed for 周一.
			cancelAlarm(as, scene);
			scene.setSceneName(name);
			scene.setComeTime(comeTime);
			scene.setOutTime(outTime);
			scene.setDates(repeat);
			scene.setAlarmEnable(alarm ? 1 : 0);
			app.getDb().updateScene(scene);
		}
		// Each time above zero gets an alarm with the repeat text, and the stop alarm's info
		// carries a trailing "&". An edited scene whose timer is now off only went through the
		// cancel above, so it is left with no alarms.
		if (alarm) {
			if (comeTime > 0) {
				as.enabledAlarm(comeTime, repeat, this, true, scene.getSceneInfo());
			}
			if (outTime > 0) {
				as.enabledAlarm(outTime, repeat, this, true, scene.getSceneInfo() + "&");
			}
		}
		// Scene lists refresh on a push message.
		Intent pushIntent = new Intent("com.galdaro.ComMessagePush.action");
		pushIntent.putExtra("message", "");
		app.sendBroadcast(pushIntent);
		return true;
	}

	/** 取消该场景原有的开启、关闭闹钟（原重复日期以及每天） */
	private void cancelAlarm(AlarmService as, SceneBean sb) {
		String info = sb.getSceneInfo();
		String dates = sb.getDates();
		// 每天 is cancelled in every case, whatever dates the bean holds, so alarms that were armed
		// under either text are removed.
		if (dates != null && !"".equals(dates)) {
			as.cancelAlarm(this, dates, info);
			as.cancelAlarm(this, dates, info + "&");
		}
		as.cancelAlarm(this, EVERY_DAY, info);
		as.cancelAlarm(this, EVERY_DAY, info + "&");
	}

	/**
	 * Same numbering as SceneLearnActivity: the id of the last scene plus 20 (100 + 20 with no
	 * scenes), as 4 hex characters. An info already in use moves on by 20.
	 */
	private String proScene() {
		List<SceneBean> sbs = app.getListScenes();
		int id = 100;
		if (sbs != null && sbs.size() > 0) {
			id = sbs.get(sbs.size() - 1).getScene_id();
		}
		// For example, if the last scene in the list has id 140, then 160 gives hex "a0". With no
		// scenes, 120 gives "78". The result passes through StringUtil.formatStr.
		String info = StringUtil.formatStr(Integer.toHexString(id + 20));
		// Each clash adds 20 and tries again. The loop ends only when no scene action uses the
		// info.
		while (app.getDb().getListSceneByAction(info).size() > 0) {
			id += 20;
			info = StringUtil.formatStr(Integer.toHexString(id + 20));
		}
		return info;
	}

	interface TimeListener {
		void onTime(int hour, int minute);
	}

	/** 时、分两个滚轮：选中项改变（不在滚动中）或滚动停下时报告时间 */
	static void initTimeWheels(Activity activity, int hourId, int minId, final TimeListener listener) {
		final WheelView hours = (WheelView) activity.findViewById(hourId);
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		hours.setLabel("时");
		hours.setCyclic(true);
		final WheelView mins = (WheelView) activity.findViewById(minId);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel("分");
		mins.setCyclic(true);
		// A one-element array lets both anonymous listeners share one mutable flag. Hours run 0 to
		// 23 and minutes 0 to 59, both cyclic, with minutes shown as two digits.
		final boolean[] scrolling = new boolean[1];

		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// While a wheel is scrolling, change events are ignored, and onScrollingFinished
				// reports the time once. A change without scrolling reports at once.
				if (!scrolling[0]) {
					listener.onTime(hours.getCurrentItem(), mins.getCurrentItem());
				}
			}
		};
		hours.addChangingListener(wheelListener);
		mins.addChangingListener(wheelListener);
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling[0] = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling[0] = false;
				listener.onTime(hours.getCurrentItem(), mins.getCurrentItem());
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
	}

	/**
	 * 重复日期对话框：勾选星期几；全选为 "每天"，都不选为 "当天"（只执行一次），否则为 "周一,周三" 这样的文字。
	 */
	static void chooseRepeat(Context context, String current, final RepeatListener listener) {
		// Presets the ticks from current. 每天 ticks all seven and 当天 or null ticks none. Any other
		// text goes through DateUtil.getInts, and each number found is matched against WEEK_DAYS
		// to get its position. For example, "周一,周三" ticks positions 0 and 2.
		final boolean[] checked = new boolean[WEEK.length];
		if (EVERY_DAY.equals(current)) {
			for (int i = 0; i < checked.length; i++) {
				checked[i] = true;
			}
		} else if (current != null && !TODAY.equals(current)) {
			for (int day : DateUtil.getInts(current)) {
				for (int i = 0; i < WEEK_DAYS.length; i++) {
					if (WEEK_DAYS[i] == day) {
						checked[i] = true;
					}
				}
			}
		}
		new AlertDialog.Builder(context).setTitle("重复日期（都不选为仅当天）")
				.setMultiChoiceItems(WEEK, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Ticks only change this array. 取消 never calls the listener, so current
						// stays as it was.
						checked[which] = isChecked;
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text follows WEEK order, whatever order the boxes were ticked in.
						// For example, 周五 and 周二 give "周二,周五". All seven give 每天 and none gives
						// 当天.
						StringBuilder sb = new StringBuilder();
						int count = 0;
						for (int i = 0; i < WEEK.length; i++) {
							if (checked[i]) {
								if (count > 0) {
									sb.append(",");
								}
								sb.append(WEEK[i]);
								count++;
							}
						}
						if (count == 0) {
							listener.onRepeat(TODAY);
						} else if (count == WEEK.length) {
							listener.onRepeat(EVERY_DAY);
						} else {
							listener.onRepeat(sb.toString());
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
