/*
 * Shows a non-cancelable warning dialog offering to restart the app or ignore. If the user does
 * nothing within 10 seconds, it restarts on its own. onCreate applies the saved theme, sets the
 * BOOLEAN_INIT preference, opens the dialog, and cancels every scheduled scene and linkage alarm.
 * Both restart paths call setAlarm to queue a delayed broadcast and then kill the process. The
 * dialog buttons and the timer task coordinate through netbuilder, rebootTimeoutTask and timer.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.SharedPreferencesData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimeChanged extends Activity {
	private String TAG = "TimeChanged";
	
	
	private App app;
	private Sdcardrw file_data;
	private String themeID;
	AlertDialog netbuilder = null;
	Timer timer = new Timer();
	TimerTask rebootTimeoutTask = null;

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// A null theme file or "green" selects mystyle, and "blue" selects mystyleBlue. Any other
		// value keeps the manifest theme. The theme is set before super.onCreate so that it
		// applies to this window.
		if (themeID == null) { // 绿色
			setTheme(R.style.mystyle);
		} else {

			if (themeID.equals("green")) { // 绿色
				setTheme(R.style.mystyle);
			} else if (themeID.equals("blue")) { // 蓝色
				setTheme(R.style.mystyleBlue);
			} 
		}
		
		super.onCreate(savedInstanceState);
		//获取applicatiom 来读取实例变量数据
		app = (App) getApplication();
		//调用日期修改弹出框方法
		init(app);
		// The dialog and its 10 s timeout start before the alarms are cancelled. Alarm cancelling
		// is skipped when App has no database.
		rebootApp();
		if(app.getDb()!=null)
		{ 
			//取消掉所有计时器
			AlarmCancelAll();
		}
	}

	public void rebootApp() {
		Timerchangedshow();
		String msgmean = "检测到系统时间已更改，必须重启应用以保证预约功能能正常生效！";

		netbuilder = new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.ic_launcher)
				.setTitle("示例科技-网关软件警告：").setMessage(msgmean)
				.setPositiveButton("立即重启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The timeout task is cancelled so it cannot run a second restart while
						// the process is being killed.
						rebootTimeoutTask.cancel();
						setAlarm();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(1);
					}
				}).setNegativeButton("忽略", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rebootTimeoutTask.cancel();
						// Cancelling the Timer discards it for good, so a later call to rebootApp
						// on this instance would fail to schedule.
						timer.cancel();
					}
				}).show();

	}

	private void Timerchangedshow() {

		rebootTimeoutTask = new TimerTask() {
			@Override
			public void run() {
				// Runs 10000 ms after scheduling, and acts only if the dialog reference is still
				// set.
				if (netbuilder != null) {
					netbuilder.dismiss();
					netbuilder = null;
					setAlarm();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			}
		};
		timer.schedule(rebootTimeoutTask, 10000);
	}

	private void setAlarm() {
		Intent intent = new Intent("android.star.smartHome");// 要发送的广播
		// Request code 0 and flags 0 give the same PendingIntent for the same action, so a
		// repeated call replaces the pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, 0);
		long firstime = System.currentTimeMillis();
		// 8秒之后发送广播
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now + 8000 ms even if the device sleeps. The system
		// holds the alarm, so it still fires after this process has been killed.
		am.set(AlarmManager.RTC_WAKEUP, firstime + 8000, sender);

	}
	private void init(Context mcontext) {
		SharedPreferencesData.getInstance(mcontext).addByBoolean("BOOLEAN_INIT", true);
	}
	/**
	 * Uses the same alarm keys that TimerActivity decodes: device id + "#" or "##" for linkages,
	 * and scene info or info + "&" for scenes. Linkages are cancelled only for enabled devices
	 * with both times set. Scenes are cancelled only when their alarm is enabled, and each time is
	 * checked separately.
	 */
	private void AlarmCancelAll() {
		AlarmService as = new AlarmService();
		List<SceneBean> sbs = app.getListScenes();
		Log.d(TAG, "abs="+sbs+"\\app.getDb()="+app.getDb());
		List<GangedBean> gds = app.getDb().getGanagedByDeviceId("select * from ganged");
		Log.d(TAG, "abs="+sbs+"\\gds="+gds);
		for (GangedBean gd : gds) {
			DeviceBean dBean = app.getDb().getDeviceByID(gd.getDevice_id());		
			if (dBean.isEnable()) {
				if (gd.getComeTime() > 0 && gd.getOutTime() > 0) 		//关有效，使能联动也要有效
				{
					as.cancelAlarm(this, gd.getRepeatDate(),dBean.getDevice_id()+"#");//使能联动
					as.cancelAlarm(this, gd.getRepeatDate(),dBean.getDevice_id()+"##");//关闭联动
				}	
			}
		}
		for (SceneBean sb : sbs) {
			if (sb.getAlarmEnable()) 					//判断当前定时器使能是否有效，若无效下次预约时生效
			{
				if (sb.getComeTime() > 0) 		//时间有效
					as.cancelAlarm(this, sb.getDates(),sb.getSceneInfo());
				if(sb.getOutTime()>0) 
					as.cancelAlarm(this, sb.getDates(),sb.getSceneInfo()+"&");
			}
		}
	}
}
