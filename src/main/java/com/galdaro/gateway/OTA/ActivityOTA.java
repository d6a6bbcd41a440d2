/*
 * Shows a firmware-update screen for one device and runs a transfer for it. onCreate applies the
 * saved theme and reads the DeviceBean from the intent. It converts the bean into the OTA Device
 * model and lists the image files. Tapping a file loads it with UartOfOta.loadImage and starts a
 * UartOfOta thread. That thread reports back through the handler, which rewrites the state and
 * percent views on the UI thread. Closing the screen stops any running transfer.
 */
package com.galdaro.gateway.OTA;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备固件升级: opened from the device list (extra "dev", a DeviceBean) after the admin password.
 * Lists the Zigbee OTA images in smarthome/OTA on external storage; tapping one starts the
 * transfer to the device through its thin gateway (UartOfOta) and shows state and percent.
 */
public class ActivityOTA extends Activity implements View.OnClickListener {
	private App app;
	private DeviceBean dev;
	private Device device;
	private TextView tvState, tvPercent;
	private ListView lvFiles;
	private List<String> files = new ArrayList<String>();
	private UartOfOta ota = null;
	private Sdcardrw file_data;
	private String themeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// The theme has to be set before super.onCreate and setContentView so the layout inflates
		// with it; a missing setting or any value other than "blue" gives the default style.
		if (themeID != null && themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		} else {
			setTheme(R.style.mystyle);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ota_activity);
		app = (App) getApplication();
		dev = (DeviceBean) getIntent().getSerializableExtra("dev");

		tvState = (TextView) findViewById(R.id.dev_state);
		tvPercent = (TextView) findViewById(R.id.percent);
		lvFiles = (ListView) findViewById(R.id.dev_gateway);
		findViewById(R.id.btn_exit).setOnClickListener(this);

		// With no device the list stays empty and gets no click listener, so nothing can start.
		// This early return is needed because describe and toOtaDevice both read dev.
		if (dev == null) {
			tvState.setText("未选择设备");
			return;
		}
		device = toOtaDevice(dev);
		tvPercent.setText(device.getPercent_Of_DownLoarding());
		loadFiles();
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes files, which is the same sorted list the adapter was built
				// on, so the tapped row and the chosen file always match.
				startUpdate(new File(getImageDir(), files.get(position)).getAbsolutePath());
			}
		});
	}

	/**
	 * 升级文件目录 smarthome/OTA.
	 */
	private File getImageDir() {
		File dir;
		// When external storage is not mounted, the images are looked for in the app's private
		// files folder instead.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(Environment.getExternalStorageDirectory(), "smarthome" + File.separator + "OTA");
		} else {
			dir = new File(getFilesDir(), "OTA");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private void loadFiles() {
		files.clear();
		// listFiles gives null if the folder could not be created or read; that case leaves the
		// list empty. Subfolders are skipped.
		File[] list = getImageDir().listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile()) {
					files.add(f.getName());
				}
			}
		}
		// The names are sorted through an array, so for example "b.zigbee" and "a.zigbee" show as
		// a.zigbee first.
		String[] names = files.toArray(new String[files.size()]);
		Arrays.sort(names);
		files = new ArrayList<String>(Arrays.asList(names));
		lvFiles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, files));
		tvState.setText(describe() + (files.isEmpty()
				? "\n未找到升级文件，请将镜像放入 " + getImageDir().getAbsolutePath()
				: "\n请选择升级文件"));
	}

	private String describe() {
		return "设备: " + dev.getDeviceName() + "  地址: " + device.getShort_Address();
	}

	/**
	 * OTA model of the device: type, short and IEEE address, and the ZCL OTA endpoint.
	 */
	private static Device toOtaDevice(DeviceBean dev) {
		Device d = new Device();
		d.Device_Type_Code_RAM = dev.getDevType_Int();
		d.Device_Type_name_RAM = dev.getDeviceName();
		try {
			// The text address is read as hex, so "1A2B" becomes 0x1A2B. A null or non-hex value
			// becomes 0xFFFF.
			d.Short_Address_RAM = Integer.parseInt(dev.getDeviceAdress(), 16);
		} catch (Exception e) {
			d.Short_Address_RAM = 0xFFFF;
		}
		String ie = dev.getDeviceIEAdress();
		// For example "0011223344556677" fills IEEE_Address[7] = 0x00 through IEEE_Address[0] =
		// 0x77. Text shorter than 16 characters leaves the array untouched.
		if (ie != null && ie.length() >= 16) {
			for (int i = 0; i < 8; i++) {
				// Text is most significant byte first; the model keeps the LSB first.
				d.IEEE_Address[7 - i] = (byte) Integer.parseInt(ie.substring(2 * i, 2 * i + 2), 16);
			}
		}
		d.Endpoint = GlobalStatic.ZCL_OTA_ENDPOINT;
		return d;
	}

	private void startUpdate(String path) {
		// Only one transfer runs at a time. A finished transfer object is simply replaced by the
		// next one.
		if (ota != null && ota.isRunning()) {
			Toast.makeText(this, "正在升级，请稍候", Toast.LENGTH_SHORT).show();
			return;
		}
		ImageFile image = UartOfOta.loadImage(path);
		if (image == null) {
			tvState.setText(describe() + "\n不是有效的升级文件: " + new File(path).getName());
			return;
		}
		tvState.setText(describe() + String.format("\n镜像: 厂商 0x%04X 类型 0x%04X 版本 0x%08X",
				image.getManufacturer(), image.getDevice_type(), image.getSoft_version()));
		// thinId picks the gateway link the frames go over. The handler gets the MSG_STATE,
		// MSG_PROGRESS and MSG_FINISH messages.
		ota = new UartOfOta(app, device, dev.getThinId(), image, handler);
		ota.startOta();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UartOfOta.MSG_STATE:
				tvState.setText(describe() + "\n" + msg.obj);
				break;
			case UartOfOta.MSG_PROGRESS:
				tvPercent.setText(device.getPercent_Of_DownLoarding());
				break;
			case UartOfOta.MSG_FINISH:
				tvState.setText(describe() + "\n" + msg.obj);
				// arg1 is 1 on success, which forces 100%. On failure the last reached percent
				// stays shown.
				tvPercent.setText(msg.arg1 == 1 ? "100%" : device.getPercent_Of_DownLoarding());
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_exit) {
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && app.getMain() != null) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// stopOta clears HandlerDev.Ota_flag, which hands gateway frames back to the device parser
		// once the screen closes.
		if (ota != null) {
			ota.stopOta();
		}
		super.onDestroy();
	}
}
