/*
 * Schedules and cancels AlarmManager broadcasts to AlarmReceiver, using targetSetting as the
 * intent action. enabledAlarm passes the time through DateUtil.toCurrentTime and cancels earlier
 * alarms for the same action and repeat string. It then schedules by repeat mode: "每天" repeats
 * daily, "当天" fires once, and any other string gives one weekly alarm per weekday number from
 * DateUtil.getInts. Weekday alarms use the day number as their PendingIntent request code, the
 * other two modes use 0, and cancelAlarm rebuilds the same intents to remove them.
 */
package com.galdaro.gateway.alarm.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galdaro.gateway.broadcastReceiver.AlarmReceiver;
import com.galdaro.gateway.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmService {

	public void enabledAlarm(long triggerAtMillis, String repeation,
			Context context, boolean exit, String targetSetting) {
		triggerAtMillis = DateUtil.toCurrentTime(triggerAtMillis);
		// 定义响应的广播动作
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setAction(targetSetting);
		// The daily and same-day modes share request code 0 for one action, so FLAG_UPDATE_CURRENT
		// reuses that one PendingIntent.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		/** 设置定时 */
		cancelAlarm(context, repeation, targetSetting);
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long curLongTime = System.currentTimeMillis();
		if(repeation.equals("每天"))
		{
			// A daily time already past starts tomorrow. For example, 08:00 requested at 09:00
			// first fires at 08:00 plus INTERVAL_DAY.
			if (triggerAtMillis >= curLongTime) {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
						pendIntent);
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis,
						AlarmManager.INTERVAL_DAY, pendIntent);
			} else {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, AlarmManager.INTERVAL_DAY
						+ triggerAtMillis, pendIntent);
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
						triggerAtMillis + AlarmManager.INTERVAL_DAY,
						AlarmManager.INTERVAL_DAY, 
						pendIntent);
			}
		}
		else if(repeation.equals("当天"))
		{
			// A same-day time already in the past schedules nothing.
			if (triggerAtMillis >= curLongTime) {
				alarmMgr.set(AlarmManager.RTC_WAKEUP,
						triggerAtMillis, pendIntent);
			}
		}
		else
		{
			Calendar now = Calendar.getInstance();
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, and the day numbers from getInts are
			// subtracted on that scale.
			int todayInWeek = now.get(Calendar.DAY_OF_WEEK); // 星期天为1

			List<Integer> lists = DateUtil.getInts(repeation);

			for (Integer list : lists) {

				pendIntent = PendingIntent.getBroadcast(context, list,
						alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// dif counts days ahead of today. Today Tuesday (3) with target Monday (2) gives
				// dif -1, so the alarm is set 6 days after triggerAtMillis. Target Tuesday with
				// the time already past moves 7 days out.
				int dif = list- todayInWeek;
				long triggerTime = 0;
				if (dif == 0) {
					triggerTime = triggerAtMillis;

					if (triggerTime < curLongTime) {
						triggerTime += AlarmManager.INTERVAL_DAY * 7;
					}

				} else if (dif > 0) {
					triggerTime = dif * AlarmManager.INTERVAL_DAY
							+ triggerAtMillis;
				} else {
					triggerTime = AlarmManager.INTERVAL_DAY * (dif + 7)
							+ triggerAtMillis;
				}

				alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime,
						pendIntent); // 执行一次定时
				// Repeats every 7 days from the first trigger.
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
						triggerTime, AlarmManager.INTERVAL_DAY * 7,
						pendIntent);
			}
		}
		
	}

	// 取消定时
	public void cancelAlarm(Context context, String repeation,
			String targetSetting) {
		// Cancelling must use the same mode string as setting, because that string decides between
		// request code 0 and the per-day codes.
		boolean isFixeDay = false;
		if (repeation.equals("每天") || repeation.equals("当天")) {
			isFixeDay = true;
		}
		List<Integer> days = new ArrayList<Integer>();
		days = DateUtil.getInts(repeation);
		PendingIntent pendIntent = null;
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setAction(targetSetting);
		if (isFixeDay) {
			// Builds an intent that matches the scheduled one on component, action and request
			// code, which is what AlarmManager.cancel compares.
			pendIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
					0);
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pendIntent);
		} else {
			for (int day : days) {
				
				pendIntent = PendingIntent.getBroadcast(context, day,
						alarmIntent, 0);
				AlarmManager alarmMgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmMgr.cancel(pendIntent);
			}
		}

	}
}
