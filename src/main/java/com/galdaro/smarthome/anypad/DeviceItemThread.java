/*
 * Repeats one device item's command on a worker thread. After firstDelay it calls refresh(), or
 * re-sends getState() through setState(), once per interval, up to MaxRetryTime times. quit() sets
 * a flag and interrupts the current wait so the loop ends at its next check. isRunning tells
 * callers whether the thread is live.
 */
package com.galdaro.smarthome.anypad;

import android.util.Log;

/**
 * 设备项目的重发/查询监视线程：先等待firstDelay，然后每隔interval重发一次设定值
 * （isReFresh为true时改为查询），最多MaxRetryTime次，quit()后结束。
 * interrupt()只打断当前的等待，循环继续。
 */
public class DeviceItemThread extends Thread {
	private static final int DEFAULT_INTERVAL = 3000;
	private static final int DEFAULT_RETRY_TIME = 5;

	private DeviceItem item;
	private int firstDelay;
	private int interval;
	private volatile boolean isQuit = false;

	/**
	 * 从start()起到run()结束为true
	 */
	public volatile boolean isRunning = false;
	/**
	 * true：定时查询(refresh)；false：重发设定值(setState)
	 */
	public boolean isReFresh;
	/**
	 * 最多发送次数
	 */
	public int MaxRetryTime = DEFAULT_RETRY_TIME;

	/**
	 * 设定值之后的重发监视
	 */
	public DeviceItemThread(DeviceItem item) {
		this(item, DEFAULT_INTERVAL, DEFAULT_INTERVAL, false);
	}

	public DeviceItemThread(DeviceItem item, int firstDelay, int interval, boolean isReFresh) {
		this.item = item;
		this.firstDelay = firstDelay;
		this.interval = interval;
		this.isReFresh = isReFresh;
	}

	@Override
	public synchronized void start() {
		isRunning = true;
		super.start();
	}

	/**
	 * 结束监视
	 */
	public void quit() {
		isQuit = true;
		super.interrupt();
	}

	@Override
	public void run() {
		try {
			pause(firstDelay);
			// With the defaults there is a 3000 ms wait, then five sends each followed by 3000 ms,
			// about 18 s in all.
			for (int time = 0; time < MaxRetryTime && !isQuit; time++) {
				try {
					if (isReFresh) {
						item.refresh();
					} else {
						// Passing the current value back re-sends the last value that was set.
						item.setState(item.getState());
					}
				} catch (RuntimeException e) {
					Log.w("DeviceItemThread", item.getItemName() + ":" + e);
				}
				pause(interval);
			}
		} finally {
			isRunning = false;
		}
	}

	private void pause(int ms) {
		// After quit, waits are skipped, so the thread ends quickly.
		if (isQuit || ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// 打断只结束本次等待
		}
	}
}
