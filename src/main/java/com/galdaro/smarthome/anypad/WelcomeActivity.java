/*
 * Shows the welcome layout, then moves to MainActivity once both the minimum display time has
 * passed and onCreate has finished. A Timer ticks every 2000 ms on its own thread and posts
 * message 0 to a main-thread Handler. The Handler cancels the timer, starts MainActivity and
 * finishes this screen. onDestroy cancels the timer and drops pending messages.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 欢迎图片页 (点开应用后首先显示页面)
 * 
 *
 */
public class WelcomeActivity extends Activity  implements P2PTunnelAPIs.IP2PTunnelCallback
{
	private SharedPreferences netset;
	private App app;
	
	private Timer mTimer;
	private int initTime;
	private final static int START_PAGE_SHOW_TIME = 3;
	private Handler mHandler;
	private boolean initFinished;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		netset = getApplicationContext().getSharedPreferences("netset", 0);
		app = (App) getApplication();
		
		initFinished = false;
		initTime = 0;
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
					{
						// A null timer means onDestroy already ran or the switch already happened,
						// so MainActivity is not started twice.
						if (mTimer == null)
						{
							break;
						}
						mTimer.cancel();
						mTimer = null;
						//跳到主活动
						Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
						WelcomeActivity.this.startActivity(intent);
						WelcomeActivity.this.finish();
						break;
					}
					default:
						break;
				}
			}
		};

		mTimer = new Timer();
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				initTime++;
				// Ticks run at about 0, 2 and 4 seconds, so initTime reaches START_PAGE_SHOW_TIME
				// (3) on the third tick, about 4 seconds in.
				if (initTime >= START_PAGE_SHOW_TIME && initFinished)
				{
					// Clearing the flag before posting means later ticks post no further messages.
					initFinished = false;
					mHandler.sendEmptyMessage(0);
				}
			}
		}, 0, 2000);
		
		initFinished = true;
	}
	
	@Override
	protected void onDestroy()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeMessages(0);
		super.onDestroy();
	}
	

	@Override
	public void onTunnelStatusChanged(int nErrCode, int nSID) {
		
	}


	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) {
		
	}
}
