package com.galdaro.gateway.tcp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.thinCommunication.TCPServer;
import com.galdaro.gateway.util.ScreenTimer;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tablet as the phone tests need it: MainActivity (whose handler asks about new phones), the
 * app's phone server tcp.AcceptThread on 13106 and, when asked, its thin-gateway server on 13109;
 * sockets on loopback play the phones and the thin gateway. stop() ends every thread and socket
 * the rig started.
 */
public final class PhoneRig {
	public static final long WAIT_MS = 10000;

	public final ActivityController<MainActivity> main;
	public final App app;
	private AcceptThread accept;
	private TCPServer thinServer;
	private final List<Socket> sockets = new ArrayList<Socket>();

	public PhoneRig() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		app = (App) main.get().getApplication();
		accept = new AcceptThread(app);
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reloads the app's device list as the app does after devices change (message 342). */
	public void reloadDevices() {
		main.get().updatahandler.sendEmptyMessage(342);
		idleMain();
	}

	/** Waits, running main-thread work, for the pairing dialog of MainActivity's handler. */
	public AlertDialog awaitPairingDialog() {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			idleMain();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && "手机连接".equals(String.valueOf(shadowOf(d).getTitle()))) {
				return d;
			}
			sleep(20);
		}
		fail("no pairing dialog");
		return null;
	}

	public Phone phone() throws IOException {
		Socket s = new Socket("127.0.0.1", 13106);
		s.setSoTimeout(100);
		sockets.add(s);
		return new Phone(s);
	}

	/** A paired phone: sends its key, which the tablet already knows, and waits for "0". */
	public Phone pairedPhone(String key) throws IOException {
		if (!app.getDb().isRegister(key)) {
			app.getDb().register(key, System.currentTimeMillis());
		}
		Phone p = phone();
		p.send(0, 111, key);
		p.await(m -> m.optInt("type") == 111 && "0".equals(m.optString("value")));
		return p;
	}

	/** Adds a thin_gateway row with this MAC and binds a socket to the app's TCPServer as it. */
	public Gateway gateway(String mac) throws IOException {
		app.getDb().addThinGateway("瘦网关-WiFi", 27, mac, "127.0.0.1", 0);
		int thinId = app.getDb().getThinGatewayWithMac(mac);
		thinServer = new TCPServer(app);
		Socket s = new Socket("127.0.0.1", 13109);
		s.setSoTimeout(100);
		sockets.add(s);
		Gateway g = new Gateway(s, thinId);
		try {
			g.write(CRC16M.getBufHexStr("b0500a1b02" + mac));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		long end = System.currentTimeMillis() + WAIT_MS;
		while (com.galdaro.gateway.thinCommunication.OutputThreadMap.getInstance().getById(thinId) == null) {
			if (System.currentTimeMillis() > end) {
				fail("thin gateway " + mac + " not bound");
			}
			sleep(20);
		}
		return g;
	}

	/** A one-channel switch (ctrl_id 05) behind that gateway; the app's list is reloaded. */
	public DeviceBean addSwitch(int thinId, String adr) {
		DeviceBean dev = new DeviceBean();
		dev.setDeviceName("客厅灯");
		dev.setRoom_id(1);
		dev.setDevice_com("05");
		dev.setDeviceAdress(adr);
		dev.setDeviceIEAdress("00124b0001020304");
		dev.setDeviceNum("01");
		dev.setInfo("0");
		dev.setThinId(thinId);
		app.getDb().addDev(Collections.singletonList(dev));
		reloadDevices();
		return dev;
	}

	public void stop() throws Exception {
		for (Socket s : sockets) {
			s.close();
		}
		closeServer(accept, "serverSocket");
		Object executor = field(accept, "executor");
		((ExecutorService) executor).shutdownNow();
		accept.join(WAIT_MS);
		// phone sessions: InputThread.closeSocket stops its reader, queue, heartbeat and writer
		Map<?, ?> inputs = (Map<?, ?>) field(OutputThreadMap.getInstance(), "mapInput");
		List<Object> ins;
		synchronized (OutputThreadMap.getInstance()) {
			ins = new ArrayList<Object>(inputs.values());
		}
		for (Object in : ins) {
			Method close = InputThread.class.getDeclaredMethod("closeSocket");
			close.setAccessible(true);
			close.invoke(in);
		}
		if (thinServer != null) {
			closeServer(thinServer, "serverSocket");
			thinServer.join(WAIT_MS);
			com.galdaro.gateway.thinCommunication.OutputThreadMap thin =
					com.galdaro.gateway.thinCommunication.OutputThreadMap.getInstance();
			Map<?, ?> thinIns = (Map<?, ?>) field(thin, "inputMap");
			for (Object o : new ArrayList<Object>(thinIns.values())) {
				com.galdaro.gateway.thinCommunication.InputThread in =
						(com.galdaro.gateway.thinCommunication.InputThread) o;
				in.closeSocket();
				((Thread) field(in, "Frame_thread")).interrupt();
				((Timer) field(in, "heartBeatTimer")).cancel();
				((Thread) field(in, "outThread")).interrupt();
			}
		}
		// MainActivity's own timers (start delay, dialog timeout, pings), the dim timer and
		// HandlerDev's timers
		main.pause().stop().destroy();
		cancelTimers(main.get());
		cancelTimers(ScreenTimer.GetInstance(app));
		cancelTimers(app.getHandlerDev());
	}

	private static void cancelTimers(Object o) throws IllegalAccessException {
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

	private static void closeServer(Object owner, String name) throws Exception {
		ServerSocket ss = (ServerSocket) field(owner, name);
		if (ss != null) {
			ss.close();
		}
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A phone on the LAN: sends {"id","type","value"}, reads the tablet's [{"ID","type","value"}]. */
	public static final class Phone {
		private final Socket s;
		private final StringBuilder buf = new StringBuilder();
		private boolean eof;

		Phone(Socket s) {
			this.s = s;
		}

		public void send(int id, int type, String value) throws IOException {
			JSONObject jo = new JSONObject();
			try {
				jo.put("id", id);
				jo.put("type", type);
				jo.put("value", value);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			s.getOutputStream().write(jo.toString().getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
		}

		/** Writes text as it is, in one write. */
		public void sendRaw(String text) throws IOException {
			s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
		}

		/** The next message the predicate takes, skipping others; the tablet may drop older ones. */
		public JSONObject await(Predicate<JSONObject> p) throws IOException {
			long end = System.currentTimeMillis() + WAIT_MS;
			while (System.currentTimeMillis() < end) {
				JSONObject m = next();
				if (m != null && p.test(m)) {
					return m;
				}
				if (m == null && !read()) {
					break;
				}
			}
			fail("no such message; got so far: " + buf + (eof ? " (closed)" : ""));
			return null;
		}

		/** True when the tablet closed this phone's socket within the wait. */
		public boolean awaitClosed() throws IOException {
			long end = System.currentTimeMillis() + WAIT_MS;
			while (!eof && System.currentTimeMillis() < end) {
				read();
			}
			return eof;
		}

		private boolean read() throws IOException {
			if (eof) {
				return false;
			}
			byte[] b = new byte[4096];
			try {
				int n = s.getInputStream().read(b);
				if (n < 0) {
					eof = true;
					return false;
				}
				buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
			} catch (SocketTimeoutException e) {
				// nothing yet
			} catch (IOException e) {
				eof = true;
				return false;
			}
			return true;
		}

		// takes the first complete [...] off the buffer
		private JSONObject next() {
			int start = buf.indexOf("[");
			if (start < 0) {
				return null;
			}
			int depth = 0;
			boolean str = false;
			for (int i = start; i < buf.length(); i++) {
				char c = buf.charAt(i);
				if (str) {
					if (c == '\\') {
						i++;
					} else if (c == '"') {
						str = false;
					}
				} else if (c == '"') {
					str = true;
				} else if (c == '[' || c == '{') {
					depth++;
				} else if (c == ']' || c == '}') {
					depth--;
					if (depth == 0) {
						String msg = buf.substring(start, i + 1);
						buf.delete(0, i + 1);
						try {
							return new JSONArray(msg).getJSONObject(0);
						} catch (Exception e) {
							throw new AssertionError("not JSON: " + msg, e);
						}
					}
				}
			}
			return null;
		}
	}

	/** The thin gateway's end of its TCP link: frames are hex text sent as bytes. */
	public static final class Gateway {
		public final int thinId;
		private final Socket s;
		private final StringBuilder hex = new StringBuilder();

		Gateway(Socket s, int thinId) {
			this.s = s;
			this.thinId = thinId;
		}

		public void write(String hexFrame) throws IOException {
			byte[] b = new byte[hexFrame.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(hexFrame.substring(2 * i, 2 * i + 2), 16);
			}
			s.getOutputStream().write(b);
			s.getOutputStream().flush();
		}

		/** The next frame (b050 LL ... 23) the tablet sends that the predicate takes. */
		public String await(Predicate<String> p) throws IOException {
			long end = System.currentTimeMillis() + WAIT_MS;
			InputStream in = s.getInputStream();
			List<String> seen = new ArrayList<String>();
			while (System.currentTimeMillis() < end) {
				int i = hex.indexOf("b050");
				if (i >= 0 && hex.length() >= i + 6) {
					int len = 8 + 2 * Integer.parseInt(hex.substring(i + 4, i + 6), 16);
					if (hex.length() >= i + len) {
						String f = hex.substring(i, i + len);
						hex.delete(0, i + len);
						seen.add(f);
						if (p.test(f)) {
							return f;
						}
						continue;
					}
				}
				byte[] b = new byte[1024];
				try {
					int n = in.read(b);
					if (n < 0) {
						break;
					}
					for (int k = 0; k < n; k++) {
						hex.append(String.format("%02x", b[k] & 0xff));
					}
				} catch (SocketTimeoutException e) {
					// nothing yet
				}
			}
			fail("no such frame; frames seen: " + seen);
			return null;
		}
	}
}
