package com.galdaro.smarthome.anypad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.thinCommunication.CommandDataEncapsulation;
import com.galdaro.gateway.thinCommunication.InputThread;
import com.galdaro.gateway.thinCommunication.OutputThread;
import com.galdaro.gateway.thinCommunication.OutputThreadMap;
import com.galdaro.gateway.thinCommunication.TCPServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared setup of the settings tests: MainActivity as the app starts it, the app's thin-gateway
 * TCP server (thinCommunication.TCPServer, port 13109), and local sockets playing thin gateways
 * bound by MAC. Frames the app sends are read off a socket as payloads (the hex between the length
 * byte and the check).
 */
final class SettingsRig {
	static final String MAC = "02a1b2c3d4e5";
	static final long WAIT_MS = 10000;

	final ActivityController<MainActivity> main;
	final App app;
	private TCPServer server;
	private final List<Peer> peers = new ArrayList<Peer>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	SettingsRig() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		app = (App) main.get().getApplication();
	}

	/** A thin_gateway row (with its '7f' device row) as discovery adds it; returns its thin_id. */
	int addThinGateway(String mac) {
		app.getDb().addThinGateway("瘦网关-WiFi", 27, mac, "127.0.0.1", 0);
		int id = app.getDb().getThinGatewayWithMac(mac);
		app.getDb().addDev("瘦网关", id);
		reload();
		return id;
	}

	/** The thin gateway MAC, linked to the app's thin-gateway server and bound. */
	Peer connect() throws Exception {
		if (app.getDb().getThinGatewayWithMac(MAC) == -1) {
			addThinGateway(MAC);
		}
		return connect(MAC);
	}

	Peer connect(String mac) throws Exception {
		if (server == null) {
			server = new TCPServer(app);
		}
		Peer p = new Peer(mac);
		peers.add(p);
		final int id = app.getDb().getThinGatewayWithMac(mac);
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return OutputThreadMap.getInstance().getById(id) != null;
			}
		});
		p.thinId = id;
		return p;
	}

	/** A local socket playing a thin gateway. */
	final class Peer {
		int thinId = -1;
		private final Socket socket;
		private final Thread reader;
		private final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		private volatile Function<String, List<String>> responder;
		final List<String> all = Collections.synchronizedList(new ArrayList<String>());

		Peer(String mac) throws Exception {
			socket = new Socket("127.0.0.1", TCPServer.THIN_GW_TCP_PORT);
			final InputStream in = socket.getInputStream();
			reader = new Thread(new Runnable() {
				@Override
				public void run() {
					StringBuilder buf = new StringBuilder();
					byte[] b = new byte[4096];
					try {
						int n;
						while ((n = in.read(b)) > 0) {
							for (int i = 0; i < n; i++) {
								buf.append(String.format("%02x", b[i] & 0xff));
							}
							int at;
							while ((at = buf.indexOf("b050")) >= 0 && buf.length() >= at + 6) {
								int end = at + 8 + 2 * Integer.parseInt(buf.substring(at + 4, at + 6), 16);
								if (buf.length() < end) {
									break;
								}
								take(buf.substring(at + 6, end - 6));
								buf.delete(0, end);
							}
						}
					} catch (Exception e) {
						// link closed
					}
				}
			}, "thin-peer-" + mac);
			reader.start();
			sendRaw("1b02" + mac);
		}

		private void take(String payload) throws Exception {
			all.add(payload);
			Function<String, List<String>> r = responder;
			List<String> replies = r == null ? null : r.apply(payload);
			frames.offer(payload);
			if (replies != null) {
				for (String reply : replies) {
					send(reply);
				}
			}
		}

		/** Answers the frames it returns a list for (device payloads, 0200 added) as they come. */
		void answer(Function<String, List<String>> r) {
			responder = r;
		}

		/** Sends payload as the thin gateway would: b050 LL payload CRC 23. */
		void sendRaw(String payload) throws Exception {
			String frame = CRC16M.getBufHexStr(CommandDataEncapsulation.strLength(payload));
			byte[] bytes = new byte[frame.length() / 2];
			CommandDataEncapsulation.stringToHex(frame, bytes);
			synchronized (this) {
				OutputStream out = socket.getOutputStream();
				out.write(bytes);
				out.flush();
			}
		}

		/** A device frame: payload followed by the 0200 trailer the devices send. */
		void send(String payload) throws Exception {
			sendRaw(payload + "0200");
		}

		/** The next frame from the app that matches, skipping others. */
		String expect(Predicate<String> match) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT_MS;
			List<String> seen = new ArrayList<String>();
			while (System.currentTimeMillis() < end) {
				idle();
				String f = frames.poll(10, TimeUnit.MILLISECONDS);
				if (f == null) {
					continue;
				}
				if (match.test(f)) {
					return f;
				}
				seen.add(f);
			}
			throw new AssertionError("no matching frame; seen " + seen);
		}

		String expect(final String payload) throws InterruptedException {
			return expect(new Predicate<String>() {
				@Override
				public boolean test(String f) {
					return f.equals(payload);
				}
			});
		}

		/** Frames received so far and not yet taken. */
		List<String> drain() {
			idle();
			List<String> list = new ArrayList<String>();
			frames.drainTo(list);
			return list;
		}

		/** True once the app has closed this link. */
		boolean closedByApp() {
			return !reader.isAlive();
		}

		void close() throws Exception {
			socket.close();
			reader.join(WAIT_MS);
		}
	}

	void reload() {
		app.setListDevs(app.getDb().getListDev(null, 0));
		app.setList_thin_gateway(app.getDb().getListThinGateway(null, 0));
		app.setListRooms(app.getDb().getRms());
	}

	/** Inserts a device row as a join would leave it; returns its device_id. */
	int addDevice(String name, int roomId, String ctrlId, String adr, String num, int thinId) {
		sql("insert into device(device_name,room_id,ctrl_id,device_adress,device_ie_adress,"
				+ "device_num,thin_id,info,is_enable,dev_private,is_repair)values(?,?,?,?,?,?,?,'0',1,0,0)",
				name, roomId, ctrlId, adr, "00124b0000" + adr + "aa", num, thinId);
		reload();
		return queryInt("select max(device_id) from device");
	}

	void sql(String sql, Object... args) {
		try {
			MainActivity.mdb.execSQL(sql, args);
		} catch (java.sql.SQLException e) {
			throw new AssertionError(e);
		}
	}

	int queryInt(String sql, String... args) {
		android.database.Cursor c = MainActivity.mdb.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	String queryString(String sql, String... args) {
		android.database.Cursor c = MainActivity.mdb.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's work due within the given time (animations, delayed posts). */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** Taps a view and runs the posted work. */
	static void click(View v) {
		if (v == null) {
			throw new AssertionError("no such view");
		}
		v.performClick();
		idle();
	}

	/** Opens the settings tab and taps one of its rows. */
	void openSetting(int rowId) {
		click(main.get().findViewById(R.id.btn_set));
		click(main.get().findViewById(rowId));
	}

	/** The fragment MainActivity shows. */
	@SuppressWarnings("unchecked")
	<T extends Fragment> T shown(Class<T> cls) {
		Fragment f = main.get().getSupportFragmentManager().findFragmentById(R.id.details_fragment);
		if (!cls.isInstance(f)) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", shown " + f);
		}
		return (T) f;
	}

	/** Starts the activity the screen asked for, as the host would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		idle();
		return c.get();
	}

	/** The dialog on top, with its input field (dialog_input) filled when it has one. */
	static AlertDialog dialog(String input) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing()) {
			throw new AssertionError("no dialog");
		}
		if (input != null) {
			((EditText) d.findViewById(R.id.et_input_password)).setText(input);
		}
		return d;
	}

	static void press(AlertDialog d, int which) {
		click(d.getButton(which));
	}

	/** Enters the password in the dialog on top and confirms it. */
	static void password(String pw) {
		press(dialog(pw), DialogInterface.BUTTON_POSITIVE);
	}

	/** The row views a list shows (bound through its adapter). */
	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The position of the device of that name in a device list. */
	static int position(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof com.galdaro.gateway.bean.DeviceBean
					&& name.equals(((com.galdaro.gateway.bean.DeviceBean) item).getDeviceName())) {
				return i;
			}
		}
		throw new AssertionError("no " + name + " in the list");
	}

	static void tapItem(ListView lv, int position) {
		lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
		idle();
	}

	/** True when the view is a "_blue" layout: the base layout on the blue background. */
	static boolean isBlue(View root) {
		Drawable bg = root.getBackground();
		return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == 0xFFD6E6F5;
	}

	void close() throws Exception {
		for (ActivityController<?> c : screens) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		for (Peer p : peers) {
			p.close();
		}
		if (server != null) {
			Field f = TCPServer.class.getDeclaredField("serverSocket");
			f.setAccessible(true);
			((ServerSocket) f.get(server)).close();
			server.join(WAIT_MS);
		}
		stopThinLinks();
		try {
			main.pause().stop().destroy();
		} catch (RuntimeException e) {
			// already finished
		}
		idle();
	}

	/** Ends the link threads the server started (their sockets are closed by now). */
	private static void stopThinLinks() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof InputThread) {
				stopInput(t);
			} else if (t instanceof OutputThread) {
				t.interrupt();
				t.join(WAIT_MS);
			}
		}
	}

	private static void stopInput(Object input) throws Exception {
		Class<?> c = input.getClass();
		c.getMethod("closeSocket").invoke(input);
		Field timer = c.getDeclaredField("heartBeatTimer");
		timer.setAccessible(true);
		((java.util.Timer) timer.get(input)).cancel();
		Field frame = c.getDeclaredField("Frame_thread");
		frame.setAccessible(true);
		Thread t = (Thread) frame.get(input);
		if (t != null) {
			t.interrupt();
			t.join(WAIT_MS);
		}
		((Thread) input).join(WAIT_MS);
	}
}
