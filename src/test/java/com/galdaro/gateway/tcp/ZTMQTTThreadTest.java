/*
 * Runs ZTMQTT_Thread against a local MQTT broker and the local cloud, with a Paho client acting as
 * a phone. The client subscribes to every topic under the account prefix and records each delivery
 * as "topic text". setUp starts the cloud and broker, writes the broker address and port into the
 * app settings, and stores a signed-in account, a login flag and one paired phone key before the
 * gateway thread is created. The test then checks three things: the gateway's own announcement, a
 * phone session answering on the phone's reply topics, and a LOGINOUT from another gateway forcing
 * this one offline. tearDown reaches the thread's static instance by reflection to stop it.
 */
package com.galdaro.gateway.tcp;

import static com.galdaro.smarthome.anypad.CloudTestSupport.ACCOUNT;
import static com.galdaro.smarthome.anypad.CloudTestSupport.PASSWORD;
import static com.galdaro.smarthome.anypad.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.CloudTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gateway's cloud MQTT link (ZTMQTT_Thread) against a local mosquitto and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZTMQTTThreadTest {

    /**
     * Every topic in this test starts with this account prefix; subscribing to it plus "#"
     * receives all of them.
     */
    private static final String T = "/" + ACCOUNT + "/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final CloudTestSupport hosts = new CloudTestSupport();
    /**
     * The MQTT callback adds entries from the client's thread while the test thread iterates them
     * in seen(), so a copy-on-write list is used.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private App app;
    private MqttClient phone;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        hosts.startCloud(tmp.newFolder("cloud"), null);
        hosts.pointAtCloud(app);
        // The broker is launched on this port, and the same port is written into the app settings
        // so the gateway connects to it.
        int port = CloudTestSupport.freePort();
        hosts.startServing(port, "mosquitto", "-p", String.valueOf(port));
        CloudTestSupport.setting(app, "MyMQTTIPfile", "127.0.0.1");
        CloudTestSupport.setting(app, "MyMQTTportfile", String.valueOf(port));
        CloudTestSupport.openDb(app);
        // signed in on this gateway, as Login_Auto_Backup leaves it
        app.getDb().setConfiger("account", new JSONObject().put("account", ACCOUNT).put("Phone_number", ACCOUNT)
                .put("password", EncryptUtil.aesEncrypt(PASSWORD, "YOUR_AES_KEY_16B")));
        // The gateway starts as allowed to log in; the test later asserts the flag stays true
        // after its own announcements.
        app.getSharedPreferences("canlogin", 0).edit().putBoolean("can_login", true).commit();
        // Registering this key is what lets the type 111 message published later on MC2S be
        // answered.
        app.getDb().register("phone-key", System.currentTimeMillis());

        // The phone subscribes before the gateway thread exists, so the gateway's first
        // announcement cannot be missed.
        phone = new MqttClient("tcp://127.0.0.1:" + port, "test-phone", new MemoryPersistence());
        phone.connect();
        phone.subscribe(T + "#", (topic, msg) -> seen.add(topic + " " + msg));
    }

    @After
    public void tearDown() throws Exception {
        if (phone.isConnected()) {
            phone.disconnect();
        }
        phone.close();
        // The static instance field is read by reflection; it is null when no thread was created.
        java.lang.reflect.Field f = ZTMQTT_Thread.class.getDeclaredField("instance");
        f.setAccessible(true);
        ZTMQTT_Thread gw = (ZTMQTT_Thread) f.get(null);
        // setStart(false) runs before finalize, so the thread is marked stopped before its MQTT
        // client is torn down.
        if (gw != null && gw.aZtmqtt != null) {
            gw.setStart(false);
            gw.aZtmqtt.finalize();
        }
        hosts.stopAll();
        AppTestSupport.reset();
    }

    /**
     * A prefix match, so the expected topic and leading text match however long the rest of the
     * payload is.
     */
    private boolean seen(String topicAndText) {
        for (String s : seen) {
            if (s.startsWith(topicAndText)) {
                return true;
            }
        }
        return false;
    }

    private void publish(String topic, String text) throws Exception {
        // QoS 1 without retain, so the broker keeps no copy for later subscribers.
        phone.publish(topic, text.getBytes("UTF-8"), 1, false);
    }

    @Test
    public void gatewayAnnouncesItselfServesAPhoneAndGoesOfflineForAnotherGateway() throws Exception {
        app.setmDeviceID("GW0001");
        new ZTMQTT_Thread(app.getmDeviceID(), app); // as HoldService starts it
        await("AOL of this gateway", 40000, () -> seen(T + "AOL ZT518@GW0001"));
        assertTrue("its own LOGINOUT announcements keep it online", ZTMQTT_Thread.can_login);

        publish(T + "MCL", "ZT518@PHONE1");
        await("reply to the phone", () -> seen(T + "MCL_Reply/PHONE1 ZT518@PHONE1"));
        // The session must exist before the MC2S message is sent, so that message has a session to
        // receive it.
        await("phone session", () -> ZTMQTT_Thread.map_of_client.containsKey("PHONE1"));
        publish(T + "MC2S/PHONE1", "{\"type\":111,\"id\":0,\"value\":\"phone-key\"}");
        await("answer on MS2C", () -> seen(T + "MS2C/PHONE1 [{\"ID\":0,\"type\":111"));

        publish(T + "LOGINOUT", "ZT518@GW0002");
        // the flag is cleared before the preference is written: wait for both
        await("forced offline", () -> !ZTMQTT_Thread.can_login
                && !app.getSharedPreferences("canlogin", 0).getBoolean("can_login", true));
        // Every shown dialog is scanned, not only the latest, so another dialog shown afterwards
        // cannot hide the notice.
        await("FORCE_OFFLINE notice naming the other gateway", () -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && "下线通知".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                        && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("GW0002")) {
                    return true;
                }
            }
            return false;
        });
    }
}
