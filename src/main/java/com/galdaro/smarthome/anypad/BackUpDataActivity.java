/*
 * Screen for local database backups. It applies the saved theme, lists the backups through
 * DataAdapter, and on the backup button runs BackupTask with a name built from the current time.
 * Two seconds later it asks the adapter to reload. Each click, and each finger lift on the list,
 * sends message 338 to the main activity's updatahandler.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galdaro.gateway.adapter.DataAdapter;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.BackupTask;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 本地数据管理界面
 */

public class BackUpDataActivity extends Activity implements View.OnClickListener
{

	private App app;

	private Button btnBackup;
	DataAdapter da;
	private Sdcardrw file_data;
	private String themeID;

	/**
	 * The theme is applied before super.onCreate so that it takes effect. Values other than null,
	 * "green" and "blue" set no theme here and no content view below.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null)
		{
			super.setTheme(R.style.mystyle);

		}
		else
		{
			if (themeID.equals("green"))
			{
				super.setTheme(R.style.mystyle);
			}
			else if (themeID.equals("blue"))
			{
				super.setTheme(R.style.mystyleBlue);
			}
		}
		// 初始化
		super.onCreate(savedInstanceState);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (themeID == null)
		{
			setContentView(R.layout.backup_data);
		}
		else
		{
			if (themeID.equals("green"))
			{
				setContentView(R.layout.backup_data);
			}
			else if (themeID.equals("blue"))
			{
				setContentView(R.layout.backup_data_blue);
			}
		}
		app = (App) getApplication();

		CornerListView lv = (CornerListView) findViewById(R.id.lv_data_db);
		btnBackup = (Button) findViewById(R.id.btn_backup);
		btnBackup.setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		da = new DataAdapter(this, app);
		lv.setAdapter(da);
		lv.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_UP:
					app.getMain().updatahandler.sendEmptyMessage(338);
					break;
				}
				// Returns false so the list still scrolls and handles its own clicks.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId())
		{
		case R.id.btn_exit:
			finish();
			break;
		case R.id.btn_backup:
			// The backup name is the current time formatted by DateUtil.
			String name = DateUtil.getDateYear1(StringUtil.getTimeNow());

			new BackupTask(this).execute(new String[] { "backupDatabase", name });
			TimerTask task1 = new TimerTask()
			{
				public void run()
				{
					// Runs on the timer thread after a fixed 2000 ms, whether or not the backup
					// task has finished.
					da.handlerData();
				}
			};
			java.util.Timer timer = new Timer();
			timer.schedule(task1, 2000);
			break;
		default:
			break;
		}
	}

}
