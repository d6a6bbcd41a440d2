package com.galdaro.smarthome.anypad;

import static com.galdaro.smarthome.anypad.ThinGatewayHarness.await;
import static com.galdaro.smarthome.anypad.ThinGatewayHarness.frame;
import static com.galdaro.smarthome.anypad.ThinGatewayHarness.row;
import static org.junit.Assert.assertEquals;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.smarthome.anypad.ThinGatewayHarness.Peer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A central AC unit's replies reach its ACDevice through HandlerDev and DeviceGroup. */
@RunWith(RobolectricTestRunner.class)
public class ACDeviceTest {
	private final ThinGatewayHarness h = new ThinGatewayHarness();

	@After
	public void tearDown() throws Exception {
		h.stop();
		AppTestSupport.reset();
	}

	@Test
	public void roomTemperatureReplyIsParsed() throws Exception {
		// the unit's row from an earlier run (its thin gateway 99 is not connected, so its polls go
		// nowhere)
		h.start(Arrays.asList(row("中央空调1", "2d", "01", "3c4d", "00124b0002d2d2d2", 99)));
		final Device ac = DeviceGroup.getSingle(h.app).getDeviceByType(DevTypeEnum.AirConditioner).get(0);
		assertEquals("24", ac.getState("RoomTemp"));
		Peer gw = h.online("a1b2c3d4e5f6");

		gw.send(frame("2d8700" + "1a" + "3c4d" + "0200"));
		await("room temperature 26", new Callable<Boolean>() {
			public Boolean call() {
				return "26".equals(ac.getState("RoomTemp"));
			}
		});
	}
}
