/*
 * Drives the settings screens through SettingsRig, with a connected peer standing in for the
 * gateway. Rooms are added, renamed and deleted, an IR appliance is added with its key list, and
 * an IR partner's learned codes are backed up and restored. A callback passed to gw.answer
 * receives each payload the app sends and returns reply payloads, or null for silence. later()
 * pushes an unasked frame from its own thread. Tests read results from database queries, from
 * gw.expect and from screen text. setUp connects the peer before each test, and tearDown closes
 * the rig and resets app state.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdaro.gateway.crc.CRC16M;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings: rooms, IR appliances and the IR partner's backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class RoomAndIrSettingsTest {
	private SettingsRig rig;
	private SettingsRig.Peer gw;

	@Before
	public void setUp() throws Exception {
		rig = new SettingsRig();
		gw = rig.connect();
	}

	@After
	public void tearDown() throws Exception {
		rig.close();
		AppTestSupport.reset();
	}

	/**
	 * Builds each row's view from the adapter and returns the first position whose tv_name
	 * matches, so tests do not depend on list order. It fails with an AssertionError when no row
	 * matches.
	 */
	private static int rowOf(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView tv = (TextView) SettingsRig.row(lv, i).findViewById(R.id.tv_name);
			if (tv.getText().toString().equals(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void roomsAreAddedRenamedAndDeletedAndTheirDevicesTold() throws Exception {
		rig.openSetting(R.id.rl_room);
		ManageRoom rooms = rig.shown(ManageRoom.class);
		SettingsRig.click(rooms.getView().findViewById(R.id.btn_add_room));
		AddRoomActivity add = rig.next(rig.main.get(), AddRoomActivity.class);
		((Spinner) add.findViewById(R.id.sp_room_name)).setSelection(0); // 自定义: a name of one's own
		// Idling after the selection lets the spinner's listener run on the main looper before the
		// fields are filled in.
		SettingsRig.idle();
		((TextView) add.findViewById(R.id.et_room_name)).setText("书房");
		((TextView) add.findViewById(R.id.et_room_order)).setText("3");
		SettingsRig.click(add.findViewById(R.id.btn_add_room_));
		int id = rig.queryInt("select room_id from room where room_name='书房'");
		// The new room must get an id above 1, because room 1 is where the lamp is moved when this
		// room is deleted below.
		assertTrue(id > 1);
		SettingsRig.click(add.findViewById(R.id.btn_room_exit));
		// Pausing and resuming MainActivity is what lets the room list below show the newly added
		// room.
		rig.main.pause().resume();
		SettingsRig.idle();

		ListView lv = (ListView) rooms.getView().findViewById(R.id.lv_show);
		SettingsRig.click(SettingsRig.row(lv, rowOf(lv, "书房")).findViewById(R.id.ib_edit));
		AddRoomActivity edit = rig.next(rig.main.get(), AddRoomActivity.class);
		assertEquals("书房", ((TextView) edit.findViewById(R.id.et_room_name)).getText().toString());
		((TextView) edit.findViewById(R.id.et_room_name)).setText("儿童房");
		SettingsRig.click(edit.findViewById(R.id.btn_add_room_));
		assertEquals("儿童房", rig.queryString("select room_name from room where room_id=" + id));
		SettingsRig.click(edit.findViewById(R.id.btn_room_exit));
		rig.main.pause().resume();
		SettingsRig.idle();

		// The lamp is put in the renamed room so that deleting the room has a device to move and
		// to notify.
		int lamp = rig.addDevice("台灯", id, "05", "3c4d", "01", gw.thinId);
		SettingsRig.click(SettingsRig.row(lv, rowOf(lv, "儿童房")).findViewById(R.id.ib_del));
		// In this confirm dialog the delete action sits on the negative button.
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 删除
		gw.expect("8c0000013c4d0200"); // the lamp is told it is in room 1 now
		assertEquals(0, rig.queryInt("select count(*) from room where room_id=" + id));
		// Both the room row and the device's room change are checked, after the lamp's frame was
		// seen.
		assertEquals(1, rig.queryInt("select room_id from device where device_id=" + lamp));
	}

	@Test
	public void anIrApplianceIsAddedWithItsKeyPlan() throws Exception {
		// The IR partner that the new appliance will be attached to.
		int ir = rig.addDevice("红外伴侣", 1, "13", "7a7b", "01", gw.thinId);
		rig.openSetting(R.id.rl_jd);
		ManageJd jds = rig.shown(ManageJd.class);
		SettingsRig.click(jds.getView().findViewById(R.id.btn_add_jd));
		AddJdActivity add = rig.next(rig.main.get(), AddJdActivity.class);
		((TextView) add.findViewById(R.id.et_name_jd_edit)).setText("客厅电视");
		((Spinner) add.findViewById(R.id.sp_jd)).setSelection(1); // 电视
		SettingsRig.idle();
		SettingsRig.click(add.findViewById(R.id.btn_add_jd_action));
		// The jd row must point at the partner device and at type 1, the spinner position chosen
		// above.
		int jd = rig.queryInt("select jd_id from jd where jd_name='客厅电视' and jd_device=" + ir + " and type_id=1");
		assertTrue(jd > 0);

		ListView keys = (ListView) add.findViewById(R.id.lv_show);
		String[] plan = add.getResources().getStringArray(R.array.tv);
		// The key list shows exactly one row for each entry of the tv string array.
		assertEquals(plan.length, keys.getAdapter().getCount());
		SettingsRig.click(SettingsRig.row(keys, 0).findViewById(R.id.ib_edit)); // learn 开机
		gw.expect("130300017a7b0200");
		// Learning the first key stores the order 0001 under the name plan[0].
		assertEquals("0001", rig.queryString("select action_order from action where jd_id=" + jd + " and order_name=?", plan[0]));
	}

	/** 18 code bytes followed by their CRC, as the IR partner keeps a learned code. */
	private static String code(int seed) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 18; i++) {
			// Each byte is (seed * 31 + i * 5) & 0xff. For seed 1 the bytes start 1f, 24, 29, so
			// two seeds give different codes.
			sb.append(String.format("%02x", (seed * 31 + i * 5) & 0xff));
		}
		String withCheck = CRC16M.getBufHexStr(sb.toString());
		// The last byte of getBufHexStr's output is dropped, leaving the 18 bytes and their check.
		// The answers below announce this as 0014, that is 20 bytes.
		return withCheck.substring(0, withCheck.length() - 2);
	}

	@Test
	public void irPartnerBackupStoresTheCodesItAnswersAndRestoreSendsThemBack() throws Exception {
		final int ir = rig.addDevice("红外伴侣", 1, "13", "7a7b", "01", gw.thinId);
		rig.sql("insert into jd(jd_name,jd_device,type_id,room_id)values('电视',?,1,1)", ir);
		int jd = rig.queryInt("select max(jd_id) from jd");
		rig.sql("insert into action(action_order,jd_id,order_name,index_id,is_kt)values('0001',?,'开机',0,1)", jd);
		rig.sql("insert into action(action_order,jd_id,order_name,index_id,is_kt)values('0002',?,'关机',1,1)", jd);
		final Map<String, String> codes = new ConcurrentHashMap<String, String>();
		codes.put("0001", code(1));
		codes.put("0002", code(2));
		// Records every code order the app asks to upload, in order, so the test can count
		// retries.
		final List<String> prepared = Collections.synchronizedList(new ArrayList<String>());
		// The IR partner: 1312 <code> prepares an upload (16-byte segments, 20 bytes), 1313 <n> asks
		// for a segment. The first upload of code 0002 arrives damaged; its retry is whole.
		gw.answer(f -> {
			if (f.startsWith("1312")) {
				prepared.add(f.substring(4, 8));
				// Reply to an upload request: segment size 0010 (16 bytes), length 0014 (20
				// bytes), then the partner's address 7a7b.
				return Collections.singletonList("1392" + "0010" + "0014" + "7a7b");
			}
			if (f.startsWith("1313")) {
				// A segment request names no code, so the most recently prepared order tells which
				// code is being uploaded.
				String order = prepared.get(prepared.size() - 1);
				String data = codes.get(order);
				// This holds only while 0002 has been prepared exactly once and most recently.
				// Replacing the first byte with ff spoils the check, and the retry adds a second
				// 0002, so it is sent whole.
				if (order.equals("0002") && prepared.indexOf("0002") == prepared.size() - 1
						&& prepared.lastIndexOf("0002") == prepared.indexOf("0002")) {
					data = "ff" + data.substring(2);
				}
				int n = Integer.parseInt(f.substring(4, 6), 16);
				// Segment n covers hex positions n*32 to n*32+32. For 40 hex characters, segment 0
				// is 0–32 and segment 1 is cut by Math.min to 32–40, that is 4 bytes.
				return Collections.singletonList("1393" + f.substring(4, 6)
						+ data.substring(n * 32, Math.min(data.length(), n * 32 + 32)) + "7a7b");
			}
			// Returning null sends no reply to any other frame.
			return null;
		});
		ManageDev md = openDevicesAndRepair("红外伴侣");
		InfraredPartnerRepair repair = rig.next(rig.main.get(), InfraredPartnerRepair.class);
		SettingsRig.click(repair.findViewById(R.id.btn_backup));
		final InfraredPartnerBackupProgressBar backup = rig.next(repair, InfraredPartnerBackupProgressBar.class);
		// The start button becoming visible again marks the end of the backup run.
		SettingsRig.waitFor(() -> backup.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
		JSONObject bound = new JSONObject(rig.queryString("select bound from device where device_id=" + ir));
		assertEquals(2, bound.getInt("num"));
		assertEquals("0001", bound.getString("action_order0"));
		assertEquals(codes.get("0001"), bound.getString("ir_data0"));
		assertEquals(codes.get("0002"), bound.getString("ir_data1"));
		// 0002 appears twice: once for the damaged upload and once for its retry.
		assertEquals(Arrays.asList("0001", "0002", "0002"), prepared);

		// restore: 1310 <code><length> prepares, the partner answers 1390 <segment size> and asks
		// 1391 <n> for each segment (the app sends 1311 <n><data>), then says 1391ff when whole.
		final Map<String, StringBuilder> restored = new ConcurrentHashMap<String, StringBuilder>();
		// A one-element array lets both lambdas share which code is being restored.
		final String[] current = new String[1];
		gw.answer(f -> {
			if (f.startsWith("1310")) {
				current[0] = f.substring(4, 8);
				restored.put(current[0], new StringBuilder());
				// The app must announce 0014, the 20-byte length the backup stored.
				assertEquals("0014", f.substring(8, 12));
				// The first segment request comes 300 ms later from another thread, after the 1390
				// reply has been taken.
				later("1391" + "00" + "7a7b");
				return Collections.singletonList("1390" + "0010" + "7a7b");
			}
			if (f.startsWith("1311")) {
				int n = Integer.parseInt(f.substring(4, 6), 16);
				// Keeps 32 hex characters (16 bytes) after the segment index of every data frame.
				restored.get(current[0]).append(f.substring(6, 6 + 32));
				// After segment 0 the partner asks for 01. After any other segment it sends ff,
				// ending that code.
				return Collections.singletonList("1391" + (n == 0 ? "01" : "ff") + "7a7b");
			}
			return null;
		});
		SettingsRig.click(repair.findViewById(R.id.btn_restore));
		final InfraredPartnerRestoreProgressBar restore = rig.next(repair, InfraredPartnerRestoreProgressBar.class);
		SettingsRig.waitFor(() -> restore.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
		// Each restored code is the 20-byte code plus 12 zero bytes, which fills the second
		// 16-byte segment.
		assertEquals(codes.get("0001") + "000000000000000000000000", restored.get("0001").toString());
		assertEquals(codes.get("0002") + "000000000000000000000000", restored.get("0002").toString());
		assertEquals("下载数据校验成功！！", ((TextView) restore.findViewById(R.id.tv_repair_dev)).getText().toString());
	}

	@Test
	public void irBackupLeavesOutACodeThatNeverUploadsAndStopsWhereTheUserLeaves() throws Exception {
		final int ir = rig.addDevice("红外伴侣", 1, "13", "7a7b", "01", gw.thinId);
		rig.sql("insert into jd(jd_name,jd_device,type_id,room_id)values('电视',?,1,1)", ir);
		int jd = rig.queryInt("select max(jd_id) from jd");
		// Three keys with orders 0001 to 0003, so that 0002 falls between two codes that do
		// upload.
		for (int i = 1; i <= 3; i++) {
			rig.sql("insert into action(action_order,jd_id,order_name,index_id,is_kt)values(?,?,'键',?,1)", "000" + i, jd, i);
		}
		final Map<String, String> codes = new ConcurrentHashMap<String, String>();
		codes.put("0001", code(1));
		codes.put("0003", code(3));
		final List<String> prepared = Collections.synchronizedList(new ArrayList<String>());
		final List<String> segments = Collections.synchronizedList(new ArrayList<String>());
		// The IR partner uploads 0001 and 0003 whole and never answers for 0002.
		gw.answer(f -> {
			if (f.startsWith("1312")) {
				prepared.add(f.substring(4, 8));
				// No reply to the upload request for 0002, so the app must give up on it after its
				// tries.
				return codes.containsKey(f.substring(4, 8)) ? Collections.singletonList("1392" + "0010" + "0014" + "7a7b") : null;
			}
			if (f.startsWith("1313")) {
				segments.add(f.substring(4, 6));
				String data = codes.get(prepared.get(prepared.size() - 1));
				int n = Integer.parseInt(f.substring(4, 6), 16);
				// Once the "stall" key is present, segment 1 gets no answer, so the second backup
				// hangs halfway through a code.
				if (codes.containsKey("stall") && n == 1) {
					return null;
				}
				return Collections.singletonList("1393" + f.substring(4, 6)
						+ data.substring(n * 32, Math.min(data.length(), n * 32 + 32)) + "7a7b");
			}
			return null;
		});
		openDevicesAndRepair("红外伴侣");
		InfraredPartnerRepair repair = rig.next(rig.main.get(), InfraredPartnerRepair.class);
		// Returns only once the backup worker has ended, or after 40 s.
		backUp(repair); // three tries of about 5 s for 0002
		JSONObject bound = new JSONObject(rig.queryString("select bound from device where device_id=" + ir));
		assertEquals(2, bound.getInt("num"));
		// With 0002 left out, 0003 moves up to index 1 and num counts only 2 codes.
		assertEquals("0003", bound.getString("action_order1"));
		assertEquals(codes.get("0003"), bound.getString("ir_data1"));

		// a second backup, left while the second half of 0001 is awaited: nothing is kept
		codes.put("stall", "");
		segments.clear();
		SettingsRig.click(repair.findViewById(R.id.btn_backup));
		org.robolectric.android.controller.ActivityController<InfraredPartnerBackupProgressBar> second = org.robolectric.Robolectric
				.buildActivity(InfraredPartnerBackupProgressBar.class, org.robolectric.Shadows.shadowOf(repair).getNextStartedActivity()).setup();
		// Waiting until segment 01 is requested places the exit exactly at the stall.
		SettingsRig.waitFor(() -> segments.contains("01"));
		SettingsRig.click(second.get().findViewById(R.id.btn_gateway_exit));
		// The worker thread is read by reflection, so the test can wait until the exit has ended
		// it.
		Thread secondWorker = (Thread) Rig.field(second.get(), "thread");
		SettingsRig.waitFor(() -> !secondWorker.isAlive());
		bound = new JSONObject(rig.queryString("select bound from device where device_id=" + ir));
		// Leaving mid-backup writes a bound with num 0 and no code entries, replacing the earlier
		// result.
		assertEquals(0, bound.getInt("num"));
		assertTrue(bound.toString(), !bound.has("ir_data0"));

		// each progress screen stops listening when it closes
		Object receiver = Rig.field(second.get(), "MsgReceiver");
		second.pause().stop().destroy();
		SettingsRig.click(repair.findViewById(R.id.btn_restore));
		org.robolectric.android.controller.ActivityController<InfraredPartnerRestoreProgressBar> restore = org.robolectric.Robolectric
				.buildActivity(InfraredPartnerRestoreProgressBar.class, org.robolectric.Shadows.shadowOf(repair).getNextStartedActivity()).setup();
		Object restoreReceiver = Rig.field(restore.get(), "MsgReceiver");
		restore.pause().stop().destroy();
		// Neither screen's receiver may still be registered with the application once it is
		// destroyed.
		assertTrue(org.robolectric.Shadows.shadowOf(rig.app).getRegisteredReceivers().stream()
				.noneMatch(w -> w.getBroadcastReceiver() == receiver || w.getBroadcastReceiver() == restoreReceiver));
	}

	@Test
	public void irBackupOfACodeThatArrivesShortReportsACheckFailure() throws Exception {
		int ir = rig.addDevice("红外伴侣", 1, "13", "7a7b", "01", gw.thinId);
		rig.sql("insert into jd(jd_name,jd_device,type_id,room_id)values('电视',?,1,1)", ir);
		rig.sql("insert into action(action_order,jd_id,order_name,index_id,is_kt)values('0001',?,'开机',0,1)",
				rig.queryInt("select max(jd_id) from jd"));
		// 40 hex characters, that is 20 bytes.
		final String data = code(1);
		// 32 bytes announced in two 16-byte segments; the last one carries only 4
		gw.answer(f -> {
			if (f.startsWith("1312")) {
				// This time the partner announces 0020, 32 bytes, in two 16-byte segments.
				return Collections.singletonList("1392" + "0010" + "0020" + "7a7b");
			}
			if (f.startsWith("1313")) {
				return Collections.singletonList("1393" + f.substring(4, 6)
						+ (f.startsWith("131300") ? data.substring(0, 32) : data.substring(32, 40)) + "7a7b");
			}
			return null;
		});
		openDevicesAndRepair("红外伴侣");
		InfraredPartnerBackupProgressBar backup = backUp(rig.next(rig.main.get(), InfraredPartnerRepair.class));
		SettingsRig.idle();
		// The screen shows a check failure after its retries and brings the start button back.
		assertEquals("上载数据校验失败，重试3", ((TextView) backup.findViewById(R.id.tv_repair_dev)).getText().toString());
		assertEquals(View.VISIBLE, backup.findViewById(R.id.btn_start).getVisibility());
	}

	/** Starts a backup from the repair screen and waits until its worker ends. */
	private InfraredPartnerBackupProgressBar backUp(InfraredPartnerRepair repair) throws Exception {
		SettingsRig.click(repair.findViewById(R.id.btn_backup));
		InfraredPartnerBackupProgressBar backup = rig.next(repair, InfraredPartnerBackupProgressBar.class);
		Thread worker = (Thread) Rig.field(backup, "thread");
		// Polls the worker for up to 40 s of real time, idling the main looper every 10 ms. It
		// returns even if the worker is still alive.
		for (long end = System.currentTimeMillis() + 40000; worker.isAlive() && System.currentTimeMillis() < end;) {
			SettingsRig.idle();
			Thread.sleep(10);
		}
		return backup;
	}

	/** Sends a device frame 300 ms from now, after the app has taken the frame before it. */
	private void later(final String payload) {
		// A separate thread lets the frame arrive after the answer callback has returned and the
		// app has taken the reply before it. A closed link ends it quietly.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				gw.send(payload);
			} catch (Exception e) {
				// link closed
			}
		}).start();
	}

	private ManageDev openDevicesAndRepair(String name) {
		rig.openSetting(R.id.rl_dev);
		ManageDev md = rig.shown(ManageDev.class);
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		// Opens the repair screen for the device row whose position SettingsRig.position finds by
		// name.
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, name)).findViewById(R.id.ib_repair));
		return md;
	}
}
