/*
 * Runs a fake cloud in a temporary folder, points the app at it, and opens the database. The test
 * inserts two one-key alarm devices, signs in, and ticks one of them in Alarm_to_server, which
 * saves its IEEE address to AlarmInfo. After MainActivity is built, it feeds one alarm frame per
 * device into HandlerDev. It then waits until the cloud records a push for both devices and a
 * forward for the chosen one only. tearDown stops the hosts, empties the static frame queues, and
 * resets the singletons.
 */
package com.galdaro.smarthome.anypad;

import static com.galdaro.smarthome.anypad.CloudTestSupport.ACCOUNT;
import static com.galdaro.smarthome.anypad.CloudTestSupport.PASSWORD;
import static com.galdaro.smarthome.anypad.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.DeviceState;
import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.crc.CRC16M;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A one-key alarm frame from a thin gateway is pushed to the phones (HoldService.pushSafeInfo)
 * and, for a device chosen in Alarm_to_server, forwarded to the cloud (Send_Alarm_to_server).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmForwardTest {

    /**
     * Device names double as the text searched for in the cloud's records.
     */
    private static final String CHOSEN = "大门一键报警";
    private static final String OTHER = "卧室一键报警";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final CloudTestSupport hosts = new CloudTestSupport();
    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        hosts.startCloud(tmp.newFolder("cloud"), null);
        hosts.pointAtCloud(app);
        CloudTestSupport.openDb(app);
    }

    @After
    public void tearDown() throws Exception {
        hosts.stopAll();
        // These queues are static and outlive this test's App; a frame left in them would reach
        // the next test.
        HandlerDev.queue.clear();
        DeviceState.queue_fifo.clear();
        AppTestSupport.reset();
    }

    private void addAlarmButton(String name, String shortAddress, String ieee) {
        // ctrl_id '0e' is the type that sosFrame puts in its payload; thin_id 1 is the number
        // later passed to createJsonMsg.
        app.getDb().execSql("insert into device(device_name,room_id,ctrl_id,device_adress,device_ie_adress,device_num,"
                + "is_enable,dev_private,thin_id)values(?,1,'0e',?,?,'01',1,0,1)", new Object[] {name, shortAddress, ieee});
    }

    /** One-key alarm (type 0e, cmd 03) as a thin gateway sends it. */
    private static String sosFrame(String frameId, String shortAddress, String ieee) throws Exception {
        // Worked length: with frameId "02", a 4-digit short address and a 16-digit IEEE address,
        // the payload is 8+2+4+16+4+4+4 = 42 hex characters, or 21 bytes.
        String payload = "0e030000" + frameId + shortAddress + ieee + "0001" + shortAddress + "0200";
        // The header is b050 plus a length byte equal to payload bytes + 2; for 21 bytes that is
        // 23, written "17". The result is lower-cased.
        return CRC16M.getBufHexStr(String.format("b050%02x", payload.length() / 2 + 2) + payload).toLowerCase();
    }

    private boolean recorded(String kind, String key, String text) throws Exception {
        // records() holds one array per kind; a record matches when the named field contains the
        // text.
        JSONArray list = hosts.records().getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmIsPushedAndOnlyAChosenDeviceIsForwarded() throws Exception {
        addAlarmButton(CHOSEN, "1a01", "00124b0000000a01");
        addAlarmButton(OTHER, "1b02", "00124b0000000b02");
        // the account row as Login_Auto_Backup writes it, then the sign-in that adds the profile
        app.getDb().setConfiger("account", new JSONObject().put("account", ACCOUNT).put("Phone_number", ACCOUNT)
                .put("password", EncryptUtil.aesEncrypt(PASSWORD, "YOUR_AES_KEY_16B")));
        // The sign-in must succeed before the choice screen opens.
        assertTrue(new HttpWebService(app).login(ACCOUNT, PASSWORD));

        Alarm_to_server choice = Robolectric.buildActivity(Alarm_to_server.class).setup().get();
        ListView lv = choice.findViewById(R.id.lv_show);
        // populateItems lays out the list rows, so getChildAt can return them for the name check
        // and the click.
        shadowOf(lv).populateItems();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (CHOSEN.equals(((TextView) lv.getChildAt(i).findViewById(R.id.tv_scene_adaper)).getText().toString())) {
                lv.getChildAt(i).findViewById(R.id.cb_scene).performClick();
            }
        }
        choice.findViewById(R.id.btn_scene_learn).performClick();
        // The saved choice is the chosen device's IEEE address under "data".
        assertEquals("00124b0000000a01", new JSONObject(app.getDb().getConfiger("AlarmInfo")).getString("data"));

        // MainActivity is built before any frame is fed to HandlerDev.
        Robolectric.buildActivity(MainActivity.class).setup();
        app.getHandlerDev().putMsg(app.getHandlerDev().createJsonMsg(1, sosFrame("01", "1b02", "00124b0000000b02")));
        // The other device's frame goes first, and its push is awaited, so the count of one
        // forward below also covers this frame.
        await("push of the other device's alarm", () -> recorded("pushes", "alert", OTHER));
        app.getHandlerDev().putMsg(app.getHandlerDev().createJsonMsg(1, sosFrame("02", "1a01", "00124b0000000a01")));
        await("forward of the chosen device's alarm", () -> recorded("alarms", "info", CHOSEN));
        await("push of the chosen device's alarm", () -> recorded("pushes", "alert", CHOSEN));

        JSONArray alarms = hosts.records().getJSONArray("alarms");
        // Only the chosen device's alarm was forwarded.
        assertEquals(1, alarms.length());
        JSONObject alarm = alarms.getJSONObject(0);
        // The test expects "2" for the forwarded frame, whose frame id is 02.
        assertEquals("2", alarm.getString("index"));
        // The info text is the assertion message, so a failure shows what was actually forwarded.
        assertTrue(alarm.getString("info"), alarm.getString("info").startsWith("101,Test User," + ACCOUNT + ","));
    }
}
