/*
 * Wraps a broadcast receiver for screen on and off intents around one listener field.
 * requestScreenStateUpdate stores the listener, registers the receiver and reports the current
 * state from PowerManager. The receiver then forwards each change, and stopScreenStateUpdate
 * unregisters it and clears the listener.
 */
package com.galdaro.gateway.debugs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Tells a listener when the screen goes on or off. requestScreenStateUpdate reports the current
 * state at once, then each change.
 */
public class ScreenObserver {
	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver;
	private ScreenStateListener mScreenStateListener;

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	public ScreenObserver(Context context) {
		mContext = context;
		mScreenReceiver = new ScreenBroadcastReceiver();
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while no listener is set are dropped.
			if (mScreenStateListener == null) {
				return;
			}
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mScreenStateListener.onScreenOff();
			}
		}
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		mScreenStateListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mScreenReceiver, filter);
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Without a PowerManager the screen is taken as on, so the listener gets exactly one
		// immediate callback either way.
		if (pm == null || pm.isScreenOn()) {
			listener.onScreenOn();
		} else {
			listener.onScreenOff();
		}
	}

	public void stopScreenStateUpdate() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so calling stop before request just clears the listener.
		try {
			mContext.unregisterReceiver(mScreenReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		mScreenStateListener = null;
	}
}
