/*
 * Robolectric tests of the security tab: arming out, disarming with a password, area arming, smoke
 * alarms with their dialog, sound, log and phone messages, the alarm log screen and forwarding
 * alarms to the cloud. Arming state is checked in three places: rig.app.getSafeState(), each
 * device's dev_private column, and the delay column of the safe row with _type_id=3, which stores
 * the current state. The tests show state 0 for at home, 1 for armed out and 2 for area arming.
 * Forwarding is checked against a local HttpServer that records each request body. tearDown stops
 * that server before closing the rig and resets app state in a finally block.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdaro.gateway.Alarm_message;
import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Security tab: arming, alarms, alarm log, alarm forwarding. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	/**
	 * Set by each test; it stays null if start fails, which is why tearDown checks it.
	 */
	private Rig rig;

	@After
	public void tearDown() throws Exception {
		// The finally block makes AppTestSupport.reset run even if stopping the server or closing
		// the rig throws.
		try {
			if (cloud != null) {
				// cloud is only set by the forwarding test; stop(0) shuts it down without waiting.
				cloud.stop(0);
			}
			if (rig != null) {
				rig.close();
			}
		} finally {
			AppTestSupport.reset();
		}
	}

	/**
	 * btn_save opens the security tab; the out-arming row being found shows that the tab loaded.
	 */
	private void securityTab() {
		Rig.click(rig.main, R.id.btn_save);
		assertNotNull("security tab shown", rig.main.findViewById(R.id.rl_out));
	}

	private static int sound() throws Exception {
		// Reads MainActivity's static mediaPlayer and returns its raw resource id, or 0 when no
		// player is set, so tests can tell which sound is playing.
		MediaPlayer mp = (MediaPlayer) Rig.field(MainActivity.class, "mediaPlayer");
		return mp == null ? 0 : shadowOf(mp).getSourceResId();
	}

	@Test
	public void armingOutWithPirSetsDevicesPrivateAfterTheDelayAndTellsPhones() throws Exception {
		// The user's arming delay: 2 s.
		Rig.beforeStart("update safe set delay=2 where _type_id=1");
		rig = Rig.start().phone();
		DeviceBean pir = rig.device("被动红外1", "0d", "01", "1a2b", "00124b0000000001");
		securityTab();

		Rig.click(rig.main, R.id.rl_out);
		// The countdown sound starts at once, while state and dev_private stay 0 until the delay
		// ends.
		assertEquals("countdown sound", R.raw.out, sound());
		assertEquals("not armed before the delay", 0, rig.app.getSafeState());
		assertEquals("0", rig.one("select dev_private from device where device_id=" + pir.getDevice_id()));

		Rig.until(() -> rig.app.getSafeState() == 1, "armed");
		Rig.until(() -> "1".equals(rig.one("select dev_private from device where device_id=" + pir.getDevice_id())),
				"PIR private");
		// Row _type_id=3 stores the armed state, which becomes 1 for armed out.
		Rig.until(() -> "1".equals(rig.one("select delay from safe where _type_id=3")), "armed state stored");
		// The in-memory device list is updated too, not only the database.
		assertEquals(1, rig.app.getListDevs().get(0).getDevPrivate());
		// Type 102 with value "1" tells phones about out arming.
		assertEquals("1", rig.told(102).getString("value"));
		Rig.until(() -> ((TextView) rig.main.findViewById(R.id.tv_out)).getText().toString().contains("当前状态"),
				"out label marked current");
	}

	@Test
	public void disarmingNeedsTheRightPassword() throws Exception {
		// Armed (out) when the app starts.
		Rig.beforeStart("update safe set delay=1 where _type_id=3");
		rig = Rig.start().phone();
		DeviceBean pir = rig.device("被动红外1", "0d", "01", "1a2b", "00124b0000000001");
		// The app keeps a cached device list, so it is reloaded after the SQL update.
		rig.app.getDb().execSql("update device set dev_private=1 where ctrl_id='0d'");
		rig.app.setListDevs(rig.app.getDb().getListDev(null, 0));
		assertEquals(1, rig.app.getSafeState());
		securityTab();

		Rig.click(rig.main, R.id.rl_safe_home);
		// A wrong password changes nothing and sends no phone message.
		Rig.password("654321");
		assertTrue(ShadowToast.showedToast(rig.app.getString(R.string.password_error)));
		assertEquals("still armed", 1, rig.app.getSafeState());
		assertEquals("1", rig.one("select dev_private from device where device_id=" + pir.getDevice_id()));
		assertTrue(rig.phone.isEmpty());

		Rig.click(rig.main, R.id.rl_safe_home);
		// With the right password, state, dev_private and the stored state all return to 0, and
		// phones get types 103 and 105.
		Rig.password("123456");
		assertEquals(0, rig.app.getSafeState());
		assertEquals("0", rig.one("select dev_private from device where device_id=" + pir.getDevice_id()));
		assertEquals("0", rig.one("select delay from safe where _type_id=3"));
		assertEquals("0", rig.told(103).getString("value"));
		assertNotNull(rig.told(105));
		Rig.until(() -> ((TextView) rig.main.findViewById(R.id.tv_home)).getText().toString().contains("当前状态"),
				"home label marked current");
	}

	@Test
	public void areaArmingSavesEachDevicesMode() throws Exception {
		rig = Rig.start().phone();
		DeviceBean hall = rig.device("被动红外1", "0d", "01", "1a2b", "00124b0000000001");
		DeviceBean door = rig.device("门磁1", "18", "01", "3c4d", "00124b0000000002");
		securityTab();

		Rig.click(rig.main, R.id.rl_area);
		Rig.password("123456");
		QuYuBuFangActivity area = rig.next(QuYuBuFangActivity.class);
		ListView lv = (ListView) area.findViewById(R.id.lv_show);
		// One row for each security device here: the PIR and the door sensor.
		assertEquals(2, lv.getAdapter().getCount());
		// hall armed, door off
		((RadioButton) Rig.row(lv, 0).findViewById(R.id.rb_bufang)).setChecked(true);
		((RadioButton) Rig.row(lv, 1).findViewById(R.id.rb_close)).setChecked(true);
		// Saving stores state 2; the armed device gets dev_private 1 and the device set to off
		// gets 2. The first phone message has type 104.
		Rig.click(area, R.id.btn_safe_sure);

		assertEquals(2, rig.app.getSafeState());
		assertEquals("1", rig.one("select dev_private from device where device_id=" + hall.getDevice_id()));
		assertEquals("2", rig.one("select dev_private from device where device_id=" + door.getDevice_id()));
		assertEquals("2", rig.one("select delay from safe where _type_id=3"));
		assertTrue(area.isFinishing());
		assertFalse(rig.phone.isEmpty());
		assertEquals(104, rig.phone.get(0).getInt("type"));
	}

	@Test
	public void areaArmingListsADeviceWhoseRoomIsGoneAndSavesBothModes() throws Exception {
		rig = Rig.start().phone();
		DeviceBean hall = rig.device("被动红外1", "0d", "01", "1a2b", "00124b0000000001");
		DeviceBean door = rig.device("门磁1", "18", "01", "3c4d", "00124b0000000002");
		// the hall PIR's room was deleted
		rig.app.getDb().execSql("update device set room_id=99 where device_id=" + hall.getDevice_id());
		rig.app.setListDevs(rig.app.getDb().getListDev(null, 0));
		securityTab();

		Rig.click(rig.main, R.id.rl_area);
		Rig.password("123456");
		QuYuBuFangActivity area = rig.next(QuYuBuFangActivity.class);
		ListView lv = (ListView) area.findViewById(R.id.lv_show);
		assertEquals(2, lv.getAdapter().getCount());
		// The device with no room is listed by its name alone, while the other is prefixed with
		// its room name.
		assertEquals("被动红外1", ((TextView) Rig.row(lv, 0).findViewById(R.id.tv_safe_name)).getText().toString());
		assertEquals("默认房间门磁1", ((TextView) Rig.row(lv, 1).findViewById(R.id.tv_safe_name)).getText().toString());
		((RadioButton) Rig.row(lv, 0).findViewById(R.id.rb_bufang)).setChecked(true);
		((RadioButton) Rig.row(lv, 1).findViewById(R.id.rb_close)).setChecked(true);
		Rig.click(area, R.id.btn_safe_sure);

		assertEquals("1", rig.one("select dev_private from device where device_id=" + hall.getDevice_id()));
		assertEquals("2", rig.one("select dev_private from device where device_id=" + door.getDevice_id()));
	}

	@Test
	public void smokeAlarmFrameRaisesDialogSoundLogAndPhonesUntilThePasswordClearsIt() throws Exception {
		rig = Rig.start().gateway().phone();
		DeviceBean smoke = rig.device("烟雾探测1", "0f", "01", "5e6f", SMOKE_IEEE);

		// The injected frame is a fire report from the smoke detector, built by smokeAlarm().
		rig.send(smokeAlarm());
		// The frame expected in answer starts with the detector's type and command, followed by
		// its short address.
		rig.frame("0f025e6f");
		Rig.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), "alarm dialog");
		AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("烟雾报警", shadowOf(alarm).getTitle().toString());
		assertEquals(R.raw.yg, sound());
		List<String> logs = rig.rows("select log from log where device_id=" + smoke.getDevice_id());
		assertEquals(1, logs.size());
		assertTrue(logs.get(0), logs.get(0).contains("默认房间的烟雾探测1检测到发生火灾"));
		// Type 26 carries the device type and the same log text that was stored.
		JSONObject told = rig.told(26);
		assertEquals(1, told.getInt("devType"));
		assertEquals(logs.get(0), told.getString("log"));

		// The alarm is raised again every 3 s until cleared; answer right after a raise.
		Object player = Rig.field(MainActivity.class, "mediaPlayer");
		Rig.until(() -> Rig.field(MainActivity.class, "mediaPlayer") != player, "alarm raised again");
		// The negative button opens the password prompt that clears the alarm.
		Rig.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		Rig.password("123456");
		assertEquals("sound stopped", 0, sound());
		assertEquals("1", rig.told(105).getString("value"));
		// Every queued alarm message must be marked as verified by the user.
		assertFalse(HandlerDev.queue.isEmpty());
		for (Alarm_message m : HandlerDev.queue) {
			assertTrue("alarm cleared by the user", m.getIS_Verify_By_user());
		}
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Running 3.5 s of clock time passes one full 3 s period, so a raise that was still
		// scheduled would show a new dialog or sound.
		Rig.run(3500);
		assertEquals("not raised again", 0, sound());
		assertTrue(last == ShadowAlertDialog.getLatestAlertDialog() && !last.isShowing());
	}

	@Test
	public void alarmLogDeletesCheckedRowsAndAllRows() throws Exception {
		rig = Rig.start();
		DeviceBean smoke = rig.device("烟雾探测1", "0f", "01", "5e6f", SMOKE_IEEE);
		for (String log : new String[] { "火灾一", "火灾二", "火灾三" }) {
			rig.app.getDb().execSql("insert into log(device_id,log,log_time)values(?,?,?)",
					new Object[] { smoke.getDevice_id(), log, System.currentTimeMillis() });
		}
		securityTab();
		Rig.click(rig.main, R.id.rl_risk);
		LogActivity logs = rig.next(LogActivity.class);
		ListView lv = (ListView) logs.findViewById(R.id.lv_show);
		assertEquals(3, lv.getAdapter().getCount());

		Rig.click(logs, R.id.ib_log_del);
		// Deleting with nothing checked only shows a toast.
		assertTrue("nothing checked", ShadowToast.showedToast(logs.getString(R.string.select_log)));
		((CheckBox) Rig.row(lv, 0).findViewById(R.id.cb_log)).setChecked(true);
		((CheckBox) Rig.row(lv, 2).findViewById(R.id.cb_log)).setChecked(true);
		Rig.click(logs, R.id.ib_log_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.idle();
		assertEquals(Arrays.asList("火灾二"), rig.rows("select log from log"));
		assertEquals(1, lv.getAdapter().getCount());

		// ib_log_canel deletes every row once confirmed.
		Rig.click(logs, R.id.ib_log_canel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.idle();
		assertTrue(rig.rows("select log from log").isEmpty());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void alarmLogBulkDeleteAfterARowDeleteRemovesTheCheckedLog() throws Exception {
		rig = Rig.start();
		DeviceBean smoke = rig.device("烟雾探测1", "0f", "01", "5e6f", SMOKE_IEEE);
		for (String log : new String[] { "火灾一", "火灾二", "火灾三" }) {
			rig.app.getDb().execSql("insert into log(device_id,log,log_time)values(?,?,?)",
					new Object[] { smoke.getDevice_id(), log, System.currentTimeMillis() });
		}
		securityTab();
		Rig.click(rig.main, R.id.rl_risk);
		LogActivity logs = rig.next(LogActivity.class);
		ListView lv = (ListView) logs.findViewById(R.id.lv_show);
		assertEquals("火灾二", ((TextView) Rig.row(lv, 1).findViewById(R.id.tv_dev_name_log)).getText().toString());

		((CheckBox) Rig.row(lv, 1).findViewById(R.id.cb_log)).setChecked(true);
		Rig.click(Rig.row(lv, 0).findViewById(R.id.btn_dele_log));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.idle();
		Rig.click(logs, R.id.ib_log_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.idle();
		assertEquals(Arrays.asList("火灾三"), rig.rows("select log from log"));
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void forwardingChoiceIsSavedAndDeviceStateSendsTheAlarmToTheCloud() throws Exception {
		// Signed in to the cloud account (Login_Auto_Backup and the login answer keep this row).
		JSONObject account = new JSONObject().put("id", "7").put("account", "13800000000")
				.put("Phone_number", "13800000000").put("User_Name", "张三").put("Precise_Address_Code", "1")
				.put("Region_id_group", "3").put("Precise_room", "1-101")
				.put("password", EncryptUtil.aesEncrypt("123456", "YOUR_AES_KEY_16B"));
		Rig.beforeStart("update configer set data=? where name='account'", account.toString());
		// A copy-on-write list, because the server thread adds request bodies while the test
		// thread polls the list.
		List<String> posts = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back for the cloud address file.
		cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Each request is answered with HTTP 200 and a SOAP envelope with an empty body.
			byte[] ok = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
					+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		cloud.start();
		rig = Rig.start().gateway();
		// MyCloudIPfile gets host:port of the local server, so the app posts alarms there.
		new Sdcardrw().storeInFile("127.0.0.1:" + cloud.getAddress().getPort(), "MyCloudIPfile");
		rig.device("烟雾探测1", "0f", "01", "5e6f", SMOKE_IEEE);
		rig.device("燃气报警1", "10", "01", "7a8b", "00124b0000000004");
		securityTab();

		Rig.click(rig.main, R.id.rl_alarm_to_server);
		Alarm_to_server choice = rig.next(Alarm_to_server.class);
		ListView lv = (ListView) choice.findViewById(R.id.lv_show);
		assertEquals(2, lv.getAdapter().getCount());
		((CheckBox) Rig.row(lv, 0).findViewById(R.id.cb_scene)).setChecked(true);
		Rig.click(choice, R.id.btn_scene_learn);
		assertTrue(ShadowToast.showedToast("保存成功"));
		// AlarmInfo stores the long addresses of the chosen devices; with only the smoke detector
		// checked, that is SMOKE_IEEE.
		assertEquals(SMOKE_IEEE, new JSONObject(rig.app.getDb().getConfiger("AlarmInfo")).getString("data"));

		// shown again as saved
		Rig.click(rig.main, R.id.rl_alarm_to_server);
		lv = (ListView) rig.next(Alarm_to_server.class).findViewById(R.id.lv_show);
		assertTrue(((CheckBox) Rig.row(lv, 0).findViewById(R.id.cb_scene)).isChecked());
		assertFalse(((CheckBox) Rig.row(lv, 1).findViewById(R.id.cb_scene)).isChecked());

		// With forwarding set for this detector, its fire report is posted to the cloud.
		rig.send(smokeAlarm());
		Rig.until(() -> !posts.isEmpty(), "alarm sent to the cloud");
		String post = posts.get(0);
		assertTrue(post, post.contains("Send_Alarm_to_server"));
		assertTrue(post, post.contains("<account>13800000000</account>"));
		assertTrue(post, post.contains("<region_id>3</region_id>"));
		// The post text joins room, user name, phone number and the log text with commas.
		assertTrue(post, post.contains("1-101,张三,13800000000,默认房间的烟雾探测1检测到发生火灾"));
	}

	/**
	 * Only set by the forwarding test.
	 */
	private HttpServer cloud;
	private static final String SMOKE_IEEE = "00124b0000000003";

	/** Smoke detector 5e6f reports fire: type cmd 0000 frame-id short IEEE 0001 short. */
	private static String smokeAlarm() {
		// The detector's short address 5e6f appears twice, after the frame id and again at the
		// end.
		return "0f02" + "0000" + "07" + "5e6f" + SMOKE_IEEE + "0001" + "5e6f";
	}
}
