/*
 * Tests the tablet's LAN phone protocol end to end. A phone pairs by sending a type 111 message
 * with its key, and the tablet answers "0" for keys it already knows or that were approved in its
 * dialog. A paired phone's commands then become frames on the device's thin-gateway socket, and
 * the resulting state comes back to the phone as type 25 messages. Each test gets a fresh
 * PhoneRig, and tearDown stops it and resets app state so ports 13106 and 13109 are free again.
 * The last test drives OutputThread directly over a loopback socket pair.
 */
package com.galdaro.gateway.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.AppTestSupport;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Phones on the LAN: pairing on TCP 13106 with the tablet's approval dialog, and
 * commands passed on to the device's thin gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPhoneTest {
	/**
	 * ADR is inserted into the expected frames exactly as written, so it must match the address
	 * given to addSwitch.
	 */
	private static final String MAC = "02a1b2c3d4e5";
	private static final String ADR = "1a2b";
	private PhoneRig rig;

	@Before
	public void setUp() {
		rig = new PhoneRig();
	}

	@After
	public void tearDown() throws Exception {
		rig.stop();
		AppTestSupport.reset();
	}

	/**
	 * optInt yields 0 when "type" is missing, so messages without a type never count as pairing
	 * answers.
	 */
	private static boolean pairing(JSONObject m, String value) {
		return m.optInt("type") == 111 && value.equals(m.optString("value"));
	}

	@Test
	public void unknownKeyIsAskedAndAllowedKeyIsStoredAndAnswered0() throws Exception {
		PhoneRig.Phone phone = rig.phone();
		phone.send(0, 111, "phone-A");

		AlertDialog dialog = rig.awaitPairingDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("phone-A"));
		// The key is not stored yet: storing waits on the tablet's approval.
		assertFalse(rig.app.getDb().isRegister("phone-A"));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 允许
		// Runs the main-looper work the click queued before the test waits on the socket for the
		// answer.
		PhoneRig.idleMain();

		phone.await(m -> pairing(m, "0"));
		assertTrue(rig.app.getDb().isRegister("phone-A"));
	}

	@Test
	public void knownKeyIsAnswered0WithoutAsking() throws Exception {
		rig.app.getDb().register("phone-B", System.currentTimeMillis());
		// Keeps the dialog that was latest before the exchange; the identity check below then
		// proves no new dialog was shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		PhoneRig.Phone phone = rig.phone();
		phone.send(0, 111, "phone-B");

		phone.await(m -> pairing(m, "0"));
		// The main looper is idled first, so a dialog posted by the pairing would be shown before
		// the comparison.
		PhoneRig.idleMain();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
	}

	@Test
	public void deniedKeyIsDroppedAndNotStored() throws Exception {
		PhoneRig.Phone phone = rig.phone();
		phone.send(0, 111, "phone-C");

		rig.awaitPairingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 不允许
		PhoneRig.idleMain();

		// jujue() answers "1" and closes the socket at once, so the "1" may not get out
		assertTrue(phone.awaitClosed());
		assertFalse(rig.app.getDb().isRegister("phone-C"));
	}

	@Test
	public void switchCommandFromPairedPhoneGoesToItsThinGatewayAndStateToPhone() throws Exception {
		PhoneRig.Gateway gw = rig.gateway(MAC);
		DeviceBean dev = rig.addSwitch(gw.thinId, ADR);
		rig.app.getDb().register("phone-D", System.currentTimeMillis());
		PhoneRig.Phone phone = rig.phone();
		phone.send(dev.getDevice_id(), 1, "0"); // not paired yet: ignored
		PhoneRig.sleep(300); // InputThread takes one JSON object a read: keep the two apart
		phone.send(0, 111, "phone-D");
		phone.await(m -> pairing(m, "0"));

		phone.send(dev.getDevice_id(), 1, "1");

		// com 05, 01 = on, channel 01, short address, then 0200 (CtrlZigbeeDaoImpl.openDev)
		String on = CRC16M.getBufHexStr("b05009" + "05" + "01" + "01" + ADR + "0200");
		// Frames the tablet sends on its own, matched by these two prefixes, are skipped, so the
		// first other frame must be the switch command.
		String first = gw.await(f -> !f.startsWith("b0500a1b89") && !f.startsWith("b050041b89"));
		assertEquals(on, first);
		JSONObject state = phone.await(m -> m.optInt("type") == 25);
		assertEquals(dev.getDevice_id(), state.getInt("ID"));
		assertEquals("1", state.getString("value"));
	}

	@Test
	public void stateQueryAnswersTheStateTheGatewayReported() throws Exception {
		PhoneRig.Gateway gw = rig.gateway(MAC);
		DeviceBean dev = rig.addSwitch(gw.thinId, ADR);
		PhoneRig.Phone phone = rig.pairedPhone("phone-E");

		// the switch reports channel 1 on; every phone is told
		gw.write(CRC16M.getBufHexStr("b05009" + "05" + "85" + "01" + ADR + "0200"));
		// Waiting for this report ensures the tablet has stored the state before the type 101
		// query below asks for it.
		phone.await(m -> m.optInt("type") == 25 && m.optInt("ID") == dev.getDevice_id());

		phone.send(dev.getDevice_id(), 101, "0");

		JSONObject state = phone.await(m -> m.optInt("type") == 25);
		assertEquals(dev.getDevice_id(), state.getInt("ID"));
		assertEquals("1", state.getString("value"));
		// and the device is asked for its state again
		String query = CRC16M.getBufHexStr("b0500b" + "81" + "00" + "0affff" + ADR + "0200");
		gw.await(f -> f.equals(query));
	}

	@Test
	public void twoCommandsInOneWriteBothReachTheThinGateway() throws Exception {
		PhoneRig.Gateway gw = rig.gateway(MAC);
		DeviceBean hall = rig.addSwitch(gw.thinId, ADR);
		DeviceBean porch = rig.addSwitch(gw.thinId, "3c4d");
		PhoneRig.Phone phone = rig.pairedPhone("phone-F");

		// both lights on, written at once: the tablet reads the two objects together
		phone.sendRaw("{\"id\":" + hall.getDevice_id() + ",\"type\":1,\"value\":\"1\"}"
				+ "{\"id\":" + porch.getDevice_id() + ",\"type\":1,\"value\":\"1\"}");

		// remove() is true only for an expected frame not seen yet, and the predicate passes only
		// once the set is empty, in either order. For example, the hall frame leaves one entry and
		// fails, then the porch frame empties the set and passes.
		Set<String> on = new HashSet<String>(Arrays.asList(
				CRC16M.getBufHexStr("b05009" + "05" + "01" + "01" + ADR + "0200"),
				CRC16M.getBufHexStr("b05009" + "05" + "01" + "01" + "3c4d" + "0200")));
		gw.await(f -> on.remove(f) && on.isEmpty());
	}

	@Test
	public void twoMessagesSetBeforeTheSenderRunsAreBothSent() throws Exception {
		// The backlog is 1 on loopback. OutputThread writes on the client end, named tablet, and
		// the test reads from the accepted end, named phone.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket tablet = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket phone = server.accept()) {
			OutputThreadMap map = OutputThreadMap.getInstance();
			OutputThread out = new OutputThread(tablet, map, rig.app);
			// The sender must be registered in the map before it starts, since once out of the map
			// it stops.
			map.add(StringUtil.getTimeNow(), out, null);
			// Both messages are queued before start(), so this checks that neither is overwritten.
			// Exactly six bytes are read, the length of "[1][2]".
			out.setMessage("[1]");
			out.setMessage("[2]");
			out.start();
			// With the timeout, a missing message fails the read instead of hanging the test.
			phone.setSoTimeout(5000);
			byte[] got = new byte[6];
			new DataInputStream(phone.getInputStream()).readFully(got);
			assertEquals("[1][2]", new String(got, StandardCharsets.UTF_8));
			map.remove(out);
			out.setMessage(null); // no longer in the map: the sender stops
		}
	}
}
