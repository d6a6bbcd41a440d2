package com.galdaro.smarthome.anypad;

import static com.galdaro.smarthome.anypad.CloudTestSupport.ACCOUNT;
import static com.galdaro.smarthome.anypad.CloudTestSupport.PASSWORD;
import static com.galdaro.smarthome.anypad.CloudTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galdaro.gateway.bean.AutoBackupListBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowToast;

/** Cloud account sign-in (Login_Auto_Backup) and backups (AutoBackup) against stubs/cloud_server.py. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final CloudTestSupport hosts = new CloudTestSupport();
    private App app;
    private File cloudData;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        cloudData = tmp.newFolder("cloud");
        hosts.startCloud(cloudData, null);
        hosts.pointAtCloud(app);
        // The screens are built directly without MainActivity, so the database and the device and
        // room lists must be opened here first.
        CloudTestSupport.openDb(app);
        CloudTestSupport.setting(app, "Mythemefile", "blue"); // as MainActivity leaves it on first start
    }

    @After
    public void tearDown() throws Exception {
        hosts.stopAll();
        AppTestSupport.reset();
    }

    /**
     * Returns as soon as the button is clicked; the sign-in finishes asynchronously, so callers
     * poll with await.
     */
    private Login_Auto_Backup login(String password) {
        Login_Auto_Backup login = Robolectric.buildActivity(Login_Auto_Backup.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user_name)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signInThenBackupIsUploadedListedDownloadedAndRestored() throws Exception {
        Login_Auto_Backup login = login(PASSWORD);
        // A one-element array lets the lambda store the started Intent, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        await("AutoBackup after sign-in", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(AutoBackup.class.getName(), next[0].getComponent().getClassName());
        assertTrue(app.getSharedPreferences("canlogin", 0).getBoolean("can_login", false));
        // the sign-in keeps the account's profile, which DeviceState reads for alarms
        assertEquals("101", new JSONObject(app.getDb().getConfiger("account")).getString("Precise_room"));

        // opening the screen again replaces the weekly and monthly check of the first opening
        Robolectric.buildActivity(AutoBackup.class, next[0]).setup();
        // Holds the Timer left by the first opening before the next opening replaces the field.
        java.util.Timer first = (java.util.Timer) Rig.field(AutoBackup.class, "timer");
        AutoBackup backup = Robolectric.buildActivity(AutoBackup.class, next[0]).setup().get();
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so this
        // proves the second opening cancelled the first one's weekly and monthly check.
        assertThrows(IllegalStateException.class, () -> first.schedule(new java.util.TimerTask() {
            public void run() {
            }
        }, 60000)); // cancelled
        ListView list = backup.findViewById(R.id.lv_old_dev);
        backup.findViewById(R.id.button_sure).performClick();
        int[] row = {-1};
        await("user backup listed", () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                String n = ((AutoBackupListBean) list.getAdapter().getItem(i)).getNumber();
                if (n != null && n.endsWith("(用户备份)")) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        String id = ((AutoBackupListBean) list.getAdapter().getItem(row[0])).getNumber().substring(0, 20);
        byte[] uploaded = Files.readAllBytes(new File(cloudData, "backups/" + ACCOUNT + "/" + id).toPath());
        File db = app.getDatabasePath("ztwy");
        assertArrayEquals(uploaded, Files.readAllBytes(db.toPath()));

        app.getDb().setConfiger("AlarmInfo", new JSONObject().put("data", "changed after the backup"));
        // Proves the database file really changed, so equality later can only come from the
        // restore.
        assertFalse(Arrays.equals(uploaded, Files.readAllBytes(db.toPath())));
        shadowOf(list).performItemClick(row[0]);
        backup.findViewById(R.id.button_renew_backup).performClick();
        // The main looper stays still from here: the restore's follow-up reloads and then ends the
        // process (its restart alarm brings the app back), which must not run inside the test JVM.
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s, without idling the main looper, until the file matches
        // the upload again and message 2 is queued on handler_renew.
        while (!(Arrays.equals(uploaded, Files.readAllBytes(db.toPath())) && backup.handler_renew.hasMessages(2))) {
            assertTrue("restore of the downloaded backup", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Drops the queued follow-up so it never runs once the test ends.
        backup.handler_renew.removeMessages(2);
    }

    @Test
    public void wrongPasswordIsRefusedAndOpensNoBackups() throws Exception {
        Login_Auto_Backup login = login("wrong-password");
        EditText password = login.findViewById(R.id.et_password);
        await("refusal", () -> ShadowToast.showedToast("登陆失败,请检查账号密码是否正确"));
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("canlogin", 0).getBoolean("can_login", false));
        assertFalse(hosts.records().getJSONArray("logins").getJSONObject(0).getBoolean("ok"));
    }
}
