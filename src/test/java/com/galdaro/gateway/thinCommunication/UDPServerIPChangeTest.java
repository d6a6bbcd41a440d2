/*
 * Checks that the UDP server answers a query carrying this gateway's ANDROID_ID and ignores a
 * query carrying any other ID. setUp seeds the ANDROID_ID and an account row whose password is
 * AES-encrypted, then binds a loopback "phone" socket with a one-second receive timeout. ask()
 * encrypts an {"AID": id} query, sends it to port 14392 and resends until a reply arrives or its
 * deadline passes. It returns the decrypted reply JSON, or null if nothing came back. tearDown
 * reaches the server's private socket by reflection to close it.
 */
package com.galdaro.gateway.thinCommunication;

import static com.galdaro.smarthome.anypad.CloudTestSupport.ACCOUNT;
import static com.galdaro.smarthome.anypad.CloudTestSupport.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.CloudTestSupport;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone on the LAN asks for this gateway by its ANDROID_ID on UDP 14392 (UDPServer_IP_Change). */
@RunWith(RobolectricTestRunner.class)
public class UDPServerIPChangeTest {

    private final CloudTestSupport hosts = new CloudTestSupport();
    private App app;
    /**
     * Set only inside the test, so tearDown closes its socket only when construction was reached.
     */
    private UDPServer_IP_Change server;
    private DatagramSocket phone;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        CloudTestSupport.openDb(app);
        // The ID the query must match; the test asks for exactly this value and expects it echoed
        // in the reply's AID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The test expects the reply's AC field to be "ACCOUNT@PASSWORD@" with the plain password,
        // so the server has to recover it from this encrypted value.
        app.getDb().setConfiger("account", new JSONObject().put("account", ACCOUNT).put("Phone_number", ACCOUNT)
                .put("password", EncryptUtil.aesEncrypt(PASSWORD, "YOUR_AES_KEY_16B")));
        // the gateway answers to port 23124 of the asker
        phone = new DatagramSocket(new InetSocketAddress("127.0.0.1", 23124));
        // Without this timeout, receive() would block for good, and ask() could neither resend nor
        // give up.
        phone.setSoTimeout(1000);
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        hosts.stopAll();
        if (server != null) {
            // The socket is a private field, so it is closed through reflection once the test
            // ends.
            Field f = UDPServer_IP_Change.class.getDeclaredField("mSocket");
            f.setAccessible(true);
            ((DatagramSocket) f.get(server)).close();
        }
        AppTestSupport.reset();
    }

    private JSONObject ask(String androidId, long ms) throws Exception {
        // The query and the reply use the same second key; the encrypted text is sent as UTF-8
        // bytes.
        byte[] query = EncryptUtil.aesEncrypt(new JSONObject().put("AID", androidId).toString(), "PLACEHOLDER_KEY2")
                .getBytes(StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + ms;
        // Each pass sends once and then waits up to one second. With ms = 10000 that allows about
        // ten tries; with 1500, one or two.
        while (System.currentTimeMillis() < end) { // the server binds its port on its own thread
            phone.send(new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.1"), 14392));
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                phone.receive(p);
                return new JSONObject(EncryptUtil.aesDecrypt(
                        new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), "PLACEHOLDER_KEY2"));
            } catch (SocketTimeoutException e) {
                // ask again
            }
        }
        // Reached only when the deadline passes with no reply.
        return null;
    }

    @Test
    public void answersAQueryForItsOwnIdOnly() throws Exception {
        server = new UDPServer_IP_Change(app); // as HoldService starts it
        JSONObject answer = ask("a1b2c3d4e5f60718", 10000);
        if (answer == null) {
            fail("no answer to a query for this gateway");
        }
        assertEquals("a1b2c3d4e5f60718", answer.getString("AID"));
        assertEquals(ACCOUNT + "@" + PASSWORD + "@", answer.getString("AC"));
        // The 1500 ms window allows one or two unanswered sends; a null result shows the server
        // stayed silent for a foreign ID.
        assertEquals(null, ask("someone-else", 1500));
    }
}
