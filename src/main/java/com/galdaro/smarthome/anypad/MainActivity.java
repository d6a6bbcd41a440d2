/*
 * Runs the gateway's main screen and ties the home-automation services to it. On create it picks a
 * layout from a theme file, loads devices, scenes and rooms from the local database into the
 * shared App object, schedules timed alarms, and six seconds later registers broadcast receivers
 * and creates the P2P tunnel API. Most later work runs through updatahandler on the main thread:
 * message 343 starts a network check, whose result comes back through InsureNetwork; 321 starts
 * the P2P server; 345 carries the start result on to p2pconnecthandler. The fields m_nInit and
 * nStart hold the tunnel's init and start state across these handlers. Several prompts share the
 * one dialog field ping_net_restartbuilder, so a new prompt closes the previous one first.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.P2PTunnelAPIs.IP2PTunnelCallback;
import com.tutk.IOTC.sP2PTunnelSessionInfo;
import com.galdaro.gateway.CheckIsupdataServerce;
import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.NetsetfileBean;
import com.galdaro.gateway.bean.RegisterBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.debugs.LogcatHelper;
import com.galdaro.gateway.debugs.ScreenObserver;
import com.galdaro.gateway.debugs.ScreenObserver.ScreenStateListener;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.sqlite.SharedPreferencesData;
import com.galdaro.gateway.tcp.NetUtil;
import com.galdaro.gateway.tcp.P2pServerThread;
import com.galdaro.gateway.tcp.SendMsgClient;
import com.galdaro.gateway.tcp.TimetaskRestartP2P;
import com.galdaro.gateway.util.ApkUtils;
import com.galdaro.gateway.util.CharTools;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.FileTools;
import com.galdaro.gateway.util.MyASyncTask;
import com.galdaro.gateway.util.NetworkConnectCheck.InsureNetworkCallback;
import com.galdaro.gateway.util.Restartp2pServer;
import com.galdaro.gateway.util.ScreenBrightnessTool;
import com.galdaro.gateway.util.ScreenTimer;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.UPdatahelper;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.gateway.zigbee.service.impl.GatewayDbServiceImpl;
import com.galdaro.smarthome.anypad.HttpUID.GetUIDInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements IP2PTunnelCallback,
		OnClickListener, OnCheckedChangeListener, InsureNetworkCallback {
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Static database holder set in loadData; other code can reach it through the class once the
	 * activity has been created.
	 */
	public static LocalDatabaseHold mdb = null;
	/**
	 * Static so only one sound plays at a time; PlaySound does nothing while it is non-null, and
	 * it is cleared on completion, in StopSound and at shutdown.
	 */
	private static MediaPlayer mediaPlayer = null;
	private NetWorkChangeBroadcastReceiver NetWorkReceiver;
	private ScreenObserver mScreenObserver;
	private RadioGroup radioGroup;
	private WakeLock wakeLock;
	private ResolveInfo homeInfo;
	private SharedPreferencesData sp;
	private TimerTask task = null;
	/**
	 * Set only by the exit button of the back-key dialog; onDestroy then stops the hold service,
	 * releases the player and ends the process.
	 */
	private boolean isShutDowm = false;
	private App app;
	private NetsetfileBean netsetfile2;
	private Sdcardrw file_data;
	private String themeID;
	TextView tv;
	private Button img_vm_home;
	/**
	 * Starts at 2 and drops by one on every connectivity broadcast, so the second broadcast is the
	 * one that sets isNetworkchangged; later broadcasts push it below zero.
	 */
	public int change_action_flag = 2;
	private Dialog ss_dialog = null;
	private UpdataBroadcastReceiver updataRecever;
	private SharedPreferences netset;
	
	private HttpUID httpUid;
	private ScreenBrightnessTool screentools;
	private ScreenTimer screentimer;
	private TimetaskRestartP2P timetaskrestartp2p = null;
	private sqlUpdataReceiver sqlupdataReceiver;

	/**
	 * Package checked and launched in onCreate; the apk named below is copied out of assets and
	 * offered for install when this package is absent.
	 */
	private static String LISTENING_APPLICATION_PAKAGENAME = "com.smarthome.keepaliveservice";
	private String LISTENING_APPLICATION_APKNAME = "KeepAliveService-V1.2.apk";
	
	private InputMethodManager imm;
	long time = 0;

	/**
	 * Result of P2PTunnelServerInitialize, -1 while not initialised; StartP2PMaping de-initialises
	 * when it is 0.
	 */
	private int m_nInit = -1;
	/**
	 * P2P server start result delivered by message 345; StartP2PMaping stops the server only when
	 * it is 0, and it is reset to -1 after a stop or de-init.
	 */
	private int nStart = -1;
	private P2PTunnelAPIs m_commApis = null;
	/**
	 * Dialog kinds passed to show_ss_dialog; 1 and 2 concern other gateways on the network, 3 to 5
	 * come from the UID update reply in httpHandler.
	 */
	private final int NOTICE_NEW_PAD_ADD = 1;
	private final int NOTICE_OLD_PAD_RUN = 2;
	private final int UID_UPDATE_CONFLICT = 3;
	private final int UID_UPDATE_INVLID_UID = 4;
	private final int UID_UPDATE_ERROR_UID = 5;
	private final int NOTICE_BREAK_LINE = 6;
	/**
	 * Cleared by the "don't remind again" button of the NOTICE_OLD_PAD_RUN dialog, after which
	 * that dialog and its push are no longer shown.
	 */
	private boolean IF_SHOW_NOTICE_PAD = true;
	/**
	 * Countdown for pushing the new-gateway alert: it is compared before the decrement, so
	 * starting at 150 the push goes out on the 151st dialog, the counter resets to 150, and every
	 * 151st dialog after that pushes again.
	 */
	private int FLAG_SENG_PUSH_TO_CLENT=150;
	int index = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载主界面
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		file_data = new Sdcardrw();
		file_data.init(getApplicationContext());
		String themfile = "Mythemefile";
		themeID = file_data.readSDFile(themfile);
		// A missing file (null) or any value other than green or blue rewrites the defaults, blue
		// theme and focus "close", then reads the theme back.
		if (themeID == null || !(themeID.equals("green") || themeID.equals("blue"))) {
			file_data.storeInFile("blue","Mythemefile");
			file_data.storeInFile("close","MyFocusefile");
			themeID = file_data.readSDFile(themfile);
		}
		// After the reread, null and green both use the main layout and blue uses the blue layout.
		if (themeID == null) {
			setContentView(R.layout.main);
		} else if (themeID.equals("green")) {
			setContentView(R.layout.main);
		} else if (themeID.equals("blue")) {
			setContentView(R.layout.main_blue);
		}
		PackageManager pm = getPackageManager();
		// Resolved home-screen activity, used by the "run" button of the back-key dialog to send
		// the user home while this activity keeps running.
		homeInfo = pm.resolveActivity(new Intent(
				Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
		tv = new TextView(this);
		app = (App) getApplication();
		netset = getSharedPreferences("netset", MODE_PRIVATE);
		sp = SharedPreferencesData.getInstance(this);
		// Set true here so that isStartUp, later in this method, finds it set and calls initAlarm,
		// which writes it back to false.
		sp.addByBoolean("BOOLEAN_INIT", true);
		// Handler h receives phone connection requests and shows the allow or deny dialog for
		// each.
		app.setHandler(h);
		// 通过ANDROID_ID获得设备号
		String androidID = Secure.getString(this.getContentResolver(),
				Secure.ANDROID_ID);
		app.setmDeviceID(androidID);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		HoldService.beginServer(this, app);// 传入app对象进去
		timetaskrestartp2p = TimetaskRestartP2P.getInstance(app);
		
		// loadData must run before initData, since initData reads versions and the device list
		// from the database service that loadData installs in App; isStartUp also needs the scenes
		// loaded there.
		findView();
		loadData();
		initData();
		CtrlZigbeeService czd = new CtrlZigbeeServiceImpl(app);
		app.setCtrlZigBee(czd);
		HandlerDev dev = new HandlerDev(app);
		app.setHandlerDev(dev);
		isStartUp();
		
		// Receivers, the update service and the P2P API are set up six seconds later on a timer
		// thread rather than here.
		delayStart();
		mScreenObserver = new ScreenObserver(this);
		mScreenObserver.requestScreenStateUpdate(new ScreenStateListener() {
			
			@Override
			public void onScreenOn() {
				doSomethingOnScreenOn();
			}
			
			@Override
			public void onScreenOff() {
				doSomethingOnScreenOff();
			}
		});
		/** 检测是否已经安装了监听app，没有安装就立即申请安装 */
		if (!ApkUtils.isInstallByread(LISTENING_APPLICATION_PAKAGENAME)) {
			if (this.copyApkFromAssets(this,
					LISTENING_APPLICATION_APKNAME, Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/smarthome/" + LISTENING_APPLICATION_APKNAME)) {

				View layoutupdataapk = LayoutInflater.from(this).inflate(
						R.layout.dialog_message, null);
				AlertDialog.Builder netbuilder = new AlertDialog.Builder(this);
				netbuilder.setView(layoutupdataapk);
				TextView dialogMsg = (TextView) layoutupdataapk
						.findViewById(R.id.dialog_show_message);
				// 重设一下弹对话框的属性
				dialogMsg
						.setText("网关需要安装辅助软件，请确认安装？\n 安装完成后请重启网关");
				netbuilder.setPositiveButton("安装",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i(
										"ListeningServeivrThread",
										"TimerService。apk开始安装。。。。。。。。");
								// The apk is copied again before installing; if that copy fails
								// the installer is not started.
								if (!copyApkFromAssets(MainActivity.this,
										LISTENING_APPLICATION_APKNAME, Environment
												.getExternalStorageDirectory().getAbsolutePath()
												+ "/smarthome/" + LISTENING_APPLICATION_APKNAME)) {
									return;
								}
								// Opens the package installer for the copied apk; NEW_TASK is
								// added to the intent because it starts from inside a dialog
								// callback.
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(
										Uri.fromFile(new File(
												Environment
														.getExternalStorageDirectory()
														.getAbsolutePath()
														+ "/smarthome/"
														+ LISTENING_APPLICATION_APKNAME)),
										"application/vnd.android.package-archive");
								startActivity(intent);

							}
						});
				netbuilder.show();

			}
		} else {
			Intent intent = this.getPackageManager()
					.getLaunchIntentForPackage(LISTENING_APPLICATION_PAKAGENAME);
			this.startActivity(intent);
		}
		// Partial wake lock keeps the CPU running with the screen off; it is released on destroy
		// or when the user confirms the lock-screen prompt.
		acquireWakeLock();
	}
	/**
	 * One-shot timer and task for delayStart; both are cancelled and nulled once the task has run.
	 */
	TimerTask delaytask = null;
	Timer delaytimer = new Timer();
	private void delayStart() {
		// Runs on the Timer thread, so the update service and receivers start six seconds after
		// onCreate, and the API is created before message 343 is posted.
		delaytask = new TimerTask() {
			@Override
			public void run() {
				/** 启动一个检测服务，根据升级信息来升级自身服务 */
				Intent checkupdataintent = new Intent(
						getApplicationContext(),
						CheckIsupdataServerce.class);
				startService(checkupdataintent);
				  /** 动态注册网络状态变化接受器 */
				NetWorkReceiver = new NetWorkChangeBroadcastReceiver();
				IntentFilter filter_wifi = new IntentFilter();
				filter_wifi.addAction(CONNECTIVITY_CHANGE_ACTION);
				registerReceiver(NetWorkReceiver, filter_wifi);
				/** 动态注册接受器更新网关程序 */
				updataRecever = new UpdataBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.galdaro.smarthome.updataVersion");
				// This receiver also listens for the database-upgrade action, though its onReceive
				// acts only on the version action.
				filter.addAction("com.galdaro.sqlupdatadone.action");
				registerReceiver(updataRecever, filter);

				/** 动态注册接受器更数据库更新完毕 */
				sqlupdataReceiver = new sqlUpdataReceiver();
				IntentFilter filter1 = new IntentFilter();
				filter1.addAction("com.galdaro.sqlupdatadone.action");
				// Posts 340 when the database upgrade finishes; the 340 case unregisters it, so
				// the upgrade prompt appears once per activity.
				registerReceiver(sqlupdataReceiver, filter1);
				
				/** 创建外网连接管理对象 */
				m_commApis = new P2PTunnelAPIs(MainActivity.this);
				// Message 343 starts the network check, the first step toward starting the P2P
				// server.
				updatahandler.sendEmptyMessage(343);
				// Cancelling the timer from its own task is allowed; nulling both fields ends the
				// one-shot start.
				MainActivity.this.delaytask.cancel();
				MainActivity.this.delaytimer.cancel();
				MainActivity.this.delaytask=null;
				MainActivity.this.delaytimer=null;
			}
		};
		delaytimer.schedule(delaytask, 6000);
	}
    private void Startp2p(){
		// Builds the P2P UID from preferences first; only when it is empty is the config file
		// parsed, copied into preferences and its UID used. If the file is missing or its UID is
		// empty, message 341 asks the user to enter a UID.
		String p2p_uid = netset.getString("natuid", "");
		SharedPreferences.Editor editor=netset.edit();
		if (!p2p_uid.equals("")) {
		  StartP2PMaping(p2p_uid);

		} else {
			netsetfile2=getjsonobject("configfile");
			if(netsetfile2!=null){
				 writ2Sharep(netsetfile2);
				 p2p_uid =netsetfile2.getNatuid();
				if (!p2p_uid.equals("")) {
				 StartP2PMaping(p2p_uid);
				}else{//popupwindows
					updatahandler.sendEmptyMessage(341);
				}
			}else{
				updatahandler.sendEmptyMessage(341);
			}
		}
		// Runs after any writ2Sharep commit, so these reads see the file's values; a missing MAC
		// defaults to the device id and a missing provider to "1".
		String macAddr = netset.getString("macAddr", "");
		if("".equals(macAddr)){
				 editor.putString("macAddr", AndroidID.getDeviceId(MainActivity.this));
				 editor.commit();
		}
		
		String providerName = netset.getString("provider", "");
		if("".equals(providerName)){
				 editor.putString("provider", "1");
				 editor.commit();
		}
		
    }
  /** 把配置文件读到netset内；*/
	private void writ2Sharep(NetsetfileBean netsetfile2) {
		// Copies every field of the parsed config file into the netset preferences in one commit,
		// filling the same MAC and provider defaults as Startp2p when those fields are empty.
		SharedPreferences.Editor editor=netset.edit();
		editor.putString("gatewayip", netsetfile2.getGatewayip());
		editor.putString("gatewayprot", netsetfile2.getGatewayprot());
		editor.putString("natuid", netsetfile2.getNatuid());
		editor.putString("natprot", netsetfile2.getNatprot());
		editor.putString("ddnsip", netsetfile2.getDdnsip());
		editor.putString("ddnsprot", netsetfile2.getDdnsprot());
		editor.putString("dvrip", netsetfile2.getDvrip());
		editor.putString("dvridn", netsetfile2.getDvridn());
		editor.putString("dvrprot", netsetfile2.getDvrprot());
		editor.putString("dvrchannlnum", netsetfile2.getDvrchannlnum());
		editor.putString("username", netsetfile2.getUsername());
		editor.putString("password", netsetfile2.getPassword());
		if("".equals(netsetfile2.getMacAddr())){
			 editor.putString("macAddr", AndroidID.getDeviceId(MainActivity.this));
		}else{
			 editor.putString("macAddr", netsetfile2.getMacAddr());
		}
		if("".equals(netsetfile2.getProviderName())){
			 editor.putString("provider", "1");
		}else{
			 editor.putString("provider", netsetfile2.getProviderName());
		}
		editor.commit();
		
	}

	@Override
	protected void onStart() {
		Log.e("chen", "onStart");
		super.onStart();
	}

	/** 动态注册网络状态变化接受器 */
	public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
		private final static String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
		 private boolean isNetworkchangged=false;
           public NetWorkChangeBroadcastReceiver() {
			
		}
		@Override
		public void onReceive(final Context arg0, Intent arg1) {
			if (TextUtils
					.equals(CONNECTIVITY_CHANGE_ACTION, arg1.getAction())) {
						Log.i("chen","网络变化了"+"change_action_flag="+change_action_flag);
						// Records when the network last changed so other App users can compare
						// against it.
						app.NET_WORK_CHANGE_TIME=System.currentTimeMillis()-0;
						change_action_flag--;
						if(change_action_flag==0){
							isNetworkchangged=true;
							
						}
			}
				// Sits outside the action check, so every intent this receiver gets is also sent
				// to the log broadcast.
				sendNetMessagetoBackinfo("showlog"+"刷新网络");
				Log.v("Discovery","app.NET_WORK_CHANGE_TIME="+app.NET_WORK_CHANGE_TIME);
		
		
		}
	}
	/**
	 * Starts the 15 second timeout for the phone connection dialog: on expiry it closes the dialog
	 * and answers the pending request with donothing, so no request is left open.
	 */
	private void show() {
		tt = new TimerTask() {
			@Override
			public void run() {
				if (builder != null) {
					builder.dismiss();
					builder = null;
				}
				if (rb != null) {
					rb.getIt().donothing();
					Log.v("chen", "没有操作");
					rb = null;
				}
			}
		};
		timer.schedule(tt, 15000);
	}

	/**
	 * Each message carries a RegisterBean under "key". A request still pending is answered with
	 * donothing and its dialog and timeout cleared before the new one is shown, so only one
	 * request is open at a time. While finishing, only the pending request is cleared and no
	 * dialog is shown.
	 */
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (MainActivity.this.isFinishing()) {
				if (rb != null) {
					rb.getIt().donothing();
					rb = null;
				}
			} else {
				if (builder != null) {
					if (rb != null) {
						rb.getIt().donothing();
						rb = null;
					}
					builder.dismiss();
					builder = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				show();
				// Assigned after show() schedules the timeout; the timeout runs 15 seconds later,
				// so it sees this request.
				rb = (RegisterBean) msg.getData().get("key");
				builder = new AlertDialog.Builder(MainActivity.this)
						.setCancelable(false).setIcon(R.drawable.ic_launcher)
						.setTitle("手机连接")
						.setMessage("是否允许手机" + rb.getIp() + "连接，验证码为：" + rb.getRegister())
						.setNegativeButton("允许", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								rb.getIt().regiest();
								Log.v("chen", "允许操作");
								if (tt != null) {
									tt.cancel();
									tt = null;
								}
								if (rb != null) {
									rb = null;
								}
							}
						}).setPositiveButton("不允许",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										if (rb != null) {
											rb.getIt().jujue();
											Log.v("chen", "拒绝操作");
											rb = null;
										}
										if (tt != null) {
											tt.cancel();
											tt = null;
										}
									}
								}).show();
			}
		}
	};

	@Override
	protected void onPause() {
		JPushInterface.onPause(getApplicationContext());
		super.onPause();
	}

	private AlertDialog builder = null;

	RegisterBean rb = null;



	private void initData() {
		// Reads database versions 2 and 3 into App, then picks an identifier: the telephony device
		// id, else the IE address of the first device of type 0, else "errortag". An empty id with
		// no type-0 device stays empty, since only null is replaced.
		Log.w("chen",
				"--------主线程initdata_start");
		app.setVer(app.getDb().getVersion(2));
		app.setSafeState(app.getDb().getVersion(3));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei == null || "".equals(imei)) {
				for (DeviceBean dev : app.getListDevs()) {
					if (dev.getDevType_Int() == 0) {
						imei = dev.getDeviceIEAdress();
						break;
					}
				}
			}
			if (imei == null) {
				imei = "errortag";
			}
			System.out.println("imei=" + imei);
			app.setImei(imei);
			Log.w(
							"chen",
					Thread.currentThread().getId()
					+  "--------主线程iinitdata_end");
	}

	private void loadData() {
		// Opens the singleton database if needed, installs a GatewayDbServiceImpl in App and loads
		// devices, thin gateways, kts, jds, scenes and rooms into App.
		Log.w("chen",
				"--------主线程 loaddata_start");
		mdb = LocalDatabaseHold.getInstance(getApplicationContext());
		if (!mdb.isOpen()) {
			mdb.open();
		}
			GatewayDbService gds = new GatewayDbServiceImpl(mdb,app);
			app.setDb(gds);
			app.setListDevs(app.getDb().getListDev(null,0));//获取主机设备
			// Runs before the thin gateway list is read, so the list loaded next reflects this
			// status reset.
			app.getDb().setThinGatewayStatus(-1, 0);//凡是未加入的都为为未加入；
			app.setList_thin_gateway(app.getDb().getListThinGateway(null, 0));
			app.setKts(app.getDb().getKts(
					"select * from jd where type_id=0"));
			app.setListJds(app.getDb().getJds(
					getResources().getString(R.string.SQL_GETALLJD)));//所有用的
			app.setListScenes(app.getDb().getListScene());
			app.setListRooms(app.getDb().getRms());
			
			
		Log.w("chen",
				"--------主线程loaddata_end");
		// Every scene starts in state "ready", keyed by its id as a string, e.g. scene 12 gets key
		// "12".
		HashMap<String, String> scenemap = new HashMap<String, String>();
		for (SceneBean sb : app.getListScenes()) {
			scenemap.put(sb.getScene_id() + "", "ready");
		}
		app.setSceneState(scenemap);
		
	}

	/**
	 * Hides the test-data button, starts the screen brightness timer, wires the tab group, shows
	 * the centre fragment and registers this activity as App's main, which other methods reach
	 * through app.getMain().
	 */
	private void findView() {
		img_vm_home = (Button) findViewById(R.id.img_vm_home);
		Log.w("chen", "--------主线程 findview");
		img_vm_home.setVisibility(Button.GONE);

		img_vm_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent().setClass(MainActivity.this,
				TestdataActivity.class);
				MainActivity.this.startActivity(intent);  
			
			}
		});
		screentools = ScreenBrightnessTool.Builder(MainActivity.this);
		screentimer = ScreenTimer.GetInstance(app);
		screentimer.StartTimertask();
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		FragmentOfCenter f = new FragmentOfCenter();
		showFragment(f);
		app.setMain(this);
	}

	/**
	 * Replaces the content area and adds the change to the back stack; commitAllowingStateLoss
	 * lets it run even after state is saved. Any exception hides the container instead.
	 */
	public void showFragment(Fragment fragment) {
		try {
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.details_fragment, fragment);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			this.findViewById(R.id.details_fragment).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as showFragment but first passes value to the fragment as the int argument "key";
	 * setArguments throws if the fragment is already active, which also ends in hiding the
	 * container.
	 */
	public void showFragmentValue(Fragment fragment, int value) {
		try {
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putInt("key", value);
			fragment.setArguments(bundle);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.details_fragment, fragment);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			this.findViewById(R.id.details_fragment).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		Log.v("chen", "mainactivityonDestroy");
		if (NetWorkReceiver != null) {
			unregisterReceiver(NetWorkReceiver);
		}
		LogcatHelper.getInstance(this).stop();
		if (updataRecever != null) {
			unregisterReceiver(updataRecever);
		}
		if(sqlupdataReceiver!=null){
			unregisterReceiver(sqlupdataReceiver);
		}
		mScreenObserver.stopScreenStateUpdate();
		if (task != null) {
			task.cancel();
			task = null;
		}
		// System.exit ends the process here, so on the exit path releaseWakeLock and
		// super.onDestroy are not reached.
		if (isShutDowm) {
			HoldService.endServer();// 关闭服务
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();// 释放
				mediaPlayer = null;
			}
			if (app != null) {
				app= null;
			}
			
			System.exit(0);
		}
		releaseWakeLock();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			if (getCurrentFocus() != null&&getCurrentFocus().getWindowToken()!=null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			updatahandler.sendEmptyMessage(338);

		}
		;
		return super.onTouchEvent(event);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	
		
		switch (checkedId) {
		case R.id.btn_light:// 正常
			FragmentOfCenter f = new FragmentOfCenter();
			showFragment(f);
			break;
		case R.id.btn_mode:// 场景
			FragmentOfScene scene = new FragmentOfScene();
			showFragment(scene);
			break;
		case R.id.btn_save:// 安全
			FragmentOfSafe fos = new FragmentOfSafe();
			showFragment(fos);
			break;
		case R.id.btn_set:// 设置
			FragmentOfSet set = new FragmentOfSet();
			showFragment(set);
			break;
		}
		updatahandler.sendEmptyMessage(338);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.title)
					.setMessage(R.string.message)
					.setNegativeButton(R.string.canel, null)
					.setNeutralButton(R.string.exet,new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											isShutDowm = true;
											screentools.setMode(1);
											updatahandler.sendEmptyMessage(337);
											finish();

										}
									})
					.setPositiveButton(R.string.run,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
									ActivityInfo ai = homeInfo.activityInfo;
									Intent startIntent = new Intent(Intent.ACTION_MAIN);
									startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
									startActivitySafely(startIntent);
								}
							}).show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_POWER) {
			updatahandler.sendEmptyMessage(336);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Starts a sound only when none is active. The alarm sounds listed below loop until StopSound,
	 * while other sounds release the player when they finish. Errors are swallowed and leave no
	 * sound playing.
	 */
	public void PlaySound(int soundID) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = MediaPlayer.create(this, soundID);
				switch (soundID) {
				case R.raw.yg:
				case R.raw.rq:
				case R.raw.hw:
				case R.raw.out:
				case R.raw.help:
				case R.raw.jqchaobiao:
					mediaPlayer.setLooping(true);
					break;
				default:
					break;
				}
				mediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (!mp.isLooping()) {
									mediaPlayer.release();
									mediaPlayer = null;
								}
							}
						});
				mediaPlayer.start();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Stops the current sound if it is playing, then releases the player and clears it so the next
	 * PlaySound can create a new one; errors are ignored.
	 */
	public void StopSound() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Calls initAlarm only while BOOLEAN_INIT is true; onCreate sets it just before calling this.
	 */
	void isStartUp() {
		if (sp.getBoolean("BOOLEAN_INIT")) {
			initAlarm();
		}
	}

	/**
	 * Schedules alarms from three sources, each tagged so the receiver can tell them apart. An
	 * enabled device with both times above zero gets tags id+"#" and id+"##", e.g. device 7 gives
	 * "7#" and "7##". Scenes get their info as the come tag and info+"&" as the out tag. The daily
	 * pair "$" and "$$" is added only when BOOLEAN_KEY is set.
	 */
	private void initAlarm() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		AlarmService as = new AlarmService();
		List<SceneBean> sbs = app.getListScenes();
		List<GangedBean> gds = app.getDb().getGanagedByDeviceId(
		"select * from ganged");
		for (GangedBean gd : gds) {
			DeviceBean dBean = app.getDb().getDeviceByID(gd.getDevice_id());
			if (dBean.isEnable()) {
				if (gd.getComeTime() > 0 && gd.getOutTime() > 0) {
					as.enabledAlarm(gd.getComeTime(), gd.getRepeatDate(),	this, true, dBean.getDevice_id() + "#");
					as.enabledAlarm(gd.getOutTime(), gd.getRepeatDate(),	this, true, dBean.getDevice_id() + "##");
				}
			}
		}
		for (SceneBean sb : sbs) {
			if (sb.getAlarmEnable()) {
				if (sb.getComeTime() > 0) {
					as.enabledAlarm(sb.getComeTime(), sb.getDates(), this, true,sb.getSceneInfo());
				}
				if (sb.getOutTime() > 0) {
					as.enabledAlarm(sb.getOutTime(), sb.getDates(), this, true,sb.getSceneInfo() + "&");
				}
			}
		}

		long timeInMillis = sp.getLong("COMETIME");
		long timeInMillis1 = sp.getLong("OUTTIME");
		boolean enable = sp.getBoolean("BOOLEAN_KEY");
		if (enable) {
			as.enabledAlarm(timeInMillis, "每天", this, true, "$");
			as.enabledAlarm(timeInMillis1, "每天", this, true, "$$");
		}
		// Clearing the flag keeps isStartUp from repeating the scheduling until the flag is set
		// true again.
		sp.addByBoolean("BOOLEAN_INIT", false);
	}

	@Override
	public void onTunnelStatusChanged(int errorcode, int nSID) {
		Log.v("p2p", "nErrCode="+errorcode + ";nSID="+nSID);
		 Log.i("p2p","TunnelStatusCB: SID[ " + nSID + "] ErrorCode["+ errorcode + "]");
			 sendNetMessagetoBackinfo("showlog"+"一个通过外网连接的客户端连接-断开了");
			 if(app.P2P_CLIENT_CONT_NUM>0){
			 app.minus_p2pclient();
			 }
			 timetaskrestartp2p.StartTimertask();
	}

	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) {
		Restartp2pServer.getinstance(app).stopp2pServer();
		Log.i("chen", "TunnelSessionInfoCB: SID["
				+ object.getSID() + "] IP["
				+ object.getRemoteIP() + "] NAT["
				+ object.getNatType() + "]");
		Log.i("chen", "P2PTunnel_SetBufSize SID["	+ object.getSID() + "], result=>");
		sendNetMessagetoBackinfo("showlog"+"成功通过外网连接一个客户端");
		 app.plus_p2pclient();
		timetaskrestartp2p.StopTimertask();
	}

	/** 提示网络变化后延时结束进程 */
	private boolean handleException() {
		// Shows a restart notice, then kills the process after 4 seconds; returns true at once,
		// before the toast shows.
		new Thread() {
			@Override
			public void run() {
				// The thread needs its own Looper to show a Toast off the main thread; loop keeps
				// it alive until the process is killed.
				Looper.prepare();
				Toast.makeText(app.getMain(), "网络状态发生变化，将立即重启", Toast.LENGTH_SHORT).show();
				TimerTask restartTask = new TimerTask() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(1);
					}
				};
				new Timer().schedule(restartTask, 4000);
				Looper.loop();
			}
		}.start();
		return true;
	}

	public boolean Starttunnel(String UID) {
		// 验证
		boolean isSuccess = false;
		if (UID.length() < 20) {
			Log.v("P2PTunnelServer",
					Thread.currentThread().getId() + "--------"
							+ "Length of UID <20");
		} else {
			// 初始化服务器端
			m_nInit = m_commApis.P2PTunnelServerInitialize(15);
			Log.v("P2PTunnelServer",
							Thread.currentThread().getId()
							+ "--------Server 端初始化完成返回值="
							+ m_nInit);
			if (m_nInit >= 0) {
				/** 创建p2p服务线程 */
				P2pServerThread p2p_server = new P2pServerThread(app,
						m_commApis, UID);
				p2p_server.start();
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	public void StartP2PMaping(String UID) {
		// Stops a running server (nStart 0), then either de-initialises on a background thread or,
		// if not initialised, starts the tunnel. After a de-init this call does not start the
		// tunnel; the de-init thread's report leads to a later check and start.
		Message msg = new Message();
		int version = 0;
		if (nStart == 0) {
			Log.v("chen",
					Thread.currentThread().getId() + "nStart==0--------"+ "Stopttunne");

			m_commApis.P2PTunnelServer_Stop();
			nStart = -1;
		}
		/** 调用反初始化函数 */

		if (m_nInit == 0) {
			/** 反初始化在另外一个线程里面执行 */
			Log.v("chen",
					Thread.currentThread().getId() + "m_nInit==0--------"
							+ "Stopttunne");
			Log.v("p2p", "反初始化执行");
			// The thread gets the nStart value from before this call, or -1 if it was just stopped
			// here, and posts it to p2pconnecthandler.
			new P2PTunnelServerdesinithread(nStart, m_commApis).start();
			m_nInit = -1;

		} else {
			Log.v("P2PTunnelServer",Thread.currentThread().getId() + "--------"+ "p2p启动"+ version);

			if (!Starttunnel(UID)) {
				Log.v("P2PTunnelServer",Thread.currentThread().getId() + "--------"
								+ UID);
				Log.v("P2PTunnelServer",Thread.currentThread().getId() + "--------"
								+ "p2p启动失败");
			}
		}
		/***************** p2p启动结束 ***************/

	}

	/**
	 * msg.what is the server start result. 0 shows a success toast, closes any failure dialog and
	 * starts the restart timer. The mapped negative codes get a failure text, -1 gets none, and
	 * any failure while nStart is -1 posts 343 to check the network again.
	 */
	public Handler p2pconnecthandler = new Handler() {
		String msgmean = "";
		String msgtoast="";
		@Override
		public void handleMessage(Message msg) {

			Log.v("p2p", msg.what + "");
			
			if (msg.what == 0) {
				msgtoast="外网启动成功！";
				msgmean = "";
				if (p2prestartbuilder != null) {
					p2prestartbuilder.dismiss();
					p2prestartbuilder = null;
				}
				timetaskrestartp2p.StartTimertask();
			}else{msgtoast="";
				if (msg.what == -30011) {
					msgmean = "外网启动失败：您使用了错误的用户ID\n错误码：[" + msg.what
							+ "]";
				} else if (msg.what == -30016 || msg.what == -41) {
					msgmean = "外网启动失败：请检查您的网络是否正常\n错误码：[" + msg.what
							+ "]";
				} else if(msg.what==-1){
					msgmean = "";
					
				}else{
					msgmean = "外网启动失败：\n错误码：[" + msg.what
							+ "]";
				}
				
				if(nStart==-1)
				{
					updatahandler.sendEmptyMessage(343);
				}
			}
			
		
			sendNetMessagetoBackinfo("showlog" + (msgmean.equals("")?msgtoast:msgmean));
			if (!msgmean.equals("")) {
				if (Constants.NEVERSHOW_P2P_DIALOG != true) {
					if (MainActivity.this.isFinishing()) {

					} else {
						if (p2prestartbuilder != null) {
							p2prestartbuilder.dismiss();
							p2prestartbuilder = null;
						}
						if (p2prestarttt != null) {
							p2prestarttt.cancel();
							p2prestarttt = null;
						}
						p2prestartshow();
						p2prestartbuilder = new AlertDialog.Builder(MainActivity.this).setCancelable(false)
								.setIcon(R.drawable.ic_launcher)
								.setTitle("外网连接").setMessage(msgmean)
								.setPositiveButton("我知道了",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Constants.NEVERSHOW_P2P_DIALOG = true;

											}
										})
								.setNegativeButton("确认",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Only the wrong-UID failure opens the network
												// settings page when confirmed.
												if (msgmean.contains("外网启动失败：您使用了错误的用户ID")) {
													NetworkSetActivity mg = new NetworkSetActivity();
													app.getMain().showFragment(mg);
												}
												if(p2prestarttt!=null){
											         p2prestarttt.cancel();
											         p2prestarttt=null;
										            }
											}
										}).show();
					}
				}
			}
			if (!msgtoast.equals("")) {
				Toast.makeText(MainActivity.this, msgtoast,Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * p2prestarttimer runs the auto-close for the P2P failure dialog; ping_net_timer does the same
	 * for dialogs in the shared ping_net_restartbuilder field.
	 */
	Timer p2prestarttimer = new Timer();
	TimerTask p2prestarttt = null;
	private AlertDialog p2prestartbuilder = null;
	Timer ping_net_timer = new Timer();
	TimerTask ping_net_tt = null;
	private AlertDialog ping_net_restartbuilder = null;

	/**
	 * Schedules the 15 second auto-close of the P2P failure dialog; the caller cancels any earlier
	 * task first.
	 */
	private void p2prestartshow() {
		p2prestarttt = new TimerTask() {
			@Override
			public void run() {
				if (p2prestartbuilder != null) {
					p2prestartbuilder.dismiss();
					p2prestartbuilder = null;
				}
				
			}
		};
		p2prestarttimer.schedule(p2prestarttt, 15000);
	}
	private void ping_net_restartshow() {
		// Captures the dialog shown at call time; the task closes it only if the field still holds
		// that same dialog, so a newer prompt is not closed early by an older timeout.
		if (ping_net_tt != null) {
			ping_net_tt.cancel();
		}
		final AlertDialog shown_builder = ping_net_restartbuilder;
		ping_net_tt = new TimerTask() {
			@Override
			public void run() {
				if (ping_net_restartbuilder != null && ping_net_restartbuilder == shown_builder) {
					ping_net_restartbuilder.dismiss();
					ping_net_restartbuilder = null;
				}
				
			}
		};
		ping_net_timer.schedule(ping_net_tt, 15000);
	}
	
	
	

	public Handler updatahandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String thin_name = (String) msg.obj;
			switch (msg.what) {
			case 338:// 刷新屏幕灯光超时
				// Leaves the dark mode and previews brightness 160/255, about 0.63, then restarts
				// the screen timeout.
				screentools.setMode(0);
				ScreenBrightnessTool.brightnessPreview(MainActivity.this, 160 / 255f);
				screentimer.StartTimertask();
				break;
			case 337:// 刷新屏幕灯光超时
				screentools.brightnessDark(MainActivity.this);
				break;
			case 336:// 提示关闭
				// Lock prompt: confirming releases the wake lock so the device may sleep; the
				// prompt closes itself after 15 seconds.
				if (ping_net_restartbuilder != null) {
					ping_net_restartbuilder.dismiss();
					ping_net_restartbuilder = null;
				}
				ping_net_restartbuilder = new AlertDialog.Builder(
				MainActivity.this)
						.setCancelable(false)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("锁屏提示")
						.setMessage("锁屏后智能家居将不能正常工作，确认锁屏么?")
						.setNegativeButton("确认",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										releaseWakeLock();								 
									}
								}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
				ping_net_restartshow();
				break;
			case 345:
				// arg1 is the start result and obj the UID, as sent by the P2P server thread.
				int n_start = msg.arg1;
				String uid = msg.obj.toString();
				P2PServer_Start_back(n_start, uid);
				break;
			case 321:
				// Skipped while an OTA update is flagged.
				if (HandlerDev.Ota_flag != true) {
					Startp2p();
				}
				break;
			case 322:
				 // Network check failed: the toast is shown and a new check is scheduled in 50
				 // seconds.
				 Toast.makeText(app.getMain(), "外网连接错误，请检查你的网络！", Toast.LENGTH_SHORT).show();
				//每隔50秒执行一次
				Dodelay_one_minutes();
				break;
			case 344:
				/** 提示有重复启动的程序 */
				show_ss_dialog(NOTICE_NEW_PAD_ADD);
				break;
			case 343:
				checkIsnetworkconnect();
				break;
			case 342:
				// Reloads the device list from the database, then refreshes the routing table from
				// it.
				app.setListDevs(app.getDb().getListDev(null, 0));
				// /刷新路由表
				NetUtil.getSingle(app).updataNetutil();
				break;
			case 346:
				 // The UID request goes out with the current UID, MAC and provider from
				 // preferences; its reply arrives in httpHandler.
				 if (httpUid == null) {
					httpUid = new HttpUID(httpHandler,
								MainActivity.this);
				 }
				String uid1 = netset.getString("natuid", "");
				String macAddr1= netset.getString("macAddr", "");
				String provider1 = netset.getString("provider", "");
				httpUid.setUidInfo(uid1, macAddr1, provider1);
				break;
			case 335:
				Toast.makeText(app.getMain(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				   show_ss_dialog(NOTICE_OLD_PAD_RUN);		
				break;
			case 340:
				if (ping_net_restartbuilder != null) {
					ping_net_restartbuilder.dismiss();
					ping_net_restartbuilder = null;
				}
				ping_net_restartbuilder = new AlertDialog.Builder(
						MainActivity.this)
						.setCancelable(false)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("提示信息")
						.setMessage("系统检测到数据库升级，请进入瘦网关管理页面刷新瘦网关设备。")
						.setNegativeButton("确认进入",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										ManageThinGateway mtg = new ManageThinGateway();
										showFragment(mtg);
									}
								})
						.setPositiveButton("取消", null).show();
				// Unregistering here means later upgrade broadcasts no longer reach this activity.
				if(sqlupdataReceiver!=null){
					unregisterReceiver(sqlupdataReceiver);
					sqlupdataReceiver = null;
					}
				break;
			case 341:
				if (ping_net_restartbuilder != null) {
					ping_net_restartbuilder.dismiss();
					ping_net_restartbuilder = null;
				}
				ping_net_restartbuilder = new AlertDialog.Builder(
								MainActivity.this)
						.setCancelable(false)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("提示信息")
						.setMessage("系统检测到你没有传入用户ID，请在网络设置里面传入正确的用户ID，否则你将不能使用外网连接的功能")
						.setNegativeButton("确认进入",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {
												NetworkSetActivity mtg = new NetworkSetActivity();
												showFragment(mtg);
											}
										})
						.setPositiveButton("取消", null).show();
				break;
			case 339:
				if (ping_net_restartbuilder != null) {
					ping_net_restartbuilder.dismiss();
					ping_net_restartbuilder = null;
				}
				String lost_dev_name = msg.obj.toString();
				// Once "don't show again" is chosen, later lost-device notices appear as toasts
				// only.
				if (Constants.NEVERSHOW_FIND_DEV_DIALOG != true) {

					ping_net_restartbuilder = new AlertDialog.Builder(
							MainActivity.this)
							.setCancelable(false)
							.setIcon(R.drawable.ic_launcher)
							.setTitle("提示信息")
							.setMessage(
									"发现存在设备[" + lost_dev_name + "]还没有加入网络")
							.setNegativeButton("继续尝试添加", null)
							.setPositiveButton("不再显示弹窗",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Constants.NEVERSHOW_FIND_DEV_DIALOG = true;
										}
									})
							.setNeutralButton("删除此设备",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											ManageThinGateway mtg = new ManageThinGateway();
											showFragment(mtg);
										}

									}).show();
				} else {
					Toast.makeText(MainActivity.this,
							"发现存在设备[" + lost_dev_name + "]还没有加入网络",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 123:
				// 更新网关服务程序
				UPdatahelper.GetInstance(MainActivity.this).getServerVerCode(msg.obj.toString());
				break;
			case 347:
				SendMsgClient.getInstance().createJsonObject(114, 115, thin_name);
				Log.e("mainActivity", thin_name);
				break;
			}
		}
	};
	private NetsetfileBean getjsonobject(String fliename) {
		// Returns null when the file is missing or empty. Otherwise the first 42 characters are
		// skipped and the rest is split on "&" into positional key=value fields, with each key
		// text removed. The first 13 fields are required. A 14th gives gwname, URL-decoded, and
		// MAC and provider are read only when there are at least 16, e.g. 15 fields leave both
		// empty.
		NetsetfileBean bean=null;
		init(this);
		String addiplist = FileTools.readSDFile(fliename);
		if(addiplist==null||addiplist.length()==0){
			return bean;	
		}
		String natstr = addiplist.substring(42, addiplist.length());
		String[] netlist = natstr.split("&");
		String addtime = netlist[0].replace("addtime=", "");
		String gatewayip = netlist[1].replace("gatewayip=", "");
		String gatewayprot = netlist[2].replace("gatewayprot=", "");
		String natuid = netlist[3].replace("natuid=", "");
		String natprot = netlist[4].replace("natprot=", "");
		String ddnsip = netlist[5].replace("ddnsip=", "");
		String ddnsprot = netlist[6].replace("ddnsprot=", "");
		String dvrip = netlist[7].replace("dvrip=", "");
		String dvridn = netlist[8].replace("dvridn=", "");
		String dvrprot = netlist[9].replace("dvrprot=", "");
		String dvrchannlnum = netlist[10].replace("dvrchannlnum=", "");
		String usernamestr = netlist[11].replace("username=", "");
		String passwordstr = netlist[12].replace("password=", "");
		String gwname ="";
		String macAddr="";
		String provider="";
		if(netlist.length>=14){
		gwname = CharTools.Utf8URLdecode(netlist[13].replace("gwname=",""));
		}
		if(netlist.length>=16){
		 macAddr = netlist[14].replace("macAddr=", "");
		 provider = netlist[15].replace("provider=", "");
		}
		 bean = new NetsetfileBean(addtime, gatewayip, gatewayprot, natuid, natprot, ddnsip, ddnsprot, dvrip, dvridn,dvrprot, dvrchannlnum, usernamestr, passwordstr,gwname,macAddr,provider);
		return bean;
		
	}

	private void startActivitySafely(Intent intent) {
		// NEW_TASK lets the home activity start as its own task; a missing activity or a
		// permission error shows a "null" toast instead of crashing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Broadcasts text under the "message" extra; callers prefix "showlog" to the text sent this
	 * way.
	 */
	public void sendNetMessagetoBackinfo(String data2outside) {
		Intent i = new Intent("com.galdaro.ComMessagePush.action");
		i.putExtra("message", data2outside);
		app.sendBroadcast(i);
	}

	/**
	 * Timeout task and timer of the phone connection dialog, shared by show() and handler h.
	 */
	TimerTask tt = null;

	Timer timer = new Timer();

	protected void onResume() {
		JPushInterface.onResume(getApplicationContext());
		super.onResume();

	}

	private void setAlarm() {
		// One-shot broadcast 8 seconds from now with RTC_WAKEUP; request code 0 means a matching
		// existing PendingIntent is reused.
		Intent intent = new Intent("android.star.smartHome");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstime = System.currentTimeMillis();
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, firstime + 8 * 1000, sender);

	}

	public void onClick(View v) {

	
	}
	/**
	 * 把应用程序apk放到assets目录下 把文件从assets目录放到手机存储上。
	 */
	public boolean copyApkFromAssets(Context context, String fileName,
			String path) {
		Log.i("copyApkFromAssets", path);
		boolean copyIsFinish = false;
		File file = new File(path);
		{
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = context.getAssets().open(fileName);
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				fos = new FileOutputStream(file);
				byte[] temp = new byte[1024];
				int i = 0;
				while ((i = is.read(temp)) > 0) {
					fos.write(temp, 0, i);
				}
				fos.close();
				is.close();
				copyIsFinish = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return copyIsFinish;
	}

	public class UpdataBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Forwards the server version JSON as message 123 so the update check runs on the main
		 * thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals("com.galdaro.smarthome.updataVersion",intent.getAction())) {
				// 传过来的带入的服务器版本
				Bundle bundle = intent.getExtras();
				String verjson = bundle.getString("verjson");
				System.out.println("verjson=" + verjson);
				Message updatamsg = new Message();
				updatamsg.what = 123;
				updatamsg.obj = verjson;
				updatahandler.sendMessage(updatamsg);
			}
		}
	}
	public class sqlUpdataReceiver extends BroadcastReceiver {
		/**
		 * Turns the database-upgrade broadcast into message 340, which shows the thin gateway
		 * prompt and unregisters this receiver.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals("com.galdaro.sqlupdatadone.action",intent.getAction())) {
				Log.e("LocalDatabaseHold","收到升级数据库广播");
				updatahandler.sendEmptyMessage(340);
			}
		}
	}
	private void acquireWakeLock() {
		// Creates the partial lock once, tagged with this class name, and acquires it on each
		// call.
		if (wakeLock == null) {
			Log.w("WakeLock", "Acquiring wake lock");
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					this.getClass().getCanonicalName());
			wakeLock.acquire();
		} else {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// Releases only a held lock and drops the reference, so the next acquireWakeLock creates a
		// new lock.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void doSomethingOnScreenOn() {
		Log.i("ScreenOn", "Screen is on");
	}

	private void doSomethingOnScreenOff() {
		// Turning the screen off switches the brightness tool to mode 1 and dims through message
		// 337.
		Log.i("ScreenOff", "Screen is off");
		screentools.setMode(1);
		updatahandler.sendEmptyMessage(337);
	}
	public void init(Context context) {
		// Uses the external storage path when storage is mounted, else a path under the app files
		// folder, and stores it in Constants; mkdirs then makes that path as a directory if it
		// does not exist.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Constants.PATH_NET_CONFIG_FILE = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "smarthome" + File.separator
					+ "configfile4smarthome";
		} else {// 非SD卡作为更新日志记录
			Constants.PATH_NET_CONFIG_FILE = context.getFilesDir()
					.getAbsolutePath()
					+ File.separator + "logmsg4smarthome";
		}
		File file = new File(Constants.PATH_NET_CONFIG_FILE);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	private void checkIsnetworkconnect() {
		// This activity is passed to the task and implements InsureNetworkCallback, through which
		// the result reaches InsureNetwork.
		new MyASyncTask(MainActivity.this).execute("http://www.baidu.com");


	}

	@Override
	public void InsureNetwork(int returncode) {
		if (200 == returncode) {
			Constants.NETWORKNSTART = 0;
			ShowMsg.LOGMSG("p2p", "ping网络正常");
			app.networkiscisiable = true;
			Restartp2pServer.getinstance(app).startp2pServertimertask();
		} else {
			Constants.NETWORKNSTART = -1;
			ShowMsg.LOGMSG("p2p", "ping网络异常");
			app.networkiscisiable = false;
			final Timer ping1timer = new Timer();
			TimerTask ping_timertask = new TimerTask() {
				@Override
				public void run() {
					ShowMsg.LOGMSG("p2p", "发送网络异常的消息");
					Message p2pmsg = new Message();
					p2pmsg.what = 322;
					app.getMain().updatahandler.sendMessage(p2pmsg);
					ping1timer.cancel();
				}
			};
			ping1timer.schedule(ping_timertask, 15000);
		}
		
	}
	public   void Dodelay_one_minutes(){
		// Replaces any pending recheck, creates the timer on first use and posts 343 after 50
		// seconds.
		if(MainActivity.this.delay_one_minutes_task!=null){
			MainActivity.this.delay_one_minutes_task.cancel();
			MainActivity.this.delay_one_minutes_task=null;
		}
		MainActivity.this.delay_one_minutes_task= new TimerTask() {
			@Override
			public void run() {
				updatahandler.sendEmptyMessage(343);
			}
		};
		if(delay_one_minutes_timer==null){
			delay_one_minutes_timer = new Timer();
		}
		if(MainActivity.this.delay_one_minutes_task!=null){
			delay_one_minutes_timer.schedule(MainActivity.this.delay_one_minutes_task,50*1000);
		}
	}
	
	private void show_ss_dialog(int flag_ss) {
		// Closes the previous notice, builds one per kind with a confirm button, and shows nothing
		// while the main activity is finishing. OLD_PAD_RUN shows and pushes only while
		// IF_SHOW_NOTICE_PAD holds; NEW_PAD_ADD always shows, with a push only when the counter
		// allows; the UID kinds just show.
		if(ss_dialog!=null){
		ss_dialog.dismiss();
		ss_dialog.cancel();
		}
		// Built on App's main activity, which findView sets to this activity.
		Builder builder = new AlertDialog.Builder(app.getMain());
		String info = "";
		switch (flag_ss) {
		case NOTICE_NEW_PAD_ADD:
			builder.setIcon(R.drawable.sa_03);
			builder.setTitle("智能家居网络");
			builder.setMessage("警报，有新的网关在您的智能家居网络中被启动!");
			info = "警报，有新的网关在您的智能家居网络中被启动，如果不是您的操作请检查家中的网络是否有陌生人接入。";
			break;
		case NOTICE_OLD_PAD_RUN:
			builder.setIcon(R.drawable.sa_03);
			builder.setTitle("智能家居网络");
			builder.setMessage("在您的智能家居网络中已经有网关程序启动，如果是您需要使用这个设备作为智能家居操作终端请在关闭已存在的设备后再启动当前的设备");
			builder.setPositiveButton("不再提示",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							IF_SHOW_NOTICE_PAD = false;
						}
					});
			info = "在您的智能家居网络中已经有网关程序启动，如果是您需要使用这个设备作为智能家居操作终端请在关闭已存在的设备后再启动当前的设备";
			break;
		case UID_UPDATE_CONFLICT:
			builder.setIcon(R.drawable.sa_03);
			builder.setTitle("UID冲突");
			builder.setMessage("UID冲突提示：");
			info = "检测到当前使用UID冲突，请尝试到网络管理重新获取，或者联系客服。";
			break;
		case UID_UPDATE_INVLID_UID:
			builder.setIcon(R.drawable.sa_03);
			builder.setTitle("UID无效");
			builder.setMessage("UID无效提示：");
			info = "检测到当前使用UID无效，请尝试到网络管理重新获取，或者联系客服。";
			break;
		case UID_UPDATE_ERROR_UID:
			builder.setIcon(R.drawable.sa_03);
			builder.setTitle("UID错误");
			builder.setMessage("UID错误提示：");
			info = "检测到当前使用UID错误，请尝试到网络管理重新获取，或者联系客服。";
			break;
		}
		builder.setNegativeButton("确认", null);
		if (app.getMain().isFinishing()) {

		} else {
			if (IF_SHOW_NOTICE_PAD&&flag_ss==NOTICE_OLD_PAD_RUN) {
				ss_dialog = builder.show();
				/** 推送严重通知到手机端 */
				HoldService.getSingle().pushSafeInfo(info);
			}else if(flag_ss==NOTICE_NEW_PAD_ADD)
			{
				ss_dialog = builder.show();
				if(FLAG_SENG_PUSH_TO_CLENT--==0)
				{
					HoldService.getSingle().pushSafeInfo(info);
					FLAG_SENG_PUSH_TO_CLENT=150;
				}
			}else if(flag_ss==UID_UPDATE_CONFLICT||flag_ss==UID_UPDATE_INVLID_UID||flag_ss==UID_UPDATE_ERROR_UID){
				ss_dialog = builder.show();
			}else if(flag_ss==NOTICE_BREAK_LINE){
				ss_dialog = builder.show();
			}
		}
	}

	/**
	 * De-initialises and stops the tunnel on a worker thread, then reports the captured start
	 * value to p2pconnecthandler and resets both start states to -1; nothing happens while an OTA
	 * update is flagged.
	 */
	class P2PTunnelServerdesinithread extends Thread {
		P2PTunnelAPIs m_commApis;
		int th_nStart;

		public P2PTunnelServerdesinithread(int nStart, P2PTunnelAPIs m_commApis) {
			this.m_commApis = m_commApis;
			this.th_nStart = nStart;
		}

		@Override
		public void run() {
			
			if (HandlerDev.Ota_flag !=true) {
				Log.v("p2p", "反初始化执行开始");
				this.m_commApis.P2PTunnelServerDeInitialize();
				this.m_commApis.P2PTunnelServer_Stop();
				Log.v("p2p", "反初始化执行完毕");
				Message msg = new Message();
				Constants.P2PNSTART = -1;
				msg.what = th_nStart;
				app.getMain().p2pconnecthandler.sendMessage(msg);
				nStart = -1;
			}
		}
	}
	/**
	 * Stores the start result; a negative one starts a de-init thread, a non-negative one is
	 * recorded in App and Constants. The result is then posted to p2pconnecthandler, so a failure
	 * also gets a second report from the de-init thread.
	 */
	private void P2PServer_Start_back(int n_start,String uid){
		nStart=n_start;
			if (nStart < 0) {

				Log.v("p2p", "反初始化执行");
				new P2PTunnelServerdesinithread(nStart, m_commApis).start();

				Log.v("P2PTunnelServer",
				Thread.currentThread().getId() + "--------"+ uid);
				Log.v("P2PTunnelServer",
				Thread.currentThread().getId()+ "--------"+ "p2p启动失败");

			} else {
				app.setnStart(nStart);
				Constants.nStart = nStart;
				Log.v("P2PTunnelServer",Thread.currentThread().getId()+ "--------"+ uid);

			}
			Message msg = new Message();
			Constants.P2PNSTART = nStart;
			msg.what = nStart;
			Constants.P2PNSTART = nStart;
			msg.what = nStart;
			app.getMain().p2pconnecthandler.sendMessage(msg);
	}
	
	private Handler httpHandler = new Handler() {
		// msg.what indexes the HttpState values; only GET_SUCCESS is handled, mapping the reply's
		// state to a toast, a UID dialog or a log line, and any exception is printed.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NetworkSetActivity.HttpState state = NetworkSetActivity.HttpState.values()[msg.what];
			switch (state) {
			case GET_SUCCESS:
				GetUIDInfo info = null;
				try {
					info = httpUid.getUidInfo();
				
					if(info!=null)
					{
						switch (info.retState) {
					case UPDATE_SUCCESS:
						Toast.makeText(MainActivity.this, "UID更新成功", Toast.LENGTH_LONG).show();
						break;
					case UPDATE_NOT_EXIST:
						show_ss_dialog(UID_UPDATE_INVLID_UID);
						Toast.makeText(MainActivity.this, "检测到UID无效,请重新获取", Toast.LENGTH_LONG).show();
						break;
					case UPDATE_USING:
						Log.e("MainActivity","UID更新操作提示：UID冲突");
						show_ss_dialog(UID_UPDATE_CONFLICT);
						Toast.makeText(MainActivity.this, "检测到UID冲突，请联系客服，或者重新获取UID", Toast.LENGTH_LONG).show();
						break;
					case UPDATE_INVALID_UID:
						Log.e("MainActivity","UID更新操作失败：错误的UID");
						show_ss_dialog(UID_UPDATE_ERROR_UID);
						break;
					case UPDATE_INVALID_MAC:
						Log.e("MainActivity","UID更新操作失败：错误的MAC地址");
						break;
					case UPDATE_INVALID_CORID:
						Log.e("MainActivity","UID更新操作失败：错误的提供商ID");
						break;
					case UPDATE_SQL_EXCEPTION:
						Log.e("MainActivity","UID更新操作提示：服务器数据库异常。");
						break;
					default:
						break;
					}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Pending 50 second recheck and its lazily created timer, used only by Dodelay_one_minutes.
	 */
	private TimerTask delay_one_minutes_task=null;
	private Timer delay_one_minutes_timer=null;

}
