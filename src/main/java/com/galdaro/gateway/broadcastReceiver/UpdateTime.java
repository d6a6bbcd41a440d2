/*
 * Forwards the system time-change broadcast to the TimeChanged activity in a new task.
 */
package com.galdaro.gateway.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdaro.smarthome.anypad.TimeChanged;

/**
 * 接收系统时间改变通知
 */
public class UpdateTime extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast intent is reused, so its action and extras reach TimeChanged.
		intent.setClass(context, TimeChanged.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
