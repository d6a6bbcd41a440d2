package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.tcp.OutputThread;
import com.galdaro.gateway.tcp.OutputThreadMap;
import com.galdaro.gateway.thinCommunication.TCPServer;
import com.galdaro.gateway.util.Constants;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shared setup of the security and scene tests: the app started at MainActivity, a thin gateway
 * played over a local socket bound through the app's own thin-gateway TCP server, and a phone
 * link in the app's phone output map that records what the app tells phones.
 */
final class Rig {
	static final String MAC = "02a1b2c3d4e5";
	static final long WAIT = 10000;

	final MainActivity main;
	final App app;
	private final ActivityController<MainActivity> mainController;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private TCPServer server;
	private Socket gateway;
	private Thread reader;
	int thinId = -1;
	/** Payloads (between the length byte and the 0200 CRC 23 tail) the gateway received. */
	final List<String> frames = new CopyOnWriteArrayList<String>();
	/** JSON objects the app handed to the phone link. */
	final List<JSONObject> phone = new CopyOnWriteArrayList<JSONObject>();
	private OutputThread phoneLink;

	private Rig() {
		// The app plays its sounds through MediaPlayer; Robolectric plays any resource.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		HandlerDev.queue.clear();
		Constants.is_input_dialog_show = false;
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		controllers.add(c);
		mainController = c;
		main = c.get();
		app = (App) main.getApplication();
		idle();
	}

	/** The app started at MainActivity, as WelcomeActivity leaves it. */
	static Rig start() {
		return new Rig();
	}

	/** Writes the database before the app starts, as an earlier run of the app left it. */
	static void beforeStart(String sql, Object... args) throws Exception {
		LocalDatabaseHold.getInstance(RuntimeEnvironment.getApplication()).execSQL(sql, args);
	}

	// ---- thin gateway ------------------------------------------------------------------------

	/** A thin_gateway row for MAC, then the gateway connects to the app's server and binds. */
	Rig gateway() throws Exception {
		app.getDb().addThinGateway("thin", 0x1b, MAC, "127.0.0.1", 0);
		thinId = app.getDb().getThinGatewayWithMac(MAC);
		server = new TCPServer(app);
		gateway = new Socket("127.0.0.1", TCPServer.THIN_GW_TCP_PORT);
		reader = new Thread(this::read, "test-gateway");
		reader.setDaemon(true);
		reader.start();
		write(CRC16M.getBufHexStr("b0500a1b02" + MAC));
		until(() -> com.galdaro.gateway.thinCommunication.OutputThreadMap.getInstance().getById(thinId) != null,
				"gateway bound");
		return this;
	}

	private void read() {
		try {
			InputStream in = gateway.getInputStream();
			StringBuilder hex = new StringBuilder();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					hex.append(String.format("%02x", buf[i] & 0xff));
				}
				while (true) {
					int at = hex.indexOf("b050");
					if (at < 0 || hex.length() < at + 6) {
						break;
					}
					int end = at + 8 + 2 * Integer.parseInt(hex.substring(at + 4, at + 6), 16);
					if (hex.length() < end) {
						break;
					}
					String f = hex.substring(at, end);
					hex.delete(0, end);
					String body = f.substring(6, f.length() - 6);
					frames.add(body.endsWith("0200") ? body.substring(0, body.length() - 4) : body);
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	private void write(String hexFrame) throws Exception {
		byte[] b = new byte[hexFrame.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hexFrame.substring(2 * i, 2 * i + 2), 16);
		}
		gateway.getOutputStream().write(b);
		gateway.getOutputStream().flush();
	}

	/** Sends b050 LL payload 0200 CRC 23, as a coordinator reports. */
	void send(String payload) throws Exception {
		String body = payload.toLowerCase() + "0200";
		write(CRC16M.getBufHexStr(String.format("b050%02x", body.length() / 2 + 2) + body));
	}

	/** Waits for a frame whose payload equals want (lower case), and returns its index. */
	int frame(String want) {
		String w = want.toLowerCase();
		until(() -> frames.contains(w), "frame " + w + " (got " + frames + ")");
		return frames.indexOf(w);
	}

	// ---- phone ---------------------------------------------------------------------------------

	/** A phone joined: an output thread in the app's phone map that records each message. */
	Rig phone() {
		OutputThreadMap map = OutputThreadMap.getInstance();
		phoneLink = new OutputThread(new Socket(), map, app) {
			@Override
			public void setMessage(String msg) {
				try {
					JSONArray a = new JSONArray(msg);
					for (int i = 0; i < a.length(); i++) {
						phone.add(a.getJSONObject(i));
					}
				} catch (Exception e) {
					throw new AssertionError(msg, e);
				}
			}
		};
		map.add(System.currentTimeMillis(), phoneLink, null);
		return this;
	}

	/** Waits for a phone message of this type and returns it. */
	JSONObject told(int type) {
		until(() -> find(type) != null, "phone message type " + type + " (got " + phone + ")");
		return find(type);
	}

	JSONObject find(int type) {
		for (JSONObject o : phone) {
			if (o.optInt("type") == type) {
				return o;
			}
		}
		return null;
	}

	// ---- data ----------------------------------------------------------------------------------

	/** A device channel row, as a join leaves it, on this gateway in room 1. */
	DeviceBean device(String name, String ctrlId, String num, String shortAddr, String ieee) {
		DeviceBean d = new DeviceBean();
		d.setDeviceName(name);
		d.setDevice_com(ctrlId);
		d.setDevType(Integer.parseInt(ctrlId, 16));
		d.setDeviceNum(num);
		d.setDeviceAdress(shortAddr);
		d.setDeviceIEAdress(ieee);
		d.setRoom_id(1);
		d.setThinId(thinId);
		d.setValue("0");
		d.setCtrlType("zb");
		d.setGangedEnableState(1);
		app.getDb().addDev(Collections.singletonList(d));
		app.setListDevs(app.getDb().getListDev(null, 0));
		return app.getDb().getDeviceByID(d.getDevice_id());
	}

	/** First column of each row of a query. */
	List<String> rows(String sql) {
		List<String> out = new ArrayList<String>();
		Cursor c = MainActivity.mdb.rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	String one(String sql) {
		List<String> r = rows(sql);
		return r.isEmpty() ? null : r.get(0);
	}

	// ---- screens -------------------------------------------------------------------------------

	/** Builds the activity the app just started, with the intent it started it with. */
	<T extends Activity> T next(Class<T> cls) {
		idle();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no activity started", i != null);
		assertTrue("started " + i.getComponent(), i.getComponent().getClassName().equals(cls.getName()));
		return open(cls, i);
	}

	/** Builds an activity with this intent, as the host starts it. */
	<T extends Activity> T open(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	/** Back on MainActivity from the screens started over it. */
	void back() {
		mainController.pause().stop().restart().start().resume();
		idle();
	}

	/** Shows a tab of MainActivity's radio group. */
	void tab(int id) {
		click(main, id);
	}

	/** The row view the list's adapter gives for position, with its listeners set. */
	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	static void click(View v) {
		assertTrue("no view", v != null);
		v.performClick();
		idle();
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	/** The shown dialog, with its password field filled and its OK pressed. */
	static void password(String pw) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no password dialog", d != null && d.isShowing());
		((EditText) d.findViewById(R.id.et_input_password)).setText(pw);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs main-thread work until the condition holds, up to WAIT ms. */
	static void until(Callable<Boolean> cond, String what) {
		long end = System.currentTimeMillis() + WAIT;
		try {
			while (true) {
				idle();
				if (cond.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/** Runs main-thread work for ms milliseconds of real time. */
	static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	static Object field(Object o, String name) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	// ---- teardown ------------------------------------------------------------------------------

	/** Closes what this rig and the app started on the way, so the next test starts clean. */
	void close() throws Exception {
		if (phoneLink != null) {
			OutputThreadMap.getInstance().remove(phoneLink);
		}
		if (gateway != null) {
			com.galdaro.gateway.thinCommunication.OutputThreadMap map =
					com.galdaro.gateway.thinCommunication.OutputThreadMap.getInstance();
			Thread out = map.getById(thinId);
			Object in = ((java.util.Map<?, ?>) field(map, "inputMap")).get(thinId);
			map.reconnectThinGw(thinId);
			if (out != null) {
				out.interrupt();
			}
			if (in != null) {
				((Thread) field(in, "Frame_thread")).interrupt();
				((Timer) field(in, "heartBeatTimer")).cancel();
			}
			gateway.close();
			reader.join(WAIT);
		}
		if (server != null) {
			((ServerSocket) field(server, "serverSocket")).close();
			server.join(WAIT);
		}
		HandlerDev hd = app.getHandlerDev();
		if (hd != null) {
			((Timer) field(hd, "fifo_timer")).cancel();
			((Timer) field(hd, "wicket_timer")).cancel();
			((Timer) field(hd, "tTask")).cancel();
			((Thread) field(hd, "initdataThread")).interrupt();
		}
		HandlerDev.queue.clear();
		Constants.is_input_dialog_show = false;
		main.StopSound();
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (Exception e) {
				// already finished
			}
		}
		idle();
	}
}
