/*
 * Starts MainActivity in response to two broadcasts. After boot it waits 30 seconds on a one-shot
 * Timer, records a BOOLEAN_INIT flag in SharedPreferencesData and then launches. The custom
 * restart action launches at once.
 */
package com.galdaro.gateway.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdaro.gateway.sqlite.SharedPreferencesData;
import com.galdaro.smarthome.anypad.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Boot and the custom restart action are the only handled actions; any other broadcast is
		// ignored.
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{
			System.out.println("收到开机广播延时。。。");
			delaystart(context);
		}
		else if(intent.getAction().equals("android.star.smartHome"))
		{
			Intent intentstart = new Intent(context, MainActivity.class);		
			intentstart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentstart);
			System.out.println("收到重启广播");
		}
	}
	
	
	/**
	 * Stores BOOLEAN_INIT as true; it runs on the timer thread just before MainActivity is
	 * launched after boot.
	 */
	private void init(Context mcontext)
	{
		SharedPreferencesData.getInstance(mcontext).addByBoolean("BOOLEAN_INIT", true);
	}
	private void delaystart(final Context context)
	{
		final Timer reboottimer = new Timer();
		TimerTask reboottmtask = new TimerTask()
		{
            public void run()
			{
            	System.out.println("收到开机广播延时结束");
            	init(context);

    			Intent intentstart = new Intent(context, MainActivity.class);		
    			intentstart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(intentstart);
                // Cancelling ends the timer's background thread once its single task has run.
                reboottimer.cancel();

            }
        };
        reboottimer.schedule(reboottmtask, 30000);
	}
}
