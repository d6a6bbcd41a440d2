/*
 * Builds a device-management screen that lists the app's devices one room at a time. Each room
 * from App becomes a radio button, and choosing one filters the shared device list into ls_devs,
 * which backs the adapter. Tapping a row switches simple on/off devices or sends another control
 * frame through the ZigBee controller, while a long press or an address search opens the device
 * detail screen. A broadcast receiver registered in onCreateView and removed in onDestroyView
 * reloads devices from the database on a DevListUpdate message and reapplies the current room
 * filter.
 */
package com.galdaro.smarthome.anypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.DevManageAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.gateway.util.StringUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 管理设备页面
 */
public class ManageDev extends Fragment implements View.OnClickListener {

	private View v;
	/**
	 * Position of the last tapped row in the filtered list; it is public static and reset to 0
	 * each time the view is built.
	 */
	public static int index = 0;
	private DevManageAdapter dma;
	private ListView lvDev;
	private App app;
	private Sdcardrw file_data;
	/**
	 * Rooms from App; each becomes a radio button whose view id is its index in this list.
	 */
	private List<RoomBean> rbs = new ArrayList<RoomBean>();
	private RadioGroup rg;
	/**
	 * Room_id of the selected room, kept so the broadcast receiver can refilter after a reload.
	 */
	private int roomId = 0;
	/**
	 * Read by getRG to pick focus styling; null takes the same branch as "close".
	 */
	private String FocuseID;
	/**
	 * Theme name read from file storage; null and "green" both load the default layout, and "blue"
	 * loads the blue one.
	 */
	private String themeID;
	private LinearLayout serch_lin;
	private Button serch_btn;
	private EditText serch_edit;

	/**
	 * devs holds every device copied from App, and ls_devs holds the subset for the selected room;
	 * the adapter and both click handlers index ls_devs.
	 */
	List<DeviceBean> devs = new ArrayList<DeviceBean>();
	List<DeviceBean> ls_devs = new ArrayList<DeviceBean>();
	private TextView tv;
	private PopupWindow popupWindow;
	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		this.inflater = inflater;
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		//判断当前主题
		if (themeID == null) 
		{
			//加载布局文件
			v = inflater.inflate(R.layout.manage_dev, container, false);
		} 
		else if (themeID.equals("green")) 
		{
			v = inflater.inflate(R.layout.manage_dev, container, false);
		} 
		else if (themeID.equals("blue")) 
		{
			v = inflater.inflate(R.layout.manage_dev_blue, container, false);
		}

		// Resets the shared row position whenever the view is recreated.
		index = 0;
		app = (App) getActivity().getApplication(); // 获取Application
		// 监听设备列表更新情况
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdaro.ComMessagePush.action");
		// The receiver is registered on the application object, so onDestroyView must unregister
		// it there.
		app.registerReceiver(MsgReceiver, intentFilter);
		// Must run before the count text and getRG, because both use tv and lvDev, which are
		// looked up here.
		initView(v);
		//加载设备数据
		devs.clear();
		devs.addAll(app.getListDevs());
		// Shows the in-memory list size beside the count reported by the database; the two can
		// differ until the list is reloaded.
		int count=app.getDb().getDevs();
		tv.setText("设备个数：" + devs.size()+"\n"+"设备数："+count);
		
		
		rbs = app.getListRooms();
		dma = new DevManageAdapter(getActivity());
		// Installs the check listener before the first button is checked below, so that check
		// fires the listener and fills ls_devs for the first room.
		getRG(v);
		if (rbs.size() > 0) 
		{
			((RadioButton) rg.getChildAt(0)).setChecked(true);
			dma.setList(ls_devs);
			lvDev.setAdapter(dma);
			lvDev.setOnTouchListener(new View.OnTouchListener() 
			{
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						// Posts message 0x152 to the main activity's handler on every finger lift;
						// returning false lets the list still treat the touch as a click or
						// scroll.
						app.getMain().updatahandler.sendEmptyMessage(0x152);
					}
					return false;
				}
			});
		} 
		else 
		{
			// With no rooms, a no-data layout replaces the list screen; the receiver stays
			// registered and is still removed in onDestroyView.
			v = inflater.inflate(R.layout.no_data, container, false);
		}
		return v;
	}

	//生成房间选项
	private void getRG(View v) 
	{
		
		rg = (RadioGroup) v.findViewById(R.id.rg_room);
		
		for (int i = 0; i < rbs.size(); i++) 
		{
			
			RadioButton radioButton = new RadioButton(this.getActivity());
			radioButton.setPadding(15, 3, 15, 10);
			radioButton.setText(rbs.get(i).getRoomName());
			
			radioButton.setTextSize(20);
			// The id ties the button to its index in rbs, which the check listener relies on.
			radioButton.setId(i);
			radioButton.setButtonDrawable(getResources().getDrawable(
					R.color.transparent));
			// Under the blue theme the blue drawables are used; "open" picks the focused drawable
			// and lets list items take focus.
			if (themeID == null) 
			{
				if (FocuseID == null) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				}
				else if (FocuseID.equals("close")) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				}
				else if (FocuseID.equals("open")) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs_focuse);
					lvDev.setItemsCanFocus(true);
				}
			} 
			else if (themeID.equals("green")) 
			{
				if (FocuseID == null) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				} 
				else if (FocuseID.equals("close")) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				} 
				else if (FocuseID.equals("open")) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs_focuse);
					lvDev.setItemsCanFocus(true);
				}
			} 
			else if (themeID.equals("blue")) 
			{
				if (FocuseID == null) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
					lvDev.setItemsCanFocus(false);
				} 
				else if (FocuseID.equals("close")) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
					lvDev.setItemsCanFocus(false);
				} 
				else if (FocuseID.equals("open")) 
				{
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue_focuse);
					lvDev.setItemsCanFocus(true);
				}
			}
			rg.addView(radioButton);
		}
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				// checkedId is the index set in the loop above; for example, checking the third
				// button reads rbs.get(2).
				roomId = rbs.get(checkedId).getRoom_id();
				getCurtain(roomId);
				dma.setList(ls_devs);
				lvDev.setAdapter(dma);
			}
		});
	}

	private void getCurtain(int id) 
	{
		// Rebuilds ls_devs in place so the adapter's list object stays the same; if no device
		// matches, the list is left empty.
		ls_devs.clear();
		
		for (DeviceBean dev : devs) 
		{
			if (dev.getRoom_id() == id) 
			{
				ls_devs.add(dev);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the device list from the database on every resume; only devs and App's list
		// change here, and the displayed ls_devs follows on the next room change or broadcast.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		app.unregisterReceiver(MsgReceiver);
		// Frees the adapter's resources together with the receiver when the view goes away.
		dma.release();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			devs.clear();
			// App's list is replaced first and devs is then copied from it, so both hold the same
			// entries.
			app.setListDevs(app.getDb().getListDev(null, 0));
			devs.addAll(app.getListDevs());
		}

	};

	private void initView(View v) 
	{
		lvDev = (ListView) v.findViewById(R.id.lv_show);
		tv = (TextView) v.findViewById(R.id.tv_dev_sum);
		v.findViewById(R.id.ib_dev_manage_back).setOnClickListener(this);
		serch_lin = (LinearLayout) v.findViewById(R.id.lin_serch);
		serch_btn = (Button) v.findViewById(R.id.serch_btn_serch);
		serch_edit = (EditText) v.findViewById(R.id.serch_ed_addr);
		v.findViewById(R.id.btn_dev_serch).setOnClickListener(this);
		serch_btn.setOnClickListener(this);

		lvDev.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String data = "0";
				DeviceBean dev = ls_devs.get(arg2);
				// Records the tapped position in the shared static field.
				index = arg2;
				int devType = dev.getDevType_Int();
				switch (devType) 
				{
				case 0x01:
				case 0x02:
				case 0x0B:
				case 0x40:
				case 0x41:
				case 0x42:
				case 0x07:
					// 切换设备的开关状态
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
				default:
					// For types 13, 15, 6 and 52 the payload is the fixed "02"; other types get a
					// payload built by StringUtil.key from the device.
					if (dev.getDevType_Int() == 13 || dev.getDevType_Int() == 15
							|| dev.getDevType_Int() == 6
							|| dev.getDevType_Int() == 52)
					{
						data = "02";
					} else {
						data = StringUtil.key(dev);
					}
					// Sends the device's thin id, its address, the fixed "85" and the device
					// command with the chosen payload.
					app.getCtrlZigBee().sendOther(dev.getThinId(),
							dev.getDeviceAdress(), "85", dev.getDevice_com(),
							data);
					break;
				}

			}
		});
		lvDev.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{
				Intent intent = new Intent(getActivity(), DevInfoActivity.class);
				// Passing the bean as an intent extra requires DeviceBean to be Serializable or
				// Parcelable.
				intent.putExtra("dev", ls_devs.get(arg2));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) 
	{
		// Every click, whatever the button, first posts 0x152 to the main activity's handler.
		app.getMain().updatahandler.sendEmptyMessage(0x152);
		switch (v.getId()) 
		{
		case R.id.ib_dev_manage_back:
			FragmentManager fm = getFragmentManager();
			// Pops this fragment off the back stack to return to the previous screen.
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.btn_dev_serch:
			showPopUp(v);
			break;
		case R.id.serch_btn_serch:
			boolean iffinddev = false;
			// The input is lowercased and then compared with equals, so only a stored address that
			// is exactly equal in lowercase matches.
			String serch_addr = serch_edit.getText().toString().toLowerCase();
			if (serch_addr != null && !serch_addr.equals("")) {
				// Searches App's full device list rather than the current room, and stops at the
				// first match.
				for (DeviceBean devbean : app.getListDevs()) {
					if (devbean.getDeviceAdress().equals(serch_addr)) {
						iffinddev = true;
						Intent intent = new Intent(getActivity(),
								DevInfoActivity.class);
						intent.putExtra("dev", devbean);
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.slide_up_in, R.anim.slide_up_in);
						break;
					}
				}
				if (!iffinddev) {
					Toast.makeText(getActivity(), "没有找到该设备", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Empty input shows an input-error toast instead of searching.
				Toast.makeText(getActivity(), "输入错误", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}

	}

	// 判断当前网络情况
	private boolean checkNet() {

		WifiManager mWifiManager;
		WifiInfo mWifiInfo;
		mWifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();

		// A missing connection info counts the same as having no IP address.
		int ipAddress = mWifiInfo == null ? 0 : mWifiInfo.getIpAddress();
		// When Wi-Fi is off or has no address, this opens the system Wi-Fi settings and returns
		// false.
		if (!mWifiManager.isWifiEnabled() || ipAddress == 0) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			getActivity().startActivity(intent);
			return false;
		} else {
			return true;
		}
	}

	public String getLocalIpAddress() {
		// Each host address of every interface is appended with a trailing "@", so a non-empty
		// result always ends in "@" and no interfaces give "".
		StringBuffer sb = new StringBuffer("");
		try {
			Enumeration<NetworkInterface> enumNI = NetworkInterface
					.getNetworkInterfaces();
			while (enumNI.hasMoreElements()) {
				NetworkInterface ni = enumNI.nextElement();
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					InetAddress local = ips.nextElement();
					sb.append(local.getHostAddress());
					sb.append("@");
				}
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when enumeration throws.
		return null;
	}

	private void showserch() {
		// Reveals the address search bar, whose button is handled in onClick.
		serch_lin.setVisibility(View.VISIBLE);

	}

	private void showPopUp(View v) {

		View popView = inflater.inflate(R.layout.managerdev_pop, null);
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Uses a transparent background for the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		popupWindow.showAsDropDown(v);
		// 使其可获取焦点
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		// 刷新状态
		popupWindow.update();
		ColorDrawable cd = new ColorDrawable(0);
		popupWindow.setBackgroundDrawable(cd);
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// Dims the activity while the popup is open; the dismiss listener below restores alpha 1.
		lp.alpha = 0.6f;
		getActivity().getWindow().setAttributes(lp);
		popView.findViewById(R.id.pop_local_ip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ipadr;
				// On Wi-Fi, shows the Wi-Fi IP; otherwise shows an IPv4 address from the network
				// interfaces.
				if (NetworkTool.isWifi(app.getApplicationContext())) {
					ipadr = NetworkTool.getwifi_ip(app);
				} else {
					ipadr = NetworkTool.getLocalIpAddressV4();
				}
				Toast.makeText(app, ipadr, Toast.LENGTH_SHORT).show();
			}
		});

		popView.findViewById(R.id.pop_led).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), LedActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});
		
		popView.findViewById(R.id.pop_serchdev)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) 
					{
						// Dismisses first, so the dim is restored before the search bar appears.
						popupWindow.dismiss();
						showserch();
					}
				});

		
		popView.findViewById(R.id.pop_replacedev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ManageGatewayDevReplace.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});
		
		popView.findViewById(R.id.pop_repairdev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ManageGatewayDevAllRepair.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{
					public void onDismiss() 
					{
						// Undoes the 0.6 dim applied when the popup was shown.
						WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
						lp.alpha = 1f;
						getActivity().getWindow().setAttributes(lp);
					}
		});
	}

	public void showPop(View parent) {
		// Requires showPopUp to have created popupWindow first; this only shows it again under the
		// given view.
		popupWindow.showAsDropDown(parent);
		// 使其可获取焦点
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		// 刷新状态
		popupWindow.update();
		popupWindow.isShowing();
	}

	// 监听设备列表更新的广播
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("message");
			// Only messages whose text starts with "DevListUpdate" trigger a reload; other
			// messages and a missing extra are ignored.
			if (msg != null && msg.startsWith("DevListUpdate")) {
				devs.clear();
				app.setListDevs(app.getDb().getListDev(null, 0));
				devs.addAll(app.getListDevs());

				// Reapplies the current room filter; roomId stays 0 until a room has been checked.
				getCurtain(roomId);
				dma.setList(ls_devs);
				lvDev.setAdapter(dma);
			}
		}
	};
}
