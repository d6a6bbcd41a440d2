/*
 * Exercises the device settings screens through a SettingsRig connected to a gateway peer.
 * Devices, rooms, scenes and linkages are written straight into the database, and screens are
 * opened along the user's path from the main activity. Frames the app sends are checked with
 * gw.expect, while gw.answer scripts the peer's replies. Tests cover room filtering and toggling,
 * version info, renaming, curtain delay, repair, replacement and a firmware transfer whose MT
 * frames are built with mt and fcs.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Settings: device list, info, detail, edit, repair, replace and firmware update. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	private SettingsRig rig;
	/**
	 * gw.thinId is passed as the gateway of every device added, so the app sends their frames to
	 * this peer.
	 */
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

	private int addRoom(String name) {
		// Rows are written with SQL, so reload must follow before the screens see the new room.
		rig.sql("insert into room(room_name,room_order)values(?,?)", name, "2");
		rig.reload();
		return rig.queryInt("select room_id from room where room_name=?", name);
	}

	private ManageDev openDevices() {
		rig.openSetting(R.id.rl_dev);
		return rig.shown(ManageDev.class);
	}

	/** Home tab, lights page, long press on the light: its detail screen. */
	private DevNewsActivity openDetail(String name) {
		SettingsRig.click(rig.main.get().findViewById(R.id.btn_light_1));
		FragmentOfCenter center = rig.shown(FragmentOfCenter.class);
		FragmentLight light = (FragmentLight) center.getChildFragmentManager().findFragmentById(R.id.cll_main);
		ListView lv = (ListView) light.getView().findViewById(R.id.lv_show);
		int at = SettingsRig.position(lv, name);
		// Calls the long-click listener directly with the laid-out row, then takes the activity
		// started from the main activity.
		lv.getOnItemLongClickListener().onItemLongClick(lv, SettingsRig.row(lv, at), at, 0);
		return rig.next(rig.main.get(), DevNewsActivity.class);
	}

	/** The device list's search popup, then its replace entry. */
	private ManageGatewayDevReplace openReplace() {
		ManageDev md = openDevices();
		SettingsRig.click(md.getView().findViewById(R.id.btn_dev_serch));
		// The popup is not part of the fragment's view tree, so it is taken from the application
		// shadow as the latest one shown.
		android.widget.PopupWindow pop = org.robolectric.Shadows.shadowOf(rig.app).getLatestPopupWindow();
		SettingsRig.click(pop.getContentView().findViewById(R.id.pop_replacedev));
		return rig.next(rig.main.get(), ManageGatewayDevReplace.class);
	}

	/** Picks the old and the new device and presses 更换 in the confirmation. */
	private static void replace(ManageGatewayDevReplace screen, String oldName, String newName) {
		replace(screen, oldName, newName, android.content.DialogInterface.BUTTON_NEGATIVE);
	}

	/** The same with the given button: BUTTON_NEUTRAL is 更换并删除旧设备. */
	private static void replace(ManageGatewayDevReplace screen, String oldName, String newName, int button) {
		ListView olds = (ListView) screen.findViewById(R.id.lv_old_dev);
		ListView news = (ListView) screen.findViewById(R.id.lv_new_dev);
		SettingsRig.tapItem(olds, SettingsRig.position(olds, oldName));
		SettingsRig.tapItem(news, SettingsRig.position(news, newName));
		SettingsRig.click(screen.findViewById(R.id.btn_dev_update));
		// The confirmation buttons choose the mode: BUTTON_NEGATIVE replaces only, BUTTON_NEUTRAL
		// also deletes the old device.
		SettingsRig.press(SettingsRig.dialog(null), button);
	}

	private void pickRoom(ManageDev md, String name) {
		RadioGroup rg = (RadioGroup) md.getView().findViewById(R.id.rg_room);
		for (int i = 0; i < rg.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg.getChildAt(i);
			// Tabs match on their exact text; a missing room fails the test rather than leaving
			// the default tab.
			if (rb.getText().toString().equals(name)) {
				SettingsRig.click(rb);
				return;
			}
		}
		throw new AssertionError("no room tab " + name);
	}

	@Test
	public void deviceListShowsTheRoomsDevicesAndATapTogglesOne() throws Exception {
		int living = addRoom("客厅");
		rig.addDevice("吊灯", living, "05", "1a2b", "01", gw.thinId);
		// 台灯 sits in room 1, so a single row after picking 客厅 shows the list is filtered by room.
		rig.addDevice("台灯", 1, "05", "3c4d", "01", gw.thinId);
		ManageDev md = openDevices();
		pickRoom(md, "客厅");
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("吊灯", ((TextView) SettingsRig.row(lv, 0).findViewById(R.id.tv_name)).getText().toString());

		SettingsRig.tapItem(lv, 0);
		// The first tap sends the lamp's frame with 01 after the type byte 05, the second with 02,
		// and the stored value ends as "0".
		gw.expect("0501011a2b0200");
		SettingsRig.tapItem(lv, 0);
		gw.expect("0502011a2b0200");
		assertEquals("0", ((DeviceBean) lv.getAdapter().getItem(0)).getValue());
	}

	@Test
	public void deviceInfoShowsTheVersionTheDeviceReports() throws Exception {
		rig.addDevice("吊灯", 1, "05", "1a2b", "01", gw.thinId);
		ManageDev md = openDevices();
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		int at = SettingsRig.position(lv, "吊灯");
		lv.getOnItemLongClickListener().onItemLongClick(lv, SettingsRig.row(lv, at), at, 0);
		DevInfoActivity info = rig.next(rig.main.get(), DevInfoActivity.class);
		assertEquals("1a2b", text(info, R.id.dev_info_adr));

		// Opening the info screen queries the device; the reply ends with the address 1a2b, and
		// its bytes 000102 show as V0.1.02.
		gw.expect("8100031a2b0200");
		gw.send("8100030001021a2b");
		SettingsRig.waitFor(() -> text(info, R.id.dev_info_ruanjian).equals("V0.1.02"));
	}

	@Test
	public void renamingADeviceInItsDetailUpdatesTheDeviceAndItsSceneRows() throws Exception {
		int id = rig.addDevice("吊灯", 1, "05", "1a2b", "01", gw.thinId);
		rig.sql("insert into scene(scene_name,scene_info)values('回家','0002')");
		// scene_list keeps its own device_name copy, which the rename must rewrite as well.
		rig.sql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,"
				+ "com_id,is_scene,device_adress,dev_type)values(?,'01',2,'00',0,'开','吊灯','01',0,'1a2b',1)", id);
		DevNewsActivity news = openDetail("吊灯");

		((TextView) news.findViewById(R.id.dev_info_name)).setText("餐厅灯");
		SettingsRig.click(news.findViewById(R.id.ib_edit_dev));
		assertEquals("餐厅灯", rig.queryString("select device_name from device where device_id=" + id));
		assertEquals("餐厅灯", rig.queryString("select device_name from scene_list where device_id=" + id));
	}

	@Test
	public void curtainDelaySetInDeviceEditGoesOutAsItsFrame() throws Exception {
		int id = rig.addDevice("窗帘", 1, "09", "5e6f", "01", gw.thinId);
		ManageDev md = openDevices();
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "窗帘")).findViewById(R.id.ib_edit));
		DevEditActivity edit = rig.next(rig.main.get(), DevEditActivity.class);
		gw.expect("0906015e6f0200"); // asks the curtain for its delay on opening

		((TextView) edit.findViewById(R.id.et_ir_time)).setText("5");
		SettingsRig.click(edit.findViewById(R.id.ib_edit_dev));
		gw.expect("09060201f45e6f0200");
		assertEquals("{\"blind_delay\":\"01f4\"}", rig.queryString("select bound from device where device_id=" + id));
	}

	@Test
	public void renamingADeviceInItsEditKeepsEachLinkageRowsOwnSuffix() throws Exception {
		int id = rig.addDevice("吊灯", 1, "05", "1a2b", "01", gw.thinId);
		// Two linkage names with different suffixes; the rename must swap only the leading device
		// name and keep each suffix.
		rig.sql("insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName)values(?,'05','1234','01','吊灯(湿度、进入)')", id);
		rig.sql("insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName)values(?,'05','5678','01','吊灯(温度、进入)')", id);
		ManageDev md = openDevices();
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "吊灯")).findViewById(R.id.ib_edit));
		DevEditActivity edit = rig.next(rig.main.get(), DevEditActivity.class);

		((TextView) edit.findViewById(R.id.et_dev_name)).setText("餐厅灯");
		SettingsRig.click(edit.findViewById(R.id.ib_edit_dev));
		assertEquals("餐厅灯", rig.queryString("select device_name from device where device_id=" + id));
		assertEquals("餐厅灯(湿度、进入)", rig.queryString("select gangedName from ganged where ganged_info='1234'"));
		assertEquals("餐厅灯(温度、进入)", rig.queryString("select gangedName from ganged where ganged_info='5678'"));
	}

	/** 吊灯 (1a2b), marked for repair, in scene 0002 and in linkage 1234. */
	private int addLampToRepair() {
		int id = rig.addDevice("吊灯", 1, "05", "1a2b", "01", gw.thinId);
		rig.sql("update device set is_repair=1 where device_id=" + id);
		rig.sql("insert into scene(scene_name,scene_info)values('回家','0002')");
		int scene = rig.queryInt("select scene_id from scene where scene_info='0002'");
		rig.sql("insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName)values(?,'05','1234','01','吊灯(开)')", id);
		int ganged = rig.queryInt("select max(ganged_id) from ganged");
		rig.sql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,"
				+ "com_id,is_scene,device_adress,dev_type)values(?,'01',?,'00',0,'开','吊灯','01',0,'1a2b',1)", id, scene);
		// This row has is_scene 1, and its scene_id holds the linkage id rather than a scene id,
		// tying the lamp's linkage entry to the repair.
		rig.sql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,"
				+ "com_id,is_scene,device_adress,dev_type)values(?,'01',?,'05',0,'开','吊灯','01',1,'1a2b',1)", id, ganged);
		return id;
	}

	/** The device acknowledges each scene (a3) and linkage (aa) entry written to it by echoing it. */
	private static List<String> echo(String f) {
		// Replies to a3 and aa frames with the frame minus its last two bytes, for example
		// a3050002010001 followed by 1a2b0200 gives a3050002010001 followed by 1a2b; any other
		// frame gets no reply.
		return f.startsWith("a3") || f.startsWith("aa") ? Collections.singletonList(f.substring(0, f.length() - 4)) : null;
	}

	@Test
	public void singleDeviceRepairResendsItsLinkageAndSceneEntries() throws Exception {
		int id = addLampToRepair();
		int other = rig.addDevice("壁灯", 1, "05", "3c4d", "01", gw.thinId);
		// A second lamp in the same scene, so repairing 吊灯 must not resend the other lamp's entry
		// and the reverse.
		rig.sql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,"
				+ "com_id,is_scene,device_adress,dev_type)values(?,'01',?,'00',0,'开','壁灯','01',0,'3c4d',1)", other,
				rig.queryInt("select scene_id from scene where scene_info='0002'"));
		gw.answer(DeviceSettingsTest::echo);
		ManageDev md = openDevices();
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "吊灯")).findViewById(R.id.ib_repair));

		// Reads the receiver through the dma field so its registrations can be counted.
		Object receiver = Rig.field(Rig.field(md, "dma"), "MsgReceiver");
		assertEquals(1, org.robolectric.Shadows.shadowOf(rig.app).getRegisteredReceivers().stream()
				.filter(w -> w.getBroadcastReceiver() == receiver).count()); // one, however often rows are bound
		gw.expect("b70001010212341a2b0200"); // the linkage written back: key, isOpen, 02, info
		gw.expect("a3050002010001" + "1a2b0200"); // scene entry: info, channel, time, action
		gw.expect("aa051234010501" + "1a2b0200"); // linkage entry
		assertEquals(0, rig.queryInt("select is_repair from device where device_id=" + id));

		// the next repair sends only its own device's entries
		gw.all.clear();
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "壁灯")).findViewById(R.id.ib_repair));
		gw.expect("a3050002010001" + "3c4d0200");
		// After the clear, no frame addressed to 1a2b may appear, since the repair of 壁灯 sends
		// only its own entries.
		assertTrue(gw.all.toString(), gw.all.stream().noneMatch(f -> f.endsWith("1a2b0200")));
	}

	@Test
	public void aRepairSucceedsOnlyWhenEveryEntryIsConfirmed() throws Exception {
		int id = addLampToRepair();
		ManageDev md = openDevices();
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "吊灯")).findViewById(R.id.ib_repair));
		// With no answer set, nothing is confirmed, so the failure toast shows and is_repair stays
		// 1.
		assertTrue(ShadowToast.showedToast("修复异常请重新修复")); // no reply at all
		assertEquals(1, rig.queryInt("select is_repair from device where device_id=" + id));

		// only the linkage entry, the last one, is confirmed
		ShadowToast.reset();
		// The a3 and b7 frames stay unanswered, so one confirmed entry is not enough and is_repair
		// stays 1.
		gw.answer(f -> f.startsWith("aa") ? echo(f) : null);
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "吊灯")).findViewById(R.id.ib_repair));
		assertTrue(ShadowToast.showedToast("修复异常请重新修复"));
		assertEquals(1, rig.queryInt("select is_repair from device where device_id=" + id));
	}

	@Test
	public void repairFromTheDeviceDetailSucceedsOnlyWhenItsEntriesAreConfirmed() throws Exception {
		int id = addLampToRepair();
		DevNewsActivity news = openDetail("吊灯");

		SettingsRig.click(news.findViewById(R.id.ib_repair));
		assertTrue(ShadowToast.showedToast("修复异常请重新修复")); // no reply at all
		assertEquals(1, rig.queryInt("select is_repair from device where device_id=" + id));

		gw.answer(DeviceSettingsTest::echo);
		// With every entry echoed, the detail screen reports 修复成功 and clears is_repair.
		SettingsRig.click(news.findViewById(R.id.ib_repair));
		assertTrue(ShadowToast.showedToast("修复成功"));
		assertEquals(0, rig.queryInt("select is_repair from device where device_id=" + id));
	}

	@Test
	public void replacingADeviceMovesItsSceneRowsToTheNewOne() throws Exception {
		int old = rig.addDevice("旧灯", 1, "05", "1111", "01", gw.thinId);
		int neu = rig.addDevice("新灯", 1, "05", "2222", "01", gw.thinId);
		rig.sql("insert into scene(scene_name,scene_info)values('回家','0002')");
		int scene = rig.queryInt("select scene_id from scene where scene_info='0002'");
		rig.sql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,"
				+ "com_id,is_scene,device_adress,dev_type)values(?,'01',?,'00',0,'开','旧灯','01',0,'1111',1)", old, scene);
		// the new device acknowledges each scene entry written to it by echoing it
		gw.answer(f -> f.startsWith("a3") ? java.util.Collections.singletonList(f.substring(0, f.length() - 4)) : null);
		ManageGatewayDevReplace replace = openReplace();
		replace(replace, "旧灯", "新灯");
		gw.expect("a3050002010001" + "22220200");
		assertTrue(ShadowToast.showedToast("替换成功"));
		assertEquals(0, rig.queryInt("select count(*) from scene_list where device_id=" + old));
		assertEquals("2222", rig.queryString("select device_adress from scene_list where device_id=" + neu));
	}

	@Test
	public void aReplacementAfterAFailedOneIsJudgedOnItsOwn() throws Exception {
		int old = rig.addDevice("旧灯", 1, "05", "1111", "01", gw.thinId);
		rig.addDevice("新灯", 1, "05", "2222", "01", gw.thinId);
		int oldPlug = rig.addDevice("旧插座", 1, "05", "5555", "01", gw.thinId);
		int newPlug = rig.addDevice("新插座", 1, "05", "6666", "01", gw.thinId);
		for (String info : new String[] { "0002", "0003" }) {
			rig.sql("insert into scene(scene_name,scene_info)values('回家',?)", info);
			rig.sql("insert into scene_list(device_id,action_order,scene_id,scene_time,is_jd,action_name,device_name,"
					+ "com_id,is_scene,device_adress,dev_type)values(?,'01',?,'00',0,'开','旧灯','01',0,'1111',1)", old,
					rig.queryInt("select scene_id from scene where scene_info=?", info));
		}
		rig.sql("insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName)values(?,'05','1234','01','旧插座(开)')", oldPlug);
		ManageGatewayDevReplace replace = openReplace();

		// the new lamp acknowledges only its last scene entry
		gw.answer(f -> f.startsWith("a3050003") ? echo(f) : null);
		replace(replace, "旧灯", "新灯");
		assertTrue(ShadowToast.showedToast("替换异常请重新替换"));

		// a plug with no scene rows needs no acknowledgement
		ShadowToast.reset();
		// The answer still echoes only a3050003 frames, yet the plug has no scene rows, so it
		// succeeds, and its linkage row moves to the new plug.
		replace(replace, "旧插座", "新插座");
		assertTrue(ShadowToast.showedToast("替换成功"));
		assertEquals(newPlug, rig.queryInt("select device_id from ganged where ganged_info='1234'"));
	}

	@Test
	public void replacingAndDeletingTheOldDeviceKeepsItsLinkageOnTheRowThatStays() throws Exception {
		int oldPlug = rig.addDevice("旧插座", 1, "05", "5555", "01", gw.thinId);
		int newPlug = rig.addDevice("新插座", 1, "05", "6666", "01", gw.thinId);
		rig.sql("insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName)values(?,'05','1234','01','旧插座(开)')", oldPlug);
		// With delete, the old row keeps its id and takes the new address 6666, and the new row is
		// removed, so the linkage stays on oldPlug.
		replace(openReplace(), "旧插座", "新插座", android.content.DialogInterface.BUTTON_NEUTRAL);
		assertTrue(ShadowToast.showedToast("替换成功"));
		// the old row takes the new hardware and the new row goes
		assertEquals("6666", rig.queryString("select device_adress from device where device_id=" + oldPlug));
		assertEquals(0, rig.queryInt("select count(*) from device where device_id=" + newPlug));
		assertEquals(oldPlug, rig.queryInt("select device_id from ganged where ganged_info='1234'"));
	}

	@Test
	public void firmwareScreenStartsATransferOfTheChosenImage() throws Exception {
		rig.addDevice("调光灯", 1, "01", "1a2b", "01", gw.thinId);
		// A filler of i*7 makes every block byte checkable; header fields are then written
		// little-endian over it.
		byte[] image = new byte[200];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		le(image, 0, 0x0BEEF11E, 4); // OTA file identifier
		le(image, 10, 0x1234, 2); // manufacturer
		le(image, 12, 0x0101, 2); // image type
		le(image, 14, 0x00000002, 4); // file version
		le(image, 52, image.length, 4); // total image size
		// where the screen looks: smarthome/OTA on external storage, or OTA in the app's files
		java.io.File dir = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
				? new java.io.File(android.os.Environment.getExternalStorageDirectory(), "smarthome/OTA")
				: new java.io.File(rig.app.getFilesDir(), "OTA");
		dir.mkdirs();
		java.nio.file.Files.write(new java.io.File(dir, "dimmer.zigbee").toPath(), image);

		ManageDev md = openDevices();
		ListView lv = (ListView) md.getView().findViewById(R.id.lv_show);
		SettingsRig.click(SettingsRig.row(lv, SettingsRig.position(lv, "调光灯")).findViewById(R.id.ota_update));
		// The firmware screen opens only after the password prompt.
		SettingsRig.password("123456");
		com.galdaro.gateway.OTA.ActivityOTA ota = rig.next(rig.main.get(), com.galdaro.gateway.OTA.ActivityOTA.class);
		ListView files = (ListView) ota.findViewById(R.id.dev_gateway);
		SettingsRig.tapItem(files, 0);

		String addr = "2b1a" + "aa2b1a00004b1200" + "0e" + "ffff"; // short, IEEE LSB first, endpoint, PAN
		// Built from the header: manufacturer 0x1234 as 3412, image type 0101, file version 2 as
		// 02000000.
		String fileId = "3412" + "0101" + "02000000";
		// Length 0x19 is 25 data bytes: 2 for 1401, 13 for the address, 2 for 0364 and 8 for the
		// file id. The last byte is the FCS over length, command and data.
		gw.expect("fe192900" + "1401" + addr + "0364" + fileId + fcs("192900" + "1401" + addr + "0364" + fileId));
		// the device asks for the next image (it runs version 1), then for its first block
		gw.sendRaw(mt("4a01", addr + "3412" + "0101" + "01000000" + "00"));
		// Length 0x1a is 26: status 00, 13 address bytes, 8 file id bytes and c8000000, which is
		// the image size 200 written little-endian.
		gw.expect("fe1a2a8100" + addr + fileId + "c8000000" + fcs("1a2a8100" + addr + fileId + "c8000000"));
		// The block request asks for offset 0 and 0x40 bytes, that is 64.
		gw.sendRaw(mt("4a00", addr + fileId + "00000000" + "40"));
		// Length 0x5b is 91: 1 status, 13 address, 8 file id, 4 offset, 1 size and 64 image bytes.
		String block = gw.expect(f -> f.startsWith("fe5b2a80"));
		StringBuilder first = new StringBuilder();
		for (int i = 0; i < 0x40; i++) {
			first.append(String.format("%02x", image[i] & 0xff));
		}
		// substring(8, length - 2) strips fe5b2a80 and the trailing FCS, leaving the payload to
		// compare.
		assertEquals("00" + addr + fileId + "00000000" + "40" + first, block.substring(8, block.length() - 2));
		// 64 of 200 bytes sent gives 32 percent.
		SettingsRig.waitFor(() -> text(ota, R.id.percent).startsWith("32.0"));
	}

	/**
	 * Writes n bytes of value, lowest byte first; 0x1234 at 10 sets b[10]=0x34 and b[11]=0x12.
	 */
	private static void le(byte[] b, int at, int value, int n) {
		for (int i = 0; i < n; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	/** An MT frame: FE LEN CMD0 CMD1 DATA FCS. */
	private static String mt(String cmd, String data) {
		// The length byte counts data bytes (hex length / 2), and the FCS covers length, command
		// and data but not fe.
		String body = String.format("%02x", data.length() / 2) + cmd + data;
		return "fe" + body + fcs(body);
	}

	private static String fcs(String hex) {
		// XOR of all the bytes, so 01 and 02 give 03.
		int x = 0;
		for (int i = 0; i < hex.length(); i += 2) {
			x ^= Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return String.format("%02x", x);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
