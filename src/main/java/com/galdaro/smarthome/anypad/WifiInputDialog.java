/*
 * Builds a Wi-Fi setup dialog. It shows the current connection and its IPv4 address, keeps the
 * connect button enabled only while the input is valid, and on confirm adds and enables a network
 * configuration. onCreate inflates the layout and attaches listeners before super.onCreate,
 * because AlertDialog creates its buttons there. The text watcher and the spinner listener both
 * call validate, and the spinner also updates securityType and whether the password fields are
 * shown. connect reads securityType to choose between an open network and WPA-PSK.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 调试用WiFi设置：输入SSID、选择加密方式（R.array.wifi_ap_security，第0项为不加密，其余为WPA/WPA2 PSK）
 * 和密码，确定后让平板连接到该无线网络。
 */
public class WifiInputDialog extends AlertDialog implements DialogInterface.OnClickListener,
		TextWatcher, AdapterView.OnItemSelectedListener {

	/**
	 * Position 0 of R.array.wifi_ap_security means an open network. Every other position is
	 * handled as WPA-PSK.
	 */
	private static final int OPEN_INDEX = 0;
	/**
	 * A WPA passphrase must be at least 8 characters, so shorter passwords keep the button
	 * disabled.
	 */
	private static final int MIN_PASSWORD_LENGTH = 8;

	private Context context;
	private View view;
	private EditText etSsid, etPassword;
	private Spinner spSecurity;
	/**
	 * Holds the spinner position itself, not a WifiConfiguration constant.
	 */
	private int securityType = OPEN_INDEX;

	public WifiInputDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		view = LayoutInflater.from(context).inflate(R.layout.wifi_demo_mode, null);
		setView(view);
		setTitle("无线网络设置");

		etSsid = (EditText) view.findViewById(R.id.wifi_demo_mode_ssid);
		etPassword = (EditText) view.findViewById(R.id.wifi_demo_mode_password);
		spSecurity = (Spinner) view.findViewById(R.id.wifi_demo_mode_security);
		TextView tvType = (TextView) view.findViewById(R.id.wifi_demo_mode_type);
		TextView tvIp = (TextView) view.findViewById(R.id.wifi_demo_mode_ip);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
				R.array.wifi_ap_security, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSecurity.setAdapter(adapter);

		// 显示当前的无线连接
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		// A network id of -1 means no configured network is associated, so the dialog reports that
		// it is not connected.
		if (info != null && info.getSSID() != null && info.getNetworkId() != -1) {
			// Android returns the SSID wrapped in double quotes when it is a UTF-8 name, so the
			// quotes are stripped for display.
			tvType.setText("当前连接：" + info.getSSID().replace("\"", ""));
			int ip = info.getIpAddress();
			// getIpAddress packs the address with its first octet in the lowest byte. Example:
			// 0x0A01A8C0 prints as 192.168.1.10.
			tvIp.setText((ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff)
					+ "." + ((ip >> 24) & 0xff));
		} else {
			tvType.setText("当前未连接无线网络");
			tvIp.setText("--");
		}

		// Both buttons share this listener. onClick acts only on the positive one, and the dialog
		// dismisses itself after either.
		setButton(DialogInterface.BUTTON_POSITIVE, "连接", this);
		setButton(DialogInterface.BUTTON_NEGATIVE, "取消", this);

		etSsid.addTextChangedListener(this);
		etPassword.addTextChangedListener(this);
		spSecurity.setOnItemSelectedListener(this);
		((CheckBox) view.findViewById(R.id.wifi_demo_mode_show_password))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						etPassword.setInputType(InputType.TYPE_CLASS_TEXT
								| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
										: InputType.TYPE_TEXT_VARIATION_PASSWORD));
						// Changing the input type resets the cursor, so it is moved back to the
						// end of the text.
						etPassword.setSelection(etPassword.getText().length());
					}
				});

		// AlertDialog builds its buttons in super.onCreate.
		super.onCreate(savedInstanceState);
		// Both calls must follow super.onCreate: before it getButton returns null and validate
		// would do nothing.
		showSecurityFields();
		validate();
	}

	private void showSecurityFields() {
		view.findViewById(R.id.wifi_demo_mode_fields).setVisibility(
				securityType == OPEN_INDEX ? View.GONE : View.VISIBLE);
	}

	/** 确定按钮仅在SSID不为空且密码长度足够时可用 */
	private void validate() {
		Button ok = getButton(DialogInterface.BUTTON_POSITIVE);
		if (ok == null) {
			return;
		}
		// The SSID is trimmed, but the password length is counted untrimmed, so spaces count
		// toward the 8. An SSID of only spaces keeps the button disabled.
		boolean valid = etSsid.getText().toString().trim().length() > 0
				&& (securityType == OPEN_INDEX || etPassword.getText().length() >= MIN_PASSWORD_LENGTH);
		ok.setEnabled(valid);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			connect(etSsid.getText().toString().trim(), etPassword.getText().toString());
		}
	}

	private void connect(String ssid, String password) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wm == null) {
			Toast.makeText(context, "本机不支持无线网络", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID in double quotes. The pre-shared key is
		// quoted the same way so it is read as a passphrase rather than a hex key.
		config.SSID = "\"" + ssid + "\"";
		if (securityType == OPEN_INDEX) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
		}
		int netId = wm.addNetwork(config);
		// enableNetwork with true disables the other configured networks, so the tablet connects
		// to this one.
		if (netId == -1 || !wm.enableNetwork(netId, true)) {
			Toast.makeText(context, "无线网络设置失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Persists the added network so it survives a Wi-Fi restart.
		wm.saveConfiguration();
		Toast.makeText(context, "正在连接 " + ssid, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The position is stored as is. showSecurityFields and validate then read it.
		securityType = position;
		showSecurityFields();
		validate();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
