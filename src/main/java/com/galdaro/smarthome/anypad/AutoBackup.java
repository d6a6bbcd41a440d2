/*
 * Uploads the signed-in account's data to server-side backups, lists those backups, restores a
 * chosen one, and schedules weekly and monthly automatic uploads. onCreate reads the stored
 * account JSON, builds the views and progress dialog, starts the 30-minute check timer and loads
 * the backup list. Uploads and timeouts run on Timer threads and report back by posting an
 * AddState ordinal to the static handler. That handler dismisses the dialog, shows a toast and
 * cancels any pending timeout. Restore downloads the selected backup, rebuilds the database with
 * BackupTask and reloads the app's cached lists, then sets an alarm broadcast and kills the
 * process. Most fields are static so the static upload methods and handler can reach them, and
 * each onCreate overwrites them.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.adapter.AutoBackupListAdapter;
import com.galdaro.gateway.bean.AutoBackupListBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.BackupTask;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.tcp.ZTMQTT_Thread;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.view.CornerListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AutoBackup extends Activity implements View.OnClickListener
{
	/** 声明控件 */
	private TextView now_account;
	/** 写入／读取文件类 */
	private Sdcardrw file_data;
	
	private String themeID;
	private String TAG = "AutoBackup";
	/**
	 * Filled by onCreate from the stored config; the scheduled upload methods post nothing and
	 * return early while account or passwd is null.
	 */
	private static String account = null,phoneNumber = null,passwd = null,data = null;
	private static String[] list;
	/**
	 * Row last tapped in the list; restore refuses to start while this is null.
	 */
	private static AutoBackupListBean autoBean;
	private static HttpWebService hws;
	private static ArrayList<AutoBackupListBean> list_data = new ArrayList<AutoBackupListBean>();
	private static CornerListView clv;
	private static AutoBackupListAdapter abla;
	private static App app;
	public static AutoBackup instance = null;
	private static Context mContext;
	/**
	 * Ordinals travel as Message.what and are mapped back with values(), so reordering these
	 * constants changes what the handler receives.
	 */
	private static enum AddState
	{
		ADD_HOLD, ADD_INIT, ADD_SUCCESS, ADD_TIME_OUT, ADD_FAILURE,ADD_BACKUP,ADD_DOWNLOAD_TIME_OUT
	}
	/**
	 * Latest upload outcome; the handler sets it back to ADD_HOLD after every message.
	 */
	private static AddState addState = AddState.ADD_HOLD;
	/**
	 * Pending 20 s timeout for a manual backup; a new backup or any handled outcome cancels it.
	 */
	private static TimerTask timerTask;
	private final int BACKUP_DATA = 2;
	private SharedPreferences sharedPreferences_first_login,sharedPreferences_canlogin;
	private static Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// A what outside 0 to 6 throws here. ADD_SUCCESS, for example, is sent as 2.
			AddState state = AddState.values()[msg.what];
			switch (state)
			{
			case ADD_SUCCESS:
				pd.dismiss();
				// Reloads the list so the backup just uploaded shows up.
				find_data();
				Toast.makeText(app, "备份数据成功", Toast.LENGTH_SHORT).show();
				break;
			case ADD_TIME_OUT:
				pd.dismiss();
				Toast.makeText(app, "备份数据超时", Toast.LENGTH_SHORT).show();
				break;
			case ADD_FAILURE:
				pd.dismiss();
				Toast.makeText(app, "备份数据失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case ADD_DOWNLOAD_TIME_OUT:
				pd.dismiss();
				Toast.makeText(app, "下载备份数据超时", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Runs for every state, so a timeout that fires after an outcome was handled has
			// already been cancelled.
			addState = AddState.ADD_HOLD;
			if (null != timerTask)
			{
				timerTask.cancel();
				timerTask = null;
			}
		}
	};
	/**
	 * Shared by backup and restore, which each set their own message before show().
	 */
	private static ProgressDialog pd;
	private static TimerTask AutoTimerTask;
	private static Timer timer;
	private static Calendar calendar_week,calendar_month;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the branches below call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 初始化
        file_data = new Sdcardrw();
        file_data.init(this);
        // 读取样式
        themeID = file_data.readSDFile("Mythemefile");
        // A null or "green" value gives the default theme and "blue" the blue one. Any other value
        // sets no content view, and the findViewById calls below then return null.
        if (themeID == null)
        {
            super.setTheme(R.style.mystyle);
            setContentView(R.layout.activity_auto_backup);
        } else if (themeID.equals("green"))
        {
            super.setTheme(R.style.mystyle);
            setContentView(R.layout.activity_auto_backup);
        }else if (themeID.equals("blue"))
	    {
	        super.setTheme(R.style.mystyleBlue);
		    setContentView(R.layout.activity_auto_backup_blue);
	    }
		app = (App)this.getApplication();
		instance = this;
		mContext = app.getApplicationContext();
		// The JSON holds account, Phone_number and an AES-encrypted password. If parsing fails,
		// the static fields keep whatever values they already had.
		data = app.getDb().getConfiger("account");
		if (data != null)
		{
			try
			{
				JSONObject jsonbject = new JSONObject(data);
				account = jsonbject.getString("account");
				phoneNumber = jsonbject.getString("Phone_number");
				passwd = EncryptUtil.aesDecrypt(jsonbject.getString("password"), "YOUR_AES_KEY_16B");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		hws = new HttpWebService(app.getApplicationContext());
		sharedPreferences_first_login = getSharedPreferences("first_state", MODE_PRIVATE);
		sharedPreferences_canlogin = app.getSharedPreferences("canlogin", MODE_PRIVATE);
		// Reads "true" when the key has never been written.
		String	first_state = sharedPreferences_first_login.getString("first_backup_state", "true");
        now_account = (TextView)findViewById(R.id.now_account);
        findViewById(R.id.btn_dev_info_exit).setOnClickListener(this);
		findViewById(R.id.button_sure).setOnClickListener(this);
		findViewById(R.id.button_find).setOnClickListener(this);
		findViewById(R.id.button_renew_backup).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		clv = (CornerListView) findViewById(R.id.lv_old_dev);
		abla = new AutoBackupListAdapter(app.getApplicationContext());
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在备份数据，请稍后……");
		pd.setCancelable(false);
		clv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				autoBean = list_data.get(position);		
			}
		});
        if (first_state.equals("true")||first_state==null) 
        {
        	SharedPreferences.Editor editor = sharedPreferences_first_login.edit();
			editor.putString("first_backup_state", "false");
			editor.commit();
		}
        // Picks fresh random targets and replaces any timer started by an earlier onCreate.
        AutoBackupWeekAndMonth();
		now_account.setText("当前用户:"+phoneNumber);
		Toast.makeText(app, "开启自动备份", Toast.LENGTH_SHORT).show();
		    
		// Fetches and shows the backup list synchronously as the screen opens.
		find_data();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_dev_info_exit:
			finish();
			break;
		case R.id.button_find:
			find_data();
			break;
		case R.id.button_sure:
			// Reset because a restore changes the message.
			pd.setMessage("正在备份数据，请稍后……");
			pd.show();
			// Drops any earlier timeout so only one is pending.
			if (null != timerTask)
			{
				timerTask.cancel();
				timerTask = null;
			}
			timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					addState = AddState.ADD_TIME_OUT;
					handler.sendEmptyMessage(AddState.ADD_TIME_OUT.ordinal());
				}
			};
			Timer timer = new Timer();
			// After 20,000 ms this reports a timeout, unless an upload outcome reached the handler
			// first and cancelled it.
			timer.schedule(timerTask, 1000 * 20);
			upfile();
			break;
		case R.id.button_renew_backup://恢复备份
			if (autoBean != null) 
			{
				pd.setMessage("正在恢复数据，请稍后……");
				pd.show();
				// The first 20 characters are the identifier that find_data cut from the server
				// reply, before it appended the label. On success the restore runs off the UI
				// thread. On failure ADD_TIME_OUT is posted, which dismisses the dialog.
				if (hws.download(autoBean.getNumber().substring(0, 20),account,passwd)) 
				{
					new Thread()
					{
						@Override
						public void run()
						{
							super.run();
							// Both arguments are ignored by showDialog.
							showDialog(false, R.string.sure_del);
						}
					}.start();	
				}
				else 
				{
					addState = AddState.ADD_TIME_OUT;
					handler.sendEmptyMessage(AddState.ADD_TIME_OUT.ordinal());
				}
			}
			else 
			{
				Toast.makeText(app, "请在备份列表中选择数据", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_cancel:
			// Clears the login flags, stores can_login as false and restarts the MQTT thread
			// before opening the login screen.
			NetworkSetActivity.getinfo_state = true;
			Login_Auto_Backup.password_show = false;
			SharedPreferences.Editor editor = sharedPreferences_canlogin.edit();
			editor.putBoolean("can_login", false);
			editor.commit();
			ZTMQTT_Thread.Restart_the_Thread();
			finish();
			Intent intent = new Intent(this, Login_Auto_Backup.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
			break;
		default:
			break;
		}
	}
	
	/****************
	 * 还原数据库 并更新数据
	 ***************/
	private void showDialog(boolean falg, int msg_id)
	{
		// The reload runs once the restore task has completed, and no sooner than 3 s.
		final AsyncTask<?, ?, ?> restoreTask = new BackupTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "autobackupDatabase" });
		TimerTask task1 = new TimerTask()
		{
			public void run()
			{
				try
				{
					// Blocks this timer thread until the restore ends. A failed restore is only
					// printed, and the reload is still posted.
					restoreTask.get();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				handler_renew.sendEmptyMessage(BACKUP_DATA);
			}
		};
		java.util.Timer timer = new Timer();
		timer.schedule(task1, 3000);
	}
	Handler handler_renew = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == BACKUP_DATA)
			{
				try
				{
					// Gets the shared database holder again and opens it if it is closed, before
					// the caches are rebuilt from it.
					MainActivity.mdb = LocalDatabaseHold.getInstance(mContext.getApplicationContext());
					if (!MainActivity.mdb.isOpen())
					{
						MainActivity.mdb.open();
					}
					// Rebuilds the app's caches of devices, type-0 jd rows, all jd rows, scenes
					// and rooms.
					app.setListDevs(app.getDb().getListDev(null, 0));
					app.setKts(app.getDb().getKts("select * from jd where type_id=0"));
					app.setListJds(app.getDb().getJds(mContext.getResources().getString(R.string.SQL_GETALLJD)));
					app.setListScenes(app.getDb().getListScene());
					app.setListRooms(app.getDb().getRms());
					pd.dismiss();
					ShowMsg.show(mContext, R.string.database_update);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
					// 延时重启应用以加载恢复后的数据
					TimerTask restartTask = new TimerTask()
					{
						
						@Override
						public void run()
						{
							// The alarm is set first; AlarmManager keeps it after the process
							// dies, so the broadcast comes 8 s after the alarm is set.
							setAlarm();
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit (1);
						}
					};
					Timer timer = new Timer();
					// The restart is scheduled even when the reload above threw.
					timer.schedule(restartTask, 2000);

			}
		}
	};
	private void setAlarm()
	{
		Intent intent = new Intent("android.star.smartHome");
		// Request code 0 and flags 0, so a later call with the same action reuses the same
		// PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, 0);
		long firstime = System.currentTimeMillis();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, firstime + 8000, sender);
	}

	/**
	 * Tags the upload "4", the digit that find_data labels as a user backup. The upload runs 1 s
	 * later on a Timer thread, and its result goes to the handler.
	 */
	public void upfile()//上传用户备份数据
	{
		java.util.Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				if (HttpWebService.upload(account,passwd,"4"))
				{
					addState = AddState.ADD_SUCCESS;
					handler.sendEmptyMessage(AddState.ADD_SUCCESS.ordinal());
				}
				else
				{
					addState = AddState.ADD_FAILURE;
					handler.sendEmptyMessage(AddState.ADD_FAILURE.ordinal());
				}
			}
		}, 1000);
	}
	/**
	 * Same as upfile but tagged "2", the digit find_data labels as a weekly backup.
	 */
	public static void upfile_week()//上传每周备份数据
	{
		java.util.Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				if (account == null || passwd == null)
				{
					return;
				}
				if (HttpWebService.upload(account,passwd,"2"))
				{
					addState = AddState.ADD_SUCCESS;
					handler.sendEmptyMessage(AddState.ADD_SUCCESS.ordinal());
				}
				else
				{
					addState = AddState.ADD_FAILURE;
					handler.sendEmptyMessage(AddState.ADD_FAILURE.ordinal());
				}
			}
		}, 1000);
	}
	/**
	 * Same as upfile_week but tagged "3", the digit find_data labels as a monthly backup.
	 */
	public static void upfile_month()//上传每月自动备份数据
	{
		java.util.Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				if (account == null || passwd == null)
				{
					return;
				}
				if (HttpWebService.upload(account,passwd,"3"))
				{
					addState = AddState.ADD_SUCCESS;
					handler.sendEmptyMessage(AddState.ADD_SUCCESS.ordinal());
				}
				else
				{
					addState = AddState.ADD_FAILURE;
					handler.sendEmptyMessage(AddState.ADD_FAILURE.ordinal());
				}
			}
		}, 1000);
	}
	/**
	 * Same as upfile_week but tagged "1", the digit find_data labels as a first backup.
	 */
	public static void upfile_first()//上传首次备份数据
	{
		java.util.Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				if (account == null || passwd == null)
				{
					return;
				}
				if (HttpWebService.upload(account,passwd,"1"))
				{
					addState = AddState.ADD_SUCCESS;
					handler.sendEmptyMessage(AddState.ADD_SUCCESS.ordinal());
				}
				else
				{
					addState = AddState.ADD_FAILURE;
					handler.sendEmptyMessage(AddState.ADD_FAILURE.ordinal());
				}
			}
		}, 1000);
	}
	/**
	 * Takes the reply text between the first '[' and the next ']' and splits it on commas. For
	 * each element, the character at index 16 picks the label, and characters 1 to 20 are kept in
	 * front of it. A digit other than 1 to 4 adds a bean with no number.
	 */
	public static void find_data() 
	{
		try 
		{
			list = hws.Direct_Command_Control("3",account,passwd).split("\\[");
			list = list[1].split("\\]");
			list = list[0].split(",");
			// A failure after this point, such as an element shorter than 21 characters, leaves
			// list_data partly refilled and the adapter untouched.
			list_data.clear();
			AutoBackupListBean ablb = null;
			for (int i = 0; i < list.length; i++)
			{
				ablb = new AutoBackupListBean();
				if ((list[i].substring(16, 17)).equals("1")) 
				{
					ablb.setNumber(list[i].substring(1, 21) + "(首次备份)");
				}
				else if ((list[i].substring(16, 17)).equals("2")) 
				{
					ablb.setNumber(list[i].substring(1, 21) + "(周自动备份)");
				}
				else if ((list[i].substring(16, 17)).equals("3")) 
				{
					ablb.setNumber(list[i].substring(1, 21) + "(月自动备份)");
				}
				else if ((list[i].substring(16, 17)).equals("4")) 
				{
					ablb.setNumber(list[i].substring(1, 21) + "(用户备份)");
				}
				list_data.add(ablb);
			}
			// When the reply holds no entries, the adapter keeps the list it had before.
			if (!list_data.isEmpty())
			{
				abla.setList(list_data);
			}
			clv.setAdapter(abla);
			abla.notifyDataSetChanged();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	public void AutoBackupWeekAndMonth()
	{
		calendar_week = Calendar.getInstance();
		// Math.random() * 7 + 1 gives 1 to 7, the range from SUNDAY to SATURDAY. The hour is 0 to
		// 3 and the minute 0 to 59.
		calendar_week.set(Calendar.DAY_OF_WEEK, (int) ((Math.random() * 7) + 1));//星期几随机
		calendar_week.set(Calendar.HOUR_OF_DAY, (int)(Math.random() * 4));//0点到3点随机
		calendar_week.set(Calendar.MINUTE,(int)(Math.random() * 60));//分钟数随机
		calendar_month = Calendar.getInstance();
		// Days 1 to 27 exist in every month, so the monthly target is never skipped.
		calendar_month.set(Calendar.DATE, (int) ((Math.random() * 27) + 1));//1号到27号随机
		calendar_month.set(Calendar.HOUR_OF_DAY, (int)(Math.random() * 4));//0点到3点随机
		calendar_month.set(Calendar.MINUTE,(int)(Math.random() * 60));//分钟数随机
		AutoTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				Calendar cd = Calendar.getInstance();
				// Checks run 30 min apart, so exactly one of them falls in the half hour that
				// starts at the target time. The target is before 4:00, so that half hour stays
				// on the target's day.
				if (cd.get(Calendar.DAY_OF_WEEK) == calendar_week.get(Calendar.DAY_OF_WEEK)
						&& inHalfHourAfter(cd, calendar_week)) 
				{
						upfile_week();
				}
				if (cd.get(Calendar.DATE) == calendar_month.get(Calendar.DATE)
						&& inHalfHourAfter(cd, calendar_month)) 
				{
					upfile_month();
				}
			}
		};
		// The first check runs immediately, then one runs every 1,800,000 ms. Each onCreate
		// replaces the previous timer.
		if (timer != null)
		{
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(AutoTimerTask, 0, 1000 * 60 * 30);//检测频率，30分钟

	}
	/** Whether now's time of day lies in the half hour that starts at the target's time of day. */
	private static boolean inHalfHourAfter(Calendar now, Calendar target)
	{
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
				- target.get(Calendar.HOUR_OF_DAY) * 60 - target.get(Calendar.MINUTE);
		// With a target of 2:50, 3:10 gives 190 - 170 = 20, which is true. 3:20 gives 30, which is
		// false.
		return minutes >= 0 && minutes < 30;
	}
}
