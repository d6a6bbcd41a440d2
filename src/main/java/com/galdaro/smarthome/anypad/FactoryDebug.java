/*
 * Builds a factory debug screen for a device gateway: it lists the app's devices, lets a tapped
 * device be toggled or queried, and keeps that device as the target for hand-built frames. The
 * generate button validates the hex fields, wraps them into a frame through strLength and CRC16M,
 * and stores the result in txData; the send button then pushes txData to the selected device.
 * Frames sent and text pushed back through onMessagePush are appended to one shared log buffer.
 * Other buttons flip ADB over TCP, persist log and focus switches (the focus switch restarts the
 * process), and save FTP and HTTP server addresses.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.DevGatewayAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.debugs.ShellUtils;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;
import com.galdaro.gateway.zigbee.dao.CtrlZigbeeDao;
import com.galdaro.gateway.zigbee.dao.impl.CtrlZigbeeDaoImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FactoryDebug extends MyActivity implements OnClickListener {
	private View v;
	private App app;
	private Sdcardrw file_data;
	private DevGatewayAdapter dga;
	/**
	 * Copy of the app's device list shown in the list view; item clicks index into it by position,
	 * so it must stay in step with the adapter's list.
	 */
	List<DeviceBean> listDB = new ArrayList<DeviceBean>();
	private CtrlZigbeeDao czd;
	private CornerListView clv;
	/**
	 * Last generated frame; set only by the generate button and read by the send button, so it
	 * stays null until a frame has been built once.
	 */
	private String txData = null;
	private TextView tvBuf, ipshows;
	private String address;
	/**
	 * Both are set together by a list item click and used later when building and sending a frame.
	 */
	private DeviceBean selectDev;
	private EditText etCmd1, etCmd2, etData, etHead, etTx, FTPip, FTPport,
			UIDip, UIDport;
	private Button btnMake, btnSend, wifiset,wifiswitch_open,wifiswitch_close,
			logSwitch_btn, focuse_btn, ftp_ip_btn, UID_ip_btn;
	/**
	 * Shared log of sent and received frames; send and onMessagePush append to it, and the clear
	 * button empties it.
	 */
	private StringBuilder sbBufBuilder = new StringBuilder();
	private SharedPreferences myshare;
	private String iswifidebugopen;
	private String themeID;
	private String logSwitch;
	private String FocuseID;
	private CheckBox checkBox_setgateway_restart;
	private boolean issetgateway_restart;

	/**
	 * Inflates the layout for the stored theme, reads the persisted switches, wires the views and
	 * fills the device list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		logSwitch = file_data.readSDFile("MyLogIDfile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		// A missing theme file and "green" both use the default layout; only "blue" picks the
		// alternate layout.
		if (themeID == null) {
			v = inflater.inflate(R.layout.factory_debug, container, false);
		} else if (themeID.equals("green")) {
			v = inflater.inflate(R.layout.factory_debug, container, false);
		} else if (themeID.equals("blue")) {
			v = inflater.inflate(R.layout.factory_debug_blue, container, false);
		}
		app = (App) getActivity().getApplication();
		// The "netset" preferences hold the ADB-over-network state and the restart checkbox; both
		// are written back by click handlers.
		myshare = getActivity().getSharedPreferences("netset", 0);
		iswifidebugopen = myshare.getString("wifidebug", "");
		issetgateway_restart = myshare.getBoolean("setgateway_restart", false);
		findViews(v);
		// Only one of the two ADB buttons is visible at a time, matching the stored "opened" or
		// other state.
		if(iswifidebugopen.equals("opened")){
			wifiswitch_open.setVisibility(View.GONE);
			wifiswitch_close.setVisibility(View.VISIBLE);
		}else{
			wifiswitch_open.setVisibility(View.VISIBLE);
			wifiswitch_close.setVisibility(View.GONE);
		}
		// findViews has already attached the checkbox listener, so restoring the saved state here
		// commits that same value to the preferences again.
		if(issetgateway_restart){
			checkBox_setgateway_restart.setChecked(true);
		}else{
			checkBox_setgateway_restart.setChecked(false);
		}
		v.findViewById(R.id.debug_btn_set).setOnClickListener(this);
		v.findViewById(R.id.debug_btn_back).setOnClickListener(this);
		v.findViewById(R.id.debug_btn_clear).setOnClickListener(this);
		czd = CtrlZigbeeDaoImpl.GetInstance(app);
		// Cleared before filling so a recreated view does not duplicate entries.
		listDB.clear();
		listDB.addAll(app.getListDevs());
		dga = new DevGatewayAdapter(getActivity());
		dga.setList(listDB);
		clv.setAdapter(dga);
		return v;
	}

	/**
	 * Looks up every view, attaches listeners and sets the initial labels of the log and focus
	 * buttons from the values read in onCreateView.
	 */
	private void findViews(View v) {
		clv = (CornerListView) v.findViewById(R.id.debug_dev_gateway);
		btnMake = (Button) v.findViewById(R.id.debug_btn_generate);
		btnSend = (Button) v.findViewById(R.id.debug_btn_send);
		etHead = (EditText) v.findViewById(R.id.debug_et_frame_head);
		etTx = (EditText) v.findViewById(R.id.debug_et_tx);
		tvBuf = (TextView) v.findViewById(R.id.debug_tv_cmd_data);
		etCmd1 = (EditText) v.findViewById(R.id.debug_et_cmd1);
		etCmd2 = (EditText) v.findViewById(R.id.debug_et_cmd2);
		etData = (EditText) v.findViewById(R.id.debug_et_data);
		FTPip = (EditText) v.findViewById(R.id.ftp_ip_tx);
		UIDip = (EditText) v.findViewById(R.id.httpUID_ip_tx);
		FTPport = (EditText) v.findViewById(R.id.ftp_port_tx);
		UIDport = (EditText) v.findViewById(R.id.httpUID_port_tx);
		ipshows = (TextView) v.findViewById(R.id.debug_tv_ip_config);
		wifiswitch_open = (Button) v.findViewById(R.id.debug_btn_switch);
		wifiswitch_close = (Button) v.findViewById(R.id.debug_btn_switchoff);
		logSwitch_btn = (Button) v.findViewById(R.id.logswitch_btn);
		focuse_btn = (Button) v.findViewById(R.id.focuse_btn);
		ftp_ip_btn = (Button) v.findViewById(R.id.debug_btn_ftpip);
		UID_ip_btn = (Button) v.findViewById(R.id.debug_btn_httpUIDip);
		checkBox_setgateway_restart = (CheckBox)v.findViewById(R.id.checkBox_setgateway_restart);
		v.findViewById(R.id.check_signal_btn).setOnClickListener(this);
		v.findViewById(R.id.setting_btn).setOnClickListener(this);

		// Default frame head shown in the head field.
		etHead.setText("b0");
		ipshows.setText("本机IP：" + GetlocalIp());
		btnMake.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		wifiswitch_open.setOnClickListener(this);
		wifiswitch_close.setOnClickListener(this);
		logSwitch_btn.setOnClickListener(this);
		focuse_btn.setOnClickListener(this);
		ftp_ip_btn.setOnClickListener(this);
		UID_ip_btn.setOnClickListener(this);
		tvBuf.setMovementMethod(ScrollingMovementMethod.getInstance());
		checkBox_setgateway_restart.setChecked(false);
		// Tapping a device sends it a command at once and makes it the target for the generate and
		// send buttons.
		clv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				DeviceBean dev = listDB.get(position);
				String data = "0";
				// These device types are switched: a value of "0" becomes "1" and is sent as on;
				// any other value becomes "0" and is sent as off.
				switch (dev.getDevType_Int()) {
				case 1:
				case 2:
				case 7:
				case 11:
				case 64:
				case 65:
				case 66:
					if (dev.getValue().equals("0")) {
						data = "1";
						dev.setValue(data);
						app.getCtrlZigBee().ctrlDev(dev, 1);
					} else {
						data = "0";
						dev.setValue(data);
						app.getCtrlZigBee().ctrlDev(dev, 0);
					}
					break;
				// All other types get a "85" command; types 13, 15 and 6 use the fixed data "02",
				// the rest use the data from StringUtil.key.
				default:
					if (dev.getDevType_Int() == 13
							|| dev.getDevType_Int() == 15
							|| dev.getDevType_Int() == 6) {
						data = "02";
					} else {
						data = StringUtil.key(dev);
					}
					app.getCtrlZigBee().sendOther(dev.getThinId(),
							dev.getDeviceAdress(), "85", dev.getDevice_com(),
							data);
					break;
				}
				// The device address and command are copied into the frame inputs so the next
				// generated frame targets this device.
				address = dev.getDeviceAdress();
				etCmd1.setText(dev.getDevice_com().toString());
				selectDev = dev;
			}
		});
		// Persists the checkbox state as soon as it changes; both branches store the new checked
		// value.
		checkBox_setgateway_restart.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = myshare.edit();
				if(isChecked){
					editor.putBoolean("setgateway_restart", isChecked);
				}else{
					editor.putBoolean("setgateway_restart", isChecked);
				}
				editor.commit();
			}
		});

		// A missing log file is shown and treated as "close", so the first toggle turns logging
		// on.
		if (logSwitch == null) {
			logSwitch_btn.setText("Log打印(关)");
			logSwitch = "close";
		} else if (logSwitch.equals("open")) {
			logSwitch_btn.setText("Log打印(开)");
			logSwitch = "open";
		} else if (logSwitch.equals("close")) {
			logSwitch_btn.setText("Log打印(关)");
			logSwitch = "close";
		}
		// A missing focus file is shown as on.
		if (FocuseID == null) {
			focuse_btn.setText("焦点(开)");
			FocuseID = "open";
		} else if (FocuseID.equals("open")) {
			focuse_btn.setText("焦点(开)");
			FocuseID = "open";
		} else if (FocuseID.equals("close")) {
			focuse_btn.setText("焦点(关)");
			FocuseID = "close";
		}

	}

	/**
	 * Handles every button on this screen, switching on the clicked view id.
	 */
	@Override
	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.debug_btn_back:
			// Pops this screen off the back stack to return to the previous one.
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			FragmentTransaction ft = fm.beginTransaction();
			ft.commit();
			break;
		case R.id.logswitch_btn:

			// Toggles between "open" and "close", updating the label and the stored file together
			// so the next launch shows the same state.
			if (logSwitch == null) {
				logSwitch = "close";
				logSwitch_btn.setText("Log打印(关)");
				file_data.storeInFile("close", "MyLogIDfile");
			} else if (logSwitch.equals("close")) {
				logSwitch = "open";
				logSwitch_btn.setText("Log打印(开)");
				file_data.storeInFile("open", "MyLogIDfile");
			} else if (logSwitch.equals("open")) {
				logSwitch = "close";
				logSwitch_btn.setText("Log打印(关)");
				file_data.storeInFile("close", "MyLogIDfile");
			}
			break;
		case R.id.focuse_btn:

			// Each branch stores the new focus state before reboot, because the value is read back
			// from the file when the process restarts.
			if (FocuseID == null) {
				focuse_btn.setText("焦点(关)");
				file_data.storeInFile("close", "MyFocusefile");
				reboot();
			} else if (FocuseID.equals("close")) {
				FocuseID = "open";
				focuse_btn.setText("焦点(开)");
				file_data.storeInFile("open", "MyFocusefile");
				reboot();
			} else if (FocuseID.equals("open")) {
				FocuseID = "close";
				focuse_btn.setText("焦点(关)");
				file_data.storeInFile("close", "MyFocusefile");
				reboot();
			}
			break;
		case R.id.check_signal_btn:
			Signal_SuperFragment mg = new Signal_SuperFragment();
			app.getMain().showFragment(mg);
			break;
		case R.id.setting_btn:
			Setting_activity sta = new Setting_activity();
			app.getMain().showFragment(sta);
			break;
		case R.id.debug_btn_clear:
			// Empties the shared log and refreshes the view with the empty buffer.
			sbBufBuilder.delete(0, sbBufBuilder.length());
			tvBuf.setText(sbBufBuilder);
			break;
		case R.id.debug_btn_switch:

			// The "opened" state is saved before the commands run so the screen shows the close
			// button next time; adbd is restarted so it picks up port 5555.
			Editor editor = myshare.edit();
			editor.putString("wifidebug", "opened");
			editor.commit();
			List<String> commands = new ArrayList<String>();
			commands.add("setprop service.adb.tcp.port 5555");
			commands.add("stop adbd");
			commands.add("start adbd");
			ShellUtils.execCommand(commands, true);
			wifiswitch_open.setVisibility(View.GONE);
			wifiswitch_close.setVisibility(View.VISIBLE);
			break;
		// Mirror of the open case: adbd is stopped, the port is set to 0 and adbd is started
		// again.
		case R.id.debug_btn_switchoff:
			Editor close_editor = myshare.edit();
			close_editor.putString("wifidebug", "closed");
			close_editor.commit();
			List<String> close_commands = new ArrayList<String>();
			close_commands.add("stop adbd");
			close_commands.add("setprop service.adb.tcp.port 0");
			close_commands.add("start adbd");
			ShellUtils.execCommand(close_commands, true);
			wifiswitch_open.setVisibility(View.VISIBLE);
			wifiswitch_close.setVisibility(View.GONE);
			break;
		case R.id.debug_btn_set:
			WifiInputDialog wi = new WifiInputDialog(getActivity());
			wi.show();
			break;
		// Each field must pass editTextInputCheck, which shows its own toast and returns null on
		// failure, so the handler just returns.
		case R.id.debug_btn_generate:
			String head = editTextInputCheck(etHead);
			if (head == null) {
				return;
			}
			String cmd1 = editTextInputCheck(etCmd1);
			if (cmd1 == null) {
				return;
			}
			String cmd2 = editTextInputCheck(etCmd2);
			if (cmd2 == null) {
				return;
			}
			String data = editTextInputCheck(etData);
			if (data == null) {
				return;
			}
			// A device must have been tapped first, since its address is part of the frame.
			if (selectDev == null) {
				Toast.makeText(app, "请选择右侧设备", Toast.LENGTH_SHORT).show();
				return;
			}
			// Payload is command bytes, data bytes, then the device address, all as hex text;
			// strLength wraps it and CRC16M produces the final string.
			StringBuilder sb = new StringBuilder();
			sb.append(cmd1).append(cmd2).append(data).append(address);
			try {
				txData = CRC16M.getBufHexStr(strLength(sb.toString()));
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
			etTx.setText(txData);
			break;
		// selectDev is set whenever txData exists, because generate refuses to build a frame
		// without a selected device.
		case R.id.debug_btn_send:
			if (txData == null) {
				Toast.makeText(app, "请生成数据后再点击发送", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				System.err.println("发送数据Zed："+txData);
				czd.sendStrwithoutcrc(selectDev.getThinId(), txData);
			} catch (Exception e) {
				System.out.println(e.getMessage() + ":error sendToZigbee"
						+ txData);
			}
			// The frame is logged as sent even when the send threw, since the exception is only
			// printed.
			sbBufBuilder.append("发送:" + txData + "\r\n");
			tvBuf.setText(sbBufBuilder);
			break;
		// Saves the FTP host and port after checking for a dotted IPv4 address and a port from 1
		// to 65535.
		case R.id.debug_btn_ftpip:
			String ftp_ip = FTPip.getText().toString();
			String ftp_port = FTPport.getText().toString();
			boolean peroid = false;
			if (ftp_ip.equals("") || ftp_port.equals("")) {
				Toast.makeText(app, "地址和端口不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			String pattern = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
			Pattern pa = Pattern.compile(pattern);
			Matcher ma = pa.matcher(ftp_ip);
			peroid = ma.matches();
			if (peroid) {
				// The length check runs before parseInt, so a long digit string such as
				// "99999999999" is rejected instead of throwing.
				if (TextUtils.isDigitsOnly(ftp_port)
						&& ftp_port.length() <= 5
						&& Integer.parseInt(ftp_port) > 0
						&& Integer.parseInt(ftp_port) <= 65535) {
					Constants.FTP_HOST = ftp_ip;
					Constants.FTP_PORT = Integer.parseInt(ftp_port);
					file_data.storeInFile(ftp_ip, "MyFTPIPfile");
					file_data.storeInFile(ftp_port, "MyFTPportfile");
					Toast.makeText(app, "已保存", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(app, "端口号为数字", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(app, "请输入正确的ip地址格式", Toast.LENGTH_SHORT).show();
			}
			break;
		// Builds the HTTP UID service address; the port is optional.
		case R.id.debug_btn_httpUIDip:
			String uid_ip = UIDip.getText().toString();
			String uid_port = UIDport.getText().toString();
			boolean peroid1 = false;
			if (uid_ip.equals("")) {
				Toast.makeText(app, "ip地址不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (uid_port.equals("")) {
				String pattern1 = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
				Pattern pa1 = Pattern.compile(pattern1);
				Matcher ma1 = pa1.matcher(uid_ip);
				peroid1 = ma1.matches();
				if (peroid1) {
					HttpUID.HTTP_ADDR = "http://" + uid_ip
							+ "/UIDAutoManage/UIDAutoManage";
					file_data.storeInFile(uid_ip, "MyHttpIPfile");
					file_data.storeInFile(uid_port, "MyHttpPortfile");
					Toast.makeText(app, "已保存", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(app, "请输入正确的ip地址格式", Toast.LENGTH_SHORT).show();
				}
			} else {
				String pattern1 = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
				Pattern pa1 = Pattern.compile(pattern1);
				Matcher ma1 = pa1.matcher(uid_ip);
				peroid1 = ma1.matches();
				if (peroid1) {
					if (TextUtils.isDigitsOnly(uid_port)
							&& uid_port.length() <= 5
							&& Integer.valueOf(uid_port) > 0
							&& Integer.valueOf(uid_port) <= 65535) {
						uid_port = ":" + uid_port;
						HttpUID.HTTP_ADDR = "http://" + uid_ip + uid_port
								+ "/UIDAutoManage/UIDAutoManage";
						file_data.storeInFile(uid_ip, "MyHttpIPfile");
						file_data.storeInFile(uid_port, "MyHttpPortfile");
						Toast.makeText(app, "已保存", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(app, "端口号为65536以内的正整数",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(app, "请输入正确的ip地址格式", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		}
	}

	/**
	 * Wraps a hex payload as "b050", a two-digit length, the payload, then "0200". The length
	 * counts payload bytes (two hex characters each) plus 4. Example: "01020a0b1234" has 12
	 * characters, so 12/2+4 = 10, hex "a", padded to "0a", giving "b0500a01020a0b12340200".
	 */
	private synchronized String strLength(String str) {
		String length = Integer.toHexString(str.length() / 2 + 4);
		if (length.length() != 2) {
			length = "0" + length;
		}
		return "b050" + length + str + "0200";
	}

	/**
	 * Validates one input field and returns its normalized lowercase hex text, or null after
	 * showing a toast naming the field; any other field id returns null without a toast.
	 */
	private String editTextInputCheck(EditText et) {
		int etID = et.getId();
		String retStr = null;
		switch (etID) {
		case R.id.debug_et_frame_head:
		case R.id.debug_et_cmd1:
		case R.id.debug_et_cmd2:
			String str;
			if (etID == R.id.debug_et_cmd1) {
				str = "输入框CMD1错误：";
			} else if (etID == R.id.debug_et_cmd2) {
				str = "输入框CMD2:错误：";
			} else {
				str = "输入框帧头错误：";
			}
			// Head and command fields must hold one hex byte; an empty field is rejected.
			if (et.getText().toString() != null && !"".equals(et.getText().toString())) {
			
				try {
					String input = et.getText().toString().toLowerCase();
					// Values above 0xff such as "100" are rejected; text that is not hex lands in
					// the catch.
					if (Integer.parseInt(input, 16) > 0xff) {
						Toast.makeText(app,
								str + "请输入0x00-0xFF十六进制整型数据", Toast.LENGTH_SHORT).show();
						return null;
					}
					// A single digit such as "a" becomes "0a", so each byte always takes two
					// characters in the frame.
					if (input.length() == 1) {
						input = "0" + input;
					}
					retStr = input;
				
				} catch (Exception e1) {
					Toast.makeText(app, str + "请确定输入数据类型为16进制整型",
							Toast.LENGTH_SHORT).show();
					return null;
				}
			} else {
				Toast.makeText(app, str + "输入数据不能为空", Toast.LENGTH_SHORT).show();
				retStr = null;
			}
			break;
		// The data field holds bytes separated by spaces or tabs; they are joined into one hex
		// string, for example "1 ff 0a" becomes "01ff0a".
		case R.id.debug_et_data:
			str = "输入框数据错误:";
			StringBuilder sb = new StringBuilder();
			if (et.getText().toString() != null) {
				// An empty field splits into one empty token, which fails parsing, so empty data
				// is rejected; leading spaces also yield an empty first token and are rejected.
				String[] data = et.getText().toString().split("[ \t]+");
				for (String string : data) {
					try {
						if (Integer.parseInt(string, 16) > 0xff) {
							Toast.makeText(app,
									str + "请输入0x00-0xFF十六进制整型数据并以空格间隔",
									Toast.LENGTH_SHORT).show();
							return null;
						}
					} catch (Exception e1) {
						Toast.makeText(app,
								str + "请确定输入数据类型为16进制整型并且以空格间隔",
								Toast.LENGTH_SHORT).show();
						return null;
					}
					if (string.length() == 1) {
						string = "0" + string;
					}
					sb.append(string);
				}
				retStr = sb.toString();
			} else {
				retStr = null;
			}
			break;
		default:
			break;
		}
		return retStr;
	}

	/**
	 * Appends pushed messages that start with "rxData" to the shared log; other messages are only
	 * logged.
	 */
	@Override
	public void onMessagePush(String msg, int id, int ktId) {
		Log.w("message", "factorydebug" + msg);
		if (msg.startsWith("rxData")) {

			// Drops the six-character "rxData" prefix, leaving the received data.
			String rx = msg.substring(6, msg.length());
			// Only one line break is added, after the 50th character; anything longer stays on the
			// second line.
			if (rx.length() > 50) {
				rx = rx.substring(0, 50) + "\r\n"
						+ rx.substring(50, rx.length());
			}
			sbBufBuilder.append("接收:" + rx + "\r\n");
			tvBuf.setText(sbBufBuilder);
		}
	}

	private String GetlocalIp() {
		return NetworkTool.getLocalIpAddressV4();
	}

	/**
	 * Shows a toast, then after 2 seconds on a timer thread schedules a broadcast and kills the
	 * process so the new focus setting is read on restart.
	 */
	private void reboot() {
		Toast.makeText(app, "正在重启系统调整焦点状态，请稍后..", Toast.LENGTH_SHORT)
				.show();
		final TimerTask restartTask;
		restartTask = new TimerTask() {
			@Override
			public void run() {
				// The alarm is set before the process is killed so that the broadcast still fires
				// 8 seconds later, after this process is gone.
				Intent intent = new Intent("android.star.smartHome");
				PendingIntent sender = PendingIntent.getBroadcast(
						getActivity(), 0, intent, 0);
				long firstime = System.currentTimeMillis();
				AlarmManager am = (AlarmManager) getActivity()
						.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, firstime + 8000, sender);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
				getActivity().finish();
			}
		};
		// The 2-second delay lets the toast appear before the process ends.
		Timer timer1 = new Timer();
		timer1.schedule(restartTask, 2000);
	}
}
