/*
 * Runs the update flow and the UID registration against local servers that setUp starts and points
 * the app's check URL, HTTP IP and port settings at, with serveVersion writing the version record
 * that is served. The update tests follow the started version-check service through the popup, an
 * FTP download from a local pyftpdlib server and the install intent. The UID test reads the
 * requests the cloud host recorded, then triggers a recheck through MainActivity's handler.
 */
package com.galdaro.smarthome.anypad;

import static com.galdaro.smarthome.anypad.CloudTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.galdaro.gateway.CheckIsupdataServerce;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app update (version check, prompt, FTP download, install) and the P2P start, then the UID
 * check whose answer reaches MainActivity, each from MainActivity's start, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndUidTest {

    /**
     * Stored as natuid, and the cloud's recorded UID request must echo it back unchanged.
     */
    private static final String UID = "ABCDEFGHJKLMNPRSTUVW";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Owns the local servers; stopAll in tearDown ends them so none outlives its test.
     */
    private final CloudTestSupport hosts = new CloudTestSupport();
    private App app;
    private File versionFile;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        versionFile = tmp.newFile("version.json");
        int port = hosts.startCloud(tmp.newFolder("cloud"), versionFile);
        hosts.pointAtCloud(app);
        CloudTestSupport.setting(app, "MyNetCheckURLfile", "http://127.0.0.1:" + port + "/portal/check");
        CloudTestSupport.setting(app, "MyHttpIPfile", "127.0.0.1");
        CloudTestSupport.setting(app, "MyHttpPortfile", ":" + port);
    }

    @After
    public void tearDown() throws Exception {
        hosts.stopAll();
        AppTestSupport.reset();
    }

    /**
     * Rewrites the served version JSON; verCode goes out as a string, and verName and apkName feed
     * the later checks (the 9.9 prompt text and the downloaded file name).
     */
    private void serveVersion(int verCode) throws Exception {
        Files.write(versionFile.toPath(), new JSONObject().put("verCode", String.valueOf(verCode)).put("verName", "9.9")
                .put("value", "修复报警推送").put("apkName", "anypad-9.9.apk").put("iosuri", "").put("androiduri", "")
                .put("gatewayuri", "").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls until a started activity matches, draining Robolectric's started-activity queue each
     * pass: by component class name, or by MIME type for intents without a component, which is how
     * the install intent is found. The last match wins.
     */
    private static Intent next(String what, String className) throws Exception {
        Intent[] found = new Intent[1];
        await(what, () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null ? i.getComponent().getClassName().equals(className)
                        : className.equals(i.getType())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void newerVersionIsOfferedDownloadedOverFtpAndInstalled() throws Exception {
        serveVersion(2); // the app is versionCode 1
        File ftpRoot = tmp.newFolder("ftp");
        File apkDir = new File(ftpRoot, "Android_Thin/Android_Tablet/SLKJ");
        assertTrue(apkDir.mkdirs());
        // Arbitrary bytes, compared byte for byte with the downloaded file.
        byte[] apk = "PK\3\4 placeholder apk 9.9".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(apkDir, "anypad-9.9.apk").toPath(), apk);
        // The port is picked before the server starts because it must go both to pyftpdlib and to
        // the app's MyFTPportfile setting.
        int ftpPort = CloudTestSupport.freePort();
        hosts.startServing(ftpPort, CloudTestSupport.python(), "-m", "pyftpdlib", "-i", "127.0.0.1",
                "-p", String.valueOf(ftpPort), "-d", ftpRoot.getAbsolutePath(), "-u", "FTP_USER", "-P", "FTP_PASSWORD");
        CloudTestSupport.setting(app, "MyFTPIPfile", "127.0.0.1");
        CloudTestSupport.setting(app, "MyFTPportfile", String.valueOf(ftpPort));

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] check = new Intent[1];
        // Robolectric only records started services, so the test finds the check intent and builds
        // the service from it itself.
        await("version check started", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(CheckIsupdataServerce.class.getName())) {
                    check[0] = i;
                }
            }
            return check[0] != null;
        });
        Robolectric.buildService(CheckIsupdataServerce.class, check[0]).create().startCommand(0, 1);

        // The prompt is likewise only a started intent; building PopupActivity from it shows the
        // text checked below.
        Intent prompt = next("update prompt", PopupActivity.class.getName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, prompt).setup().get();
        assertTrue(((TextView) popup.findViewById(R.id.info)).getText().toString().contains("发现新版本：9.9"));
        // Starts the FTP download; next() then waits for the install intent that follows it.
        popup.findViewById(R.id.btn_update).performClick();

        Intent install = next("install intent", "application/vnd.android.package-archive");
        File downloaded = new File(Environment.getExternalStorageDirectory(), "anypad-9.9.apk");
        // The install intent must name the file in external storage called apkName.
        assertEquals(downloaded.getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertTrue("database backed up before the update",
                new File(Environment.getExternalStorageDirectory(), "ztwy/database/update").isFile());
    }

    @Test
    public void sameVersionIsNotOffered() throws Exception {
        serveVersion(1);
        // Built directly; with the served verCode equal to the app's, the service must stop itself
        // without sending the update broadcast.
        ServiceController<CheckIsupdataServerce> check = Robolectric.buildService(CheckIsupdataServerce.class);
        check.create().startCommand(0, 1);
        // Waiting for stopSelf first means the broadcast check below cannot pass merely because
        // the answer hasn't arrived yet.
        await("version answer", () -> shadowOf(check.get()).isStoppedBySelf());
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            assertTrue(i.getAction(), !"com.galdaro.smarthome.updataVersion".equals(i.getAction()));
        }
    }

    @Test
    public void uidCheckAfterP2PStartReachesMainActivity() throws Exception {
        // commit() writes synchronously, so MainActivity's startup already sees the UID, MAC and
        // provider.
        app.getSharedPreferences("netset", 0).edit().putString("natuid", UID)
                .putString("macAddr", "02:00:00:00:00:01").putString("provider", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("UID update answer", () -> ShadowToast.showedToast("UID更新成功"));
        // The first recorded uid request must carry the stored UID and MAC.
        JSONArray asked = hosts.records().getJSONArray("uid");
        assertEquals(UID, asked.getJSONObject(0).getString("uid"));
        assertEquals("02:00:00:00:00:01", asked.getJSONObject(0).getString("macAddr"));

        // the daily recheck (TimetaskRestartP2P) from another tablet's MAC: the UID is taken
        app.getSharedPreferences("netset", 0).edit().putString("macAddr", "02:00:00:00:00:02").commit();
        // Triggers the recheck by hand; with the MAC changed, the cloud's answer must show up as
        // the conflict toast.
        main.updatahandler.sendEmptyMessage(346);
        await("UID conflict", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检测到UID冲突"));
    }
}
