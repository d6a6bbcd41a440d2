/*
 * Runs the security panel. It inflates one of four layouts from the saved theme and focus values
 * and loads the security settings from the app database: strs[0] is compared with typed passwords
 * and strs[1] is an exit delay in seconds. Taps on its rows arm away, disarm at home, open zone
 * arming, clear alarms or open detail screens. Arming away waits the delay on a Timer before
 * sending the arm command through the ZigBee controller, and only when a device of type 3 or 51 is
 * listed. Home disarm, zone arming and alarm clearing all pass through a password dialog, and an
 * empty push message refreshes the three status labels.
 */
package com.galdaro.smarthome.anypad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.Alarm_message;
import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.ShowMsg;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ResourceAsColor")
public class FragmentOfSafe extends MyActivity implements View.OnClickListener {
	private App app;
	private TextView tvHome;
	private TextView tvOut;
	private TextView tvRisk;
	private Sdcardrw file_data;
	private String themeID;
	private String FocuseID;
	/**
	 * Security settings from the database, read on every click at index 0 and, when arming away,
	 * at index 1.
	 */
	private String[] strs = null;
	View v = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Detaches a view kept from an earlier pass. The theme branches below replace it only when
		// the saved strings match a listed case.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}
		file_data = new Sdcardrw();
		file_data.init(this.getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		// A null theme picks the same layouts as "green", and "blue" picks the _blue ones. Focus
		// "open" picks the _focuse variant, while null or "close" picks the plain one.
		if (themeID == null) {
			if (FocuseID == null) {
				v = inflater.inflate(R.layout.fragment_safe, container, false);
			} else if (FocuseID.equals("close")) {
				v = inflater.inflate(R.layout.fragment_safe, container, false);
			} else if (FocuseID.equals("open")) {
				v = inflater.inflate(R.layout.fragment_safe_focuse, container,
						false);
			}
		} else if (themeID.equals("green")) {
			if (FocuseID == null) {
				v = inflater.inflate(R.layout.fragment_safe, container, false);
			} else if (FocuseID.equals("close")) {
				v = inflater.inflate(R.layout.fragment_safe, container, false);
			} else if (FocuseID.equals("open")) {
				v = inflater.inflate(R.layout.fragment_safe_focuse, container,
						false);
			}
		} else if (themeID.equals("blue")) {
			if (FocuseID == null) {
				v = inflater.inflate(R.layout.fragment_safe_blue, container,
						false);
			} else if (FocuseID.equals("close")) {
				v = inflater.inflate(R.layout.fragment_safe_blue, container,
						false);
			} else if (FocuseID.equals("open")) {
				v = inflater.inflate(R.layout.fragment_safe_blue_focuse,
						container, false);
			}
		}

		// strs has to be loaded before any tap arrives, because onClick indexes it directly.
		app = (App) getActivity().getApplication();
		strs = app.getDb().getSafe();
		v.findViewById(R.id.rl_risk).setOnClickListener(this);
		v.findViewById(R.id.rl_out).setOnClickListener(this);
		v.findViewById(R.id.rl_safe_home).setOnClickListener(this);
		v.findViewById(R.id.rl_area).setOnClickListener(this);
		v.findViewById(R.id.rl_Remove_risk).setOnClickListener(this);
		v.findViewById(R.id.rl_value).setOnClickListener(this);
		v.findViewById(R.id.rl_msg).setOnClickListener(this);
		v.findViewById(R.id.rl_vadio).setOnClickListener(this);
		v.findViewById(R.id.rl_alarm_to_server).setOnClickListener(this);
		tvHome = (TextView) v.findViewById(R.id.tv_home);
		tvOut = (TextView) v.findViewById(R.id.tv_out);
		tvRisk = (TextView) v.findViewById(R.id.tv_risk);
		// Runs after the three labels are found, since it writes to all of them.
		validateView();
		safe_scroll_view = (ScrollView) v.findViewById(R.id.f_safe_scrollview);
		// Sends 338 when the finger lifts. Returning false lets the scroll view still handle the
		// touch, so scrolling keeps working.
		safe_scroll_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
		return v;
	}

	@Override
	public void onClick(View v) {
		// Every tap sends 338 first, including ids that match no case.
		app.getMain().updatahandler.sendEmptyMessage(338);
		final String str = strs[0];
		switch (v.getId()) {
		case R.id.rl_out:
			app.getMain().PlaySound(R.raw.out);
			int time = 0;
			// Delay in ms. When the state is already 1, time stays 0 and the arm task runs at
			// once. Otherwise strs[1] is read as seconds: "30" gives 30000, "" or "0" gives 1000,
			// and "-5" gives 15000.
			if (app.getSafeState() != 1) {
				String strTime = strs[1];
				if (!strTime.equals(""))
					time = Integer
							.parseInt((new StringBuilder(String.valueOf(strTime))
									.toString())) * 1000;
				if (time < 0)
					time = 15 * 1000;
				if (time == 0) {
					time = 1 * 1000;
				}
			}
			// Cancels a still-pending arm from an earlier tap, so only the latest tap fires. A
			// cancelled TimerTask cannot be scheduled again, so a fresh one is built below.
			if (task != null) {
				task.cancel();
				task = null;
			}
			// When the delay ends, stops the sound started above and sends safeDev(0, 1, 102) to
			// the ZigBee controller.
			task = new TimerTask() {
				@Override
				public void run() {
					app.getMain().StopSound();
					app.getCtrlZigBee().safeDev(0, 1, 102);

				}
			};
			// Only the first device of type 3 or 51 matters: the loop schedules once and breaks.
			// The old Timer is cancelled and replaced, because a cancelled Timer takes no new
			// tasks. If no such device exists, the task is never scheduled, the noPassiveInfrared
			// toast shows and the sound stops.
			boolean isExistPassiveInfrared = false;
			listDevices = app.getListDevs();
			for (DeviceBean dev : listDevices) {

				if ((dev.getDevType_Int() == 3)
						|| (dev.getDevType_Int() == 51)) {
					Log.v("jsmith", "发现设备");
					if (timer != null)
						timer.cancel();
					timer = new Timer();
					timer.schedule(task, time);
					isExistPassiveInfrared = true;
					break;
				}
			}
			if (!isExistPassiveInfrared) {
				Log.v("jsmith", "未发现设备");
				Toast.makeText(app, R.string.noPassiveInfrared, Toast.LENGTH_SHORT).show();
				app.getMain().StopSound();
			}
			break;
		case R.id.rl_safe_home:
			showBulie(true, str, false);
			break;
		case R.id.rl_area:
			showBulie(true, str, true);
			break;
		case R.id.rl_risk:
			Intent i = new Intent(this.getActivity(), LogActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_up_in,
					R.anim.slide_up_in);
			break;
		case R.id.rl_vadio:
			// Opens the video app if it is installed, otherwise offers to install it.
			launchApp("com.mm.android.direct.gdmssphoneLite");
			break;
		case R.id.rl_msg:
			ShowMsg.show(app, R.string.no);
			break;
		case R.id.rl_Remove_risk:
			showBulie(false, str, false);
			break;
		/************************************
		 *显示传感器值
		 ***********************************/
		case R.id.rl_value:
			Intent intent = new Intent(this.getActivity(), SensorActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_up_in,
					R.anim.slide_up_in);
			break;
		/**************************
		 *跳到服务器报警设置
		 ***************************/
		case R.id.rl_alarm_to_server:
			Intent intent_two = new Intent(this.getActivity(),
					Alarm_to_server.class);
			startActivity(intent_two);
			getActivity().overridePendingTransition(R.anim.slide_up_in,
					R.anim.slide_up_in);
			break;
		}
	}

	/**
	 * Shows a password dialog and acts only when the typed text equals str. isquyu takes priority:
	 * when it is true, the zone screen opens whatever flag is. Otherwise flag true disarms at home
	 * and flag false clears the alarm. Constants.is_input_dialog_show stays true while the dialog
	 * is up and is reset on confirm or cancel.
	 */
	private void showBulie(final boolean flag, final String str,
			final boolean isquyu) {
		Constants.is_input_dialog_show = true;
		// 弹出密码框
		final View layout1 = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_input, null);
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setView(layout1);
		builder1.setTitle(R.string.input_password);
		builder1.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText etUp = (EditText) layout1
								.findViewById(R.id.et_input_password);
						String up = etUp.getText().toString();
						if (up == null)
							return;
						if (up.equals(str)) {
							if (isquyu) {
								// 区域布防
								Intent it = new Intent(getActivity(),
										QuYuBuFangActivity.class);
								startActivity(it);
								getActivity().overridePendingTransition(
										R.anim.slide_up_in, R.anim.slide_up_in);
							} else if (flag) {
								// 在家撤防
								if (task != null) {
									task.cancel();
									task = null;
								}
								app.getCtrlZigBee().safeDev(0, 0, 103);
								// Both the home disarm and the alarm clear report code 105 with
								// app.getJcbj() through SendMsgClient.
								SendMsgClient.getInstance().createJsonObject(0,
										105, app.getJcbj() + "");
							} else {
								// 解除警报
								SendMsgClient.getInstance().createJsonObject(0,
										105, app.getJcbj() + "");
								// Marks every alarm in HandlerDev's static queue as verified by
								// the user, then stops the alarm sound.
								if (!HandlerDev.queue.isEmpty()) {
									Iterator<Alarm_message> iter = HandlerDev.queue
											.iterator();
									while (iter.hasNext()) {
										Alarm_message alarm_message = iter
												.next();
										alarm_message
												.setIS_Verify_By_user(true);
									}
								}
								app.getMain().StopSound();
							}
						} else {
							ShowMsg.show(app, R.string.password_error);
						}

						// Reset after any confirm, whether or not the password matched.
						Constants.is_input_dialog_show = false;
					}
				});
		builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Constants.is_input_dialog_show = false;

			}
		});
		builder1.show();
	}

	
	// 显示安防状态
	private void validateView() {
		// States 1, 0 and 2 each mark one of the three labels as the current state. Any other
		// value leaves the labels as they were.
		int value = app.getSafeState();
		if (value == 1) {
			tvOut.setText("外出布防[当前状态]");
			tvHome.setText("在家撤防");
			tvRisk.setText("区域布防");
		} else if (value == 0) {
			tvOut.setText("外出布防");
			tvHome.setText("在家撤防[当前状态]");
			tvRisk.setText("区域布防");
		} else if (value == 2) {
			tvOut.setText("外出布防");
			tvHome.setText("在家撤防");
			tvRisk.setText("区域布防[当前状态]");
		}
	}

	private TimerTask task;
	private Timer timer;
	private ScrollView safe_scroll_view;
	private List<DeviceBean> listDevices;

	/**
	 * Bound to the looper of the thread that creates the fragment, so a refresh posted from
	 * another thread runs validateView on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			validateView();
			v.invalidate();
		}
	};

	@Override
	public void onMessagePush(String msg, int id, int ktId) {
		Log.w("message", "fragmentofsafe" + msg);
		if ("".equals(msg)) {
			handler.sendEmptyMessage(0);
		}

	}

	/**
	 * Starts the package's launch intent when the package is judged installed. Otherwise it shows
	 * a dialog whose positive button opens a download page in a new task, and whose negative
	 * button just closes.
	 */
	private void launchApp(String packageName) {
		if (isInstallByread(packageName)) {
			Intent intent = app.getMain().getPackageManager()
					.getLaunchIntentForPackage(packageName);
			startActivity(intent);
		} else {
			final View layoutupdataapk = LayoutInflater.from(app.getMain())
					.inflate(R.layout.dialog_message, null);
			AlertDialog.Builder netbuilder = new AlertDialog.Builder(app.getMain());
			netbuilder.setView(layoutupdataapk);
			TextView textshow = (TextView) layoutupdataapk
					.findViewById(R.id.dialog_show_message);
			textshow.setText("此功能需要安装视频监控软件，是否安装？");
			netbuilder.setPositiveButton("立刻去安装",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Uri uri = Uri
									.parse("http://www.wandoujia.com/apps/com.mm.android.direct.gdmssphoneLite");
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it);
						}
					});
			netbuilder.setNegativeButton("以后再说", null);
			netbuilder.show();
		}

	}

	/**
	 * Judges a package installed when its data directory exists under /data/data.
	 */
	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * Hides the root view with GONE whenever menu visibility is turned off. Before the view
	 * exists, only the base call runs.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}
}
