/*
 * Inserts two alarm devices and one switch straight into the database, starts MainActivity, and
 * stores the PIR address as the saved AlarmInfo choice. A first Alarm_to_server screen with no
 * account row saves nothing when its button is pressed. A second screen with an account row lists
 * only the two alarm devices and shows the saved choice as checked. Toggling both rows and saving
 * then stores the smoke sensor alone.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.sqlite.LocalDatabaseHold;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choosing the alarm devices whose alarms go to the cloud (Alarm_to_server, AlarmDevAdapter). */
@RunWith(RobolectricTestRunner.class)
public class Alarm_to_serverTest {

    /**
     * IEEE addresses, as stored in the "data" field of AlarmInfo.
     */
    private static final String PIR = "00124b00000000a1";
    private static final String SMOKE = "00124b00000000b2";

    private ActivityController<MainActivity> main;
    private ActivityController<Alarm_to_server> screen;

    @After
    public void tearDown() {
        StartSupport.finish(screen);
        StartSupport.finish(main);
        AppTestSupport.reset();
    }

    @Test
    public void theCheckedAlarmDevicesAreSavedOnlyWhenSignedIn() throws Exception {
        LocalDatabaseHold db = LocalDatabaseHold.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // Shared insert whose parameters are name, ctrl_id, short address and IEEE address; room 1
        // and thin_id 1 are fixed.
        String insert = "insert into device(device_name,room_id,ctrl_id,device_adress,device_ie_adress,is_enable,thin_id)"
                + "values(?,1,?,?,?,1,1)";
        db.execSQL(insert, new Object[] { "人体感应", "0d", "a1a1", PIR });
        // A switch; the list count of 2 below shows it is left out of the alarm device list.
        db.execSQL(insert, new Object[] { "一路开关", "05", "c3c3", "00124b00000000c3" });
        db.execSQL(insert, new Object[] { "烟感", "0f", "b2b2", SMOKE });
        main = StartSupport.startMain(null);
        App app = (App) main.get().getApplication();
        // The preselected choice that the first screen must leave untouched.
        app.getDb().setConfiger("AlarmInfo", new JSONObject().put("data", PIR));

        // not signed in (a fresh database): nothing is saved
        screen = Robolectric.buildActivity(Alarm_to_server.class).setup();
        toggleBoth();
        screen.get().findViewById(R.id.btn_scene_learn).performClick();
        assertEquals(PIR, new JSONObject(app.getDb().getConfiger("AlarmInfo")).getString("data"));
        // Finished before a second screen is built, so only one is live when the button is
        // pressed.
        StartSupport.finish(screen);

        // An account row that holds only the account field is enough for the screen to save.
        app.getDb().setConfiger("account", new JSONObject().put("account", "13800000000"));
        screen = Robolectric.buildActivity(Alarm_to_server.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.lv_show);
        assertEquals("alarm devices only", 2, list.getAdapter().getCount());
        assertEquals("人体感应", ((TextView) list.getChildAt(0).findViewById(R.id.tv_scene_adaper)).getText().toString());
        assertTrue("saved choice shown", box(0).isChecked());
        assertFalse(box(1).isChecked());
        // Row 0 (PIR) goes from checked to unchecked and row 1 (smoke) from unchecked to checked,
        // so only SMOKE is saved.
        toggleBoth();
        screen.get().findViewById(R.id.btn_scene_learn).performClick();
        assertEquals(SMOKE, new JSONObject(app.getDb().getConfiger("AlarmInfo")).getString("data"));
    }

    private void toggleBoth() {
        box(0).performClick();
        box(1).performClick();
    }

    private CheckBox box(int row) {
        ListView list = (ListView) screen.get().findViewById(R.id.lv_show);
        // Lays out the rows so that getChildAt returns a view; without it, the ListView has no
        // children in a test.
        shadowOf(list).populateItems();
        return (CheckBox) list.getChildAt(row).findViewById(R.id.cb_scene);
    }
}
