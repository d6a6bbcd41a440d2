/*
 * Checks DateUtil.getInts, which turns comma-separated weekday text into Calendar weekday
 * constants and gives an empty list for the every-day and same-day texts. It then checks
 * AlarmService through Robolectric's shadow AlarmManager. A weekday scene gets one weekly alarm
 * per named day, at or after the base time. Cancelling it with its old day text and re-enabling it
 * as every day leaves a single daily alarm.
 */
package com.galdaro.gateway.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.smarthome.anypad.AppTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Robolectric provides the application context and the shadow AlarmManager that records scheduled
 * alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    @Test
    public void repeatTextsNameTheirWeekdays() {
        // SceneAddActivity.chooseRepeat writes "周一,周三"-style lists, "每天" or "当天".
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY), DateUtil.getInts("周一,周三"));
        // The list follows Calendar numbering (SUNDAY 1, TUESDAY 3, SATURDAY 7), not the order of
        // the text.
        assertEquals(Arrays.asList(Calendar.SUNDAY, Calendar.TUESDAY, Calendar.SATURDAY),
                DateUtil.getInts("周二,周六,周日"));
        assertEquals(Collections.emptyList(), DateUtil.getInts("每天"));
        assertEquals(Collections.emptyList(), DateUtil.getInts("当天"));
    }

    @Test
    public void weeklyAlarmsFallOnTheNamedDays() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmService as = new AlarmService();
        // The base time handed to enabledAlarm; every trigger is expected at or after it.
        long noon = DateUtil.getTimes(12, 0);

        // "0021" is the scene key; cancelAlarm below is given the same key and day text to find
        // these alarms.
        as.enabledAlarm(noon, "周一,周五", app, true, "0021");
        List<Integer> days = new ArrayList<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // An interval of seven days means each alarm fires once a week on its own weekday.
            assertEquals(7 * AlarmManager.INTERVAL_DAY, a.getIntervalMs());
            assertTrue(a.getTriggerAtMs() >= noon);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.getTriggerAtMs());
            days.add(c.get(Calendar.DAY_OF_WEEK));
        }
        // Sorting makes the check independent of the order in which the alarms were scheduled.
        Collections.sort(days);
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY), days);

        // A scene edited from those days to every day: the old weekly alarms go, one daily stays.
        as.cancelAlarm(app, "周一,周五", "0021");
        as.enabledAlarm(noon, "每天", app, true, "0021");
        // Exactly one alarm is left: the two weekly ones are gone and one daily alarm has been
        // added.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }
}
