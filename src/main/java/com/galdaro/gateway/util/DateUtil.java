package com.galdaro.gateway.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Time texts and the repeat days of timed scenes and linkages.
 */
public class DateUtil {

	/** "HH:mm" */
	public static String getDate(long time) {
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time));
	}

	/** "yyyy-MM-dd HH:mm:ss" */
	public static String getDateYear(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}

	/** "yyyy-MM-dd_HH-mm-ss": sortable and safe as a file name (backup names). */
	public static String getDateYear1(long time) {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA).format(new Date(time));
	}

	/** Today at hour:minute, seconds and milliseconds 0. */
	public static long getTimes(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Today's date with the time of day of the given time (seconds dropped). */
	public static long toCurrentTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return getTimes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * Calendar.DAY_OF_WEEK values (Sunday 1 ... Saturday 7) named in a repeat text such as
	 * "周一,周三,周日" or "星期二 星期六": each of 一二三四五六 is Monday to Saturday, 日 / 天 /
	 * 七 is Sunday; digits 1-7 mean Monday to Sunday. "每天" and "当天" name no weekday and give
	 * an empty list. Each day is listed once, in week order.
	 */
	public static List<Integer> getInts(String repeat) {
		List<Integer> days = new ArrayList<Integer>();
		if (repeat == null || repeat.equals("每天") || repeat.equals("当天")) {
			return days;
		}
		boolean[] found = new boolean[8];
		String names = "一二三四五六";
		for (int i = 0; i < repeat.length(); i++) {
			char ch = repeat.charAt(i);
			int day = 0;
			int n = names.indexOf(ch);
			if (n >= 0) {
				day = n + 2;
			} else if (ch == '日' || ch == '天' || ch == '七') {
				day = Calendar.SUNDAY;
			} else if (ch >= '1' && ch <= '7') {
				day = ch == '7' ? Calendar.SUNDAY : ch - '1' + 2;
			}
			if (day > 0) {
				found[day] = true;
			}
		}
		for (int day = 1; day <= 7; day++) {
			if (found[day]) {
				days.add(day);
			}
		}
		return days;
	}
}
