/*
 * Loads the security password, the arming delay and the admin password from the database into
 * three fields, then writes them back to the safe row whose _type_id is 1 once they pass
 * validation. A successful save closes the screen, and cancel or exit closes it without writing. A
 * touch down that reaches the activity hides the soft keyboard. A touch release or a button press
 * sends message 338 to the main activity's handler when one exists.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;

/**
 * 安防密码设置：修改表 safe（_type_id=1）中的安防密码 psword、布防延时 delay（秒）和管理密码 psword_。
 */
public class SafeActivity extends Activity implements View.OnClickListener {

	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private EditText etPassword, etAdminPassword, etDelay;
	private InputMethodManager imm;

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
			setContentView(R.layout.activity_safe_blue);
		} else {
			setContentView(R.layout.activity_safe);
		}
		app = (App) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		etPassword = (EditText) findViewById(R.id.et_password_set);
		etAdminPassword = (EditText) findViewById(R.id.et_password_set_);
		etDelay = (EditText) findViewById(R.id.et_long_time);
		findViewById(R.id.btn_safe_sure).setOnClickListener(this);
		findViewById(R.id.btn_safe_cal).setOnClickListener(this);
		findViewById(R.id.btn_safe_exit).setOnClickListener(this);

		// getSafe: [0] 安防密码, [1] 布防延时, [2] 管理密码
		String[] strs = app.getDb().getSafe();
		// getSafe must return at least three entries or these reads throw. A null entry is shown
		// as an empty field.
		etPassword.setText(strs[0] == null ? "" : strs[0]);
		etDelay.setText(strs[1] == null ? "" : strs[1]);
		etAdminPassword.setText(strs[2] == null ? "" : strs[2]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This only sees touches that no child view consumed, so a tap on blank space hides the
		// keyboard from the focused view's window.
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
		case R.id.btn_safe_sure:
			save();
			break;
		case R.id.btn_safe_cal:
		case R.id.btn_safe_exit:
		default:
			finish();
			break;
		}
	}

	private void save() {
		String password = etPassword.getText().toString().trim();
		String adminPassword = etAdminPassword.getText().toString().trim();
		String delayText = etDelay.getText().toString().trim();
		// The checks run in this order: both passwords non-empty, delay present, delay an integer,
		// delay above zero. The first failure shows a message and keeps the screen open. For
		// example, "abc" gives the whole-seconds toast, "0" gives timecantset_zero and "15" is
		// saved.
		if ("".equals(password) || "".equals(adminPassword)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(delayText)) {
			ShowMsg.show(this, R.string.timecantset_null);
			return;
		}
		int delay;
		try {
			delay = Integer.parseInt(delayText);
		} catch (NumberFormatException e) {
			Toast.makeText(this, "延时请输入整数秒", Toast.LENGTH_SHORT).show();
			return;
		}
		if (delay <= 0) {
			ShowMsg.show(this, R.string.timecantset_zero);
			return;
		}
		// Values bind in column order psword, delay, psword_. The delay is bound as the parsed int
		// rather than the typed text, so an input of "015" is stored as 15.
		app.getDb().execSql("update safe set psword=?,delay=?,psword_=? where _type_id=1",
				new Object[] { password, delay, adminPassword });
		Toast.makeText(this, "安防密码和布防延时已修改", Toast.LENGTH_SHORT).show();
		finish();
	}
}
