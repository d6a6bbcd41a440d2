/*
 * A fragment screen for configuring a ZigBee-style gateway and its paired devices: it lists
 * devices, sends control and configuration frames through app.getCtrlZigBee().sendOther, and
 * clears matching database rows. A list click stores the chosen device in db and adr, and the
 * later single-device actions read those fields. The "all devices" radio button switches targets
 * to the "ffff" address, and several actions clear db or adr afterwards so the user must pick
 * again. Destructive actions go through the shared confirm dialog in clearData(int, int), and
 * several also need a password checked against getSafe()[2]. Replies come back as strings in
 * onMessagePush, which updates the channel, PAN ID, EPID, signal and count widgets.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description 网关配置界面
 * 
 */
public class ManageGateway extends MyActivity implements View.OnClickListener {
	/**
	 * Spinner position maps to channel by adding 10: position 0 is the placeholder and positions
	 * 1..16 are channels 11..26.
	 */
	private Spinner sp;
	private EditText etPanid, etTime, etEPID;
	private TextView tvDevCount;
	private DevGatewayAdapter dga;
	/**
	 * Backing list shared with dga; refilling it and calling notifyDataSetChanged redraws the list
	 * without a new adapter.
	 */
	private List<DeviceBean> ls = new ArrayList<DeviceBean>();
	/**
	 * Device most recently clicked in the list, or null; single-device actions read it and several
	 * actions reset it to null when they finish.
	 */
	private DeviceBean db;
	private RadioButton rbAll, rbSingel;
	private CornerListView clv;
	/**
	 * Address of the clicked device: "0000" selects the gateway branches, and the all-devices path
	 * of btn_set overwrites it with "ffff".
	 */
	private String adr = null;
	private int index = -1; // ==0是重置网关，==1是安装模式，==2是维护模式
	private View v;
	private App app;
	/**
	 * Set true only when a gateway-address channel/PAN ID change is confirmed and reset by the
	 * refresh button; it gates the success message for reply "7".
	 */
	private boolean falg = false;
	private Button btnF5;
	private final int timeF5 = 15000;
	/**
	 * One dialog builder reused by clearData and setGateway; each call replaces its message and
	 * both buttons before showing it.
	 */
	private AlertDialog.Builder builder = null;
	/**
	 * Holds the last getSafe() result; index 2 is the operation password compared in every
	 * password dialog.
	 */
	private String[] strs = null;
	private final String REFRESH = "1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.manage_gateway, container, false);
		app = (App) getActivity().getApplication();
		builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.tishi);

		sp = (Spinner) v.findViewById(R.id.sp_xindao);
		etPanid = (EditText) v.findViewById(R.id.et_panid);
		clv = (CornerListView) v.findViewById(R.id.lv_dev_gateway);
		tvDevCount = (TextView) v.findViewById(R.id.tv_dev_count);
		rbSingel = (RadioButton) v.findViewById(R.id.rb_singel);
		btnF5 = (Button) v.findViewById(R.id.f5);
		etTime = (EditText) v.findViewById(R.id.dev_time);
		etEPID = (EditText) v.findViewById(R.id.dev_et_epid);

		rbAll = (RadioButton) v.findViewById(R.id.rb_all);

		v.findViewById(R.id.btn_init_set).setOnClickListener(this);// 场景
		v.findViewById(R.id.btn_set).setOnClickListener(this);
		v.findViewById(R.id.an_mode).setOnClickListener(this);
		v.findViewById(R.id.wuhu_mode).setOnClickListener(this);
		v.findViewById(R.id.re_gateway).setOnClickListener(this);
		v.findViewById(R.id.du_panid).setOnClickListener(this);
		v.findViewById(R.id.du_xindao).setOnClickListener(this);
		v.findViewById(R.id.btn_dev_time).setOnClickListener(this);
		btnF5.setOnClickListener(this);
		v.findViewById(R.id.clear).setOnClickListener(this);
		v.findViewById(R.id.btn_gateway_back).setOnClickListener(this);
		v.findViewById(R.id.dev_update).setOnClickListener(this);
		v.findViewById(R.id.dev_delete).setOnClickListener(this);
		tv = (TextView) v.findViewById(R.id.xinhao);
		v.findViewById(R.id.btn_xinhao).setOnClickListener(this);
		v.findViewById(R.id.dev_btn_set_epid).setOnClickListener(this);
		v.findViewById(R.id.dev_btn_set_default_epid).setOnClickListener(this);
		v.findViewById(R.id.dev_btn_read_epid).setOnClickListener(this);
		// Choosing "all devices" asks for the password; a wrong password or cancel switches the
		// choice back to single. setChecked(false) then leaves isChecked false, so the dialog does
		// not open again.
		rbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {

					strs = app.getDb().getSafe();
					final String pwd = strs[2];
					final View layout2 = LayoutInflater.from(getActivity())
							.inflate(R.layout.dialog_input, null);

					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							getActivity());
					builder2.setView(layout2);
					builder2.setCancelable(false);
					builder2.setTitle("您正对多个设备进行操作，请输入操作密码确认");
					builder2.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EditText etUp = (EditText) layout2
											.findViewById(R.id.et_input_password);
									String up = etUp.getText().toString();

									// A correct password calls setChecked(true) on a button that
									// is already checked, so the listener does not fire again.
									if (up != null) {
										if (up.equals(pwd)) {
											rbAll.setChecked(true);
										} else {
											ShowMsg.show(app,
													R.string.password_error);
											rbAll.setChecked(false);
											rbSingel.setChecked(true);
										}
									}
								}
							});
					builder2.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									rbAll.setChecked(false);
									rbSingel.setChecked(true);
								}
							});
					builder2.show();
				}
			}
		});
		clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Switch types toggle locally: a value of "0" becomes "1" with ctrlDev(dev, 1),
				// and any other value becomes "0" with ctrlDev(dev, 0). The other types get
				// command "85" with data "02" or StringUtil.key(dev).
				DeviceBean dev = ls.get(position);
				String data;
				switch (dev.getDevType_Int()) {
				case 1:
				case 2:
				case 7:
				case 11:
				case 64:
				case 65:
				case 66:
					String state = "0";
					if (dev.getValue().equals("0")) {
						state = "1";
						dev.setValue(state);
						app.getCtrlZigBee().ctrlDev(dev, 1);
					} else {
						dev.setValue(state);
						app.getCtrlZigBee().ctrlDev(dev, 0);
					}
					break;

				default:
					if (dev.getDevType_Int() == 13
							|| dev.getDevType_Int() == 15
							|| dev.getDevType_Int() == 6
							|| dev.getDevType_Int() == 52) {
						data = "02";
					} else {
						data = StringUtil.key(dev);
					}
					app.getCtrlZigBee().sendOther(dev.getThinId(),
							dev.getDeviceAdress(), "85", dev.getDevice_com(),
							data);
					break;
				}
				// Records the selection for the later single-device buttons, whichever branch ran
				// above.
				adr = dev.getDeviceAdress();
				db = dev;
			}

		});
		initView();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends three requests to the gateway address "0000" on each start; du_panid and du_xindao
		// repeat the first two on demand.
		app.getCtrlZigBee().sendOther(-1, "0000", "7f", "01", "04");
		app.getCtrlZigBee().sendOther(-1, "0000", "7f", "01", "05");
		app.getCtrlZigBee().sendOther(-1, "0000", "7f", "08", "ff");
		int count = app.getDb().getDevs();
		tvDevCount.setText(String.valueOf(count));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reloads the app-wide device list from the database, so changes made here are visible
		// once the view is gone.
		app.setListDevs(app.getDb().getListDev(null, 0));
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// Slot 0 is the placeholder and slot i shows channel i+10, which matches the +10 mapping
		// in onClick and the -10 mapping in onMessagePush.
		String[] strs = new String[17];
		strs[0] = "请选择...";
		for (int i = 1; i <= 16; i++) {
			strs[i] = "信道" + (i + 10);
		}
		ArrayAdapter<String> uda = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, strs);
		uda.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(uda);
		ls.clear();
		ls.addAll(app.getListDevs());
		dga = new DevGatewayAdapter(getActivity());
		dga.setList(ls);
		clv.setAdapter(dga);
	}

	@Override
	public void onClick(View v) {
		// Every click first posts message 338 to the main screen's handler, before the switch
		// below runs.
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.btn_set:
			int xindao, msgid = R.string.updateXP;
			boolean isGateway = false;
			// Example: position 5 gives channel 15, whose hex form "f" is padded to "0f"; position
			// 16 gives 26, or "1a". Position 0 gives 10 and is rejected.
			xindao = sp.getSelectedItemPosition() + 10;
			if (xindao == 10) {
				ShowMsg.show(getActivity(), R.string.select_xindao);// 请选择信道
				return;
			}

			String hexXindao = Integer.toHexString(xindao);

			if (hexXindao.length() == 1) {
				hexXindao = "0" + hexXindao;
			}
			String panid = etPanid.getText().toString();
			if ("".equals(panid)) {
				ShowMsg.show(getActivity(), R.string.panid_null);// 请选择panid
				return;
			} else {
				panid = StringUtil.formatStr(panid);
				etPanid.setText(panid);
			}
			// Single mode needs a clicked device, and the gateway address picks the gateway
			// message. All mode broadcasts to "ffff" with db cleared, so setGateway skips its
			// deleteDev step.
			if (rbSingel.isChecked()) {
				if (adr == null) {
					ShowMsg.show(getActivity(), R.string.select_dev);
					return;
				} else if (adr.equals("0000")) {
					isGateway = true;
					msgid = R.string.gateawy_set;
				}
				setGateway(hexXindao, panid, isGateway, msgid, adr);
			} else {
				adr = "ffff";
				db = null;
				setGateway(hexXindao, panid, isGateway, msgid, adr);
			}
			// adr goes to setGateway as a parameter, so clearing the field here does not change
			// the address the pending dialog will use.
			adr = null;
			break;
		case R.id.btn_gateway_back:
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.btn_init_set:

			if (rbSingel.isChecked()) {
				if (db == null) {
					ShowMsg.show(app, R.string.select_left_dev);
				} else {
					clearData(0, R.string.del_ganged_scene);
				}
			} else {
				clearData(0, R.string.del_ganged_scene);
			}

			break;
		case R.id.btn_dev_time:
			String time = etTime.getText().toString();
			if (time == null || "".equals(time)) {
				ShowMsg.show(app, R.string.dev_time);
				return;
			} else {
				// Input is whole seconds; only 10 to 60 seconds pass. Example: "30" gives 30000
				// and is sent, "5" gives 5000 and is rejected.
				int intTime = Integer.valueOf(time) * 1000;
				if (intTime < 10 * 1000 || intTime > 60 * 1000) {
					ShowMsg.show(app, R.string.dev_time_);
					return;
				} else {
					String adress;
					if (rbSingel.isChecked()) {
						if (db == null) {
							ShowMsg.show(app, R.string.select_left_dev);
							return;
						}
						adress = db.getDeviceAdress();
					} else {
						adress = "ffff";
					}
					// The thin id comes from db whenever one is selected, even in all-devices
					// mode; otherwise it is -1.
					app.getCtrlZigBee().sendOther(db != null ? db.getThinId() : -1, adress, "83",
							"00", StringUtil.formatStr(StringUtil.to16(intTime)));
				}
			}
			break;
		case R.id.dev_btn_set_epid:
			strs = app.getDb().getSafe();
			final String pw2 = strs[2];
			final View layout2 = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_input, null);

			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
			builder2.setView(layout2);
			builder2.setTitle("您将要设置EPID，请输入操作密码");
			builder2.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText etUp = (EditText) layout2
									.findViewById(R.id.et_input_password);
							String up = etUp.getText().toString();

							if (up != null) {
								if (up.equals(pw2)) {
									String epid = ManageGateway.this.etEPID
											.getText().toString();
									if ("".equals(epid)) {
										Toast.makeText(app, "EPID不能为空",
												Toast.LENGTH_SHORT).show();
									} else {
										// The gateway gets frame 7f/0d with the EPID. Other single
										// devices get "92" with their device_com. All mode still
										// needs a clicked device for its thin id and device_com,
										// and broadcasts to "ffff".
										if (rbSingel.isChecked()) {
											if (adr == null || db == null) {
												ShowMsg.show(getActivity(), R.string.select_dev);
												return;
											} else if (adr.equals("0000")) {
												app.getCtrlZigBee().sendOther(db.getThinId(),"0000","7f","0d",epid);
											} else {
												app.getCtrlZigBee().sendOther(db.getThinId(), adr,
													"92",db.getDevice_com(), epid);
											}
										} else {
											if (db == null) {
												ShowMsg.show(app, R.string.select_left_dev);
												return;
											}
											app.getCtrlZigBee().sendOther(db.getThinId(), "ffff","92", db.getDevice_com(), epid);
											db = null;
										}
										// Reached only after a frame is sent; the early returns
										// above keep adr for another try.
										adr = null;
									}
								} else {
									ShowMsg.show(app, R.string.password_error);
								}
							}
						}
					});
			builder2.setNegativeButton("取消", null);
			builder2.show();
			break;

		case R.id.dev_btn_read_epid:
			// Mirrors the set-EPID branches with "0c" for the gateway and "91" for other devices,
			// sending an empty payload.
			if (rbSingel.isChecked()) {
				if (adr == null || db == null) {
					ShowMsg.show(getActivity(), R.string.select_dev);
					return;
				} else if (adr.equals("0000")) {
					app.getCtrlZigBee().sendOther(db.getThinId(),
							 "0000",
							"7f",
							"0c",
							"");
			   }else{
					app.getCtrlZigBee().sendOther(db.getThinId(), adr,
							"91", db.getDevice_com(), "");
			   }
				
			} else {
				if (db == null) {
					ShowMsg.show(app, R.string.select_left_dev);
					return;
				}
				app.getCtrlZigBee().sendOther(db.getThinId(), "ffff",
						"91",db.getDevice_com(), "");
				db = null;
			}
			adr = null;
			break;

		case R.id.dev_btn_set_default_epid: // 显示默认EPID协调器=7f

			// The loop variable hides the db field. When several devices have device_com "7f", the
			// last one in list order fills the field.
			for (DeviceBean db : app.getListDevs()) {
				if ("7f".equals(db.getDevice_com())) {
					etEPID.setText(db.getDeviceIEAdress());
				}
			}
			break;
		case R.id.f5:
			// Two broadcast requests are sent, then the button is disabled for timeF5 ms. The
			// timer thread cannot touch views, so it posts message 2 to handler, which re-enables
			// the button.
			app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
			falg = false;
			btnF5.setEnabled(false);
			btnF5.setBackgroundResource(R.drawable.button_bg_pressed);
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			};
			Timer t = new Timer();
			t.schedule(task, timeF5);
			break;
		case R.id.re_gateway:
			// index tells the later "5" reply which message to show: 0 reset, 1 install mode, 2
			// maintenance mode.
			index = 0;
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "02", "03");
			break;
		case R.id.an_mode:
			clearData(4, R.string.an_mode);
			break;
		case R.id.wuhu_mode:

			// Only when the last spinner entry, channel 26, is selected does maintenance mode ask
			// for the password first; any other position goes straight to the confirm dialog.
			final int weihuxindao = sp.getSelectedItemPosition() + 10;
			if (26 == weihuxindao) {
				strs = app.getDb().getSafe();
				final String wh_pw = strs[2];
				final View wh_layout = LayoutInflater.from(getActivity())
						.inflate(R.layout.dialog_input, null);

				AlertDialog.Builder wh_builder = new AlertDialog.Builder(
						getActivity());
				wh_builder.setView(wh_layout);
				wh_builder.setTitle("您将要进入维护模式，请输入操作密码");
				wh_builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EditText etUp = (EditText) wh_layout
										.findViewById(R.id.et_input_password);
								String up = etUp.getText().toString();

								if (up != null) {
									if (up.equals(wh_pw)) {
										clearData(3, R.string.weihu_mode);
									} else {
										ShowMsg.show(app,
												R.string.password_error);
									}
								}
							}
						});
				wh_builder.setNegativeButton("取消", null);
				wh_builder.show();
			} else {
				clearData(3, R.string.weihu_mode);

			}
			break;
		case R.id.du_xindao:
			etPanid.setText("");
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "01", "05");
			break;
		case R.id.du_panid:
			sp.setSelection(0);
			app.getCtrlZigBee().sendOther(-1, "0000", "7f", "01", "04");
			break;
		case R.id.dev_update:
			Intent intent = new Intent(getActivity(),
					ManageGatewayDevUpdate.class);
			getActivity().startActivity(intent);
			break;
		case R.id.dev_delete:
			if (db == null) {
				ShowMsg.show(app, R.string.select_left_dev);
			} else if (db.getDevType_Int() == 0) {
				ShowMsg.show(app, R.string.del_dev_no);
			} else {
				clearData(2, R.string.del_dev_);
			}
			break;
		case R.id.clear:
			strs = app.getDb().getSafe();
			final String pw = strs[2];
			final View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_input, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(layout);
			builder.setTitle("您将要恢复出厂设置，请输入操作密码");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText etUp = (EditText) layout
									.findViewById(R.id.et_input_password);
							String up = etUp.getText().toString();

							if (up != null) {
								if (up.equals(pw)) {
									// Factory reset runs only after both the password and the
									// confirm dialog in clearData(1, ...) succeed.
									clearData(1, R.string.del_dev_all);
								} else {
									ShowMsg.show(app, R.string.password_error);
								}
							}
						}
					});
			builder.setNegativeButton("取消", null);
			builder.show();
			break;

		case R.id.btn_xinhao:
			if (db != null) {
				// The reply starts with "{" and is decoded in onMessagePush; the label is blanked
				// until it arrives.
				app.getCtrlZigBee().sendOther(db.getThinId(),
						db.getDeviceAdress(), "81", "00", "09");
				tv.setText("");
			} else {
				ShowMsg.show(app, R.string.select_left_dev);
			}

			break;
		}
	}

	/**
	 * Turns type into a deferred action: 0 clears scenes and linkages, 1 wipes everything, 2
	 * deletes the selected device, 3 and 4 set index and switch the gateway mode. Nothing runs
	 * until the user confirms.
	 */
	private void clearData(final int type, int messageId) {
		builder.setMessage(messageId);
		// The confirming action is on the negative button and the cancel label on the positive
		// one, so the button positions follow this swap.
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
					// index is set before the frame goes out, so the "5" reply names maintenance
					// mode; case 4 does the same for install mode with payload "00".
					index = 2;
					app.getCtrlZigBee().sendOther(db != null ? db.getThinId() : -1, "0000", "7f",
							"09", "01");
					break;
				case 4:
					index = 1;
					app.getCtrlZigBee().sendOther(db != null ? db.getThinId() : -1, "0000", "7f",
							"09", "00");
					break;
				}
			}
		});

		builder.setPositiveButton(R.string.canel, null);
		builder.show();
	}

	/**
	 * @Description 设置网关
	 */
	private void setGateway(final String xindao, final String panid,
			final boolean isGateway, int msgID, final String adr) {
		// The listener reads the db field when the user confirms, not when the dialog is built.
		// Only adr, channel and PAN ID are captured as parameters.
		builder.setMessage(msgID);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isGateway) {
					// The frame payload is the two-digit hex channel followed by the formatted PAN
					// ID, e.g. "0f" plus the PAN ID text.
					app.getCtrlZigBee().sendOther(db.getThinId(), "0000", "7f",
							"06", xindao + panid);
					falg = true;
				} else {
					// 对全部设备设置时没有选中的设备
					app.getCtrlZigBee().sendOther(db != null ? db.getThinId() : -1, adr, "86",
							"00", xindao + panid);
					// After a device is moved to the new channel and PAN ID it is deleted locally
					// and the count label is reloaded from the database.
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

	/**
	 * @Description:清場景联动
	 */
	private void clearData() {
		// The mode is read at confirm time. Single mode removes each ganged row of the selected
		// device, broadcasts its ganged info with "ba", and deletes scene_list rows whose scene_id
		// equals that ganged_id, before sending "90" to the device.
		if (rbSingel.isChecked()) {
			List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
					"select * from ganged where device_id=" + db.getDevice_id());
			for (GangedBean gb : gbs) {
				app.getDb().execSql(
						"delete from ganged where ganged_id="
								+ gb.getGanged_id(), null);
				app.getCtrlZigBee().sendOther(db.getThinId(), "ffff", "ba",
						"00", gb.getGangedInfo());
				app.getDb()
						.execSql(
								"delete from scene_list where scene_id="
										+ gb.getGanged_id(), null);
			}
			app.getCtrlZigBee().sendOther(db.getThinId(), db.getDeviceAdress(),
					"90", "00", "");
			db = null;
		} else {
			// All mode empties ganged, scene_list and scene and resets their sqlite_sequence
			// counters, so new rows number from 1 again. It then re-inserts the single "all on/all
			// off" scene and broadcasts "90".
			app.getDb().execSql("delete from ganged", null);
			app.getDb().execSql("delete from scene_list", null);
			app.getDb()
					.execSql(
							"update sqlite_sequence set seq=0 where name='ganged'",
							null);
			app.getDb()
					.execSql(
							"update sqlite_sequence set seq=0 where name='scene_list'",
							null);
			app.getDb().execSql("DELETE   FROM scene", null);
			app.getDb().execSql(
					"update sqlite_sequence set seq=0 where name='scene'", null);
			// 设置全开全关场景
			app.getDb().execSql(
					"insert into scene(scene_name,scene_info)values('全开/全关','0009')",
					null);
			app.getCtrlZigBee().sendOther(-1, "ffff", "90", "00", "");
		}
	}

	/**
	 * @Description:删除设备
	 */
	private void deleteDev() {
		// Curtain-type devices (type 8) lose their angle and action rows and are removed from ls
		// at once. Other types lose scene_list and ganged rows and are dropped from ls only by the
		// refresh below.
		app.getDb().deleteDev(db, 1);
		if (db.getDevType_Int() == 8) {// 窗帘
			// 删除设备相关角度和场景
			delJDActionByDev(db);
			ls.remove(db);
		} else {
			app.getDb().execSql(
					"delete from scene_list where device_adress=? and is_jd=0",
					new String[] { db.getDeviceAdress() });// 删除 普通设备在场景中的执行项
			app.getCtrlZigBee().sendOther(db.getThinId(), db.getDeviceAdress(),
					"90", "00", "");
			// Every list entry sharing the selected address has its ganged rows removed, not only
			// the clicked entry.
			for (DeviceBean dev : ls) {
				if (dev.getDeviceAdress().equals(db.getDeviceAdress())) {
					app.getDb().execSql(
							"delete from ganged where device_id="
									+ dev.getDevice_id(), null);// 删除 普通设备在联动中的执行项
				}
			}
		}
		db = null;
		// Pushing "1" reloads the count and the device list from the database and refills ls
		// through handler message 3.
		this.onMessagePush("1", 0, 0);
	}

	/**
	 * @Description:删除窗帘相关信息
	 */
	private void delJDActionByDev(DeviceBean dev) {
		app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(),
				"13", "02", "");
		List<JDBean> jds = app.getDb().getJds(
				"select * from jd where jd_device=" + dev.getDevice_id());
		// Builds the id list for the IN clauses: ids 4 and 7 give ",4,7", then "4,7" once the
		// leading comma is cut; with no jd rows the list becomes empty.
		String where = "";
		for (JDBean jd : jds) {
			where += "," + jd.getJd_id();
		}
		if (where.equals("")) {
			where = ",";
		}
		where =  where.substring(1);
		app.getDb().execSql("delete from jd where jd_id in(" + where + ")");
		app.getDb().execSql(
				"delete from action where jd_id in(" + where + ")");
	}

	/**
	 * @Description:全部清除数据
	 */
	private void deleteDevAll() {

		// The broadcasts go out before the tables are emptied, because the scene list and the
		// ganged rows read below supply their payloads.
		app.getCtrlZigBee().sendOther(-1, "ffff", "13", "02", "");// 清窗帘角度
		app.getCtrlZigBee().sendOther(-1, "ffff", "90", "00", "");// 清设备联动
		List<SceneBean> sbs = app.getListScenes();
		List<DeviceBean> devNews = new ArrayList<DeviceBean>();
		List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
				"select * from ganged");

		// Devices of types 3, 9, 4 and 51 are kept aside and added back with addDev after the
		// device table is wiped.
		for (DeviceBean dev : app.getListDevs()) {
			int typeInt = dev.getDevType_Int();
			if (typeInt == 3
					|| typeInt == 9
					|| typeInt == 4
					|| typeInt == 51) {
				devNews.add(dev);

			}
		}
		for (SceneBean sb : sbs) {
			app.getCtrlZigBee().sendOther(-1, "ffff", "a6", "00",
					sb.getSceneInfo());
		}
		for (GangedBean gb : gbs) {
			app.getCtrlZigBee().sendOther(-1, "ffff", "ba", "00",
					gb.getGangedInfo());
		}
		app.getDb().execSql("DELETE   FROM device", null);
		app.getDb().execSql("DELETE   FROM jd", null);
		app.getDb().execSql("DELETE   FROM log", null);
		app.getDb().execSql("DELETE   FROM action", null);
		app.getDb().execSql("DELETE   FROM ganged", null);
		app.getDb().execSql("DELETE   FROM jd_action", null);
		app.getDb().execSql("DELETE   FROM scene", null);
		app.getDb().execSql("DELETE   FROM scene_list", null);
		app.getDb().execSql("DELETE   FROM room", null);
		app.getDb().execSql("DELETE   FROM safe", null);
		// Clearing sqlite_sequence restarts every autoincrement counter; initData then repopulates
		// the base data before the app lists are rebuilt from the database.
		app.getDb().execSql("DELETE FROM sqlite_sequence", null);
		MainActivity.mdb.initData(null);
		tvDevCount.setText("0");
		app.getListDevs().clear();
		app.getListRooms().clear();
		app.getListJds().clear();
		app.getListScenes().clear();
		app.getKts().clear();
		app.setListRooms(app.getDb().getRms());
		app.getDb().addDev(devNews);
		app.setListScenes(app.getDb().getListScene());
		app.setListRooms(app.getDb().getRms());
		this.onMessagePush("1", 0, 0);
		HashMap<String, String> scenemap = new HashMap<String, String>();
		// Each scene that remains after the rebuild starts in the "ready" state.
		for (SceneBean sb : app.getListScenes()) {
			scenemap.put(sb.getScene_id() + "", "ready");
		}
		app.setSceneState(scenemap);
	}

	TextView tv;
	/**
	 * Bound to the thread that creates the fragment, so the timer and the push callback hand UI
	 * updates back to that thread. what 2 re-enables refresh, and what 3 refills ls and scrolls to
	 * the end.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				btnF5.setEnabled(true);
				btnF5.setBackgroundResource(R.drawable.button_bg_normal);
			} else if (msg.what == 3) {
				ls.clear();
				ls.addAll(app.getListDevs());
				dga.notifyDataSetChanged();
				clv.setSelection(ls.size());
			}
		}
	};

	@Override
	public void onMessagePush(String message, int id, int ktId) {
		Log.w("message", "managegateway" + message);
		// A signal reply is "{" plus a byte value read as signed. Example: if to10 gives 200, 200
		// - 256 = -56 is shown; 100 stays 100.
		if (message.startsWith("{")) {
			int signal_strength = StringUtil.to10(message.substring(1));
			signal_strength = signal_strength >= 128 ? signal_strength - 256
					: signal_strength;
			tv.setText(signal_strength + "");
		} else if (message.equals("1")) {// 设备列表刷新了
			int count = app.getDb().getDevs();
			tvDevCount.setText(count + "");
			app.setListDevs(app.getDb().getListDev(null, 0));
			handler.sendEmptyMessage(3);

		} else if (message.equals("5")) {

			if (index == 0) {
				ShowMsg.show(app, R.string.gateway_re);// 重置网关
			} else if (index == 1) {
				ShowMsg.show(app, R.string.mode_anzhuang);// 进入安装模式
			} else if (index == 2) {
				ShowMsg.show(app, R.string.mode_weihu);// 进入维护模式
			}
			// index resets after any "5" reply, so one mode change is reported at most once.
			index = -1;
		} else if (message.equals("7")) {// 信道，panid，网关设置
			if (falg)
				ShowMsg.show(app, R.string.set_ok);// 设置成功
		} else {// 显示信道、panid或EPID
			// The reply length selects the field: 2 characters is a channel (e.g. "15" selects
			// position 5), 4 is a PAN ID, and 16 is an EPID. Other lengths are ignored.
			int len = message.length();
			if (len == 2) {
				sp.setSelection(Integer.parseInt(message) - 10);
			} else if (len == 4) {
				etPanid.setText(message);
			} else if (len == 16) {
				etEPID.setText(message);
			}
		}
	}
}
