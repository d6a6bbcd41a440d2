/*
 * Drives frames from a simulated thin gateway (ThinGatewayHarness) through the app and checks the
 * database rows, in-app device values, control frames, alarm dialogs and logs that result. Each
 * test starts the harness, brings one gateway peer online and calls join. join sends the join
 * frame, expects two reply frames in order and polls until the expected number of rows exists.
 * tearDown stops the harness and resets the app, so every test starts from a fresh state.
 */
package com.galdaro.gateway;

import static com.galdaro.smarthome.anypad.ThinGatewayHarness.await;
import static com.galdaro.smarthome.anypad.ThinGatewayHarness.frame;
import static com.galdaro.smarthome.anypad.ThinGatewayHarness.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.LogInfoBean;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.ThinGatewayHarness;
import com.galdaro.smarthome.anypad.ThinGatewayHarness.Peer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Frames from a thin gateway through HandlerDev, DeviceState and CtrlZigbeeService. */
@RunWith(RobolectricTestRunner.class)
public class HandlerDevTest {
	/**
	 * Gateway MAC, device IEEE and short address, reused both in the frames the tests send and in
	 * the frames they expect back.
	 */
	private static final String MAC = "a1b2c3d4e5f6";
	private static final String IEEE = "00124b0001020304";
	private static final String SH = "1a2b";
	private final ThinGatewayHarness h = new ThinGatewayHarness();

	@After
	public void tearDown() throws Exception {
		h.stop();
		AppTestSupport.reset();
	}

	/** The device joins through the gateway; its rows reach the database after the info query. */
	private List<DeviceBean> join(Peer gw, String type, final String ieee, String sh, final int rows) throws Exception {
		// The join frame is built from the device type, the IEEE and the short address. frame adds
		// the framing around it.
		gw.send(frame("81" + type + "00" + ieee + sh + "0200"));
		// Both replies must arrive in this order. Comparing whole framed strings means any change
		// to the reply layout fails here.
		assertEquals(frame("8c000001" + sh + "0200"), gw.take("b0500a8c00"));
		assertEquals(frame("81007f" + sh + sh + "0200"), gw.take("b0500b81007f"));
		// Rows are written asynchronously, so the test polls with await instead of reading once.
		await(rows + " rows of " + ieee, new Callable<Boolean>() {
			public Boolean call() {
				return h.dbDevices(ieee).size() == rows;
			}
		});
		return h.dbDevices(ieee);
	}

	/**
	 * Searches the app's in-memory device list rather than the database, matching on IEEE and
	 * channel number. It fails with an AssertionError naming both if no device matches.
	 */
	private DeviceBean inApp(String ieee, String num) {
		for (DeviceBean d : h.app.getListDevs()) {
			if (ieee.equals(d.getDeviceIEAdress()) && num.equals(d.getDeviceNum())) {
				return d;
			}
		}
		throw new AssertionError("no device " + ieee + "/" + num);
	}

	@Test
	public void joinFrameAddsOneRowPerChannelNamedByType() throws Exception {
		// a one-channel light from an earlier run holds the name 灯光1
		h.start(Arrays.asList(row("灯光1", "05", "01", "0101", "00124b00aaaaaaaa", 1)));
		Peer gw = h.online(MAC);

		List<DeviceBean> rows = join(gw, "07", IEEE, SH, 3);
		for (int i = 0; i < 3; i++) {
			DeviceBean d = rows.get(i);
			// Names continue after the seeded 灯光1: i=0 gives 灯光2 on channel "01", and i=2 gives
			// 灯光4 on channel "03".
			assertEquals("灯光" + (i + 2), d.getDeviceName());
			assertEquals("0" + (i + 1), d.getDeviceNum());
			assertEquals("07", d.getDevice_com());
			assertEquals(SH, d.getDeviceAdress());
			assertEquals(gw.id, d.getThinId());
			assertEquals(1, d.getRoom_id());
		}
		// a wind/rain sensor gets its own type name
		List<DeviceBean> wind = join(gw, "15", "00124b0005050505", "5e5e", 1);
		// The name counter is kept per type, so the first wind/rain sensor is numbered 1 even
		// though lights already exist.
		assertEquals("风雨传感1", wind.get(0).getDeviceName());

		// the same light joining again under a new short address keeps its rows
		gw.send(frame("81" + "07" + "00" + IEEE + "3c3c" + "0200"));
		await("short address updated", new Callable<Boolean>() {
			public Boolean call() {
				return h.dbDevices(IEEE).get(0).getDeviceAdress().equals("3c3c");
			}
		});
		// Rejoining changes the short address but adds no rows, so the count stays at the three
		// from the first join.
		assertEquals(3, h.dbDevices(IEEE).size());
	}

	@Test
	public void ctrlDevSendsFramedOnOffAndStateReportSetsValue() throws Exception {
		h.start();
		Peer gw = h.online(MAC);
		join(gw, "07", IEEE, SH, 3);
		final DeviceBean second = inApp(IEEE, "02");

		h.app.getCtrlZigBee().ctrlDev(second, 1);
		// The expected control frame carries the channel number 02 and the device's short address.
		assertEquals(frame("070102" + SH + "0200"), gw.take("b0500907"));
		// the switch reports channel 2 on
		gw.send(frame("078502" + SH + "0200"));
		await("channel 2 on", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(second.getValue());
			}
		});
		// A report for channel 2 leaves the other channels of the same switch at "0".
		assertEquals("0", inApp(IEEE, "01").getValue());
		assertEquals("0", inApp(IEEE, "03").getValue());

		h.app.getCtrlZigBee().ctrlDev(second, 0);
		assertEquals(frame("070202" + SH + "0200"), gw.take("b0500907"));
		gw.send(frame("078504" + SH + "0200"));
		await("channel 2 off, 3 on", new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(second.getValue()) && "1".equals(inApp(IEEE, "03").getValue());
			}
		});
	}

	@Test
	public void smokeAlarmIsAckedShownAndLoggedOnce() throws Exception {
		h.start();
		Peer gw = h.online(MAC);
		// The device id is kept so the log entry can be matched to this detector.
		final int id = join(gw, "0f", IEEE, SH, 1).get(0).getDevice_id();

		gw.send(frame("0f02" + "0000" + "05" + SH + IEEE + "0001" + SH + "0200"));
		// The gateway must receive an acknowledgement frame before the log check starts.
		assertEquals(frame("0f02" + SH + "0200"), gw.take("b050080f02"));
		await("alarm logged", new Callable<Boolean>() {
			public Boolean call() {
				return h.app.getDb().getLogs().size() == 1;
			}
		});
		LogInfoBean log = h.app.getDb().getLogs().get(0);
		assertEquals(id, log.getDevice_id());
		assertTrue(log.getLog(), log.getLog().contains("烟雾探测1检测到发生火灾"));
		// The latest dialog is kept so that a raised alarm can be detected by a different dialog
		// object appearing.
		final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first.isShowing());

		// until the password confirms it the alarm is raised again every 3 s, but logged once
		await("alarm raised again", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != first;
			}
		});
		// The alarm was raised again, but the log still has one entry.
		assertEquals(1, h.app.getDb().getLogs().size());
	}

	@Test
	public void doorSensorOpenReportIsLoggedWhenArmed() throws Exception {
		h.start();
		Peer gw = h.online(MAC);
		final int id = join(gw, "98", IEEE, SH, 1).get(0).getDevice_id();
		h.app.setSafeState(1); // armed: a door sensor alarms only then

		// the door sensor (type 0x98) reports open: command 03, its IEEE and short address
		gw.send(frame("9803" + "00" + IEEE + SH + "0200"));
		await("door alarm logged", new Callable<Boolean>() {
			public Boolean call() {
				return h.app.getDb().getLogs().size() == 1;
			}
		});
		LogInfoBean log = h.app.getDb().getLogs().get(0);
		assertEquals(id, log.getDevice_id());
		assertTrue(log.getLog(), log.getLog().contains("门磁传感器1检测到门磁被打开"));
	}
}
