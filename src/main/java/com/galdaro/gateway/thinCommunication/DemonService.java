/*
 * Runs as an Android service that, every 90 seconds, compares the status of each thin gateway in
 * App's list against a map of when each went offline, and posts message 347 to the main activity's
 * handler. The message is posted when a tracked gateway comes back and again for each further 3
 * minutes one stays offline. start must be called before the service starts, since the static App
 * reference it stores is what the poll reads. onStartCommand replaces any earlier timer and task,
 * so repeated starts keep a single poll running.
 */
package com.galdaro.gateway.thinCommunication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.smarthome.anypad.App;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;

public class DemonService extends Service {
	private static App app;
	private String ipAddr = "";
	/**
	 * Delay before the first poll and interval between polls, in milliseconds.
	 */
	private final int PERIOD = 90 * 1000;
	private Timer timer;
	private PollTask pollTask;
	private PowerManager.WakeLock wakeLock;
	private PowerManager pm = null;
	private final String TAG = "DemonService";
	/**
	 * How long a gateway may stay offline before it is reported again, in milliseconds.
	 */
	private final long MAX_TIME = 3 * 60 *1000;
	/**
	 * MAC address to the time it was first seen offline, or last reported; only the timer thread
	 * touches it.
	 */
	private HashMap<String, Long> offMap = new HashMap<String, Long>();
	
	public static void start(Context context, App app){
		DemonService.app = app;
		Intent intent = new Intent();
		intent.setClass(context, DemonService.class);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancelled Timer cannot be reused, so a fresh one is created on every start.
		if (timer == null)
			timer = new Timer();
		else {
			timer.cancel();
			timer = new Timer();
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = new PollTask();
		} else {
			pollTask = new PollTask();
		}
		ipAddr = getIpAddr();
		timer.schedule(pollTask, PERIOD, PERIOD);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * The first pass over the list records newly offline MACs and reports and forgets ones that
	 * came back. The second pass re-reports entries older than MAX_TIME and drops MACs no longer
	 * in the list.
	 */
	private void checkOnlineState(){
		
		if (app != null)
		{
			List<ThinGatewayBean> listThin = app.getList_thin_gateway();
			Message msg = null;
			for (ThinGatewayBean thin : listThin) 
			{
				if (thin.getStatus() == 0)
				{
					 // Keeps the earliest offline time, so repeated polls do not push the 3-minute
					 // window forward.
					 if (!offMap.containsKey(thin.getMac_addr()))
					 {
						 offMap.put(thin.getMac_addr(), System.currentTimeMillis());					 
					 }
				}
				else if (!offMap.isEmpty() && offMap.containsKey(thin.getMac_addr()))
				{
					offMap.remove(thin.getMac_addr());
					msg = new Message();
					msg.what = 347;
					msg.obj = "thin_name-"+thin.getThin_name()+",ID-"+thin.getThin_id()+",adress-"+thin.getMac_addr()+",IPadress-"+thin.getIp_addr()+",type-"+thin.getThin_type()+",Status-"+thin.getStatus();
					app.getMain().updatahandler.sendMessage(msg);
				}
				
			}
			
			if (!offMap.isEmpty())
			{
				long curTime = System.currentTimeMillis();
				// Copied to an array because entries are put or removed while looping, which a
				// live keySet iterator would reject.
				String[] keySet = offMap.keySet().toArray(new String[]{});
				for (String mac : keySet) 
				{
					boolean isExist = false;
					for (ThinGatewayBean thin : listThin) {
						if (mac.equals(thin.getMac_addr()))
						{
							isExist = true;
							break;
						}
					}
					if (isExist)
					{
						long offTime = offMap.get(mac);
						if (curTime > offTime)
						{
							// Resetting the stored time to now makes the next report come MAX_TIME
							// later; e.g. offline at t, reported at the first poll past t+180 s,
							// then again about 3 minutes after that.
							if (curTime - offTime > MAX_TIME)
							{
								offMap.put(mac, curTime);
								msg = new Message();
								msg.what = 347;
								for (ThinGatewayBean thin : listThin) {
									if (thin.getMac_addr().equals(mac))
									{
										msg.obj = "thin_name-"+thin.getThin_name()+",ID-"+thin.getThin_id()+",adress-"+thin.getMac_addr()+",IPadress-"+thin.getIp_addr()+",type-"+thin.getThin_type()+",Status-"+thin.getStatus();
									}
								}
								app.getMain().updatahandler.sendMessage(msg);
							}
						}
						else
						{
							offMap.put(mac, curTime);
						}
					}
					else
					{
						offMap.remove(mac);
					}
				}
			}
			
		}
	}

	@Override
	public void onDestroy() {
		if (pollTask != null) {
			pollTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void checkIpChanged() {
		if (!ipAddr.equals(getIpAddr())) {
			ipAddr = getIpAddr();

		}
	}

	class PollTask extends TimerTask {
		@Override
		public void run() {
			checkOnlineState();
		}
	}
	
	/**
	 * Returns the host address of the first non-loopback IPv4 address across all interfaces, or ""
	 * when none is found or the interfaces cannot be listed.
	 */
	public static String getIpAddr() {
		String ip = null;
		try {
			ip = "";
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						ip = inetAddress.getHostAddress().toString();

						return ip;
					}
				}
			}
		} catch (SocketException ex) {
		}
		return ip;
	}

}
