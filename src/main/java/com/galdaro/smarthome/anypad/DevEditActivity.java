/*
 * Edits one device's settings and drives its controls over the ZigBee link. onCreate picks the
 * theme from a file on external storage, binds the views and shows only the panel that fits the
 * device type (showView). It then sends an initial state query. Button presses in onClick send
 * command frames through CtrlZigbeeService and write changes to the gateway database. Replies
 * arrive as strings through onMessagePush while the activity is resumed and update the on-screen
 * state. The device bean passed in the intent is the shared state every handler reads, and the
 * save path also updates it.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑设备界面
 */
public class DevEditActivity extends Activity implements OnClickListener,
		MessagePushReceiver.IMessagePushEvent {
	private Spinner spRoom,spMode;
	private EditText tvDevName;
	private EditText etTime;
	private TextView tv, timinginfo;
	private CheckBox cb;
	private LinearLayout llGas, llTime, llLight;
	private DeviceBean dev;
	/**
	 * Shared room list from App; it is also the backing list of the room spinner, so a list index
	 * is a spinner position.
	 */
	private List<RoomBean> rooms;// 房间
	private App app;
	private EditText hour, minute, second;
	private GatewayDbService gds = null;
	private Sdcardrw file_data;
	private String themeID;
	private InputMethodManager imm;
	private CtrlZigbeeService czs = null;
	private EditText delay_time;
	private Button openDelayOff,closeDelayOff;
	private RadioGroup rg;
	/**
	 * Picks which code frame bt_ganged sends: 1, 2 or 3. It starts at 1 so a send before any radio
	 * change uses the first option.
	 */
	private int rg_select;
	/**
	 * Created once in onCreate, registered in onResume and unregistered in onPause, so pushes
	 * reach onMessagePush only while the screen is in the foreground.
	 */
	private MessagePushReceiver mpr;
	private TextView textMode,delayTimeInfo,openTimeInfo ,closeTimeInfo;
	private LinearLayout modeScene,modeGanged;
	private EditText sceneCode,gangedCode; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//******************读取主题配置文件************************
		file_data = new Sdcardrw();
		// The reader must be initialised with this context before readSDFile is called.
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");

		// The theme has to be applied before super.onCreate and setContentView for the layout to
		// pick it up. A null value (no file) falls back to the same style as "green".
		if (themeID == null) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);

		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		}
		//**************************************
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above the layout selection.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置主题色
		if (themeID == null) {
			setContentView(R.layout.dev_edit);
		} else if (themeID.equals("green")) {
			setContentView(R.layout.dev_edit);
		}else if (themeID.equals("blue")){
			setContentView(R.layout.dev_edit_blue);
		}
		// Precondition: the launching intent must carry a DeviceBean under "dev". Almost every
		// later line dereferences it without a null check.
		dev = (DeviceBean) getIntent().getSerializableExtra("dev");
		app = (App) getApplication();
		czs = app.getCtrlZigBee();
		gds = app.getDb();
		rooms = app.getListRooms();
		//场景模式 联动模式 走廊模式 床头模式
		String modes[]={"走廊和床头灯模式","场景模式(暂不支持)","联动模式(暂不支持)"};
		// Kept in step with the radio group by the listener below.
		rg_select = 1;
		mpr = new MessagePushReceiver();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		spRoom = (Spinner) findViewById(R.id.sp_room_dev);
		spMode = (Spinner) findViewById(R.id.sp_mode_dev);
		textMode = (TextView) findViewById(R.id.tv_mode_edit);
		tvDevName = (EditText) findViewById(R.id.et_dev_name);
		tv = (TextView) findViewById(R.id.tv_ir_time);
		etTime = (EditText) findViewById(R.id.et_ir_time);
		cb = (CheckBox) findViewById(R.id.cb_gd__);
		llGas = (LinearLayout) findViewById(R.id.dev_layout_switch);
		llTime = (LinearLayout) findViewById(R.id.dev_layout_set_time);
		llLight = (LinearLayout) findViewById(R.id.dev_layout_light);
		modeScene = (LinearLayout) findViewById(R.id.mode_scene);
		modeGanged = (LinearLayout) findViewById(R.id.mode_ganged);
		
		findViewById(R.id.ib_edit_dev).setOnClickListener(this);
		findViewById(R.id.ib_cal_dev).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		findViewById(R.id.dev_gas_switch_on).setOnClickListener(this);
		findViewById(R.id.dev_gas_switch_off).setOnClickListener(this);
		findViewById(R.id.dev_switch_btn_set).setOnClickListener(this);
		findViewById(R.id.dev_switch_btn_on).setOnClickListener(this);
		findViewById(R.id.dev_switch_btn_off).setOnClickListener(this);
		findViewById(R.id.dev_switch_btn_query).setOnClickListener(this);
		openDelayOff = (Button) findViewById(R.id.dev_open_delay_off);
		closeDelayOff = (Button) findViewById(R.id.dev_close_delay_off);
		findViewById(R.id.close_delay).setOnClickListener(this);
		findViewById(R.id.dev_open_delay_off).setOnClickListener(this);
		findViewById(R.id.dev_close_delay_off).setOnClickListener(this);
		delay_time = (EditText) findViewById(R.id.delay_time);
		delayTimeInfo = (TextView) findViewById(R.id.delay_time_info);
		openTimeInfo = (TextView) findViewById(R.id.open_time_info);
		closeTimeInfo = (TextView) findViewById(R.id.close_time_info);
		
		rg = (RadioGroup) findViewById(R.id.myRadioGroup);
		findViewById(R.id.bt_scene).setOnClickListener(this);
		sceneCode = (EditText) findViewById(R.id.scene_code);
		findViewById(R.id.bt_ganged).setOnClickListener(this);
		gangedCode = (EditText) findViewById(R.id.ganged_code);
		hour = (EditText) findViewById(R.id.et_hour);
		minute = (EditText) findViewById(R.id.et_minute);
		second = (EditText) findViewById(R.id.et_second);
		timinginfo = (TextView) findViewById(R.id.dev_timing_info);

		tvDevName.setText(dev.getDeviceName());
		// Spinner positions match indexes in rooms, which is what lets init() return a selection
		// index directly.
		ArrayAdapter<RoomBean> uda = new ArrayAdapter<RoomBean>(this,
				android.R.layout.simple_spinner_item, rooms);
		uda.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRoom.setAdapter(uda);
		spRoom.setSelection(init());
		
		//场景模式下拉框
		ArrayAdapter<String> uda_mode = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, modes);
		uda_mode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spMode.setAdapter(uda_mode);
		spMode.setSelection(0);
		// Shows one of three panels for the chosen mode. Only position 0 talks to the device: it
		// re-sends the three b8 state requests, the same frames showView sends for light devices.
		spMode.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position){
				case 0:
					modeScene.setVisibility(View.GONE);
					modeGanged.setVisibility(View.GONE);
					llLight.setVisibility(View.VISIBLE);
					//*************获取模式切换状态编辑窗口设备当前状态
					if(dev.getDeviceNum().equals("01")){
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010901");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010a01");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010001");
					}else if(dev.getDeviceNum().equals("02")){
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020901");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020a01");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020001");
					}else if(dev.getDeviceNum().equals("03")){
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040901");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040a01");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040001");
					}else if(dev.getDeviceNum().equals("04")){
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080901");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080a01");
						czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080001");
					}
					
					break;
				case 1:
					modeScene.setVisibility(View.VISIBLE);
					modeGanged.setVisibility(View.GONE);
					llLight.setVisibility(View.GONE);
					break;
				case 2:
					modeScene.setVisibility(View.GONE);
					modeGanged.setVisibility(View.VISIBLE);
					llLight.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//场景,联动code编辑  单选项切换
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio button id to 1, 2 or 3. Any other id leaves the previous
				// choice in place.
				switch(checkedId){
				case R.id.myRadioButton1:
					rg_select = 1;
					break;
				case R.id.myRadioButton2:
					rg_select = 2;
					break;
				case R.id.myRadioButton3:
					rg_select = 3;
					break;
				default:
					break;
				}
			}
		});
		// The panels must be set up first. The closing 0c frame is the same one the query button
		// sends, asking the device for its timer state.
		showView();
		czs.sendOther(dev.getThinId(), dev.getDeviceAdress(),
				dev.getDevice_com(), "0c" , "");
	}
	
	/**
	 * Linear search for the spinner position of the device's current room. If no room matches, or
	 * the list is empty, it returns 0, so the first room is preselected.
	 */
	private int init() {
		for (int i = 0; i < rooms.size(); i++) {
			if (rooms.get(i).getRoom_id() == dev.getRoom_id()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 根据设备类型显示不同界面
	 */
	private void showView() {
		// Chooses the panel by device type. Types 2, 3 and 66 show the time field, prefilled from
		// comeTime. Types 2 and 66 also relabel it and send an 06 request. Type 7 shows the
		// checkbox (checked when devPrivate is non-zero) and the timer panel. Type 6 shows the gas
		// valve panel. Types 1 and 11 show the mode spinner and the light panel and ask for the
		// three b8 state values. Any other type shows none of them.
		if ( dev.getDevType_Int() == 3|| dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
			tv.setVisibility(View.VISIBLE);
			etTime.setVisibility(View.VISIBLE);
			etTime.setText(dev.getComeTime() + "");
			if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
				tv.setText("关闭延时");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), dev.getDevice_com(), "06" , "01");
			}
		}else if(dev.getDevType_Int() == 7){ 
			cb.setVisibility(View.VISIBLE);
			if (dev.getDevPrivate() == 0) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}
			llTime.setVisibility(View.VISIBLE);
		} else if (dev.getDevType_Int() == 6) {
			//若为燃气阀门,显示燃气阀门部件
			llGas.setVisibility(View.VISIBLE);
		}else if (dev.getDevType_Int() ==1 ||dev.getDevType_Int() == 11){
			//显示模式选择部件和灯光控制部件
			textMode.setVisibility(View.VISIBLE);
			spMode.setVisibility(View.VISIBLE);
			llLight.setVisibility(View.VISIBLE);
			//*************获取模式切换状态编辑窗口设备当前状态
			if(dev.getDeviceNum().equals("01")){
				
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010001");
				
			}else if(dev.getDeviceNum().equals("02")){
				
				
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020001");
			}else if(dev.getDeviceNum().equals("03")){
				
				
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040001");
			}else if(dev.getDeviceNum().equals("04")){
				
				
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080001");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A touch down on empty space hides the soft keyboard if a focused view has a window
		// token. The up event posts message 338 to the main handler, as every click does.
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN :
			if(this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null ){
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case MotionEvent.ACTION_UP:
			app.getMain().updatahandler.sendEmptyMessage(338);
			break;
		default:
			break;
		}			
		return super.onTouchEvent(e);
	}
	
	@Override
	public void onPause() {
		// Paired with register in onResume, so the receiver is never left registered after the
		// activity stops.
		super.onPause();
		if(mpr != null) {
			mpr.unRegister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mpr.register(this, this);
	}
	
	@Override
	public void onClick(View v) {
		// Posted before any button is handled, including cancel and exit.
		app.getMain().updatahandler.sendEmptyMessage(338);
		String adr = dev.getDeviceAdress();
		switch(v.getId()){
		case R.id.ib_edit_dev:
			int timeInt = 0;
			// For type 7, timeInt becomes 1 when the box is checked and 0 when not. The same flag
			// is sent with frame 03 and stored in dev_private.
			if (dev.getDevType_Int() == 7) { 
				if (cb.isChecked()) {
					timeInt = 1;
					czs.sendOther(dev.getThinId(), adr,
							dev.getDevice_com(), "03", "01");
					gds.execSql("update device set dev_private=1 where device_id="
							+ dev.getDevice_id());
				} else {
					czs.sendOther(dev.getThinId(), adr,
							dev.getDevice_com(), "03", "00");
					gds.execSql("update device set dev_private=0 where device_id="
							+ dev.getDevice_id());
				}
			}
			// timeInt starts at 0 here for these types. An empty field keeps it at 0 and skips the
			// range check.
			if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 3|| dev.getDevType_Int() == 66) {
				String time = etTime.getText().toString();			
				if (!"".equals(time)) {
					try {
						timeInt = Integer.valueOf(time);
					} catch (NumberFormatException e) {
						timeInt = 0;
					}
					// Accepted range is 1 to 600. A parse failure turns into 0 and is rejected the
					// same way. break leaves the whole switch, so nothing is saved.
					if (timeInt < 1 || timeInt > 600) {
						ShowMsg.show(app, R.string.dev_time_1);
						break;
					}
				}
				// For types 2 and 66 the seconds are scaled by 100 before hex encoding, for
				// example 600 becomes 60000. A result longer than four hex characters is refused.
				// onMessagePush divides by 100 again when it shows a reported value.
				if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
					timeInt = timeInt*100;
					String str = StringUtil.to16(timeInt);
				
					if(str.length()>4){
						ShowMsg.show(app, R.string.value_big);
						break;
			
					}
					else{
						str = StringUtil.formatStr(str);
						czs.sendOther(dev.getThinId(), adr, dev.getDevice_com(), "06" , "02"+str);	
						try {
							JSONObject jsonObject = new JSONObject();
							// Overwrites the whole bound column with a one-key JSON object holding
							// the encoded delay string.
							jsonObject.put("blind_delay", str);
							String sql  = "Update device set bound = '"+jsonObject.toString()+"' where device_id = " +
									""+dev.getDevice_id();
							app.getDb().execSql(sql);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
				
					}
				}
			}
			// 修改通用数据库
			int resourceId;
			String devName = tvDevName.getText().toString();
			// Saving needs a non-empty name and at least one room. Otherwise the room_dev_null
			// message is shown, but the update broadcast below is still sent.
			if (!devName.equals("") && rooms.size() > 0) {

				RoomBean rb = (RoomBean) spRoom.getSelectedItem();
				dev.setRoom_id(rb.getRoom_id());
				dev.setDeviceName(devName);
				
				// Type 3 keeps the value in comeTime and bound. Every other type stores timeInt in
				// devPrivate, so types 2 and 66 store the value after it was multiplied by 100.
				if (dev.getDevType_Int() == 3) {
					dev.setComeTime(timeInt);
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("other_bound", timeInt);
						String sql  = "Update device set bound = '"+jsonObject.toString()+"' where device_id = " +
								""+dev.getDevice_id();
						app.getDb().execSql(sql);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					dev.setDevPrivate(timeInt);
				}
				// The same bean is written twice, once with each flag value.
				gds.updateDev(dev, false);
				gds.updateDev(dev, true);
				// 名称写入SQL字符串字面量前转义单引号
				String sqlName = devName.replace("'", "''");
				// For devices whose device_com is 7f, the new name is also written to
				// thin_gateway, and App's cached gateway list is reloaded so other screens see it.
				if (dev.getDevice_com().equals("7f")) {
					String sqlchanggethin_name ="update thin_gateway set thin_name='" + sqlName+ "' where thin_id=" + dev.getThinId();
					gds.execSql(sqlchanggethin_name);
					app.setList_thin_gateway(app.getDb().getListThinGateway(null, 0));
				}
				gds.execSql("update scene_list set device_name='" + sqlName	+ "' where device_id=" + dev.getDevice_id());
				//要修改的拓展的device_name
				List<GangedBean> gb_list = app.getDb().getGanagedByDeviceId("select * from ganged where device_id="+ dev.getDevice_id());
				for(int i = 0 ;i<gb_list.size();i++){
					GangedBean gangedbean = gb_list.get(i);
					String name =   gangedbean.getGangedName();
					String Name[]=name.split("\\(");
					String suffix = Name[1].replace("'", "''");
					
					if(gangedbean.getIsOpen().equals("01")){
						// This update rewrites only this entry's row.
						gds.execSql("update ganged set gangedName='" + sqlName + "(" + suffix +"'"+ " where device_id=" + dev.getDevice_id()+ " and isOpen=" + "'01'" + " and ganged_id=?", new Object[] { gangedbean.getGanged_id() });	
					}else if(gangedbean.getIsOpen().equals("03"))
						gds.execSql("update ganged set gangedName='" + sqlName + "(" + suffix +"'"+ " where device_id=" + dev.getDevice_id()+ " and isOpen=" + "'03'" + " and ganged_id=?", new Object[] { gangedbean.getGanged_id() });
						
				}
				
				resourceId = R.string.update;
				// Tells the device its room with frame 8c. The payload is built by
				// StringUtil.roomId from the chosen room id.
				czs.sendOther(dev.getThinId(), adr, "8c", "00", StringUtil
						.roomId(rb.getRoom_id()));
			} else {
				resourceId = R.string.room_dev_null;
			}
			ShowMsg.show(this, resourceId);
			// Broadcasts "DevListUpdate" through resolve on both the success and the failure path.
			resolve("DevListUpdate");
			break;
		case R.id.ib_cal_dev:
		case R.id.btn_exit:
			finish();
			break;

		
		case R.id.dev_switch_btn_set:
			// Each field is converted in turn. The first field that fails validation returns null
			// and stops the chain, after its own toast.
			String strHour = editTextInputCheck(hour);
			if (strHour != null) {
				String striMinute = editTextInputCheck(minute);
				if (striMinute != null) {
					String strSec = editTextInputCheck(second);
					if (strSec != null) {
						// An all-empty or all-zero entry encodes to "000000" and is refused.
						if ("000000".equals(strHour + striMinute + strSec)) {
							Toast.makeText(app, "输入数据不能为空", Toast.LENGTH_LONG).show();
							break;
						}
						// The text uses the raw field contents, while the frame carries the
						// two-digit hex form. For example, 1 h 30 min 5 s is sent as "011e05".
						timinginfo.setText(dev.getDeviceName() + "将在打开后"
								+ hour.getText().toString() + "时"
								+ minute.getText().toString() + "分"
								+ second.getText().toString() + "秒后关闭");
						czs.sendOther(dev.getThinId(), adr,dev.getDevice_com(), "0b", strHour + striMinute	+ strSec);
					}
				}
			}
			break;
		case R.id.dev_switch_btn_query:
			// Clears the fields so the reply, handled in onMessagePush, can fill them again.
			hour.setText("");
			minute.setText("");
			second.setText("");
			//发送查询命令
			czs.sendOther(dev.getThinId(), adr, dev.getDevice_com(), "0c", "");
			break;
		case R.id.dev_switch_btn_on:
			// Fixed payloads for the 0b frame: "636363" here and "000000" for the off button. The
			// label text is set without waiting for a reply.
			czs.sendOther(dev.getThinId(), adr, dev.getDevice_com(), "0b", "636363");
			timinginfo.setText("定时关闭已启动!");
			break;
		case R.id.dev_switch_btn_off:
			czs.sendOther(dev.getThinId(), adr, dev.getDevice_com(), "0b", "000000");
			timinginfo.setText("已取消定时关闭!");
			break;
		case R.id.dev_gas_switch_on:
			// The address is copied into a final local so the dialog's anonymous listener can
			// capture it. Frame 09 with 01 goes out only after the user confirms.
			final String adr_temp = adr;			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("机械手操作");
			builder.setMessage("请先确认煤气泄漏已经处理完成，确认打开机械手？");
			builder.setPositiveButton("确认打开", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					czs.sendOther(dev.getThinId(), adr_temp, dev
							.getDevice_com(), "09", "01");								
				}
			});
			builder.setNegativeButton("取消操作", null);
			builder.show();
			break;
		// Turning the valve off sends 09 with 00 at once, with no confirmation.
		case R.id.dev_gas_switch_off:
			czs.sendOther(dev.getThinId(), adr, dev
					.getDevice_com(), "09", "00");
			break;
		case R.id.bt_ganged:
			// Accepted when the text is exactly four characters long. The characters are appended
			// to the frame as typed.
			String gangedcode = gangedCode.getText().toString();
			try{
				if(gangedcode==null){
					Toast.makeText(app, "输入数据不能为空",Toast.LENGTH_LONG).show();
					break;
				}
				else if(gangedcode.length() != 4) {
					Toast.makeText(app, "请输入正确的联动码",Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch(Exception e){
				Toast.makeText(app, "请确定输入数据类型为十六进制整型数据", Toast.LENGTH_SHORT).show();
				break;
			}
			//发送联动码
			switch(rg_select){
			case 1:
				if(dev.getDeviceNum().equals("01")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "010102"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000104"
							);
				}else if(dev.getDeviceNum().equals("02")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "020102"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000104"
							);
				}else if(dev.getDeviceNum().equals("03")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "040102"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000104"
							);
				}else if(dev.getDeviceNum().equals("04")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "080102"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000104"
							);
				}
				break;
			case 2:
				if(dev.getDeviceNum().equals("01")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "010302"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000104"
							);
				}else if(dev.getDeviceNum().equals("02")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "020302"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000104"
							);
				}else if(dev.getDeviceNum().equals("03")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "040302"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000104"
							);
				}else if(dev.getDeviceNum().equals("04")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "080302"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000104"
							);
				}
				break;
			case 3:
				if(dev.getDeviceNum().equals("01")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "010502"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000104"
							);
				}else if(dev.getDeviceNum().equals("02")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "020502"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000104"
							);
				}else if(dev.getDeviceNum().equals("03")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "040502"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000104"
							);
				}else if(dev.getDeviceNum().equals("04")){
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "080502"
							+ gangedcode);
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000104"
							);
				}
				break;
			default:
				break;
			}
			Toast.makeText(app, "发送完成",Toast.LENGTH_LONG).show();
			break;
		case R.id.bt_scene:
			String scenecode = sceneCode.getText().toString();
			
			try{
				if(scenecode==null){
					Toast.makeText(app, "输入数据不能为空",Toast.LENGTH_LONG).show();
					break;
				}
				else if(scenecode.length() != 4) {
					Toast.makeText(app, "请输入正确的场景码",Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch(Exception e){
				Toast.makeText(app, "请确定输入数据类型为十六进制整型数据", Toast.LENGTH_SHORT).show();
				break;
			}
			//发送场景码
			if(dev.getDeviceNum().equals("01")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "010702"
						+ scenecode);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000103"
						);
				
			}else if(dev.getDeviceNum().equals("02")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "020702"
						+ scenecode);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000103"
						);
				
			}else if(dev.getDeviceNum().equals("03")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "040702"
						+ scenecode);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000103"
						);
				
			}else if(dev.getDeviceNum().equals("04")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "080702"
						+ scenecode);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000103"
						);
			}
			
			
			Toast.makeText(app, "发送完成",Toast.LENGTH_LONG).show();
			break;
		case R.id.close_delay:
			// Sends the device's 000104 frame, then asks for the 0001 state value again so the
			// mode label can refresh.
			if(dev.getDeviceNum().equals("01")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000104"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010001");
			}else if(dev.getDeviceNum().equals("02")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000104"
						);

				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020001");
			}else if(dev.getDeviceNum().equals("03")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000104"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040001");
			}else if(dev.getDeviceNum().equals("04")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000104"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080001");
			}
			
			break;
			
		case R.id.dev_open_delay_off:  //走廊灯延时开启
			
			String delaytime = delay_time.getText().toString();
			try{
				if(delaytime==null){
					Toast.makeText(app, "输入数据不能为空",Toast.LENGTH_LONG).show();
					break;
				}
				else if(Integer.parseInt(delaytime,10)<0||Integer.parseInt(delaytime,10)>255) {
					Toast.makeText(app, "请输入0~255之间的数",Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch(Exception e){
				Toast.makeText(app, "请确定输入数据类型为十进制整型数据", Toast.LENGTH_SHORT).show();
				break;
			}
			//发送延时命令 获取延时状态
			String retStr = Integer.toHexString(Integer.parseInt(delaytime,10));
			if(retStr.length() == 1)
				retStr = 0 +retStr;
			if(dev.getDeviceNum().equals("01")){
				// Writes the delay with 0a01 plus the byte, selects mode 000102, then re-requests
				// 0a01 and 0001 so onMessagePush can update the labels. In onMessagePush, mode
				// 000102 disables this button.
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "010a01"
						+ retStr);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000102"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010001");
				
			}else if(dev.getDeviceNum().equals("02")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "020a01" + retStr
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000102"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020001");
			}else if(dev.getDeviceNum().equals("03")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "040a01"+ retStr);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000102"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040001");
			}else if(dev.getDeviceNum().equals("04")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "080a01"
						+ retStr);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000102"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080a01");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080001");
			}
			break;
			
		case R.id.dev_close_delay_off://床头灯延时开启
			
			String delaytime1 = delay_time.getText().toString();
			try{
				if(delaytime1==null){
					Toast.makeText(app, "输入数据不能为空",Toast.LENGTH_LONG).show();
					break;
				}
				else if(Integer.parseInt(delaytime1,10)<0||Integer.parseInt(delaytime1,10)>255) {
					Toast.makeText(app, "请输入0~255之间的数",Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch(Exception e){
				Toast.makeText(app, "请确定输入数据类型为十进制整型数据", Toast.LENGTH_SHORT).show();
				break;
			}
			// Same validation and two-digit hex encoding as the button above.
			String retStr1 = Integer.toHexString(Integer.parseInt(delaytime1,10));
			if(retStr1.length() == 1)
				retStr1 = 0 +retStr1;
			// Uses 0901 plus the byte and mode 000101, then re-requests 0901 and 0001. In
			// onMessagePush, mode 000101 disables this button.
			if(dev.getDeviceNum().equals("01")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "010901"
						+ retStr1);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "01000101"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "010001");
			}else if(dev.getDeviceNum().equals("02")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "020901"
						+ retStr1);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "02000101"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "020001");
			}else if(dev.getDeviceNum().equals("03")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "040901"
						+ retStr1);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "04000101"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "040001");
			}else if(dev.getDeviceNum().equals("04")){
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "080901"
						+ retStr1);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b7", "00", "08000101"
						);
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080901");
				czs.sendOther(dev.getThinId(), dev.getDeviceAdress(), "b8", "00", "080001");
			}
			
		break;
		default:
			break;
		}
		
	}

	/**
	 * Converts an hour, minute or second field to two hex digits. Empty gives "00", 30 gives "1e"
	 * and 7 gives "07". Values above 59 and non-numeric text show a toast naming the field and
	 * return null. Any other EditText id also returns null. A negative number still parses, and
	 * its hex form is returned.
	 */
	private String editTextInputCheck(EditText et) {
		int etID = et.getId();
		String retStr = null;
		String str;
		switch (etID) {
		case R.id.et_hour:
		case R.id.et_minute:
		case R.id.et_second:
			if (etID == R.id.et_hour) {
				str = "输入框  时 错误：";
			} else if (etID == R.id.et_minute) {
				str = "输入框 分 错误：";
			} else {
				str = "输入框 秒 错误：";
			}
			if (et.getText().toString() != null
					&& "".equals(et.getText().toString())) {
				retStr = "00";
			} else {
				try {
					String input = et.getText().toString();
					// break leaves the switch with retStr still null, which is how a failure
					// reaches the caller.
					if (Integer.parseInt(input, 10) > 59){
						Toast
								.makeText(
										app,
										str + "请输入0-59 十进制整型数据",
										Toast.LENGTH_SHORT).show();
						break;
					}
					retStr = Integer.toHexString(Integer.parseInt(input, 10));
					if (retStr.length() == 1)
						retStr = 0 + retStr;
				} catch (Exception e) {
					Toast
							.makeText(
									app,
									str
											+ "请确定输入数据类型0-59 十进制整型数据",
									Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		return retStr;
	}

	
	@Override
	public void onMessagePush(String message) {
		// The prefix is 16 characters long, so the timer flag sits at index 16 to 18 and hours,
		// minutes and seconds follow as hex pairs up to index 24.
		String rxData = "rxDatab0500c0c8c";
		int isopen;
		int strHour,striMinute,strSec;
		if (message.startsWith(rxData)) {
			try {
				// A flag of 1 means the timer is running and its values are shown. Any other value
				// shows the off text. A message too short or not hex is caught and ignored.
				isopen = Integer.parseInt(message.substring(16, 18), 16);
				if (1 == isopen) {
					strHour = Integer.parseInt(message.substring(18, 20), 16);
					striMinute = Integer.parseInt(message.substring(20, 22), 16);
					strSec = Integer.parseInt(message.substring(22, 24), 16);
					hour.setText(Integer.toString(strHour));
					minute.setText(Integer.toString(striMinute));
					second.setText(Integer.toString(strSec));
					// Hours are folded into minutes. For example, hex 01 1e 05 shows 91 minutes 5
					// seconds.
					timinginfo.setText(dev.getDeviceName() + "将在打开后"+((strHour)*60+striMinute)+"分"+strSec+"秒后关闭");
				} else
					timinginfo.setText(dev.getDeviceName() + "已关闭了定时关闭功能");
			} catch (Exception e) {
			}
			
		} else if (message.startsWith("time")){
			// The digits after "time" are converted by StringUtil.to10 and divided by 100, which
			// undoes the ×100 used when saving. For example, 3000 shows as 30. Zero or negative
			// values leave the field unchanged.
			int time = StringUtil.to10(message.substring(4));
			if (time > 0) {
				time = time/100;
				etTime.setText("" +time);
			}
		}
		///*****************************判断字符串是否是本次编辑的设备当前状态******
		if(message.startsWith("rxDatab0500cb880")){
			try{
				// Six characters from index 18 hold the mode. 000101 disables the 床头灯 button and
				// 000102 disables the 走廊灯 button. Anything else enables both.
				String mode = message.substring(18, 24);	
				if (mode.equals("000101")){  //床头灯模式
					delayTimeInfo.setText("床头灯模式");
					closeDelayOff.setEnabled(false);
					openDelayOff.setEnabled(true);
				}else if(mode.equals("000102")){  //走廊灯模式
					delayTimeInfo.setText("走廊灯模式");
					openDelayOff.setEnabled(false);
					closeDelayOff.setEnabled(true);
				}else {
					delayTimeInfo.setText("已关闭");
					openDelayOff.setEnabled(true);
					closeDelayOff.setEnabled(true);
				}
				// The same index 18 is read as a one-byte selector. 0a updates the 走廊灯 delay and
				// 09 updates the 床头灯 delay, each taking seconds from the hex pair at index 22.
				String data = message.substring(18, 20);  //获取位置的字节
				if(data.equals("0a")){
					int delay_time_open = Integer.parseInt(message.substring(22, 24),16);
					openTimeInfo.setText("走廊灯定时:" + String.valueOf(delay_time_open) + "秒");  //得到延时的时间 并处理为秒.
				}else if(data.equals("09")){  //床头灯的延时
					int delay_time_close = Integer.parseInt(message.substring(22, 24),16);
					closeTimeInfo.setText("床头灯定时:" + String.valueOf(delay_time_close) + "秒");	
				}
			}catch (Exception e){
			}
		}
	}
	
	/**
	 * Sends the body as the "message" extra of a broadcast with action
	 * com.galdaro.ComMessagePush.action.
	 */
	public void resolve(String body) {
		Intent i = new Intent("com.galdaro.ComMessagePush.action");
		i.putExtra("message", body);
		app.sendBroadcast(i);
	}

}
