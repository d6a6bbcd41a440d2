/*
 * Tests how thin gateways are found and linked, through ThinGatewayHarness. A UDP discovery reply
 * for a new MAC adds one gateway row, one device row and one entry in the app's list. A repeated
 * reply or one with a broken check adds nothing. Over TCPServer, a peer with an unknown MAC is
 * closed, while a known MAC binds, goes online and gets heartbeat answers. setUp starts the
 * harness, and tearDown stops it and resets app state.
 */
package com.galdaro.gateway.thinCommunication;

import static com.galdaro.smarthome.anypad.ThinGatewayHarness.await;
import static com.galdaro.smarthome.anypad.ThinGatewayHarness.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.ThinGatewayHarness;
import com.galdaro.smarthome.anypad.ThinGatewayHarness.Peer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Thin gateways found on UDP 25620 and linked over TCPServer. */
@RunWith(RobolectricTestRunner.class)
public class ThinGatewayLinkTest {
	private static final String MAC = "a1b2c3d4e5f6";
	private final ThinGatewayHarness h = new ThinGatewayHarness();

	@Before
	public void setUp() {
		h.start();
	}

	@After
	public void tearDown() throws Exception {
		h.stop();
		AppTestSupport.reset();
	}

	private List<ThinGatewayBean> gateways() {
		return h.app.getDb().getListThinGateway(null, 0);
	}

	@Test
	public void discoveryReplyAddsNewThinGatewayOnce() throws Exception {
		// discover returns the id of the row the reply created.
		int id = h.discover(MAC);
		assertEquals(1, gateways().size());
		ThinGatewayBean gw = gateways().get(0);
		assertEquals(id, gw.getThin_id());
		assertEquals("瘦网关-WiFi", gw.getThin_name());
		assertEquals(27, gw.getThin_type());
		assertEquals("127.0.0.1", gw.getIp_addr());
		assertEquals(0, gw.getStatus());
		List<DeviceBean> rows = new ArrayList<DeviceBean>();
		for (DeviceBean d : h.dbDevices()) {
			if (d.getThinId() == id) {
				rows.add(d);
			}
		}
		// Exactly one device row belongs to the new gateway id, the gateway's own entry.
		assertEquals(1, rows.size());
		assertEquals("瘦网关", rows.get(0).getDeviceName());
		assertEquals("7f", rows.get(0).getDevice_com());
		assertEquals(1, h.app.getList_thin_gateway().size());

		// the same reply again, and a reply with a broken check; then a Lan gateway's reply, which
		// the tablet handles after them
		ThinGatewayHarness.sendUdp(frame("1b81" + MAC));
		String bad = frame("1b81" + "0a0b0c0d0e0f");
		// Overwrites the final three bytes of a valid frame, so the frame keeps its shape but its
		// check no longer matches.
		ThinGatewayHarness.sendUdp(bad.substring(0, bad.length() - 6) + "000023");
		int lan = h.discover("1c81", "0c0c0c0c0c0c");

		// The frame with the broken check was rejected, so no row exists for its MAC.
		assertEquals(-1, h.app.getDb().getThinGatewayWithMac("0a0b0c0d0e0f"));
		// Two gateways in total, because the repeated reply added nothing and only the Lan reply
		// added a row.
		assertEquals(2, gateways().size());
		assertEquals("瘦网关-Lan", h.app.getDb().getThinGatewayByid(lan).getThin_name());
		assertEquals(2, h.app.getList_thin_gateway().size());
	}

	@Test
	public void thinGatewayBindsByMacGoesOnlineAndGetsHeartbeatAnswers() throws Exception {
		// A peer that sends an unknown MAC must be closed by the tablet before the real gateway
		// connects.
		final Peer stranger = h.connect();
		stranger.send(frame("1b02" + "0a0b0c0d0e0f"));
		await("unknown MAC dropped", new Callable<Boolean>() {
			public Boolean call() {
				return stranger.isClosedByTablet();
			}
		});

		Peer gw = h.online(MAC);
		// The status is 1 once bound, where discovery alone left it at 0.
		assertEquals(1, h.app.getList_thin_gateway().get(0).getStatus());
		assertNotNull(OutputThreadMap.getInstance().getById(gw.id));

		gw.send(frame("1b09"));
		// take returns the first frame starting with this prefix, here the heartbeat answer.
		assertEquals(frame("1b89"), gw.take("b050041b89"));
	}
}
