package com.galdaro.gateway.util;

import com.galdaro.smarthome.anypad.App;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Idle timer of the screen: StartTimertask (re)starts it, and when it runs out 337 goes to
 * MainActivity.updatahandler, which dims the screen. Singleton.
 */
public class ScreenTimer {
	private static ScreenTimer INSTANCE = null;
	/** Idle time before the screen dims. */
	private static final long IDLETIME = 60 * 1000;

	private App app;
	private Timer timer = null;
	private TimerTask task = null;

	private ScreenTimer(App app) {
		this.app = app;
	}

	public static synchronized ScreenTimer GetInstance(App app) {
		if (INSTANCE == null) {
			INSTANCE = new ScreenTimer(app);
		}
		return INSTANCE;
	}

	public synchronized void StartTimertask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer == null) {
			timer = new Timer();
		}
		task = new TimerTask() {
			@Override
			public void run() {
				if (app.getMain() != null) {
					app.getMain().updatahandler.sendEmptyMessage(337);
				}
			}
		};
		timer.schedule(task, IDLETIME);
	}
}
