/*
 * Shows and edits the gateway's network settings, which live in the SharedPreferences file
 * "netset" and are mirrored into a config file on storage. onCreateView inflates the themed
 * layout, findViews wires the fields, which stay disabled until the change box is ticked, and
 * loadData fills them and draws the UID as a QR code. Saving commits the preferences first and
 * then builds the file from them; a changed UID can also start the tunnel server. The auto and ask
 * buttons send a request through HttpUID, whose reply reaches uidHandler as an HttpState ordinal
 * and is shown by showUidResult.
 */
package com.galdaro.smarthome.anypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.galdaro.gateway.debugs.CreateQRImageTest;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.Restartp2pServer;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.HttpUID.GetUIDInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/**
 * 网络设置：编辑 "netset" 配置（网关名称、局域网地址、外网UID、DDNS、监控设备），保存到
 * SharedPreferences "netset" 和配置文件 configfile（MainActivity.getjsonobject 读取的格式），
 * 并可通过 HttpUID 向UID服务器申请新的UID或查询当前UID。
 */
public class NetworkSetActivity extends Fragment implements View.OnClickListener {

	/**
	 * Results of a UID server request, sent by HttpUID as Message.what = ordinal(). Handlers map
	 * them back with values()[what], so the order must not change.
	 */
	public enum HttpState {
		GET_SUCCESS, GET_FAILURE
	}

	/**
	 * Set by the cloud-account screens after a login or logout: the settings are read again the
	 * next time this page shows.
	 */
	public static boolean getinfo_state = false;

	/** configfile: a 42-character header, then the &-separated name=value list */
	private static final String CONFIG_FILE = "configfile";
	/**
	 * The header is padded with spaces or cut to exactly this length, so the name=value list
	 * starts at the same character in every file.
	 */
	private static final int HEADER_LENGTH = 42;
	/**
	 * Width and height passed to Create2DCode.
	 */
	private static final int QR_SIZE = 200;

	private View v;
	private App app;
	private Sdcardrw file_data;
	private String themeID;
	/**
	 * Settings store; its keys match the names written into the config file.
	 */
	private SharedPreferences netset;
	/**
	 * Created on the first request and reused, so later replies arrive through the same
	 * uidHandler.
	 */
	private HttpUID httpUid;
	private CheckBox cbChangge;
	private ImageView ivQrcode;
	private EditText etGatewayName, etLanIp, etLanPort, etUid, etNatPort, etDdnsIp, etDdnsPort,
			etDvrIp, etDvrIdn, etDvrPort, etDvrChannel, etDvrUser, etDvrPassword;
	/**
	 * The thirteen inputs, enabled and disabled together by setEditable.
	 */
	private EditText[] fields;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		if ("blue".equals(themeID)) {
			v = inflater.inflate(R.layout.activity_network_set_blue, container, false);
		} else {
			v = inflater.inflate(R.layout.activity_network_set, container, false);
		}
		app = (App) getActivity().getApplication();
		netset = app.getSharedPreferences("netset", Context.MODE_PRIVATE);
		findViews(v);
		loadData();
		// The data was just loaded, so a flag set earlier needs no second read in onResume.
		getinfo_state = false;
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getinfo_state) {
			getinfo_state = false;
			loadData();
		}
	}

	private void findViews(View v) {
		etGatewayName = (EditText) v.findViewById(R.id.edit_gatewayname);
		etLanIp = (EditText) v.findViewById(R.id.net_set_id_lanip);
		etLanPort = (EditText) v.findViewById(R.id.net_set_id_lanprot);
		etUid = (EditText) v.findViewById(R.id.net_set_id_natip);
		etNatPort = (EditText) v.findViewById(R.id.net_set_id_natprot);
		etDdnsIp = (EditText) v.findViewById(R.id.net_set_id_ddnsip);
		etDdnsPort = (EditText) v.findViewById(R.id.net_set_id_ddnsprot);
		etDvrIp = (EditText) v.findViewById(R.id.net_set_id_dvrip);
		etDvrIdn = (EditText) v.findViewById(R.id.net_set_id_dvr_idn);
		etDvrPort = (EditText) v.findViewById(R.id.net_set_id_dvrprot);
		etDvrChannel = (EditText) v.findViewById(R.id.net_set_id_dvrchannel);
		etDvrUser = (EditText) v.findViewById(R.id.net_set_id_dvrusername);
		etDvrPassword = (EditText) v.findViewById(R.id.net_set_id_dvrpasswd);
		fields = new EditText[] { etGatewayName, etLanIp, etLanPort, etUid, etNatPort, etDdnsIp,
				etDdnsPort, etDvrIp, etDvrIdn, etDvrPort, etDvrChannel, etDvrUser, etDvrPassword };
		ivQrcode = (ImageView) v.findViewById(R.id.net_set_id_image_qrcode);
		cbChangge = (CheckBox) v.findViewById(R.id.net_set_id_changgeflag);
		// The fields stay read-only until "修改" is ticked.
		cbChangge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setEditable(isChecked);
			}
		});
		// The box starts unticked, and its listener only fires on changes, so the fields are
		// disabled here directly.
		setEditable(false);
		v.findViewById(R.id.ib_dev_manage_back).setOnClickListener(this);
		v.findViewById(R.id.net_set_id_auto).setOnClickListener(this);
		v.findViewById(R.id.net_set_id_btn_cancle).setOnClickListener(this);
		v.findViewById(R.id.net_set_id_btn_commit).setOnClickListener(this);
		v.findViewById(R.id.net_set_id_btn_askclent).setOnClickListener(this);
		// A released touch on the scroll view sends message 338; returning false lets the scroll
		// view still handle the touch.
		v.findViewById(R.id.net_set_scrollView1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
	}

	private void setEditable(boolean editable) {
		for (EditText et : fields) {
			et.setEnabled(editable);
		}
	}

	private void loadData() {
		// Missing keys show as empty fields.
		etGatewayName.setText(netset.getString("gwname", ""));
		etLanIp.setText(netset.getString("gatewayip", ""));
		etLanPort.setText(netset.getString("gatewayprot", ""));
		etUid.setText(netset.getString("natuid", ""));
		etNatPort.setText(netset.getString("natprot", ""));
		etDdnsIp.setText(netset.getString("ddnsip", ""));
		etDdnsPort.setText(netset.getString("ddnsprot", ""));
		etDvrIp.setText(netset.getString("dvrip", ""));
		etDvrIdn.setText(netset.getString("dvridn", ""));
		etDvrPort.setText(netset.getString("dvrprot", ""));
		etDvrChannel.setText(netset.getString("dvrchannlnum", ""));
		etDvrUser.setText(netset.getString("username", ""));
		etDvrPassword.setText(netset.getString("password", ""));
		showQrcode(netset.getString("natuid", ""));
	}

	/** The UID as a QR code, for the phone app to add this gateway. */
	private void showQrcode(String uid) {
		Bitmap bit = null;
		// An empty UID, or one the encoder rejects, leaves a null bitmap, which clears the image.
		if (uid != null && !"".equals(uid)) {
			try {
				bit = CreateQRImageTest.Create2DCode(uid, QR_SIZE, QR_SIZE);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
		ivQrcode.setImageBitmap(bit);
	}

	/** Field text without the characters the configfile format uses as separators. */
	private static String text(EditText et) {
		// Example: "a&b=c " becomes "abc". The gateway name skips this step: it keeps & and = and
		// is URL-encoded when written to the file.
		return et.getText().toString().trim().replace("&", "").replace("=", "");
	}

	@Override
	public void onClick(View view) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (view.getId()) {
		case R.id.ib_dev_manage_back:
		case R.id.net_set_id_btn_cancle:
			// Back and cancel both leave the page by popping the back stack, and any unsaved edits
			// are dropped.
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.net_set_id_btn_commit:
			// Saving needs the change box ticked, the same state that enables the fields.
			if (!cbChangge.isChecked()) {
				Toast.makeText(app, "请先勾选“修改”再保存", Toast.LENGTH_SHORT).show();
				return;
			}
			save();
			break;
		case R.id.net_set_id_auto:
			// An empty uid asks the server to allocate one for this MAC address.
			askUidServer("");
			break;
		case R.id.net_set_id_btn_askclent:
			String uid = text(etUid);
			if ("".equals(uid)) {
				Toast.makeText(app, "请先输入UID", Toast.LENGTH_SHORT).show();
				return;
			}
			askUidServer(uid);
			break;
		default:
			break;
		}
	}

	private void askUidServer(String uid) {
		if (httpUid == null) {
			// uidHandler is attached on the first request, and the HttpUID keeps the activity it
			// was given then.
			httpUid = new HttpUID(uidHandler, getActivity());
		}
		// The stored MAC and provider are used when present; otherwise the device id and "1" are
		// used, the same defaults save stores.
		httpUid.setUidInfo(uid, netset.getString("macAddr", AndroidID.getDeviceId(app)),
				netset.getString("provider", "1"));
		Toast.makeText(app, "正在连接UID服务器…", Toast.LENGTH_SHORT).show();
	}

	private void save() {
		// Read before the editor commits, so the check below can tell whether the UID changed.
		String oldUid = netset.getString("natuid", "");
		String gwname = etGatewayName.getText().toString().trim();
		String uid = text(etUid);
		SharedPreferences.Editor editor = netset.edit();
		editor.putString("gwname", gwname);
		editor.putString("gatewayip", text(etLanIp));
		editor.putString("gatewayprot", text(etLanPort));
		editor.putString("natuid", uid);
		editor.putString("natprot", text(etNatPort));
		editor.putString("ddnsip", text(etDdnsIp));
		editor.putString("ddnsprot", text(etDdnsPort));
		editor.putString("dvrip", text(etDvrIp));
		editor.putString("dvridn", text(etDvrIdn));
		editor.putString("dvrprot", text(etDvrPort));
		editor.putString("dvrchannlnum", text(etDvrChannel));
		editor.putString("username", text(etDvrUser));
		editor.putString("password", text(etDvrPassword));
		// MAC and provider are written only when absent, so values already stored stay.
		if ("".equals(netset.getString("macAddr", ""))) {
			editor.putString("macAddr", AndroidID.getDeviceId(app));
		}
		if ("".equals(netset.getString("provider", ""))) {
			editor.putString("provider", "1");
		}
		// commit returns after the values are stored, and writeConfigFile reads every value back
		// from netset, so it must run after this.
		editor.commit();
		boolean fileOk = writeConfigFile(gwname);
		showQrcode(uid);
		// Unticking locks the fields again through the box's listener.
		cbChangge.setChecked(false);
		Toast.makeText(app, fileOk ? "网络设置已保存" : "网络设置已保存，配置文件写入失败",
				Toast.LENGTH_SHORT).show();
		// Only a UID that is non-empty and differs from the stored one leads to the tunnel
		// handling; clearing the UID does not.
		if (!uid.equals(oldUid) && !"".equals(uid)) {
			if (Constants.P2PNSTART == 0) {
				// A running tunnel keeps the UID it started with.
				Toast.makeText(app, "新的UID在重启程序后生效", Toast.LENGTH_LONG).show();
			} else {
				// Not running: start it now with the new UID (MainActivity message 321).
				Restartp2pServer.getinstance(app).startp2pServertimertask();
			}
		}
	}

	/**
	 * Writes the settings in the layout MainActivity.getjsonobject reads when the preferences hold
	 * no UID (after the app's data was cleared): 16 fields, gwname URL-encoded.
	 */
	private boolean writeConfigFile(String gwname) {
		if (Constants.PATH_NET_CONFIG_FILE == null) {
			return false;
		}
		// Example: a 28-character header gets 14 spaces; a header longer than 42 characters is cut
		// at 42 by setLength.
		String header = "#smarthome netset " + DateUtil.getDateYear(StringUtil.getTimeNow());
		StringBuilder sb = new StringBuilder(header);
		while (sb.length() < HEADER_LENGTH) {
			sb.append(' ');
		}
		sb.setLength(HEADER_LENGTH);
		try {
			// The values come from netset, already committed, so the file matches the preferences.
			sb.append("addtime=").append(StringUtil.getTimeNow());
			sb.append("&gatewayip=").append(netset.getString("gatewayip", ""));
			sb.append("&gatewayprot=").append(netset.getString("gatewayprot", ""));
			sb.append("&natuid=").append(netset.getString("natuid", ""));
			sb.append("&natprot=").append(netset.getString("natprot", ""));
			sb.append("&ddnsip=").append(netset.getString("ddnsip", ""));
			sb.append("&ddnsprot=").append(netset.getString("ddnsprot", ""));
			sb.append("&dvrip=").append(netset.getString("dvrip", ""));
			sb.append("&dvridn=").append(netset.getString("dvridn", ""));
			sb.append("&dvrprot=").append(netset.getString("dvrprot", ""));
			sb.append("&dvrchannlnum=").append(netset.getString("dvrchannlnum", ""));
			sb.append("&username=").append(netset.getString("username", ""));
			sb.append("&password=").append(netset.getString("password", ""));
			// URL-encoding keeps any & or = in the name from splitting the list.
			sb.append("&gwname=").append(URLEncoder.encode(gwname, "UTF-8"));
			sb.append("&macAddr=").append(netset.getString("macAddr", ""));
			sb.append("&provider=").append(netset.getString("provider", ""));
			// The directory is created when missing; if that fails, the stream constructor throws
			// and the method returns false.
			File dir = new File(Constants.PATH_NET_CONFIG_FILE);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(new File(dir, CONFIG_FILE));
			// close runs in finally so the file is released even when the write fails.
			try {
				fos.write(sb.toString().getBytes("UTF-8"));
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private Handler uidHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what is checked against the enum size before values()[what], and replies that arrive
			// after the fragment is detached are dropped.
			if (msg.what < 0 || msg.what >= HttpState.values().length || getActivity() == null) {
				return;
			}
			switch (HttpState.values()[msg.what]) {
			case GET_SUCCESS:
				GetUIDInfo info = httpUid.getUidInfo();
				// A failed request also ends in GET_SUCCESS with no reply; GET_FAILURE told the
				// user already.
				if (info == null || info.retState == null) {
					return;
				}
				showUidResult(info);
				break;
			case GET_FAILURE:
				Toast.makeText(app, "连接UID服务器失败，请检查网络", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	private void showUidResult(GetUIDInfo info) {
		String text;
		switch (info.retState) {
		case ALLOC_SUCCESS:
			// The new UID goes into the field and the box is ticked so it can be saved; nothing is
			// stored until the user saves.
			etUid.setText(info.retUID);
			cbChangge.setChecked(true);
			text = "已获取新的UID：" + info.retUID + "，请保存";
			break;
		case ALLOC_EMPTY:
			text = "服务器没有可分配的UID，请联系客服";
			break;
		case UPDATE_SUCCESS:
			text = "UID可用";
			break;
		case UPDATE_USING:
			text = "UID冲突：该UID已被其他网关使用";
			break;
		case UPDATE_NOT_EXIST:
			text = "UID无效：服务器上不存在该UID";
			break;
		case UPDATE_INVALID_UID:
			text = "UID错误";
			break;
		case ALLOC_INVALID_MAC:
		case UPDATE_INVALID_MAC:
			text = "MAC地址错误";
			break;
		case ALLOC_INVALID_CORID:
		case UPDATE_INVALID_CORID:
			text = "提供商ID错误";
			break;
		// Any other state shows the server's error text.
		default:
			text = "UID服务器异常：" + info.errInfo;
			break;
		}
		Toast.makeText(app, text, Toast.LENGTH_LONG).show();
	}
}
