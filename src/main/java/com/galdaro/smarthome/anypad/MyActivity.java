package com.galdaro.smarthome.anypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

/**
 * Base of the screens shown inside MainActivity. While the fragment is started it listens for the
 * "com.galdaro.ComMessagePush.action" broadcast and hands each push to onMessagePush on the main
 * thread: extra "message" (null becomes ""), and the air-conditioner extras "id" and "ktId"
 * (-1 when absent).
 */
public abstract class MyActivity extends Fragment {

	private static final String ACTION_MESSAGE_PUSH = "com.galdaro.ComMessagePush.action";

	private Context registeredOn = null;

	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message == null) {
				message = "";
			}
			onMessagePush(message, intent.getIntExtra("id", -1), intent.getIntExtra("ktId", -1));
		}
	};

	/**
	 * 收到推送消息
	 */
	public abstract void onMessagePush(String message, int id, int ktId);

	@Override
	public void onStart() {
		super.onStart();
		if (registeredOn == null && getActivity() != null) {
			registeredOn = getActivity().getApplicationContext();
			registeredOn.registerReceiver(pushReceiver, new IntentFilter(ACTION_MESSAGE_PUSH));
		}
	}

	@Override
	public void onStop() {
		if (registeredOn != null) {
			try {
				registeredOn.unregisterReceiver(pushReceiver);
			} catch (Exception e) {
				System.out.println(e.getMessage() + "");
			}
			registeredOn = null;
		}
		super.onStop();
	}
}
