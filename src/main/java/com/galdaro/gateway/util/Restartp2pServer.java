package com.galdaro.gateway.util;

import com.galdaro.smarthome.anypad.App;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts the P2P server: posts 321 to MainActivity.updatahandler soon after the start, then
 * again every minute while Constants.P2PNSTART says it is not running. stopp2pServer ends the
 * retries. Singleton; the App of the first call is kept.
 */
public class Restartp2pServer {
	private static Restartp2pServer INSTANCE = null;
	private static final long DELAYTIME = 1000;
	private static final long PERIODTIME = 60 * 1000;

	private App app;
	private Timer timer = null;
	private TimerTask task = null;

	private Restartp2pServer(App app) {
		this.app = app;
	}

	public static synchronized Restartp2pServer getinstance(App app) {
		if (INSTANCE == null) {
			INSTANCE = new Restartp2pServer(app);
		}
		return INSTANCE;
	}

	public synchronized void startp2pServertimertask() {
		stopp2pServer();
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				if (Constants.P2PNSTART == 0) {
					stopp2pServer();
					return;
				}
				if (app.getMain() != null) {
					app.getMain().updatahandler.sendEmptyMessage(321);
				}
			}
		};
		timer.schedule(task, DELAYTIME, PERIODTIME);
	}

	public synchronized void stopp2pServer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
