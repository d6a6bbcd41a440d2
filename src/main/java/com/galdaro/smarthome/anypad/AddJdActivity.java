/*
 * Lets the user create a new appliance entry bound to a device of type 8, or edit an existing one
 * passed in the "jd" intent extra. onCreate picks the theme and layout from the saved theme file,
 * loads rooms and type-8 devices into spinners, and fills the action-name array strs through init.
 * In edit mode it also loads the entry's saved action rows into an AddJdAdapter and locks the type
 * and device spinners. onClick writes the insert or update to the database, then stamps the safe
 * row and the app version with the current time.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.galdaro.gateway.adapter.AddJdAdapter;
import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加或修改红外家电
 * 
 */
public class AddJdActivity extends Activity implements OnClickListener,
		OnTouchListener {
	/**
	 * Only the devices of type 8 from the app's device list, filled by getIr; spIr shows them in
	 * this order, so a spinner position indexes straight into this list.
	 */
	private List<DeviceBean> irs;
	private Spinner spRoom, spIr, spJd;
	private ListView lv;
	private LinearLayout list_ll_jd;
	private List<RoomBean> rooms;
	private Button btnAdd;
	/**
	 * Action names handed to the list adapter; init replaces this array whenever the appliance
	 * type changes.
	 */
	private String[] strs;
	/**
	 * Empty for a new entry; in edit mode it is replaced by the rows queried for the entry's id
	 * and type.
	 */
	private List<ActionBean> actions = new ArrayList<ActionBean>();
	/**
	 * Null means create mode; non-null is the entry being edited, and onCreate and onClick both
	 * branch on it.
	 */
	private JDBean jd = null;
	// 红外适配器
	private AddJdAdapter addJdAdp = null;
	private GatewayDbService gds = null;
	private String[] jds;
	private InputMethodManager imm;
	private LinearLayout llJd;
	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private EditText etJdName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 根据保存的主题设置样式
		file_data = new Sdcardrw();
		file_data.init(this);
		// The theme must be applied before super.onCreate and setContentView, so the saved value
		// is read first; null or "green" gives the default style, "blue" the blue one.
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
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 视图
		if (themeID == null) {
			setContentView(R.layout.activity_action);
		} else {
			if (themeID.equals("green")) {
				setContentView(R.layout.activity_action);
			} else if (themeID.equals("blue")) {
				setContentView(R.layout.activity_action_blue);
			}
		}
		// 全局参数
		app = (App) getApplication();
		// 数据访问
		gds = app.getDb();
		// 接收Intent值
		Intent intent = getIntent();
		// An absent extra leaves jd null, which puts the whole screen in create mode.
		jd = (JDBean) intent.getSerializableExtra("jd");
		// 获取家电名
		jds = getResources().getStringArray(R.array.jd);
		// 获取红外设备集合
		getIr();
		// 获取输入键盘
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 获取房间
		rooms = app.getListRooms();
		// 列表listView
		lv = (ListView) findViewById(R.id.lv_show);
		// 红外放置房间
		spRoom = (Spinner) findViewById(R.id.sp_room);
		// 红外Spinner
		spIr = (Spinner) findViewById(R.id.sp_ir);
		// 家电类别
		spJd = (Spinner) findViewById(R.id.sp_jd);
		// 家电名
		etJdName = (EditText) findViewById(R.id.et_name_jd_edit);
		// 包裹上面2个spinner的linearLayout
		llJd = (LinearLayout) findViewById(R.id.ll_sp_);
		// 添加按钮
		btnAdd = (Button) findViewById(R.id.btn_add_jd_action);
		// 包裹着列表的linearlaout
		list_ll_jd = (LinearLayout) findViewById(R.id.add_jd_listv_lina);
		// 设置监听器
		// 保存按钮
		btnAdd.setOnClickListener(this);
		// 取消按钮
		findViewById(R.id.btn_cal_jd_action).setOnClickListener(this);
		// 退出按钮
		findViewById(R.id.btn_exit_jd_action).setOnClickListener(this);
		// 家电Spinner用来选择选择项
		spJd.setOnItemSelectedListener(onSelectItem);
		// Both views route touches to onTouch, which returns false, so the list still scrolls and
		// clicks after the handler message is sent.
		list_ll_jd.setOnTouchListener(this);
		lv.setOnTouchListener(this);

		// 构建房间适配器
		ArrayAdapter<RoomBean> uda1 = new ArrayAdapter<RoomBean>(this,
				android.R.layout.simple_spinner_item, rooms);
		uda1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRoom.setAdapter(uda1);
		// 构建红外适配器
		ArrayAdapter<DeviceBean> uda = new ArrayAdapter<DeviceBean>(this,
				android.R.layout.simple_spinner_item, irs);
		uda.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spIr.setAdapter(uda);
		// 初始化显示策略List
		init(5);
		// 构建家电适配器
		ArrayAdapter<String> jdAdp = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, jds);
		jdAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spJd.setAdapter(jdAdp);
		// Edit mode: the name, room and action list are restored from the entry before the
		// spinners are positioned.
		if (jd != null) {
			// 如果是修改家电
			// 设置家电的名称
			etJdName.setText(jd.getJdName());
			// 初始化策略List，按家电类型判断
			init(jd.getDevType_Int());
			// 设置房间号码
			spRoom.setSelection(initRoomcheck(jd.getJdRoom()));
			// Disabled so an edit cannot change them; the update in onClick still reads spIr's
			// position to get the device id.
			spJd.setEnabled(false);
			spIr.setEnabled(false);
			// 设置List
			actions = gds.getListAbs("select * from action where jd_id=" + jd.getJd_id()
					+ " and is_kt=" + jd.getDevType_Int());
			// The adapter gets the queried action rows and the current strs; setDev then tells it
			// the device id and the entry.
			addJdAdp = new AddJdAdapter(this, actions, app, strs);
			lv.setAdapter(addJdAdp);
			addJdAdp.setDev(jd.getJdDevice_id(), jd);
			// 设置红外选中项
			spIr.setSelection(initIR(jd.getJdDevice_id()));
			// Restores the type spinner; when it reports this selection, its listener calls init
			// with the position, so strs then follows the selected position.
			spJd.setSelection(jd.getTypeId());
		}
	}

	/**
	 * 获取红外在数组中的位置
	 * 
	 * @param id
	 * @return
	 */
	private int initIR(int id) {
		// Linear search by device id; returns -1 when no device matches.
		for (int i = 0; i < irs.size(); i++) {
			if (irs.get(i).getDevice_id() == id)
				return i;
		}
		return -1;
	}

	/**
	 * 初始化 房间
	 * 
	 * @return
	 */
	private int initRoomcheck(int room_id) {
		// Falls back to index 0, the first room, when the stored room id is not in the list.
		for (int i = 0; i < rooms.size(); i++) {
			if (rooms.get(i).getRoom_id() == room_id)
				return i;
		}
		return 0;
	}

	/**
	 * 初始化策略List
	 */
	private void init(int id) {
		// Every user action in these screens sends empty message 338 to the main activity's
		// handler before doing its own work.
		app.getMain().updatahandler.sendEmptyMessage(338);
		// Two codes map to each fixed array, for example 1 or 17 both load R.array.tv; spinner
		// positions and stored type codes both arrive here.
		switch (id) {
		case 0:
		case 19:
			strs = getResources().getStringArray(R.array.kt);
			break;
		case 1:
		case 17:
			strs = getResources().getStringArray(R.array.tv);
			break;
		case 2:
		case 18:
			strs = getResources().getStringArray(R.array.music);
			break;
		case 3:
		case 21:
			strs = getResources().getStringArray(R.array.mubu);
			break;
		case 4:
		case 20:
			strs = getResources().getStringArray(R.array.dvd);
			break;
		case 6:
		case 31:
			strs = getResources().getStringArray(R.array.jdh);
			break;
		// Any other code, such as the 5 passed from onCreate, takes the action names from the
		// database instead.
		default:
			List<String> ls = gds.getJdActions(null);
			strs = ls.toArray(new String[ls.size()]);
			break;
		}
	}

	// 家电Spinner选择事件
	private OnItemSelectedListener onSelectItem = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Reloads strs for the chosen position and refreshes the list if the adapter already
			// exists.
			init(arg2);
			if (addJdAdp != null) {
				addJdAdp.notifyDataSetChanged();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * 初始化红外设备集合
	 * 
	 * @return
	 */
	private List<DeviceBean> getIr() {
		irs = new ArrayList<DeviceBean>();
		List<DeviceBean> list = app.getListDevs();
		for (DeviceBean dev : list) {
			// Keeps only type 8; the list is rebuilt from scratch on each call.
			if (dev.getDevType_Int() == 8) {
				irs.add(dev);
			}
		}
		return irs;
	}

	// 监听触屏收起获取焦点的文本输入框
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on empty screen area hides the soft keyboard if some view holds focus with a
		// window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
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
		case R.id.btn_add_jd_action:
			String name = etJdName.getText().toString();
			// Saving needs at least one room, one type-8 device and a non-empty name, otherwise
			// ctrl_full is shown; checking the sizes first keeps the get calls below from indexing
			// an empty list.
			if (rooms.size() >= 1 && !"".equals(name)
					&& irs.size() >= 1) {
				int roomId = rooms.get(spRoom.getSelectedItemPosition())
						.getRoom_id();
				int irId = irs.get(spIr.getSelectedItemPosition())
						.getDevice_id();
				if (jd == null) {
					// 新建红外
					int type = spJd.getSelectedItemPosition();
					gds.execSql(
							getResources().getString(R.string.SQL_INSERT_JD),
							new Object[] { name, irId, type, roomId });
					// After the insert the type and device pickers are hidden and the action list
					// is shown for the chosen type, built on the actions list, which is still
					// empty here.
					llJd.setVisibility(View.GONE);
					init(type);
					if (addJdAdp == null) {
						addJdAdp = new AddJdAdapter(this, actions, app, strs);
						lv.setAdapter(addJdAdp);
					}
					addJdAdp.notifyDataSetChanged();
					addJdAdp.setDev(irId, null);
					// Type 0 entries are cached in the app, so that cache is reloaded after a type
					// 0 insert.
					if (type == 0) {
						app.setKts(app.getDb().getKts("select * from jd where type_id=0"));
					}
				} else {
					gds.execSql(
							getResources().getString(R.string.SQL_UPDATEJD),
							new Object[] { name, irId, roomId, jd.getJd_id() });
					// Renames the scene rows whose device_id equals this entry's id, keeping them
					// in step with the new name.
					gds.execSql("update scene_list set device_name=? where device_id="
							+ jd.getJd_id(), new Object[] { name });
				}
				// Both the insert and update paths stamp the same time into the safe row with
				// _type_id 2 and into the app version.
				long now = StringUtil.getTimeNow();
				gds.execSql("update safe set delay=" + now
						+ " where _type_id=2");
				app.setVer(now);

				// Disabled so the same form cannot be saved twice from this screen.
				btnAdd.setEnabled(false);
			} else {
				ShowMsg.show(app, R.string.ctrl_full);
			}
			break;
		case R.id.btn_cal_jd_action:
			finish();
			break;
		case R.id.btn_exit_jd_action:
			finish();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false after sending the message so the view still handles the event itself.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		return false;
	}
}
