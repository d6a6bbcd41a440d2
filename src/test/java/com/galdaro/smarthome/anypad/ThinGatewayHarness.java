package com.galdaro.smarthome.anypad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdaro.gateway.DeviceState;
import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.thinCommunication.InputThread;
import com.galdaro.gateway.thinCommunication.OutputThread;
import com.galdaro.gateway.thinCommunication.TCPServer;
import com.galdaro.gateway.thinCommunication.UDPServer;
import com.galdaro.gateway.util.ScreenTimer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tablet as MainActivity starts it, plus the thin-gateway listeners HoldService.onCreate adds
 * (UDPServer on 25620, TCPServer on 13109), and a local socket playing one thin gateway.
 * stop() ends every thread and socket those started.
 */
public final class ThinGatewayHarness {
	public static final int TCP_PORT = 13109;
	public static final int UDP_PORT = 25620;

	public App app;
	public MainActivity main;
	private ActivityController<MainActivity> controller;
	private UDPServer udp;
	private TCPServer tcp;
	private final List<Peer> peers = new ArrayList<Peer>();

	public void start() {
		start(new ArrayList<DeviceBean>());
	}

	/** Starts with these device rows already in the database, as from an earlier run. */
	public void start(List<DeviceBean> rows) {
		LocalDatabaseHold.getInstance(RuntimeEnvironment.getApplication()).addDev(rows);
		HandlerDev.queue.clear();
		DeviceState.queue_fifo.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		app = (App) main.getApplication();
		udp = new UDPServer(app);
		tcp = new TCPServer(app);
	}

	public void stop() throws Exception {
		for (Peer p : peers) {
			p.close();
		}
		if (tcp != null) {
			((java.net.ServerSocket) field(tcp, "serverSocket")).close();
			ended(tcp);
		}
		List<Thread> links = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof InputThread) {
				InputThread in = (InputThread) t;
				in.closeSocket();
				((Timer) field(in, "heartBeatTimer")).cancel();
				Thread frames = (Thread) field(in, "Frame_thread");
				if (frames != null) {
					frames.interrupt();
					links.add(frames);
				}
				links.add(t);
			} else if (t instanceof OutputThread) {
				t.interrupt();
				links.add(t);
			}
		}
		for (Thread t : links) {
			ended(t);
		}
		if (udp != null) {
			udp.stopDiscoverytimertask();
			DatagramSocket s = (DatagramSocket) field(udp, "mSocket");
			if (s != null) {
				s.close();
			}
			udp.interrupt();
			ended(udp);
		}
		if (app != null && app.getHandlerDev() != null) {
			HandlerDev dev = app.getHandlerDev();
			((Timer) field(dev, "fifo_timer")).cancel();
			((Timer) field(dev, "wicket_timer")).cancel();
			((Timer) field(dev, "tTask")).cancel();
			// LisenningThread ends on its next tick when its list is gone
			app.objofsinglefire.setSingle_fire_monitor_list(null);
			Thread worker = (Thread) field(dev, "initdataThread");
			worker.interrupt();
			ended(worker);
			ended((Thread) field(dev, "lisenner_thread"));
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// CtrlZigbeeDaoImpl's single-fire monitor
			if (t.getClass().getName().endsWith("CtrlZigbeeDaoImpl$checkSinglefirethred")) {
				t.interrupt();
				ended(t);
			}
		}
		if (main != null) {
			main.StopSound();
			if (main.delaytimer != null) {
				main.delaytimer.cancel();
			}
			Timer screen = (Timer) field(ScreenTimer.GetInstance(app), "timer");
			if (screen != null) {
				screen.cancel();
			}
			controller.pause().stop().destroy();
		}
		HandlerDev.queue.clear();
		DeviceState.queue_fifo.clear();
	}

	private static void ended(Thread t) throws InterruptedException {
		t.join(5000);
		if (t.isAlive()) {
			fail(t + " still running");
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Runs posted main-thread work and polls until the condition holds (10 s at most). */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		if (!poll(condition)) {
			fail("timed out waiting for " + what);
		}
	}

	public static boolean poll(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** CRC-16/MODBUS, low byte first, as the thin gateways check it. */
	public static String crc(String hex) {
		int crc = 0xFFFF;
		for (int i = 0; i < hex.length(); i += 2) {
			crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return String.format("%02x%02x", crc & 0xFF, crc >> 8);
	}

	/** b050, the length (bytes after it up to the final 23), the body, its CRC and 23. */
	public static String frame(String body) {
		String head = "b050" + String.format("%02x", body.length() / 2 + 2) + body;
		return head + crc(head) + "23";
	}

	/** The thin gateway's discovery reply from 127.0.0.1 until the tablet lists it; its id. */
	public int discover(String mac) throws Exception {
		return discover("1b81", mac);
	}

	/** The same for a reply command: 1b81 from a WiFi thin gateway, 1c81 from a Lan one. */
	public int discover(String cmd, String mac) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (app.getDb().getThinGatewayWithMac(mac) == -1) {
			if (System.currentTimeMillis() > end) {
				fail("discovery reply not taken");
			}
			sendUdp(frame(cmd + mac));
			Thread.sleep(100);
		}
		return app.getDb().getThinGatewayWithMac(mac);
	}

	/** One datagram from 127.0.0.1 to the tablet's discovery port. */
	public static void sendUdp(String hexFrame) throws IOException {
		DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			byte[] b = bytes(hexFrame);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), UDP_PORT));
		} finally {
			s.close();
		}
	}

	/** Discovery, then the TCP link bound by MAC, as a thin gateway starts. */
	public Peer online(final String mac) throws Exception {
		final int id = discover(mac);
		Peer p = connect();
		p.send(frame("1b02" + mac));
		await("thin gateway online", new Callable<Boolean>() {
			public Boolean call() {
				ThinGatewayBean b = app.getDb().getThinGatewayByid(id);
				return b != null && b.getStatus() == 1;
			}
		});
		p.id = id;
		return p;
	}

	public Peer connect() throws IOException {
		Peer p = new Peer(new Socket("127.0.0.1", TCP_PORT));
		peers.add(p);
		return p;
	}

	public List<DeviceBean> dbDevices() {
		return app.getDb().getListDev(null, 0);
	}

	/** The database rows of one Zigbee device (IEEE address), in channel order. */
	public List<DeviceBean> dbDevices(String ieee) {
		List<DeviceBean> rows = new ArrayList<DeviceBean>();
		for (DeviceBean d : dbDevices()) {
			if (ieee.equals(d.getDeviceIEAdress())) {
				rows.add(d);
			}
		}
		return rows;
	}

	/** A device row as HandlerDev makes one on a join. */
	public static DeviceBean row(String name, String ctrl, String num, String addr, String ieee, int thinId) {
		DeviceBean d = new DeviceBean();
		d.setDeviceName(name);
		d.setDevice_com(ctrl);
		d.setDevType(Integer.parseInt(ctrl, 16));
		d.setDeviceNum(num);
		d.setDeviceAdress(addr);
		d.setDeviceIEAdress(ieee);
		d.setRoom_id(1);
		d.setGangedEnableState(1);
		d.setThinId(thinId);
		return d;
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/** The thin gateway's side of the TCP link: sends frames, collects the tablet's frames. */
	public static final class Peer {
		public int id = -1;
		private final Socket socket;
		private final List<String> received = new ArrayList<String>();
		private volatile boolean closedByTablet = false;
		private final Thread reader;

		Peer(Socket s) {
			socket = s;
			reader = new Thread("thin-gateway-peer") {
				public void run() {
					try {
						InputStream in = socket.getInputStream();
						StringBuilder hex = new StringBuilder();
						int b;
						while ((b = in.read()) != -1) {
							hex.append(String.format("%02x", b));
							// a frame: b050, length byte, that many bytes, 23
							if (hex.length() >= 6 && hex.length() == 8 + 2 * Integer.parseInt(hex.substring(4, 6), 16)) {
								synchronized (received) {
									received.add(hex.toString());
								}
								hex.setLength(0);
							}
						}
						closedByTablet = true;
					} catch (IOException e) {
						closedByTablet = true;
					}
				}
			};
			reader.start();
		}

		public void send(String hexFrame) throws IOException {
			socket.getOutputStream().write(bytes(hexFrame));
			socket.getOutputStream().flush();
		}

		/** Waits for (and takes) the first frame from the tablet that starts with prefix. */
		public String take(final String prefix) throws Exception {
			final String[] found = new String[1];
			boolean got = poll(new Callable<Boolean>() {
				public Boolean call() {
					synchronized (received) {
						for (String f : received) {
							if (f.startsWith(prefix)) {
								found[0] = f;
								received.remove(f);
								return true;
							}
						}
					}
					return false;
				}
			});
			if (!got) {
				fail("no frame " + prefix + " from the tablet; got " + frames());
			}
			return found[0];
		}

		public List<String> frames() {
			synchronized (received) {
				return new ArrayList<String>(received);
			}
		}

		public boolean isClosedByTablet() {
			return closedByTablet;
		}

		void close() throws Exception {
			socket.close();
			reader.join(5000);
		}
	}
}
