/*
 * Shows the zones that SafeAdaper can arm in a themed dialog. Confirming calls SafeAdaper.safe()
 * to store the chosen settings, broadcasts an empty push message and closes the dialog. Cancelling
 * only closes it. Each touch release on the list and each button press also sends message 338 to
 * the main activity's handler whenever App has a main activity.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.galdaro.gateway.adapter.SafeAdaper;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;

/**
 * 区域布防：每个可设防区的设备（类型 0x03、0x33）选择撤防、布防或关闭，保存时 SafeAdaper.safe()
 * 把安防状态设为区域布防（2）并下发每个防区的设置。
 */
public class QuYuBuFangActivity extends Activity implements View.OnClickListener {

	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private SafeAdaper sa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme file is read before super.onCreate so that setTheme can still take effect. Any
		// value other than "blue", including null, selects the default style.
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		if ("blue".equals(themeID)) {
			setTheme(R.style.mystyleBlue);
		} else {
			setTheme(R.style.mystyle);
		}
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_set_safe);
		app = (App) getApplication();

		ListView lv = (ListView) findViewById(R.id.lv_show);
		sa = new SafeAdaper(this, app);
		lv.setAdapter(sa);
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the ListView go on handling its own scrolling and item
				// clicks after the message is sent.
				if (event.getAction() == MotionEvent.ACTION_UP && app.getMain() != null) {
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
		findViewById(R.id.btn_safe_sure).setOnClickListener(this);
		findViewById(R.id.btn_safe_cal).setOnClickListener(this);
		// An empty adapter means there are no zones to set, so the user is told at once. The
		// dialog stays open and can still be confirmed or cancelled.
		if (sa.getCount() == 0) {
			ShowMsg.show(this, R.string.noPassiveInfrared);
		}
	}

	@Override
	public void onClick(View v) {
		if (app.getMain() != null) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		switch (v.getId()) {
		case R.id.btn_safe_sure:
			sa.safe();
			// The security tab refreshes its state labels on an empty push message.
			Intent pushIntent = new Intent("com.galdaro.ComMessagePush.action");
			pushIntent.putExtra("message", "");
			app.sendBroadcast(pushIntent);
			ShowMsg.show(this, R.string.set_ok);
			finish();
			break;
		case R.id.btn_safe_cal:
		default:
			finish();
			break;
		}
	}
}
