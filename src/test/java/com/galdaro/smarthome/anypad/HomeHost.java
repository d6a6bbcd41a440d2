package com.galdaro.smarthome.anypad;

import static org.junit.Assert.fail;

import android.view.View;

import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.tcp.AcceptThread;
import com.galdaro.gateway.tcp.TimetaskRestartP2P;
import com.galdaro.gateway.thinCommunication.InputThread;
import com.galdaro.gateway.thinCommunication.OutputThread;
import com.galdaro.gateway.thinCommunication.OutputThreadMap;
import com.galdaro.gateway.thinCommunication.TCPServer;
import com.galdaro.gateway.util.ScreenTimer;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.GatewayDbServiceImpl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home tab as the user reaches it: devices stored as a join stores them, MainActivity started,
 * the app's thin-gateway TCPServer on 13109 and a local socket playing the thin gateway, bound by
 * MAC. Frames are hex text "b050 LL payload 0200 CRC 23".
 */
final class HomeHost {

	static final String MAC = "02a1b2c3d4e5";
	private static final long WAIT_MS = 10000;

	final App app;
	final GatewayDbService db;
	final int thinId;
	ActivityController<MainActivity> controller;
	MainActivity main;
	private TCPServer server;
	private Socket gateway;
	private final StringBuilder received = new StringBuilder();
	private AcceptThread phoneServer;
	private Socket phone;
	private final StringBuilder phoneText = new StringBuilder();

	HomeHost() {
		app = (App) RuntimeEnvironment.getApplication();
		// the theme the app picks on its first start: blue layouts, no D-pad focus variants
		Sdcardrw files = new Sdcardrw();
		files.init(app);
		files.storeInFile("blue", "Mythemefile");
		files.storeInFile("close", "MyFocusefile");
		LocalDatabaseHold mdb = LocalDatabaseHold.getInstance(app);
		mdb.open();
		MainActivity.mdb = mdb;
		db = new GatewayDbServiceImpl(mdb, app);
		db.addThinGateway("瘦网关-Lan", 28, MAC, "127.0.0.1", 0);
		thinId = db.getThinGatewayWithMac(MAC);
		db.addDev("瘦网关", thinId);
	}

	/** One channel of a joined device, with the fields HandlerDev.addDevice gives it. */
	DeviceBean join(String typeHex, int channel, String shortAdr, String name) {
		DeviceBean d = new DeviceBean();
		d.setDeviceName(name);
		d.setState(0);
		d.setDeviceAddTime(new Date().toString());
		d.setDeviceAdress(shortAdr);
		d.setDeviceIEAdress("00124b00" + shortAdr + "0000");
		d.setDevice_com(typeHex);
		d.setDeviceNum("0" + channel);
		d.setValue("0");
		d.setCtrlType("zb");
		d.setRoom_id(1);
		d.setDevType(Integer.valueOf(typeHex, 16));
		d.setGangedEnableState(1);
		d.setThinId(thinId);
		d.setComeTime(0);
		List<DeviceBean> one = new ArrayList<DeviceBean>();
		one.add(d);
		db.addDev(one);
		return d;
	}

	/** An appliance on an IR device, stored as AddJdActivity saves it (type: its spinner position). */
	int appliance(String name, DeviceBean ir, int type) {
		db.execSql(app.getString(R.string.SQL_INSERT_JD), new Object[] { name, ir.getDevice_id(), type, 1 });
		List<JDBean> jds = db.getJds("select * from jd order by jd_id");
		return jds.get(jds.size() - 1).getJd_id();
	}

	/** A learned key, stored as AddJdAdapter.learn stores it: slot order on the IR device. */
	void learned(int jdId, int jdTypeId, int isKt, String order) {
		db.addAction(new ActionBean(jdTypeId, order, jdId, "key" + jdTypeId, isKt, Integer.parseInt(order, 16)));
	}

	/** Starts MainActivity, the thin-gateway server, and binds the gateway socket. */
	HomeHost start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
		server = new TCPServer(app);
		gateway = new Socket("127.0.0.1", TCPServer.THIN_GW_TCP_PORT);
		gateway.setSoTimeout(20);
		write(CRC16M.getBufHexStr("b0500a1b02" + MAC));
		waitFor("gateway bound", () -> OutputThreadMap.getInstance().getById(thinId) != null);
		return this;
	}

	/** Starts the app's phone listener (TCP 13106) and connects a phone to it. */
	void phone() throws Exception {
		phoneServer = new AcceptThread(app);
		phone = new Socket("127.0.0.1", 13106);
		phone.setSoTimeout(20);
		waitFor("phone connected", () -> com.galdaro.gateway.tcp.OutputThreadMap.getInstance().getAll().size() == 1);
		phoneReady();
	}

	/** Waits until the phone's sender thread waits for its next message. */
	void phoneReady() throws Exception {
		Thread out = com.galdaro.gateway.tcp.OutputThreadMap.getInstance().getAll().get(0);
		waitFor("phone sender idle", () -> out.getState() == Thread.State.WAITING);
	}

	/** Waits for a JSON object sent to the phone that matches. */
	JSONObject phoneGets(String what, Predicate<JSONObject> match) throws Exception {
		byte[] buf = new byte[4096];
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			try {
				int n = phone.getInputStream().read(buf);
				if (n > 0) {
					phoneText.append(new String(buf, 0, n, "UTF-8"));
				}
			} catch (SocketTimeoutException e) {
				// nothing yet
			}
			int close;
			while (phoneText.length() > 0 && phoneText.charAt(0) == '[' && (close = phoneText.indexOf("}]")) > 0) {
				JSONArray a = new JSONArray(phoneText.substring(0, close + 2));
				phoneText.delete(0, close + 2);
				JSONObject o = a.getJSONObject(0);
				if (match.test(o)) {
					return o;
				}
			}
			idle();
		}
		fail("phone got no " + what + ": " + phoneText);
		return null;
	}

	/** Taps a button of the home tab's category group (FragmentOfCenter's rg_center). */
	void category(int buttonId) {
		click(main.findViewById(buttonId));
	}

	/** A view of the page shown in the home tab (FragmentOfCenter's cll_main). */
	View inPage(int id) {
		return main.findViewById(R.id.cll_main).findViewById(id);
	}

	void click(View v) {
		if (v == null) {
			fail("view not shown");
		}
		v.performClick();
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static String frame(String payload) throws Exception {
		String len = String.format("%02x", payload.length() / 2 + 4);
		return CRC16M.getBufHexStr("b050" + len + payload + "0200");
	}

	/** Sends a frame from the thin gateway to the tablet. */
	void report(String payload) throws Exception {
		write(frame(payload));
	}

	private void write(String hex) throws Exception {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		gateway.getOutputStream().write(b);
		gateway.getOutputStream().flush();
	}

	/** Waits for the tablet to send the frame with this payload to the gateway. */
	void expect(String payload) throws Exception {
		String f = frame(payload);
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			readSome();
			int at = received.indexOf(f);
			if (at >= 0) {
				received.delete(0, at + f.length());
				return;
			}
			idle();
		}
		fail("no frame " + f + " in " + received);
	}

	private void readSome() throws Exception {
		InputStream in = gateway.getInputStream();
		byte[] buf = new byte[1024];
		try {
			int n = in.read(buf);
			for (int i = 0; i < n; i++) {
				received.append(String.format("%02x", buf[i] & 0xff));
			}
		} catch (SocketTimeoutException e) {
			// nothing yet
		}
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out: " + what);
			}
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** Stops the gateway link, the server, the activity and the app's timers, then resets. */
	void stop() {
		try {
			if (gateway != null) {
				gateway.close();
			}
			OutputThreadMap map = OutputThreadMap.getInstance();
			List<OutputThread> outs = map.getAll();
			for (InputThread in : new ArrayList<InputThread>(
					HomeHost.<Map<Integer, InputThread>>get(map, "inputMap").values())) {
				in.closeSocket();
				HomeHost.<Timer>get(in, "heartBeatTimer").cancel();
				HomeHost.<Thread>get(in, "Frame_thread").interrupt();
				in.interrupt();
			}
			for (OutputThread out : outs) {
				out.interrupt();
			}
			if (phone != null) {
				phone.close();
			}
			com.galdaro.gateway.tcp.OutputThreadMap phones = com.galdaro.gateway.tcp.OutputThreadMap.getInstance();
			Map<?, com.galdaro.gateway.tcp.InputThread> phoneIns = get(phones, "mapInput");
			for (com.galdaro.gateway.tcp.InputThread in : new ArrayList<com.galdaro.gateway.tcp.InputThread>(phoneIns.values())) {
				Method close = in.getClass().getDeclaredMethod("closeSocket");
				close.setAccessible(true);
				close.invoke(in);
			}
			if (phoneServer != null) {
				HomeHost.<ServerSocket>get(phoneServer, "serverSocket").close();
				HomeHost.<ExecutorService>get(phoneServer, "executor").shutdownNow();
				phoneServer.join(2000);
			}
			if (server != null) {
				HomeHost.<ServerSocket>get(server, "serverSocket").close();
				server.join(2000);
			}
			if (controller != null) {
				controller.pause().stop().destroy();
				// the app's timers and its frame worker, which nothing in the app stops
				cancelTimers(main);
				cancelTimers(app.getHandlerDev());
				cancelTimers(ScreenTimer.GetInstance(app));
				cancelTimers(TimetaskRestartP2P.getInstance(app));
				HomeHost.<Thread>get(app.getHandlerDev(), "initdataThread").interrupt();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			AppTestSupport.reset();
		}
	}

	private static void cancelTimers(Object o) throws Exception {
		for (Field f : o.getClass().getDeclaredFields()) {
			if (f.getType() == Timer.class) {
				f.setAccessible(true);
				Timer t = (Timer) f.get(o);
				if (t != null) {
					t.cancel();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}
