/*
 * Edits the linkage settings of one device passed as extra "dev": the enable switch, the enter and
 * exit actions, and a daily enable and disable timer. onCreate reloads the device from the
 * database, then initView, initWheel and showData fill the screen from the device row and its
 * ganged records. The enter and exit buttons go through chooseAction and ganged, which find or
 * insert the ganged record for the chosen state, send it to the device and open
 * GangedActionActivity. save sends the enable frames, replaces the alarms, writes the device and
 * ganged tables, updates the in-memory device list and broadcasts an empty push before closing.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;

import java.util.List;

/**
 * 开关、窗帘、人体感应、门磁等设备（类型 1,2,3,7,11,51,64,65,66）的联动设置，extra "dev"：
 * 进入/退出联动动作（GangedActionActivity，extra "gb"）、联动开关，以及按时间使能/禁止联动的定时
 * （使能时间、禁止时间、重复日期；MainActivity.initAlarm 与 TimerActivity 的 "设备id#"、"设备id##"）。
 */
public class GangedDevActivity extends Activity implements View.OnClickListener {

	private App app;
	private Sdcardrw file_data;
	private String themeID;
	/**
	 * The device being edited, replaced by its database copy when one exists.
	 */
	private DeviceBean dev;

	private CheckBox cb;
	private TextView tvComeTime, tvOutTime, tvRepeat;
	private View rowCome, rowOut;

	/**
	 * Times from DateUtil.getTimes; 0 means unset, and only both set together make a timer.
	 */
	private long comeTime = 0, outTime = 0;
	/**
	 * Repeat days for the alarms and the ganged rows; it stays EVERY_DAY unless a record or
	 * chooseRepeat supplies another.
	 */
	private String repeat = SceneAddActivity.EVERY_DAY;
	/** 1 使能时间, 2 禁止时间：滚轮修改的那一个 */
	private int foucs = 1;
	/**
	 * Last hour and minute reported by the wheels, read by handler.
	 */
	private int h, m;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the views pick up its
		// style; the same stored value also chooses the layout.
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
			setContentView(R.layout.ganged_dev_blue);
		} else {
			setContentView(R.layout.ganged_dev);
		}
		app = (App) getApplication();
		dev = (DeviceBean) getIntent().getSerializableExtra("dev");
		// finish does not end onCreate, so the return keeps the setup below from using a null
		// device.
		if (dev == null) {
			Toast.makeText(this, "你选择的设备不存在!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The extra may be older than the table (enable flags change from timers).
		DeviceBean stored = app.getDb().getDeviceByID(dev.getDevice_id());
		if (stored != null) {
			dev = stored;
		}
		initView();
		initWheel();
		showData();
	}

	private void initView() {
		cb = (CheckBox) findViewById(R.id.cb_gd);
		tvComeTime = (TextView) findViewById(R.id.tv_dev_come_time);
		tvOutTime = (TextView) findViewById(R.id.tv_dev_out_time);
		tvRepeat = (TextView) findViewById(R.id.tv_ganged_repeat);
		rowCome = findViewById(R.id.gd_tl_come);
		rowOut = findViewById(R.id.gd_tl_out);
		rowCome.setOnClickListener(this);
		rowOut.setOnClickListener(this);
		// One listener serves both rows; any id other than the come row clears the out time.
		View.OnLongClickListener clear = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press clears the time; without both times there is no timer.
				if (v.getId() == R.id.gd_tl_come) {
					comeTime = 0;
					tvComeTime.setText("");
				} else {
					outTime = 0;
					tvOutTime.setText("");
				}
				return true;
			}
		};
		rowCome.setOnLongClickListener(clear);
		rowOut.setOnLongClickListener(clear);
		tvRepeat.setOnClickListener(this);
		findViewById(R.id.ib_dev_come_action).setOnClickListener(this);
		findViewById(R.id.ib_dev_out_action).setOnClickListener(this);
		findViewById(R.id.ib_ganged_dev_sure).setOnClickListener(this);
		findViewById(R.id.ib_ganged_dev_cal).setOnClickListener(this);
		findViewById(R.id.btn_ganged_dev_exit).setOnClickListener(this);
		// Type 51 only gets door labels; its buttons still send "01" and "03" like every other
		// type.
		if (dev.getDevType_Int() == 51) {
			((Button) findViewById(R.id.ib_dev_come_action)).setText("开门联动");
			((Button) findViewById(R.id.ib_dev_out_action)).setText("关门联动");
		}
		// The enable time starts as the one the wheels change.
		selectRow(1);
	}

	private void initWheel() {
		// The wheel callback only stores the values and posts message 0, so the text views are
		// changed inside handler.
		SceneAddActivity.initTimeWheels(this, R.id.dev_hour, R.id.dev_mins, new SceneAddActivity.TimeListener() {
			@Override
			public void onTime(int hour, int minute) {
				h = hour;
				m = minute;
				handler.sendEmptyMessage(0);
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Example: with the out row selected, turning the wheels to 7:30 sets outTime to
			// DateUtil.getTimes(7, 30) and shows it in tvOutTime, leaving the come time untouched.
			if (foucs == 1) {
				comeTime = DateUtil.getTimes(h, m);
				tvComeTime.setText(DateUtil.getDate(comeTime));
			} else {
				outTime = DateUtil.getTimes(h, m);
				tvOutTime.setText(DateUtil.getDate(outTime));
			}
		}
	};

	private void selectRow(int row) {
		foucs = row;
		rowCome.setBackgroundColor(row == 1 ? Color.LTGRAY : Color.TRANSPARENT);
		rowOut.setBackgroundColor(row == 2 ? Color.LTGRAY : Color.TRANSPARENT);
	}

	/** 联动开关来自设备表；定时取自该设备的联动记录（各记录相同） */
	private void showData() {
		((TextView) findViewById(R.id.textView2)).setText(dev.getDeviceName());
		cb.setChecked(dev.getGangedEnableState());
		// The first record with both times set wins; records with a zero time are skipped, and an
		// empty repeat keeps the default.
		for (GangedBean gb : getGanged()) {
			if (gb.getComeTime() > 0 && gb.getOutTime() > 0) {
				comeTime = gb.getComeTime();
				outTime = gb.getOutTime();
				if (gb.getRepeatDate() != null && !"".equals(gb.getRepeatDate())) {
					repeat = gb.getRepeatDate();
				}
				break;
			}
		}
		// The times are shown only while the device's enable flag is set; otherwise they reset to
		// 0, so saving without new times turns the timer off.
		if (dev.isEnable() && comeTime > 0 && outTime > 0) {
			tvComeTime.setText(DateUtil.getDate(comeTime));
			tvOutTime.setText(DateUtil.getDate(outTime));
		} else {
			comeTime = 0;
			outTime = 0;
		}
		tvRepeat.setText(repeat);
	}

	private List<GangedBean> getGanged() {
		return app.getDb().getGanagedByDeviceId(
				"select * from ganged where device_id=" + dev.getDevice_id());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch released on the activity itself sends message 338, as each click does in
		// onClick.
		if (event.getAction() == MotionEvent.ACTION_UP && app.getMain() != null) {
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
		case R.id.gd_tl_come:
			selectRow(1);
			break;
		case R.id.gd_tl_out:
			selectRow(2);
			break;
		case R.id.tv_ganged_repeat:
			SceneAddActivity.chooseRepeat(this, repeat, new SceneAddActivity.RepeatListener() {
				@Override
				public void onRepeat(String r) {
					repeat = r;
					tvRepeat.setText(repeat);
				}
			});
			break;
		case R.id.ib_dev_come_action:// 联动进入状态
			chooseAction("01");
			break;
		case R.id.ib_dev_out_action:// 联动退出状态
			chooseAction("03");
			break;
		case R.id.ib_ganged_dev_sure:
			save();
			break;
		case R.id.ib_ganged_dev_cal:
		case R.id.btn_ganged_dev_exit:
		// Cancel, exit and any other id close the screen without saving.
		default:
			finish();
			break;
		}
	}

	private boolean isSecurity() {
		// Types 3 and 51 are the security devices here; every other type links on its channel key.
		return dev.getDevType_Int() == 3 || dev.getDevType_Int() == 51;
	}

	/**
	 * Security devices link separately in the armed ("04") and disarmed ("02") state, as
	 * GangedEditActivity does for type 3; switches and curtains use their channel key.
	 */
	private void chooseAction(final String behaviour) {
		if (isSecurity()) {
			new AlertDialog.Builder(this).setTitle("选择防区状态")
					.setItems(new String[] { getResources().getString(R.string.bufang),
							getResources().getString(R.string.chefang) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The first item (布防) maps to "04" and the second (撤防) to
									// "02"; gangedName labels the rule from the same value, and
									// save's enable frames use the same two ids.
									ganged(behaviour, which == 0 ? "04" : "02");
								}
							}).show();
		} else {
			ganged(behaviour, StringUtil.key(dev));
		}
	}

	/**
	 * 联动设置：find this device's rule for the behaviour and control id, or insert it with a new
	 * info; bind the device to it ("b7") and open the action list.
	 */
	private void ganged(String behaviour, String value) {
		// A rule is identified by device, behaviour and control id; if several rows match, the
		// first one is used.
		String query = "select * from ganged where device_id=" + dev.getDevice_id()
				+ " and isOpen='" + behaviour + "' and ctrl_id='" + value + "'";
		List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(query);
		String info;
		if (gbs.size() > 0) {
			info = gbs.get(0).getGangedInfo();
		} else {
			// A new rule takes the current timer values and repeat, so it matches the device's
			// other records until the next save rewrites them all.
			info = info(dev.getThinId());
			app.getDb().execSql(
					"insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName,gangedComeTime,gangedOutTime,repeatDate) values(?,?,?,?,?,?,?,?)",
					new Object[] { dev.getDevice_id(), value, info, behaviour,
							gangedName(behaviour, value), comeTime, outTime, repeat });
			// The rule is read back so the action screen receives the stored bean, not values
			// built here; an empty result means the insert did not take.
			gbs = app.getDb().getGanagedByDeviceId(query);
			if (gbs.size() == 0) {
				ShowMsg.show(app, R.string.save_fail);
				return;
			}
		}
		// Payload example: control "04", behaviour "01" and an info of "000a" give "040102000a".
		app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00",
				value + behaviour + "02" + info);
		Intent toED = new Intent(this, GangedActionActivity.class);
		toED.putExtra("gb", gbs.get(0));
		startActivity(toED);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
	}

	/** Same labels as GangedModeAdapter shows for unnamed rules. */
	private String gangedName(String behaviour, String value) {
		// Example: a type 3 device named 客厅 with value "04" and behaviour "01" gets "客厅(布防、进入)";
		// types other than 3 and 51 ignore the value.
		String name = dev.getDeviceName();
		boolean come = "01".equals(behaviour);
		switch (dev.getDevType_Int()) {
		case 3:
			return name + ("04".equals(value) ? "(布防、" : "(撤防、") + (come ? "进入)" : "退出)");
		case 51:
			return name + ("04".equals(value) ? "(布防、" : "(撤防、") + (come ? "开门)" : "关门)");
		default:
			return name + (come ? "(进入)" : "(退出)");
		}
	}

	/**
	 * New info: 10 plus the largest ganged_id as 4 hex characters, announced to all devices
	 * ("ba"), as GangedEditActivity does.
	 */
	private String info(int thinid) {
		// The base 10 gives an id of at least 10 even for an empty table. Example: a largest
		// ganged_id of 5 gives 15, hex "f", which formatStr turns into the info string.
		int id = 10;
		List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
				"select * from ganged order by ganged_id desc limit 1");
		if (gbs.size() > 0) {
			id = id + gbs.get(0).getGanged_id();
		}
		String info = StringUtil.formatStr(Integer.toHexString(id));
		app.getCtrlZigBee().sendOther(thinid, "ffff", "ba", "00", info);
		return info;
	}

	private void save() {
		// Example: comeTime set and outTime 0 fails the check below, while both at 0 saves with
		// the timer off.
		boolean timer = comeTime > 0 && outTime > 0;
		if ((comeTime > 0) != (outTime > 0)) {
			Toast.makeText(this, "请同时设置使能时间和禁止时间（长按时间可清除）", Toast.LENGTH_SHORT).show();
			return;
		}
		List<GangedBean> gbs = getGanged();
		// The times are stored on the ganged rows, so a timer needs at least one rule to hold it.
		if (timer && gbs.size() == 0) {
			Toast.makeText(this, "请先设置进入或退出联动，再设置定时", Toast.LENGTH_SHORT).show();
			return;
		}
		// 联动开关：the same frames TimerActivity sends for "#"/"##"; security devices as
		// GangedEditActivity does for its two channels.
		int state = cb.isChecked() ? 1 : 0;
		if (isSecurity()) {
			// Security devices get one frame per state: its first two characters are the control
			// id ("02" or "04"), repeated to enable or followed by "00" to disable.
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "bd", "00",
					state == 1 ? "0202" : "0200");
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "bd", "00",
					state == 1 ? "0404" : "0400");
		} else {
			// Example for a device whose key is "01": enabling sends "0101" and disabling sends
			// "0100".
			String key = StringUtil.key(dev);
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "bd", "00",
					key + (state == 1 ? key : "00"));
		}

		// 定时：old alarms go first, under the repeat they were set with.
		AlarmService as = new AlarmService();
		// Alarm actions are the device id followed by "#" for the enable time and "##" for the
		// disable time, for example "23#" and "23##" for device 23.
		String action = dev.getDevice_id() + "";
		for (GangedBean gb : gbs) {
			if (gb.getRepeatDate() != null && !"".equals(gb.getRepeatDate())) {
				as.cancelAlarm(this, gb.getRepeatDate(), action + "#");
				as.cancelAlarm(this, gb.getRepeatDate(), action + "##");
			}
		}
		// EVERY_DAY is cancelled as well, which covers alarms set with the default while no record
		// held a repeat.
		as.cancelAlarm(this, SceneAddActivity.EVERY_DAY, action + "#");
		as.cancelAlarm(this, SceneAddActivity.EVERY_DAY, action + "##");
		// is_enable becomes 1 only with a timer; showData reads it to decide whether to show the
		// times.
		app.getDb().execSql("update device set gangedEnable=?,is_enable=? where device_id=?",
				new Object[] { state, timer ? 1 : 0, dev.getDevice_id() });
		// Every record of the device gets the same times and repeat, which is why showData can
		// read them from any one.
		app.getDb().execSql(
				"update ganged set gangedComeTime=?,gangedOutTime=?,repeatDate=? where device_id=?",
				new Object[] { timer ? comeTime : 0, timer ? outTime : 0, repeat, dev.getDevice_id() });
		// New alarms are set only after the old ones are cancelled and the tables hold the new
		// values.
		if (timer) {
			as.enabledAlarm(comeTime, repeat, this, true, action + "#");
			as.enabledAlarm(outTime, repeat, this, true, action + "##");
		}
		// The shared device list is updated too, so screens that read it see the new flags without
		// a reload.
		for (DeviceBean d : app.getListDevs()) {
			if (d.getDevice_id() == dev.getDevice_id()) {
				d.setGangedEnableState(state);
				d.setEnable(timer ? 1 : 0);
			}
		}
		// An empty message reaches each started MyActivity page as a plain state change;
		// FragmentValve, for example, only redraws its rows.
		Intent pushIntent = new Intent("com.galdaro.ComMessagePush.action");
		pushIntent.putExtra("message", "");
		app.sendBroadcast(pushIntent);
		ShowMsg.show(app, R.string.set_ok);
		finish();
	}
}
