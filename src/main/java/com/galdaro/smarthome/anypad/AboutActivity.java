/*
 * Screen that shows the installed version name and code, a publish-time string and the App's
 * device ID. Its rows start the update-check service, show a feature or help dialog, or close the
 * screen. The theme file on the SD card picks both the style and the layout. Each lifted touch and
 * each click posts message 338 to MainActivity's handler when that activity exists.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.CheckIsupdataServerce;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

/**
 * 关于：显示软件版本、发布时间和本机设备ID，可检查新版本。
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	private App app;
	private Sdcardrw file_data;
	private String themeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// The theme has to be set before super.onCreate so the window and views are built with it.
		if ("blue".equals(themeID)) {
			setTheme(R.style.mystyleBlue);
		} else {
			setTheme(R.style.mystyle);
		}
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if ("blue".equals(themeID)) {
			setContentView(R.layout.about_blue);
		} else {
			setContentView(R.layout.about);
		}
		app = (App) getApplication();

		TextView tvVersion = (TextView) findViewById(R.id.tv_banben);
		TextView tvPublish = (TextView) findViewById(R.id.about_publish_time);
		TextView tvDeviceId = (TextView) findViewById(R.id.tv_room_name);
		tvVersion.setText("软件版本：" + getVersionName());
		tvPublish.setText(getResources().getString(R.string.publish_time));
		String deviceId = app.getmDeviceID();
		tvDeviceId.setText("设备ID：" + (deviceId == null ? "--" : deviceId));

		findViewById(R.id.btn_ab_exit).setOnClickListener(this);
		findViewById(R.id.tr_update).setOnClickListener(this);
		findViewById(R.id.tr_gongneg).setOnClickListener(this);
		findViewById(R.id.tr_help).setOnClickListener(this);
	}

	private String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Reads as name and code, e.g. "1.2 (12)"; a missing package gives "--".
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "--";
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here.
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
		case R.id.tr_update:
			// The service compares the server's version with this one; a newer version reaches
			// MainActivity as "com.galdaro.smarthome.updataVersion" and is offered there.
			startService(new Intent(this, CheckIsupdataServerce.class));
			// The toast only reports that the check started; no result comes back to this screen.
			Toast.makeText(this, "正在检查新版本…", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tr_gongneg:
			new AlertDialog.Builder(this).setTitle("功能介绍")
					.setMessage("灯光、窗帘、空调、阀门、插座等设备控制；场景与定时；联动；安防布撤防与报警；"
							+ "手机局域网与外网控制；数据备份与恢复。")
					.setPositiveButton("确定", null).show();
			break;
		case R.id.tr_help:
			new AlertDialog.Builder(this).setTitle("帮助")
					.setMessage("在“设置”中添加子网关和设备，再按房间管理设备；"
							+ "在“场景”中添加场景并设置动作；在“安防”中布防、撤防。")
					.setPositiveButton("确定", null).show();
			break;
		// The exit button and any view id not listed above fall through to finish().
		case R.id.btn_ab_exit:
		default:
			finish();
			break;
		}
	}
}
