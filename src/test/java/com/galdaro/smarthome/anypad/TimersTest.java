/*
 * Checks how MainActivity arms AlarmManager alarms at start and how a time-change broadcast leads
 * to TimeChanged cancelling them. Before any activity starts, setUp inserts three rows: a daily
 * scene with come and out times, a Monday/Wednesday scene and a device with a daily linkage. The
 * tests then read the intent action of each pending alarm back from Robolectric's shadow
 * AlarmManager. The preference BOOLEAN_INIT decides whether isStartUp arms anything, and both
 * initAlarm and TimeChanged change it.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.sqlite.SharedPreferencesData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Arming at the start (isStartUp / initAlarm) and the time change (TimeChanged). */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private ActivityController<MainActivity> main;
    private ActivityController<TimeChanged> changed;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalDatabaseHold db = LocalDatabaseHold.getInstance(app);
        db.open();
        // Both values are today's date at 08:00 and 21:30 in the default time zone, and the same
        // two values serve both scenes and the linkage.
        long eight = at(8, 0);
        long nine = at(21, 30);
        // a daily scene with on and off times, a Monday/Wednesday scene, a timed linkage
        db.execSQL("insert into scene(scene_name,scene_info,scene_come_time,scene_out_time,dates,sceneAlarmEnable)"
                + "values(?,?,?,?,?,1)", new Object[] { "起床", "0101", eight, nine, "每天" });
        db.execSQL("insert into scene(scene_name,scene_info,scene_come_time,scene_out_time,dates,sceneAlarmEnable)"
                + "values(?,?,?,0,?,1)", new Object[] { "上班", "0102", eight, "周一,周三" });
        db.execSQL("insert into device(device_id,device_name,room_id,ctrl_id,device_adress,device_ie_adress,is_enable,thin_id)"
                + "values(40,?,1,?,?,?,1,1)", new Object[] { "门磁", "18", "1a2b", "00124b0000000040" });
        // The linkage refers to device_id 40, the device row inserted just above.
        db.execSQL("insert into ganged(device_id,ctrl_id,gangedName,gangedComeTime,gangedOutTime,repeatDate)"
                + "values(40,?,?,?,?,?)", new Object[] { "18", "回家", eight, nine, "每天" });
    }

    @After
    public void tearDown() {
        StartSupport.finish(changed);
        StartSupport.finish(main);
        AppTestSupport.reset();
    }

    @Test
    public void isStartUpArmsTheTimersOnlyWhenTheFlagIsSet() {
        main = StartSupport.startMain(null);
        List<String> armed = armed();
        // The daily scene must yield actions 0101 and 0101&, the linkage 40# and 40##, and 0102
        // must appear exactly twice: six alarms in all, the count the time-change test expects.
        assertTrue(armed.toString(), armed.contains("0101") && armed.contains("0101&"));
        assertTrue(armed.toString(), armed.contains("40#") && armed.contains("40##"));
        assertEquals(armed.toString(), 2, count(armed, "0102"));
        SharedPreferencesData sp = SharedPreferencesData.getInstance(app);
        assertFalse("initAlarm clears the flag", sp.getBoolean("BOOLEAN_INIT"));

        // cancelAll goes through the real AlarmManager so the shadow forgets every alarm; with the
        // flag already cleared, isStartUp must then arm nothing.
        cancelAll();
        main.get().isStartUp();
        assertTrue(armed().isEmpty());

        sp.addByBoolean("BOOLEAN_INIT", true);
        main.get().isStartUp();
        // With the flag set again, isStartUp must arm the same actions in the same order as at
        // start, since List.equals compares element by element.
        assertEquals(armed, armed());
    }

    @Test
    public void aTimeChangeOpensTimeChangedWhichCancelsTheTimers() {
        main = StartSupport.startMain(null);
        assertEquals(6, armed().size());

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        StartSupport.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TimeChanged.class.getName(), next.getComponent().getClassName());

        changed = Robolectric.buildActivity(TimeChanged.class, next).setup();
        // "忽略" keeps the app running instead of the restart
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the click no alarm may remain, and BOOLEAN_INIT must be true again, so a later
        // isStartUp would arm everything once more.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartSupport.idle();

        assertEquals(armed().toString(), 0, armed().size());
        assertTrue(SharedPreferencesData.getInstance(app).getBoolean("BOOLEAN_INIT"));
    }

    private List<String> armed() {
        List<String> actions = new ArrayList<>();
        // Each alarm's PendingIntent is unwrapped through its shadow to the intent it was created
        // with; the list keeps the shadow's order.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            actions.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private void cancelAll() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            am.cancel(a.operation);
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) {
            // Only exact string matches count, so an action such as 0102& would not add to the
            // count for 0102.
            n += s.equals(item) ? 1 : 0;
        }
        return n;
    }

    private static long at(int hour, int minute) {
        // Keeps today's date and sets only hour and minute, zeroing seconds and milliseconds, so
        // the result may already lie in the past on a given run.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
