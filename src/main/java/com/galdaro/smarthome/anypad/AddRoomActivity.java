/*
 * Adds a room or edits the one passed as the "room" extra. For a new room the name comes from a
 * spinner of preset names, where position 0 switches to free text entry; for an edit the name and
 * order come from the text fields. onClick checks the name against every stored room, writes it
 * through addRm or updateRm, stamps the safe row and app version with the current time and shows
 * the result.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.List;

/**
 * 房间添加修改
 * 
 */
public class AddRoomActivity extends Activity implements OnClickListener {
	private EditText etRoomName, etOrder;
	private Spinner spRoom;
	private String name = null;
	private InputMethodManager imm;
	private String[] rbs;
	/**
	 * True means the name is read from etRoomName on save; set in edit mode and when the spinner's
	 * first entry is picked.
	 */
	private boolean isUpdateRoom = false;
	private RoomBean rb;
	/**
	 * Name of the last room saved from this screen, compared before a new insert.
	 */
	private String rbName = "";
	// 全局变量
	private App app;
	// 房间拥有数据库接口对象
	private GatewayDbService gds = null;
	private Sdcardrw file_data;
	private String themeID;
	private TextView tvName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 根据保存的主题设置样式
		file_data = new Sdcardrw();
		file_data.init(this);
		// The theme must be set before super.onCreate; null or "green" gives the default style and
		// layout, "blue" the blue ones.
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			setTheme(R.style.mystyle);
		} else {
			if (themeID.equals("green")) {
				setTheme(R.style.mystyle);
			} else if (themeID.equals("blue")) {
				setTheme(R.style.mystyleBlue);
			}
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (themeID == null) {
			setContentView(R.layout.room_add);
		} else {
			if (themeID.equals("green")) {
				setContentView(R.layout.room_add);
			} else if (themeID.equals("blue")) {
				setContentView(R.layout.room_add_blue);
			}
		}
		Intent intent = getIntent();
		rb = (RoomBean) intent.getSerializableExtra("room");
		// 全局变量初始化
		app = (App) getApplication();
		// 得到房间拥有数据库接口对象
		gds = app.getDb();
		// 获得输入管理
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 房间
		etRoomName = (EditText) findViewById(R.id.et_room_name);
		// 房间排序
		etOrder = (EditText) findViewById(R.id.et_room_order);
		// 房间Spinner
		spRoom = (Spinner) findViewById(R.id.sp_room_name);
		// 标题
		tvName = (TextView) findViewById(R.id.tv_room_name);
		// 事件监听器
		findViewById(R.id.btn_add_room_).setOnClickListener(this);
		findViewById(R.id.btn_canel).setOnClickListener(this);
		findViewById(R.id.btn_room_exit).setOnClickListener(this);
		// 初始化资料
		initData();
		// 事件监听器
		spRoom.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position 0 swaps the spinner for the text field so the user types a name; any
				// other position takes that preset name directly.
				if (arg2 == 0) {
					etRoomName.setVisibility(View.VISIBLE);
					spRoom.setVisibility(View.GONE);
					isUpdateRoom = true;
				} else {
					name = rbs[arg2];
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

	/**
	 * 初始化资料
	 */
	private void initData() {
		if (rb != null) {
			// 更新
			etRoomName.setText(rb.getRoomName());
			etOrder.setText(rb.getRoomOrder());
			tvName.setText(getResources().getString(R.string.update_room));
			isUpdateRoom = true;
		} else {
			// 新建
			etRoomName.setVisibility(View.GONE);
			spRoom.setVisibility(View.VISIBLE);
			isUpdateRoom = false;
		}
		rbs = getResources().getStringArray(R.array.rbs);
		// 构建适配器
		ArrayAdapter<String> uda = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, rbs);
		uda.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRoom.setAdapter(uda);
		// Preselects position 1, so a preset name is set without any pick, and the switch to
		// typing only happens when position 0 is chosen.
		spRoom.setSelection(1);
	}

	// 触屏事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null
					&& this.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.btn_add_room_:
			// In text mode the field's content overrides any preset name set earlier.
			if (isUpdateRoom) {
				name = etRoomName.getText().toString();
			}
			String order = etOrder.getText().toString();
			// A null name (no preset selected and not in text mode) or an empty one shows
			// room_name_null instead of saving.
			if (!"".equals(name) && name != null) {
				// 判断房间名
				boolean has = isHas(name);
				if (has) {
					ShowMsg.show(app, R.string.room_name_reset);
				} else {// 更新或保存
					// result first holds the return of addRm or updateRm, then is replaced by the
					// string resource to show; 0 from the database call selects the failure
					// message.
					int result = 0;
					if (rb != null) {
						// 更新
						rb.setRoomName(name);
						rb.setRoomOrder(order);
						result = gds.updateRm(rb);
						if (result == 0) {
							result = R.string.update_fail;
						} else {
							result = R.string.update;
						}
					} else {
						// 保存
						if (rbName.equals(name)) {
							ShowMsg.show(app, R.string.room_name_reset);
							return;
						}
						// After this save rb is no longer null, so a later press goes through the
						// update branch with this same bean.
						rb = new RoomBean();
						rb.setRoomName(name);
						rb.setRoomOrder(order);
						rbName = name;
						result = gds.addRm(rb);
						if (result == 0) {
							result = R.string.save_fail;
						} else {
							result = R.string.ctrl_save_action;
						}

					}
					// Runs after a write whether it succeeded or not, stamping the current time
					// into the safe row with _type_id 2 and into the app version.
					long now = StringUtil.getTimeNow();
					gds.execSql("update safe set delay=" + now
							+ " where _type_id=2");
					app.setVer(now);
					ShowMsg.show(app, result);
				}
			} else {
				ShowMsg.show(app, R.string.room_name_null);
			}
			break;
		case R.id.btn_canel:
			finish();
			break;
		case R.id.btn_room_exit:
			finish();
			break;
		}
	}

	// 是否拥有该房间
	private boolean isHas(String name) {
		List<RoomBean> rbs = gds.getRms();
		boolean has = false;
		for (RoomBean rb : rbs) {
			// When editing, the stored room with rb's id is skipped, so keeping a room's own name
			// is not a duplicate; otherwise every stored room counts. Names are compared exactly,
			// case included.
			if (this.rb != null) {
				if (this.rb.getRoom_id() != rb.getRoom_id()) {
					if (rb.getRoomName().equals(name)) {
						has = true;
						break;
					}
				}
			} else {
				if (rb.getRoomName().equals(name)) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
