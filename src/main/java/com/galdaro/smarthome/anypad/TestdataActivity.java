/*
 * Feeds frames into App's HandlerDev as if a thin gateway sent them. One button starts Testdata
 * with a positive interval in milliseconds. The other sends a single typed hex frame wrapped as
 * {"Id":-1,"Data":frame}. Until HandlerDev exists, both buttons only show a toast.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galdaro.gateway.Testdata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测试数据：第一行按输入的间隔（毫秒）循环把 Testdata 的样例帧送入 HandlerDev；第二行把输入的一帧
 * （十六进制文本）送入 HandlerDev 一次，如同瘦网关上报。
 */
public class TestdataActivity extends Activity implements View.OnClickListener {

	/**
	 * Testdata's feeding thread never ends, so it is started once per process.
	 */
	private static Testdata testdata = null;

	private App app;
	private EditText etTime, etFrame;
	private Button btnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_testdata);
		app = (App) getApplication();

		etTime = (EditText) findViewById(R.id.editText_thin_first);
		btnStart = (Button) findViewById(R.id.button_thin_first);
		etFrame = (EditText) findViewById(R.id.editText_thin_scend);
		findViewById(R.id.button_thin_scend).setOnClickListener(this);
		btnStart.setOnClickListener(this);
		// The static field outlives the activity, so a reopened screen starts with the start
		// button already disabled.
		if (testdata != null) {
			btnStart.setEnabled(false);
			btnStart.setText("样例帧发送中");
		}
	}

	@Override
	public void onClick(View v) {
		if (app.getHandlerDev() == null) {
			Toast.makeText(this, "设备处理尚未启动", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
		case R.id.button_thin_first:
			long time;
			try {
				time = Long.parseLong(etTime.getText().toString().trim());
			} catch (NumberFormatException e) {
				// Text that cannot be parsed becomes -1, so it is rejected the same way as zero or
				// a negative number.
				time = -1;
			}
			// 0 would make the thread spin and a negative value ends it at once.
			if (time <= 0) {
				Toast.makeText(this, "请输入大于0的间隔（毫秒）", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the first valid start creates Testdata. A later interval has no effect for the
			// rest of the process.
			if (testdata == null) {
				testdata = new Testdata(app, time);
			}
			btnStart.setEnabled(false);
			btnStart.setText("样例帧发送中");
			break;
		case R.id.button_thin_scend:
			// Spaces are removed before the checks, so "01 02 03" becomes "010203". That is then
			// rejected for having fewer than 8 characters, while "01020304" passes as whole hex
			// bytes.
			String frame = etFrame.getText().toString().trim().replace(" ", "");
			if (frame.length() < 8 || frame.length() % 2 != 0
					|| !frame.matches("[0-9a-fA-F]+")) {
				Toast.makeText(this, "请输入正确的十六进制帧", Toast.LENGTH_SHORT).show();
				return;
			}
			// Same {"Id","Data"} shape as Testdata.createJsonMsg; Id -1 as for the samples.
			JSONObject jo = new JSONObject();
			try {
				jo.put("Id", -1);
				jo.put("Data", frame);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The frame reaches HandlerDev once, through the same putMsg entry used for gateway
			// reports.
			app.getHandlerDev().putMsg(jo.toString());
			Toast.makeText(this, "已送入：" + frame, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
