/*
 * Forwards each received alarm broadcast to TimerActivity and launches it as a new task.
 */
package com.galdaro.gateway.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdaro.smarthome.anypad.TimerActivity;

/**
 * 接收定时闹钟
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = "AlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reusing the incoming intent passes the alarm's action and extras through to
		// TimerActivity unchanged.
		intent.setClass(context, TimerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
