/*
 * Reads the saved theme value from "Mythemefile" through Sdcardrw, applies the matching style and
 * layout, and offers the two themes in a spinner. Pressing button10 writes the chosen value back
 * to the same file and offers a restart, because the style and layout are only picked in onCreate.
 * The restart schedules a broadcast alarm and then kills the process. Every click, and every touch
 * release the screen itself receives, sends message 338 to the main screen's handler when the App
 * holds one.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 更换主题：把选中的主题写入 Mythemefile（"green" 或 "blue"），重启后整个程序按新主题显示。
 */
public class ThemeActivity extends Activity implements View.OnClickListener {

	/** 下拉框的顺序与写入文件的值一一对应 */
	private static final String[] THEME_VALUES = { "green", "blue" };
	/**
	 * Parallel to THEME_VALUES: the spinner position indexes THEME_VALUES directly, so both arrays
	 * must keep the same length and order.
	 */
	private static final String[] THEME_NAMES = { "绿色主题", "蓝色主题" };

	private App app;
	private Sdcardrw file_data;
	/**
	 * Value read from the file at creation and updated after each save; the code also handles
	 * null, which it treats as green.
	 */
	private String themeID;
	private Spinner spTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// Any value other than "blue" (absent file included) is the green theme.
		if ("blue".equals(themeID)) {
			// setTheme runs before super.onCreate and setContentView, so the style applies to the
			// window and to every inflated view.
			setTheme(R.style.mystyleBlue);
		} else {
			setTheme(R.style.mystyle);
		}
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if ("blue".equals(themeID)) {
			setContentView(R.layout.activity_theme_blue);
		} else {
			setContentView(R.layout.activity_theme);
		}
		app = (App) getApplication();

		spTheme = (Spinner) findViewById(R.id.sp_theme_dev);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, THEME_NAMES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTheme.setAdapter(adapter);
		// Position 1 is blue and 0 is green, matching the array order above.
		spTheme.setSelection("blue".equals(themeID) ? 1 : 0);

		findViewById(R.id.button10).setOnClickListener(this);
		findViewById(R.id.button11).setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP sends, so a tap sends once rather than on every move event.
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
		case R.id.button10:
			final String value = THEME_VALUES[spTheme.getSelectedItemPosition()];
			// Skips the write when nothing would change. Example: no saved value (null) and "绿色主题"
			// chosen gives position 0, which is "green", so the toast shows and the method
			// returns.
			if (value.equals(themeID) || (themeID == null && "green".equals(value))) {
				Toast.makeText(this, "当前已是该主题", Toast.LENGTH_SHORT).show();
				return;
			}
			file_data.storeInFile(value, "Mythemefile");
			// Keeps the duplicate check above correct if the same theme is saved again without
			// leaving the screen.
			themeID = value;
			// The layouts are picked when each screen is created, so the new theme shows after a
			// restart of the program.
			new AlertDialog.Builder(this).setTitle("更换主题")
					.setMessage("主题已保存，重启程序后生效。是否立即重启？")
					.setPositiveButton("立即重启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reboot();
						}
					}).setNegativeButton("稍后", null).show();
			break;
		case R.id.button11:
		// Any other id falls through to finish, so button11 simply closes the screen.
		default:
			finish();
			break;
		}
	}

	/**
	 * Same restart as FactoryDebug: an alarm sends "android.star.smartHome" (BootCompletedReceiver
	 * starts MainActivity) 8 s later, then the process ends.
	 */
	private void reboot() {
		Toast.makeText(app, "正在重启程序更换主题，请稍后..", Toast.LENGTH_SHORT).show();
		TimerTask restartTask = new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent("android.star.smartHome");
				PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, 0);
				AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 8000, sender);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		};
		// The 2 s delay lets the toast show before the process ends. The alarm fires 8 s after the
		// task runs, so the restart broadcast arrives about 10 s after the user confirms.
		new Timer().schedule(restartTask, 2000);
	}
}
