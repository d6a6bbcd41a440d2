/*
 * Robolectric tests that drive the tablet's scene, scene-learning, panel-binding, linkage and
 * timed-scene screens through the shared Rig helper. Each test starts a fresh Rig, adds devices,
 * and moves through the UI by clicking tabs and buttons. It then checks the frames expected with
 * rig.frame, the phone messages picked out by type with rig.told, and database rows read with
 * rig.one and rig.rows. Device confirmations are injected with rig.send, so a test can assert that
 * an action is stored only after the device answers. The rig must be started before any helper
 * here is called, since every helper reads rig.app or rig.main.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.broadcastReceiver.AlarmReceiver;
import com.galdaro.gateway.view.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Scenes, scene learning and panels, linkage, timed scenes. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	/**
	 * Long address of the test light, reused by several tests; confirm() appends it to the
	 * confirmation frame.
	 */
	private static final String LIGHT_IEEE = "00124b0000000011";
	/**
	 * Set by each test; it stays null if a test fails before Rig.start returns, which is why
	 * tearDown checks it.
	 */
	private Rig rig;

	@After
	public void tearDown() throws Exception {
		// The finally block makes AppTestSupport.reset run even when close throws, so shared app
		// state does not leak into the next test.
		try {
			if (rig != null) {
				rig.close();
			}
		} finally {
			AppTestSupport.reset();
		}
	}

	/** A scene with the light switched on at once, as SceneAddActivity and SceneActionActivity leave it. */
	private SceneBean scene(String name, String info, DeviceBean light) {
		// Stores the scene, then reads it back by info to get its stored scene_id; if another
		// scene had the same info, get(0) could return that one instead.
		SceneBean sb = new SceneBean();
		sb.setSceneName(name);
		sb.setSceneInfo(info);
		sb.setDates("每天");
		rig.app.getDb().addScene(sb);
		sb = rig.app.getDb().getListSceneByAction(info).get(0);
		// One action row for the light with order "01", delay "00" and is_scene 0, the value that
		// marks scene actions (linkage actions use is_scene=1).
		rig.app.getDb().execSql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,"
				+ "device_name,com_id,is_scene,device_adress,dev_type,add_time,is_come)values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { light.getDevice_id(), "01", sb.getScene_id(), "00", 0, light.getDeviceName(),
						light.getDeviceName(), light.getDeviceNum(), 0, light.getDeviceAdress(),
						light.getDevType_Int(), System.currentTimeMillis(), 0 });
		// Marking the scene "ready" lets a tap run it at once;
		// aTouchOnASceneButtonRunsTheSceneOnce waits for this state to come back.
		HashMap<String, String> states = rig.app.getSceneState();
		states.put(sb.getScene_id() + "", "ready");
		return sb;
	}

	/** Runs the scene at this position of the scene tab. */
	private void tapScene(int position) {
		// Row 0 of the scene tab is the scene already stored at start (id 1), so scenes added by
		// scene() begin at row 1.
		rig.tab(R.id.btn_mode);
		ListView lv = (ListView) rig.main.findViewById(R.id.lv_show);
		Rig.click(Rig.row(lv, position).findViewById(R.id.ib_dev_adapter_open));
	}

	private ManageScene manageScene() {
		rig.tab(R.id.btn_set);
		Rig.click(rig.main, R.id.rl_scene);
		// The scene management fragment is shown in details_fragment; assertNotNull makes a failed
		// navigation fail here and not at a later null.
		ManageScene ms = (ManageScene) rig.main.getSupportFragmentManager().findFragmentById(R.id.details_fragment);
		assertNotNull(ms);
		return ms;
	}

	/** The scene or linkage confirmation a device sends: cmd, its ctrl id with the high bit, info. */
	private void confirm(String cmd, DeviceBean dev, String info) throws Exception {
		// Sets the high bit on the device's hex com value; for example "01" gives 0x81, printed as
		// "81". Values 0x00 to 0x7f always give two hex digits.
		String com = Integer.toHexString(0x80 + Integer.parseInt(dev.getDevice_com(), 16));
		// Frame layout: command, flagged com, the scene or linkage info, "00", long address, then
		// short address.
		rig.send(cmd + com + info + "00" + dev.getDeviceIEAdress() + dev.getDeviceAdress());
	}

	@Test
	public void runningAScenePerDeviceOrByBroadcastAndPhonesAreTold() throws Exception {
		rig = Rig.start().gateway().phone();
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		SceneBean home = scene("回家", "0078", light);
		SceneBean party = scene("聚会", "008c", light);

		// unicast, the mode a new tablet starts in: the scene's devices one by one
		tapScene(1);
		// In unicast mode the tap must send the light's own frame, which ends with its short
		// address 1111.
		rig.frame("0501011111");
		// Type 30 tells phones that a scene ran: ID is the scene id and value "1".
		JSONObject told = rig.told(30);
		assertEquals(home.getScene_id(), told.getInt("ID"));
		assertEquals("1", told.getString("value"));
		// The broadcast scene frame has the form a2 0000 info ffff, as at the broadcast step
		// below; it must not appear for the home scene while in unicast mode.
		assertFalse(rig.frames.contains("a2000078ffff"));

		// broadcast, set in scene management: one scene frame to every gateway
		ManageScene ms = manageScene();
		// The mode button saves the choice as JSON under the "modeScene" configer entry, which the
		// next line reads back.
		Rig.click(ms.getView().findViewById(R.id.btn_mode_scene));
		assertEquals("broadcast",
				new JSONObject(rig.app.getDb().getConfiger("modeScene")).getString("modeScene_state"));
		// before marks where the new frames start, and clearing the phone list makes told(30)
		// return the party scene's message and not the earlier one.
		int before = rig.frames.size();
		rig.phone.clear();
		tapScene(2);
		rig.frame("a200008cffff");
		assertEquals(party.getScene_id(), rig.told(30).getInt("ID"));
		// The list of new frames is passed as the message so a failure shows what was sent; -1
		// means the light's unicast frame was not sent again.
		assertEquals(rig.frames.subList(before, rig.frames.size()).toString(), -1,
				rig.frames.subList(before, rig.frames.size()).indexOf("0501011111"));
	}

	@Test
	public void newTimedSceneIsSavedAndArmedAndItsActionStoredOnConfirmation() throws Exception {
		rig = Rig.start().gateway();
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		ManageScene ms = manageScene();
		Rig.click(ms.getView().findViewById(R.id.ib_add_scene));
		SceneAddActivity add = rig.next(SceneAddActivity.class);
		((EditText) add.findViewById(R.id.et_scene_name)).setText("回家");
		((CheckBox) add.findViewById(R.id.scene_ck_alarm_enable1)).setChecked(true);
		add.findViewById(R.id.et_come_time).requestFocus();
		((WheelView) add.findViewById(R.id.hour)).setCurrentItem(7);
		((WheelView) add.findViewById(R.id.mins)).setCurrentItem(30);
		// Lets queued UI work from the wheel changes run before the save button is clicked.
		Rig.idle();
		Rig.click(add, R.id.btn_come_acton);

		// The new scene's info is the last scene id plus 20: 1 + 20 = 21 = 0x15, written as
		// "0015".
		List<SceneBean> found = rig.app.getDb().getListSceneByAction("0015");
		assertEquals("scene info = last scene id 1 + 20", 1, found.size());
		SceneBean sb = found.get(0);
		assertEquals("回家", sb.getSceneName());
		assertEquals("1", rig.one("select sceneAlarmEnable from scene where scene_info='0015'"));
		assertEquals("每天", sb.getDates());
		// The stored come time is 450 minutes after DateUtil.getTimes(0, 0): hour wheel index 7
		// and minute wheel index 30 give 7 * 60 + 30 = 450.
		assertEquals(7 * 60 + 30, (int) ((sb.getComeTime() - com.galdaro.gateway.util.DateUtil.getTimes(0, 0)) / 60000));
		ShadowAlarmManager am = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
		boolean armed = false;
		// ORing over every scheduled alarm passes if any one of them has the scene info as its
		// intent action and repeats daily.
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			armed |= "0015".equals(shadowOf(a.operation).getSavedIntent().getAction())
					&& a.interval == AlarmManager.INTERVAL_DAY;
		}
		assertTrue("daily alarm armed for the scene", armed);

		// Saving the scene opens the action picker for it.
		SceneActionActivity actions = rig.next(SceneActionActivity.class);
		ListView devs = (ListView) actions.findViewById(R.id.lv_scene_action);
		// Picks the first device row, the light, before adding it as an action.
		devs.performItemClick(Rig.row(devs, 0), 0, 0);
		Rig.click(actions, R.id.btn_action_add);
		// The add sends frames that carry the scene info 0015 and the light's short address 1111.
		rig.frame("a30500150100011111");
		rig.frame("a80500151111");
		String stored = "select device_id,action_order,scene_time from scene_list where is_scene=0 and scene_id="
				+ sb.getScene_id();
		assertTrue("not stored before the device confirms", rig.rows(stored).isEmpty());
		confirm("a8", light, "0015");
		// Rig.until polls because the confirmation is handled asynchronously.
		Rig.until(() -> !rig.rows(stored).isEmpty(), "action stored");
		assertEquals("" + light.getDevice_id(), rig.one(stored));
		// The stored action keeps the order "01" given to the first action.
		assertEquals("01", rig.one("select action_order from scene_list where scene_id=" + sb.getScene_id()));
		assertTrue(ShadowToast.showedToast("添加动作成功"));
	}

	@Test
	public void learningASceneSendsAndStoresItAndBindingAPanelSendsItsFrame() throws Exception {
		rig = Rig.start().gateway();
		// A scene panel; its short address 2222 ends the bind frame checked below.
		DeviceBean panel = rig.device("场景面板1", "0b", "01", "2222", "00124b0000000021");
		ManageScene ms = manageScene();
		Rig.click(ms.getView().findViewById(R.id.btn_learn_scene));
		SceneLearnActivity learn = rig.next(SceneLearnActivity.class);
		((EditText) learn.findViewById(R.id.et_learn_scene_name)).setText("观影");
		ListView rooms = (ListView) learn.findViewById(R.id.lv_show);
		((CheckBox) Rig.row(rooms, 0).findViewById(R.id.cb_scene)).setChecked(true);
		Rig.click(learn, R.id.btn_scene_learn);
		// info: last scene id 1 + 20 = 0x15; the default room (id 1) as 0001
		rig.frame("a10000150001ffff");
		assertEquals("观影", rig.one("select scene_name from scene where scene_info='0015'"));
		assertTrue(ShadowToast.showedToast(rig.app.getString(R.string.lear_ok)));
		// A learned scene is marked ready right away, keyed by its scene id as text.
		assertEquals("ready", rig.app.getSceneState().get(rig.one("select scene_id from scene where scene_info='0015'")));
		Rig.click(learn, R.id.btn_scene_learn_exit);

		// Back on scene management, the list holds the scene stored at start plus the learned one,
		// so row 1 is the learned scene.
		rig.back();
		ListView scenes = (ListView) ms.getView().findViewById(R.id.lv_show);
		assertEquals(2, scenes.getAdapter().getCount());
		// The linkage button on a scene row opens panel binding for that scene.
		Rig.click(Rig.row(scenes, 1).findViewById(R.id.ib_ganged));
		SceneSyncActivity sync = rig.next(SceneSyncActivity.class);
		ListView panels = (ListView) sync.findViewById(R.id.lv_sync);
		((CheckBox) Rig.row(panels, 0).findViewById(R.id.cb_scene)).setChecked(true);
		Rig.click(sync, R.id.btn_sync_ok);
		// The bind frame carries the scene info 0015 and the panel's short address 2222.
		rig.frame("b70b010702" + "0015" + "2222");
		// Binding writes the scene's info and name into the panel's own device row.
		assertEquals("0015", rig.one("select info from device where device_id=" + panel.getDevice_id()));
		assertEquals("观影", rig.one("select device_name from device where device_id=" + panel.getDevice_id()));
	}

	/** Settings, device list, the sensor's linkage button. */
	private GangedEditActivity gangedEdit(int position) {
		rig.tab(R.id.btn_set);
		Rig.click(rig.main, R.id.rl_dev);
		ListView lv = (ListView) rig.main.findViewById(R.id.lv_show);
		Rig.click(Rig.row(lv, position).findViewById(R.id.ib_ganged));
		return rig.next(GangedEditActivity.class);
	}

	@Test
	public void sensorLimitsGoOutAsFramesAndIntoDeviceBound() throws Exception {
		rig = Rig.start().gateway();
		DeviceBean sensor = rig.device("温湿度1", "16", "01", "3333", "00124b0000000031");
		// The sensor is the only device, so it is row 0.
		GangedEditActivity edit = gangedEdit(0);
		// Opening the editor asks the sensor for both sets of limits, one frame each.
		rig.frame("16053333");
		rig.frame("16063333");
		// the sensor answers its temperature limits, x100
		rig.send("1685" + "0bb8" + "03e8" + "3333");
		EditText up = (EditText) edit.findViewById(R.id.et_value1);
		Rig.until(() -> "30".equals(up.getText().toString()), "limits read back");
		assertEquals("10", ((EditText) edit.findViewById(R.id.et_value2)).getText().toString());
		((EditText) edit.findViewById(R.id.et_value3)).setText("80");
		((EditText) edit.findViewById(R.id.et_value4)).setText("20");
		// Saving sends the new humidity limits 80 and 20 as 0x1f40 = 8000 and 0x07d0 = 2000,
		// beside the temperature limits read back.
		Rig.click(edit, R.id.ib_edit_dev);

		rig.frame("bd0002023333");
		rig.frame("bd0004043333");
		rig.frame("1602" + "0bb8" + "03e8" + "3333");
		rig.frame("1603" + "1f40" + "07d0" + "3333");
		// bound stores each pair as the raw hex sent, upper first, under its own key.
		JSONObject bound = new JSONObject(rig.one("select bound from device where device_id=" + sensor.getDevice_id()));
		assertEquals("0bb803e8", bound.getString("temperature_bound"));
		assertEquals("1f4007d0", bound.getString("humidity_bound"));
		assertEquals("1", rig.one("select gangedEnable from device where device_id=" + sensor.getDevice_id()));
	}

	@Test
	public void linkageActionIsStoredAfterTheDeviceConfirms() throws Exception {
		rig = Rig.start().gateway();
		DeviceBean sensor = rig.device("温湿度1", "16", "01", "3333", "00124b0000000031");
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		GangedEditActivity edit = gangedEdit(0);
		// Creating a linkage gets info 10 = 0x0a, written as "000a", because no linkage rows exist
		// yet.
		Rig.click(edit, R.id.ib_dev_come_action);
		// a new linkage: info 10 + no rows = 000a, announced to every gateway, then bound on the sensor
		rig.frame("ba00000affff");
		// The sensor's ctrl_id in the ganged table is read back to build the bind frame it must
		// send.
		String ctrl = rig.one("select ctrl_id from ganged where device_id=" + sensor.getDevice_id());
		rig.frame("b700" + ctrl + "0102" + "000a" + "3333");
		GangedActionActivity act = rig.next(GangedActionActivity.class);
		ListView devs = (ListView) act.findViewById(R.id.lv_scene_action);
		devs.performItemClick(Rig.row(devs, 0), 0, 0);
		Rig.click(act, R.id.btn_action_add);
		rig.frame("aa05000a0100011111");
		rig.frame("ad05000a1111");
		String gangedId = rig.one("select ganged_id from ganged where ganged_info='000a'");
		// Linkage actions live in scene_list with is_scene=1, keyed by ganged_id and not by a
		// scene id.
		String stored = "select device_id from scene_list where is_scene=1 and scene_id=" + gangedId;
		assertTrue("not stored before the device confirms", rig.rows(stored).isEmpty());
		confirm("ad", light, "000a");
		Rig.until(() -> !rig.rows(stored).isEmpty(), "linkage action stored");
		assertEquals("" + light.getDevice_id(), rig.one(stored));
		assertTrue(ShadowToast.showedToast("添加动作成功"));
	}

	@Test
	public void aScenesAlarmRunsItThroughTimerActivity() throws Exception {
		// a timed scene, in broadcast mode, saved before the app starts
		Rig.beforeStart("insert into scene(scene_name,scene_info,scene_come_time,scene_out_time,dates,sceneAlarmEnable)"
				+ "values(?,?,?,?,?,?)", "起床", "0078", com.galdaro.gateway.util.DateUtil.getTimes(7, 0), 0, "每天", 1);
		Rig.beforeStart("insert into configer(name,data)values(?,?)", "modeScene",
				"{\"modeScene_state\":\"broadcast\"}");
		rig = Rig.start().gateway().phone();
		ShadowAlarmManager am = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Keeps the last alarm whose intent action is the scene info "0078".
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			if ("0078".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarm = a;
			}
		}
		assertNotNull("armed at start", alarm);

		// Firing the alarm starts TimerActivity; in broadcast mode it sends the scene frame, tells
		// phones, then finishes itself.
		am.fireAlarm(alarm);
		TimerActivity timer = rig.next(TimerActivity.class);
		rig.frame("a2000078ffff");
		assertEquals("1", rig.told(30).getString("value"));
		assertTrue(timer.isFinishing());
	}

	@Test
	public void anOffAlarmOfADeletedSceneFinishesTimerActivity() throws Exception {
		rig = Rig.start();
		// the off alarm (scene info + "&") of a scene no longer stored
		new AlarmReceiver().onReceive(rig.app, new Intent("0099&"));
		TimerActivity timer = rig.next(TimerActivity.class);
		assertTrue(timer.isFinishing());
	}

	@Test
	public void aTouchOnASceneButtonRunsTheSceneOnce() throws Exception {
		rig = Rig.start().gateway().phone();
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		SceneBean home = scene("回家", "0078", light);
		rig.tab(R.id.btn_mode);
		ListView lv = (ListView) rig.main.findViewById(R.id.lv_show);
		// getChildAt counts from the first visible row, so the offset finds adapter row 1 even if
		// the list has scrolled.
		View button = lv.getChildAt(1 - lv.getFirstVisiblePosition()).findViewById(R.id.ib_dev_adapter_open);
		// Both events share the down time t so they form one gesture.
		long t = SystemClock.uptimeMillis();
		// The down event alone runs the scene; the light's frame is expected before the finger
		// lifts.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		rig.frame("0501011111");
		// the finger lifts once the scene, with no delayed action, is ready again
		Rig.until(() -> "ready".equals(rig.app.getSceneState().get(home.getScene_id() + "")), "scene ready");
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		Rig.idle();
		List<String> told = new ArrayList<String>();
		for (JSONObject o : rig.phone) {
			if (o.optInt("ID") == home.getScene_id()) {
				told.add(o.getInt("type") + ":" + o.getString("value"));
			}
		}
		// Exactly one type-30 message with value 1 for this scene shows that the down and up of
		// one touch ran it only once.
		assertEquals("[30:1]", told.toString());
		// The adapter's item for row 1 reports isSate() true after the run.
		assertTrue(((SceneBean) lv.getAdapter().getItem(1)).isSate());
	}

	@Test
	public void insertAfterTheSelectedLinkageActionIsDeletedAsksForAnAction() throws Exception {
		rig = Rig.start().gateway();
		DeviceBean sensor = rig.device("温湿度1", "16", "01", "3333", "00124b0000000031");
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		Rig.click(gangedEdit(0), R.id.ib_dev_come_action);
		rig.frame("ba00000affff");
		String ctrl = rig.one("select ctrl_id from ganged where device_id=" + sensor.getDevice_id());
		rig.frame("b700" + ctrl + "0102" + "000a" + "3333");
		GangedActionActivity act = rig.next(GangedActionActivity.class);
		ListView devs = (ListView) act.findViewById(R.id.lv_scene_action);
		devs.performItemClick(Rig.row(devs, 0), 0, 0);
		Rig.click(act, R.id.btn_action_add);
		// Only the frame carrying the linkage info and the light's short address is checked here.
		rig.frame("ad05000a1111");
		confirm("ad", light, "000a");
		// lv_scene_ lists the stored actions, while lv_scene_action lists the devices that can be
		// added.
		ListView stored = (ListView) act.findViewById(R.id.lv_scene_);
		Rig.until(() -> stored.getAdapter().getCount() == 1, "linkage action stored");

		// the stored action selected, deleted, then an insert
		stored.performItemClick(Rig.row(stored, 0), 0, 0);
		Rig.click(act, R.id.btn_action_del);
		Rig.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, stored.getAdapter().getCount());
		// After the selected action is deleted nothing is selected, so an insert only shows the
		// select-a-device toast.
		Rig.click(act, R.id.btn_insert_action);
		assertEquals(rig.app.getString(R.string.select_rignt_dev), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledDeleteAllKeepsTheNextActionAfterTheStoredOnesAndClosingStopsListening() throws Exception {
		rig = Rig.start().gateway();
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		rig.device("灯光2", "05", "01", "2222", "00124b0000000012");
		SceneBean sb = scene("回家", "0015", light);
		// The stored action gets delay "05", so a new action must follow it at 05.
		rig.app.getDb().execSql("update scene_list set scene_time='05' where scene_id=?", new Object[] { sb.getScene_id() });
		// The controller is built directly with the "info" extra so the test can drive pause, stop
		// and destroy itself.
		org.robolectric.android.controller.ActivityController<SceneActionActivity> screen = org.robolectric.Robolectric
				.buildActivity(SceneActionActivity.class, new Intent(rig.app, SceneActionActivity.class).putExtra("info", "0015"))
				.setup();
		SceneActionActivity act = screen.get();
		Rig.click(act, R.id.btn_action_del_all);
		// Cancelling the delete-all keeps the stored action.
		Rig.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)); // 取消
		ListView devs = (ListView) act.findViewById(R.id.lv_scene_action);
		devs.performItemClick(Rig.row(devs, 1), 1, 0); // 灯光2
		Rig.click(act, R.id.btn_action_add);
		rig.frame("a30500150105012222"); // at 05, with the stored action, not at 00

		// The activity's receiver field is read before destroy so the check below can compare it
		// with those still registered.
		Object receiver = Rig.field(act, "SceneMsgReceiver");
		screen.pause().stop().destroy();
		// After destroy no registered receiver may be the activity's own.
		assertFalse(shadowOf(rig.app).getRegisteredReceivers().stream().anyMatch(w -> w.getBroadcastReceiver() == receiver));
	}

	@Test
	public void aClassicActionWhoseInfraredPartnerIsGoneCanBeSelectedAndDeleted() throws Exception {
		rig = Rig.start().gateway();
		DeviceBean light = rig.device("灯光1", "05", "01", "1111", LIGHT_IEEE);
		SceneBean sb = scene("回家", "0016", light);
		// ManageGateway's delete of an IR partner removes its jd rows and leaves their scene rows
		rig.app.getDb().execSql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,"
				+ "device_name,is_scene,add_time,is_come)values(77,'0001',?,'03',1,'开','电视',0,1,0)",
				new Object[] { sb.getScene_id() });
		SceneActionActivity act = org.robolectric.Robolectric.buildActivity(SceneActionActivity.class,
				new Intent(rig.app, SceneActionActivity.class).putExtra("info", "0016")).setup().get();
		ListView stored = (ListView) act.findViewById(R.id.lv_scene_);
		stored.performItemClick(Rig.row(stored, 1), 1, 0); // 电视, after the light at 00
		Rig.click(act, R.id.btn_action_del);
		Rig.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// Only the light's action is left, and no is_jd rows remain.
		assertEquals(1, stored.getAdapter().getCount());
		assertEquals("0", rig.one("select count(*) from scene_list where is_jd=1"));
	}

	@Test
	public void sceneLearningOpensAndLearnsWithNoStoredScene() throws Exception {
		rig = Rig.start().gateway();
		// Loops over a copy, so deleting does not change the list being iterated.
		for (SceneBean sb : new ArrayList<SceneBean>(rig.app.getListScenes())) {
			rig.app.getDb().deleteScene(sb);
		}
		assertTrue(rig.app.getListScenes().isEmpty());
		Rig.click(manageScene().getView().findViewById(R.id.btn_learn_scene));
		SceneLearnActivity learn = rig.next(SceneLearnActivity.class);
		((EditText) learn.findViewById(R.id.et_learn_scene_name)).setText("观影");
		ListView rooms = (ListView) learn.findViewById(R.id.lv_show);
		((CheckBox) Rig.row(rooms, 0).findViewById(R.id.cb_scene)).setChecked(true);
		Rig.click(learn, R.id.btn_scene_learn);
		// with no scene the info is 100 + 20 = 0x78
		rig.frame("a10000780001ffff");
	}
}
