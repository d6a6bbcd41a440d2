/*
 * Screen that manages one thin gateway and the devices registered under it. It finds the gateway
 * bean whose id arrives in the "key" argument and lists that gateway's devices. Button presses
 * become commands sent through app.getCtrlZigBee().sendOther, carrying the gateway id, a target
 * address, a command code, a sub-code and data; the target is "0000" for the gateway itself,
 * "ffff" for all devices, or the selected device's address. Tapping a row both controls that
 * device and makes it the current selection (adr and db), which most buttons require. Destructive
 * actions pass password and confirmation dialogs and then edit the SQLite tables and App caches;
 * replies arrive later in onMessagePush.
 */
package com.galdaro.smarthome.anypad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.DevGatewayAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 管理瘦网关
 */

public class ManageThinGateway_next extends MyActivity implements View.OnClickListener {
	/**
	 * Shows the signal strength that onMessagePush decodes from a reply starting with "{".
	 */
	TextView tv;
	private App app;
	/**
	 * Backing list of the adapter dga; in initView the first "7f" entry (the gateway row) is
	 * placed first, while a reload through handler message 3 keeps database order.
	 */
	private List<DeviceBean> ls = new ArrayList<DeviceBean>();
	private List<DeviceBean> lstemp = new ArrayList<DeviceBean>();
	private CornerListView clv;
	private Spinner sp;
	private EditText etPanid, etTime,etEPID;
	private TextView tvDevCount, tv_parent_th;
	private DevGatewayAdapter dga;
	private RadioButton rbSingel, rbAll;
	/**
	 * Device picked by the last row tap; null means nothing is selected, and several operations
	 * reset it to null once they finish.
	 */
	private DeviceBean db = null;
	private Button btnF5;
	/**
	 * Address of the last tapped row; "0000" is treated as the gateway itself, and it is reset to
	 * null after set, set-EPID and read-EPID actions.
	 */
	private String adr = null;
	/**
	 * Pending gateway operation whose reply "5" is awaited: 0 reset, 1 install mode, 2 maintenance
	 * mode, -1 none.
	 */
	private int index = -1;
	/**是否修改信道*/
	private boolean falg = false;
	/**
	 * Refresh button lock time: 1000 × 15 = 15000 ms.
	 */
	private final int timeF5 = 1000 * 15;
	/**
	 * One dialog builder is shared by clearData and setGateway, so each call overwrites the
	 * message and both buttons before showing.
	 */
	private AlertDialog.Builder builder = null;
	/**
	 * Result of getDb().getSafe(); element 2 is the operation password that every password dialog
	 * compares against.
	 */
	private String[] strs = null;
	private final String REFRESH = "1";
	/**
	 * Stays null until initView finds the bean whose id equals thin_id; every sendOther call
	 * dereferences it.
	 */
	private ThinGatewayBean thingateway = null;
	
	private View v = null;

	private Sdcardrw file_data = null;
	private String themeID ;
	
	/** thin_id 瘦网关 */
	private int thin_id;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The theme name read from the "Mythemefile" file picks the layout: null or "green" gives
		// the default layout, "blue" gives the blue one.
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		if(themeID == null){
			v = inflater.inflate(R.layout.manage_thingateway_next, container,false);
		} else if(themeID.equals("green")){
			v = inflater.inflate(R.layout.manage_thingateway_next, container,false);
		}else if(themeID.equals("blue")){
			v = inflater.inflate(R.layout.manage_thingateway_next_blue, container,false);
		}
		
		app = (App) getActivity().getApplication();
		builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.tishi);

		// The gateway id must be supplied under the "key" argument; initView uses it to find
		// thingateway.
		thin_id = getArguments().getInt("key");
		tv_parent_th = (TextView) v.findViewById(R.id.parent_thingateway);
		sp = (Spinner) v.findViewById(R.id.thin_next_sp_xindao);
		etPanid = (EditText) v.findViewById(R.id.thin_next_et_panid);
		clv = (CornerListView) v.findViewById(R.id.thin_next_lv_dev_gateway);
		tvDevCount = (TextView) v.findViewById(R.id.thin_next_tv_dev_count);
		rbSingel = (RadioButton) v.findViewById(R.id.thin_next_rb_singel);
		btnF5 = (Button) v.findViewById(R.id.thin_next_f5);
		etTime = (EditText) v.findViewById(R.id.thin_next_dev_time);
		etEPID = (EditText) v.findViewById(R.id.thin_next_dev_et_epid);
		rbAll = (RadioButton) v.findViewById(R.id.thin_next_rb_all);
		tv_parent_th.setOnClickListener(this);
		v.findViewById(R.id.thin_next_btn_init_set).setOnClickListener(this);
		v.findViewById(R.id.thin_next_btn_set).setOnClickListener(this);
		v.findViewById(R.id.thin_next_an_mode).setOnClickListener(this);
		v.findViewById(R.id.thin_next_wuhu_mode).setOnClickListener(this);
		v.findViewById(R.id.thin_next_re_gateway).setOnClickListener(this);
		v.findViewById(R.id.thin_next_du_panid).setOnClickListener(this);
		v.findViewById(R.id.thin_next_du_xindao).setOnClickListener(this);
		v.findViewById(R.id.thin_next_btn_dev_time).setOnClickListener(this);
		btnF5.setOnClickListener(this);
		v.findViewById(R.id.thin_next_clear).setOnClickListener(this);
		v.findViewById(R.id.thin_next_btn_gateway_back).setOnClickListener(this);
		v.findViewById(R.id.thin_next_dev_update).setOnClickListener(this);
		v.findViewById(R.id.thin_next_dev_delete).setOnClickListener(this);
		tv = (TextView) v.findViewById(R.id.thin_next_xinhao);
		v.findViewById(R.id.thin_next_btn_xinhao).setOnClickListener(this);
		
		//设备管理扩展EPID
		v.findViewById(R.id.thin_next_dev_btn_set_epid).setOnClickListener(this);
		v.findViewById(R.id.thin_next_dev_btn_set_default_epid).setOnClickListener(this);
		v.findViewById(R.id.thin_next_dev_btn_read_epid).setOnClickListener(this);
		
		// Switching to all-devices mode asks for the operation password; a wrong password or
		// cancel puts the radio group back to single mode.
		rbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
				if (isChecked) {
				
					/**各种弹出的提示*/
					
					strs = app.getDb().getSafe();
                    // Read once, when the radio is checked; the typed text is compared with it
                    // when OK is pressed.
                    final String pwd = strs[2];

                    final View layout2 = LayoutInflater.from(getActivity())
                            .inflate(R.layout.dialog_input, null);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    

                    builder2.setView(layout2);
                    // Not cancelable, so the dialog can only close through OK or Cancel, and each
                    // of them settles the radio state.
                    builder2.setCancelable(false);
                    builder2.setTitle("您正对多个设备进行操作，请输入操作密码确认");
                    builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        	EditText etUp = (EditText) layout2.findViewById(R.id.et_input_password);
                            String up = etUp.getText().toString();
                         if (up != null) {
                            	
                            	if (up.equals(pwd)) {
                            		
                            		// Setting an already checked button does not fire the change
                            		// listener again, so this does not reopen the dialog.
                            		rbAll.setChecked(true);
								}else{
									
									ShowMsg.show(app, R.string.password_error);
									
									rbAll.setChecked(false);
									rbSingel.setChecked(true);
								}
							}
                         }
                    });
                    builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        	rbAll.setChecked(false);
							rbSingel.setChecked(true);
                       
                        }
                    });
                    builder2.show();
					
				}
					
			}
		});

		// A tap sends a control command for the row, then records the row as the current selection
		// used by the buttons.
		clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				DeviceBean dev = (DeviceBean) clv.getAdapter().getItem(arg2);
				int devType = dev.getDevType_Int();
				String data = null;
				// Types 1, 2, 7, 11, 64, 65 and 66 toggle: a value of "0" becomes "1" and ctrlDev
				// is sent 1; any other value becomes "0" and ctrlDev is sent 0.
				switch (devType) {// 按类型全开或分辨情况
				case 1:
				case 2:
				case 7:
				case 11:
				case 64:
				case 65:
				case 66:// 开关全开或分辩
					data = "0";
					if (dev.getValue().equals("0")) {
						data = "1";
						dev.setValue(data);
						app.getCtrlZigBee().ctrlDev(dev, 1);
					} else {
						dev.setValue(data);
						app.getCtrlZigBee().ctrlDev(dev, 0);
					}
					break;
				default:
					/** 其他全部匹配命令，判断类型是不是特殊的 */
					if (dev.getDevType_Int() == 13 || dev.getDevType_Int() == 15
							|| dev.getDevType_Int() == 6 || dev.getDevType_Int() == 52)
						data = "02";
					else
						data = StringUtil.key(dev);
					// For the other types the "85" command is sent to the device's address; types
					// 13, 15, 6 and 52 use data "02", and all others use StringUtil.key(dev).
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), dev.getDeviceAdress(), "85",
							dev.getDevice_com(), data);
					break;
				}
				adr = dev.getDeviceAdress();
				db = dev;
			}
		});

		// On finger-up it tells the main activity's handler (message 338); returning false lets
		// the list still handle the click.
		clv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// 向MainActivity发送消息
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
		// Must run before onStart, which calls thingateway.getThin_id().
		initView();
		return v;
	}

	@Override
	public void onStart() {
		// On each start it asks the gateway for the same two values the read-channel and
		// read-PANID buttons request, plus a "08"/"ff" query, and shows the device count from the
		// database.
		super.onStart();
		/** 打开获取当前瘦网关情况 */
		app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "01", "04");
		app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "01", "05");
		app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "08", "ff");
		int count = app.getDb().getDevs();
		tvDevCount.setText(count + "");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reloads the app-wide device list from the database on leaving, since this screen may
		// have added or deleted device rows.
		app.setListDevs(app.getDb().getListDev(null, 0));
	}

	private void initView() {
		// 设置一个下拉的列表选择项
		String[] strs = new String[17];
		strs[0] = "请选择...";
		for (int i = 1; i <= 16; i++) {
			strs[i] = "信道" + (i + 10);
		}
		ArrayAdapter<String> uda = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, strs);
		uda.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(uda);

		/** 设备栏的导航 */
		for (ThinGatewayBean tgw : app.getList_thin_gateway()) {
			// If more than one bean has this id, the last one wins.
			if (tgw.getThin_id() == thin_id)
			{
				thingateway = tgw;
				tv_parent_th.setText(thingateway.getThin_name() + " > ");
			}
		}
		
		/** 获取设备.取出并放入7f类型的瘦网关 */
		ls.clear();
		// The device list is queried here and again on the next line; a null result leaves ls
		// empty and only shows a toast.
		if (app.getDb().getListDevbyThin_Id(thingateway, 0) != null) {
			lstemp = app.getDb().getListDevbyThin_Id(thingateway, 0);
			for (DeviceBean dev_inth : lstemp) {
				if (dev_inth.getDevice_com().equals("7f")) {
					ls.add(dev_inth);
					// The break keeps only the first "7f" entry at the head of the list.
					break;
				}
			}
			// Then every non-"7f" device follows in query order, so further "7f" entries are left
			// out.
			for (DeviceBean dev_inth_2 : lstemp) {
				if (!dev_inth_2.getDevice_com().equals("7f")) {
					ls.add(dev_inth_2);
				}
			}
			lstemp.clear();
			lstemp = null;
		} else {
			Toast.makeText(getActivity(), "当前瘦网关下没有设备", Toast.LENGTH_SHORT).show();
			lstemp = null;
		}
		dga = new DevGatewayAdapter(getActivity());
		dga.setList(ls);
		clv.setAdapter(dga);
		clv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// 向MainActivity发送消息
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
	}

	/**
	 * Runs on the thread that created the fragment, which lets the Timer thread and push callbacks
	 * update views here.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 2 comes from the refresh timer after 15 s: it re-enables auto reporting and
			// the refresh button.
			if (msg.what == 2) {
				app.autoreportdevinfo = true;
				btnF5.setEnabled(true);
				btnF5.setBackgroundResource(R.drawable.button_bg_normal);
			} else if (msg.what == 3) {
				// Message 3 rebuilds ls from the database, redraws and scrolls to the end.
				ls.clear();
				ls.addAll(app.getDb().getListDevbyThin_Id(thingateway, 0));
				dga.notifyDataSetChanged();
				clv.setSelection(ls.size());
			}
		}
	};

	@Override
	public void onClick(View v) {
		
		// Every click first tells the main activity's handler (message 338), as the list's touch
		// listener does.
		app.getMain().updatahandler.sendEmptyMessage(338);
		FragmentManager fm;
		switch (v.getId()) {
		case R.id.parent_thingateway:
			fm = getFragmentManager();
			fm.popBackStack();// 回退fragment_manage 页面
			fm.beginTransaction().commit();
			break;
		/** 设置信道 设置pid */
		case R.id.thin_next_btn_set:
			boolean isGateway = false;
			int msgid = R.string.updateXP;
			// Spinner position plus 10: position 0 gives 10 and is rejected, and position 5 gives
			// channel 15.
			int xindao = sp.getSelectedItemPosition() + 10;
			if (xindao == 10) {
				ShowMsg.show(getActivity(), R.string.select_xindao);
				return;
			} else {
				// Padded to two hex digits, e.g. 15 → "f" → "0f" and 26 → "1a".
				String hexXindao = Integer.toHexString(xindao);
				if (hexXindao.length() == 1)
					hexXindao = "0" + hexXindao;
				String panid = etPanid.getText().toString();
				if ("".equals(panid)) {
					ShowMsg.show(getActivity(), R.string.panid_null);
					return;
				} else {
					// The formatted PANID is written back into the field so the user sees what
					// will be sent.
					panid = StringUtil.formatStr(panid);
					etPanid.setText(panid);
				}
				if (rbSingel.isChecked()) {
					if (adr == null) {
						ShowMsg.show(getActivity(), R.string.select_dev);
						return;
					}
					// Address "0000" selects the gateway path in setGateway, with a different
					// confirmation text.
					if (adr.equals("0000")) {
						isGateway = true;
						msgid = R.string.gateawy_set;
					}
					setGateway(hexXindao, panid, isGateway, msgid, adr);
				} else {
					// All mode targets broadcast "ffff" and clears db, so setGateway performs no
					// local deletion.
					adr = "ffff";
					db = null;
					setGateway(hexXindao, panid, isGateway, msgid, adr);
				}
			}
			// Reached after a confirmation dialog has been shown, so the next set needs a new row
			// tap; the early returns above skip this.
			adr = null;
			break;
		/** 初始化设置信道 设置pid */
		case R.id.thin_next_btn_init_set:
			// Single mode needs a selected device because clearData() uses db's id and address;
			// both paths then confirm with the same message.
			if (rbSingel.isChecked()) {
				if (db == null) {
					ShowMsg.show(app, R.string.select_left_dev);
					return;
				} else {
					clearData(0, R.string.del_ganged_scene);
				}
			} else {
				clearData(0, R.string.del_ganged_scene);
			}
			break;
		/** 设置门磁 开关 关门时间 */
		case R.id.thin_next_btn_dev_time:
			String time = etTime.getText().toString();
			if (time == null || "".equals(time)) {
				ShowMsg.show(app, R.string.dev_time);
				return;
			}
			// The field is in seconds; e.g. 30 → 30000 ms, within the accepted 10000 to 60000 ms
			// (10–60 s).
			int intTime = Integer.valueOf(time).intValue() * 1000;
			String adress = null;
			if (intTime < 1 * 10 * 1000 || intTime > 1 * 60 * 1000) {
				ShowMsg.show(app, R.string.dev_time_);
				return;
			}
			if (rbSingel.isChecked()) {
				if (db == null) {
					ShowMsg.show(app, R.string.select_left_dev);
					return;
				} else {
					adress = db.getDeviceAdress();
				}
			} else {
				adress = "ffff";
			}
			// Sends the "83" command with the millisecond value converted by StringUtil.to16 and
			// formatted.
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), adress, "83", "00",
					StringUtil.formatStr(StringUtil.to16(intTime)));
			break;
		case R.id.thin_next_dev_btn_set_epid:
			/** 设置EPID */
			strs = app.getDb().getSafe();
            // Password check precedes any EPID write; returns inside the callback only leave that
            // callback.
            final String pw2 = strs[2];
            final View layout2 = LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_input, null);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setView(layout2);
            builder2.setTitle("您将要设置EPID，请输入操作密码");
            builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                EditText etUp = (EditText) layout2.findViewById(R.id.et_input_password);
                String up = etUp.getText().toString();
                if (up != null) {
                	if (up.equals(pw2)) {
                		
                		String epid = etEPID.getText().toString();
    					if ("".equals(epid)) {
    						Toast.makeText(app, "EPID不能为空", Toast.LENGTH_SHORT).show();
    					} else if (rbSingel.isChecked()) {
    						if (adr == null) {
    							ShowMsg.show(getActivity(), R.string.select_dev);
    							return;
    						}
    						// The gateway gets "7f"/"0d" with the EPID, and a device gets "92"
    						// with its device_com, which needs db as well as adr.
    						if (adr.equals("0000")) 
    							app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "0d", epid);
    						else {
    							if (db == null) {
    								ShowMsg.show(app, R.string.select_left_dev);
    								return;
    							}
    							app.getCtrlZigBee().sendOther(thingateway.getThin_id(), adr, "92", db.getDevice_com(), epid);
    						}
    					} else {
    						if (db == null) {
    							ShowMsg.show(app, R.string.select_left_dev);
    							return;
    						}
    						// The broadcast still takes its sub-code from the selected device, so
    						// all mode also needs a row tapped.
    						app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "92", db.getDevice_com(), epid);
    						db = null;
    					}
    					adr = null;
    				}else{
    					ShowMsg.show(app, R.string.password_error);
    				}	
				}
            }
            });
            builder2.setNegativeButton("取消", null);
            builder2.show();
            
			break;
		case R.id.thin_next_dev_btn_read_epid:
			/** 读取EPID */
			if (rbSingel.isChecked()) {
				if (adr == null) {
					ShowMsg.show(getActivity(), R.string.select_dev);
					return;
				}
				// Read requests mirror the set requests: "7f"/"0c" for the gateway, "91" for a
				// device, with empty data; the reply of 16 characters fills the EPID field.
				if (adr.equals("0000"))
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "0c", "");
				else {
					if (db == null) {
						ShowMsg.show(app, R.string.select_left_dev);
						return;
					}
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), adr, "91", db.getDevice_com(), "");
				}
			} else {
				if (db == null) {
					ShowMsg.show(app, R.string.select_left_dev);
					return;
				}
				app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "91", db.getDevice_com(), "");
				db = null;
			}
			adr = null;
			break;
			
		case R.id.thin_next_dev_btn_set_default_epid:
			/** 添加默认网关EPID */
			for (DeviceBean db : ls) {
				// Copies the IEEE address of the "7f" gateway row into the EPID field; with
				// several matches the last one wins. The loop variable shadows the field db.
				if ("7f".equals(db.getDevice_com())) {
					etEPID.setText(db.getDeviceIEAdress());
				}
			}
			break;
			
		case R.id.thin_next_f5:
			/** 刷新 */
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "81", "00", "01");
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "7e", "01");
			falg = false;
			app.autoreportdevinfo = false;
			btnF5.setEnabled(false);
			btnF5.setBackgroundResource(R.drawable.button_bg_pressed);
			// The Timer runs on its own thread, so it only posts message 2 and the handler touches
			// the button.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			};
			Timer t = new Timer();
			t.schedule(task, timeF5);
			break;
		/** 复位瘦网关 */
		case R.id.thin_next_re_gateway:
			// Marks the reset as pending so reply "5" shows the reset toast.
			index = 0;
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "02", "03");
			break;
		/** 安装模式 */
		case R.id.thin_next_an_mode:
			clearData(4, R.string.an_mode);
			break;
		/** 维护模式 */
		case R.id.thin_next_wuhu_mode:
			// Position 16 (channel 26) asks for the password before the maintenance confirmation;
			// other positions, including the placeholder, go straight to the confirmation.
			int weihuxindao = sp.getSelectedItemPosition() + 10;
			if (26 == weihuxindao) {
				strs = app.getDb().getSafe();
	            final String wh_pw = strs[2];
	            final View wh_layout = LayoutInflater.from(getActivity())
	                    .inflate(R.layout.dialog_input, null);
	            AlertDialog.Builder wh_builder = new AlertDialog.Builder(getActivity());
	            wh_builder.setView(wh_layout);
	            wh_builder.setTitle("您将要进入维护模式，请输入操作密码");
	            wh_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which) {
	                EditText etUp = (EditText) wh_layout.findViewById(R.id.et_input_password);
	                String up = etUp.getText().toString();
	                if (up != null) {
	                	if (up.equals(wh_pw)) {

	                		clearData(3, R.string.weihu_mode);

						}else{
							ShowMsg.show(app, R.string.password_error);
						}
					}

	            }
	            });
	            wh_builder.setNegativeButton("取消", null);
	            wh_builder.show();

			} else
				clearData(3, R.string.weihu_mode);
			break;
		/** 读信道 */
		case R.id.thin_next_du_xindao:
			// The read-channel button clears the PANID field, and the read-PANID button below
			// resets the spinner, before sending their requests.
			etPanid.setText("");
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "01", "05");
			break;
		/** 读pid */
		case R.id.thin_next_du_panid:
			sp.setSelection(0);
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "01", "04");
			break;
		/** 升级瘦网关下的设备 */
		case R.id.thin_next_dev_update:
			Intent intent = new Intent(getActivity(), ManageGatewayDevUpdate.class);
			getActivity().startActivity(intent);
			break;
		/** 删除设备 */
		case R.id.thin_next_dev_delete:
			if (db == null) {
				ShowMsg.show(app, R.string.select_left_dev);
				return;
			} else {
				// Type 0 devices are refused; the others go through the confirmation to deleteDev.
				if (db.getDevType_Int() == 0) {
					ShowMsg.show(app, R.string.del_dev_no);
					return;
				}
				clearData(2, R.string.del_dev_);
			}
			break;
		/** 恢复出厂设置 */
		case R.id.thin_next_clear:
			strs = app.getDb().getSafe();
            // A factory reset of this gateway needs the password, then a second confirmation in
            // clearData(1).
            final String pw = strs[2];
            final View layout = LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_input, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("警告！");
            builder.setMessage("您将要删除此瘦网关下的所有数据并恢复出厂设置，请输入操作密码确认");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                EditText etUp = (EditText) layout.findViewById(R.id.et_input_password);
                String up = etUp.getText().toString();
                if (up != null) {
                	if (up.equals(pw)) {
                		clearData(1,R.string.del_dev_all_thin);
					}else{
						ShowMsg.show(app, R.string.password_error);
					}
				}

            }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
			break;
		/** 读取信号强度 */
		case R.id.thin_next_btn_xinhao:
			// Signal query "81"/"00"/"09" to the selected device; the text is cleared until the
			// "{" reply arrives.
			if (db != null)
				app.getCtrlZigBee().sendOther(thingateway.getThin_id(), db.getDeviceAdress(), "81", "00", "09");
			else {
				ShowMsg.show(app, R.string.select_left_dev);
				return;
			}
			tv.setText("");
			break;
		/** 返回键 */
		case R.id.thin_next_btn_gateway_back:
			fm = getFragmentManager();
			fm.popBackStack();// 回退fragment_manage 页面
			fm.beginTransaction().commit();
			break;
		}
	}

	/** 0.清除联动，场景数据 1.删除全部设备 2.删除单一设备 3.进入维护模式 4.进入安装模式 */
	private void clearData(final int type, int messageId) {
		// Shared confirmation: the negative slot, labelled "sure", runs the action chosen by type,
		// and the positive slot, labelled cancel, only dismisses.
		builder.setMessage(messageId);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (type) {
				case 0:
					clearData();
					break;
				case 1:
					deleteDevAll();
					break;
				case 2:
					deleteDev();
					break;
				case 3:
					// Modes 3 and 4 record index first so the later reply "5" shows the right
					// toast.
					index = 2;
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "09", "01");
					break;
				case 4:
					index = 1;
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "09", "00");
					break;
				}
			}
		});
		builder.setPositiveButton(R.string.canel, null);
		builder.show();
	}

	/** 设置信道和pid */
	private void setGateway(final String xindao, final String panid, final boolean isGateway, int msgID,
			final String adr) {
		// Uses the same shared builder and button layout as clearData.
		builder.setMessage(msgID);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The data is channel hex followed by PANID, e.g. "0f" plus the formatted PANID
				// field.
				if (isGateway) {
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "0000", "7f", "06", xindao + panid);
					falg = true;
				} else {
					// After a single device is given a new channel and PANID, it is also deleted
					// locally when a device is selected, and the count is refreshed from the database.
					app.getCtrlZigBee().sendOther(thingateway.getThin_id(), adr, "86", "00", xindao + panid);
					if (db != null) {
						deleteDev();
						int count = app.getDb().getDevs();
						tvDevCount.setText(count + "");
					}
				}
			}
		});
		builder.setPositiveButton(R.string.canel, null);
		builder.show();
	}

	/** 清除所有联动，场景数据 */
	private void clearData() {
		// Single mode needs db non-null, which onClick checks before confirming.
		if (rbSingel.isChecked()) {//单选
			List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
					"select * from ganged where device_id=" + db.getDevice_id());
			// Each linkage of the device is removed from the ganged table, cancelled with a
			// broadcast "ba" carrying its info, and its scene_list rows (scene_id equal to the
			// ganged id) are deleted.
			for (GangedBean gb : gbs) {
				app.getDb().execSql("delete from ganged where ganged_id=" + gb.getGanged_id(),null);
				app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "ba", "00", gb.getGangedInfo());
				// 场景
				app.getDb().execSql("delete from scene_list where scene_id="+ gb.getGanged_id(),null);
			}
			// Then the device gets "90" and the selection is dropped.
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), db.getDeviceAdress(), "90", "00", "");
			db = null;
		} else {//全部
			// All mode empties ganged, scene_list and scene and resets their sqlite_sequence
			// counters so new ids start again from 1.
			app.getDb().execSql("delete from ganged",null);
			app.getDb().execSql("delete from scene_list",null);
			app.getDb().execSql("update sqlite_sequence set seq=0 where name='ganged'",null);
			app.getDb().execSql("update sqlite_sequence set seq=0 where name='scene_list'",null);
			app.getDb().execSql("DELETE   FROM scene",null);
			app.getDb().execSql("update sqlite_sequence set seq=0 where name='scene'",null);
			// A default scene row is inserted again after the wipe.
			app.getDb().execSql("insert into scene(scene_name,scene_info)values('全开/全关','0009')",null);
			// 清除所有联动
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "90", "00", "");
		}
	}
	
	/** 删除单一设备 */
	private void deleteDev() {
		/** 删除的区别：1.联动 2.场景 ,删除指定设备内的灵动 */
		app.getDb().deleteDev(db, 2);
		// Type 8 devices lose their jd, action and scene rows via delJDActionByDev and are removed
		// from ls directly; other types are left in ls until the REFRESH reload rebuilds it from
		// the database.
		if (db.getDevType_Int()==8) {
			delJDActionByDev(db);//删除灵动某个动作
			ls.remove(db);//删除设备列表数据
		} else {
			// 联动/场景
			app.getDb().execSql("delete from scene_list where device_id='"+db.getDevice_id()+"' and is_jd=0",null);
			// 发送命令
			app.getCtrlZigBee().sendOther(thingateway.getThin_id(), db.getDeviceAdress(), "90", "00", "");
			
			// Deletes ganged rows for every listed device sharing the selected device's address.
			for (DeviceBean dev : ls) {
				DeviceBean tmp = db;
				if (dev.getDeviceAdress().equals(tmp.getDeviceAdress())) {
					app.getDb().execSql("delete from ganged where device_id="+dev.getDevice_id(),null);//删除联动中含有本设备id的数据
				}			
			}
		}
		
		// Requires db non-null on entry; it is cleared here and the App caches reloaded, since the
		// rows above changed.
		db = null;
		
		/**由于都进行了数据库的信息更新，所以，更新数据对象信息*/ 
		app.setKts(app.getDb().getKts("select * from jd where type_id=0")); //灵动中的开关列表
		app.setListJds(app.getDb().getJds(getResources().getString(R.string.SQL_GETALLJD)));//所有灵动
		app.setListScenes(app.getDb().getListScene());
		// Goes through onMessagePush's REFRESH branch: count, app device list, then handler
		// message 3 to rebuild ls.
		onMessagePush(REFRESH, 0, 0);/**更新列表数据*/
	}
	
	/** 由deviceId，设备删除灵动数据内的动作 */
	private void delJDActionByDev(DeviceBean dev) {
		// 更新数据库
		app.getCtrlZigBee().sendOther(thingateway.getThin_id(), dev.getDeviceAdress(), "13", "02", "");
		// Builds a comma list of the device's jd ids, e.g. ids 4 and 7 → ",4,7" → "4,7".
		List<JDBean> jds = app.getDb().getJds("select * from jd where jd_device=" + dev.getDevice_id());
		String where = "";
		for (JDBean jd : jds)
			where += "," + jd.getJd_id();
		// The lone comma keeps substring(1) from failing when no jd rows exist; the list then
		// becomes the empty string.
		if (where.equals(""))
			where = ",";
		where = where.substring(1);
		app.getDb().execSql("delete from jd where jd_id in(" + where + ")");
		app.getDb().execSql("delete from action where jd_id in(" + where + ")");
		app.getDb().execSql("delete from scene_list where device_id in(" + where + ") and is_jd = 1");
	}
	
	private void delDevfromsenceBydev() {
	}
	
	private void delJdfromSenceByJDid() {
	}
	
		
	/** 删除全部设备 */
	private void deleteDevAll() {
		// Broadcasts the "13"/"02" and "90" commands to every device under the gateway before the
		// local cleanup.
		app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "13", "02", "");
		app.getCtrlZigBee().sendOther(thingateway.getThin_id(), "ffff", "90", "00", "");
		app.getListScenes();
		List<DeviceBean> devNews = new ArrayList<DeviceBean>();// 保存要添加新列表的设备
		List<DeviceBean> devDeleteList = new ArrayList<DeviceBean>();// 保存要删除的设备
		app.getDb().getGanagedByDeviceId("select * from ganged");
		// 筛选出不删除的设备
		for (DeviceBean dev : ls) {
			// Devices of types 3, 9, 4 and 51 are kept aside and written back with addDev after
			// the device table is wiped.
			int devType = dev.getDevType_Int();
			if (devType == 3 || devType == 9 || devType == 4 || devType == 51)
				devNews.add(dev);
		}
		// Per device: type 8 goes through the jd cleanup, and others lose scene_list rows by
		// address and by id, their ganged rows, and get a "90" command.
		for (DeviceBean d : ls) {
			if (d.getDevType_Int() == 8) {
				delJDActionByDev(d);
				devDeleteList.add(d);
			}else{
				app.getDb().execSql("delete from scene_list where device_adress='"+d.getDeviceAdress()+"' and is_jd=0",null);
				app.getCtrlZigBee().sendOther(thingateway.getThin_id(), d.getDeviceAdress(), "90", "00", "");
				app.getDb().execSql("delete from ganged where device_id=" + d.getDevice_id(),null);
				app.getDb().execSql("delete from scene_list where device_id=" + d.getDevice_id()+" and is_jd= 0",null);
			}
		}
		ls.removeAll(devDeleteList);
		devDeleteList.clear();
		// -->更新数据库
		app.getDb().execSql("delete  from device where thin_id = " + thingateway.getThin_id() + " and ctrl_id <> '7f'");
		tvDevCount.setText("0");
		// 更新内存中的东西		
		app.getListDevs().clear();
		app.getListRooms().clear();
		// 清空灵动
		app.getListJds().clear();
		// 清空场景
		app.getListScenes().clear();
		// 清空开关
		app.getKts().clear();
		// The App caches are emptied, then refilled from the database after the kept devices are
		// added back.
		app.setListRooms(app.getDb().getRms());
		app.getDb().addDev(devNews);
		app.setListScenes(app.getDb().getListScene());
		app.setListRooms(app.getDb().getRms());
		app.setKts(app.getDb().getKts("select * from jd where type_id=0")); // 灵动中的开关列表
		app.setListJds(app.getDb().getJds(getResources().getString(R.string.SQL_GETALLJD)));
		onMessagePush(REFRESH, 0, 0);
		// 更新场景状态集合
		HashMap<String, String> scenemap = new HashMap<String, String>();
		// Every scene id is mapped to "ready" as the new scene state map.
		for (SceneBean sb : app.getListScenes()) {
			scenemap.put(sb.getScene_id()+"","ready");
		}
		app.setSceneState(scenemap);
	}

	@Override
	public void onMessagePush(String message, int id, int ktId) {
		Log.w("message", "managegateway" + message);
		// 信号强度
		if (message.startsWith("{")) {
			// The text after "{" is converted by StringUtil.to10; values of 128 or more are read
			// as a signed byte, e.g. 200 → -56.
			int signal_strength = StringUtil.to10(message.substring(1));
			tv.setText((signal_strength >= 128 ? signal_strength - 256 : signal_strength) + "");
		}
		else if (message.equals(REFRESH)) {
			// REFRESH is also sent locally by deleteDev and deleteDevAll after database changes.
			int count = app.getDb().getDevs(); // 查询设备表获取设备总数量
			tvDevCount.setText(count + "");
			app.setListDevs(app.getDb().getListDev(null, 0));
			handler.sendEmptyMessage(3);//列表设置跟随设备表
		} else if (message.equals("5")) {
			// Reply "5" confirms the operation noted in index, and index returns to -1 whatever
			// its value was.
			if (index == 0)
				ShowMsg.show(app, R.string.gateway_re);
			else if (index == 1)
				ShowMsg.show(app, R.string.mode_anzhuang);
			else if (index == 2)
				ShowMsg.show(app, R.string.mode_weihu);
			index = -1;
		} else if (message.equals("7")) {
			// Reply "7" shows success only after a gateway channel/PANID write.
			if (falg)
				ShowMsg.show(app, R.string.set_ok);
		} else {
			// The single-character replies "1", "5" and "7" are matched above; other replies are
			// told apart by length, and lengths other than 2, 4 and 16 are ignored.
			int len = message.length();
			if (len == 2) {// 读取信道
				// A two-digit decimal channel maps back to its spinner position, e.g. "15" →
				// position 5.
				sp.setSelection(Integer.parseInt(message) - 10);
			} else if (len == 4) {// 读取 PANID
				etPanid.setText(message);
			}else if(len == 16){//读取EPID
				etEPID.setText(message);
			}
		}

	}	
}
