/*
 * Drives the settings screens against a simulated coordinator. Each test opens a console through
 * the rig, works its widgets and dialogs, and then checks the hex frames the app sends to the peer
 * and the rows left in the database. setUp connects one peer before every test. tearDown closes
 * the rig and then resets the app's shared test state. The thin-gateway test also scripts the
 * peer's replies and checks that exchanging a gateway moves the old row onto the new MAC.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdaro.gateway.bean.ThinGatewayBean;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: the coordinator console and the thin gateways. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest {
	/**
	 * MAC of the second thin gateway row, which the exchange test picks as the replacement.
	 */
	private static final String MAC2 = "02a1b2c3d4f6";
	private SettingsRig rig;
	/**
	 * Peer playing the connected gateway; its thinId is the row the tests add devices under.
	 */
	private SettingsRig.Peer gw;

	@Before
	public void setUp() throws Exception {
		rig = new SettingsRig();
		gw = rig.connect();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test: the rig is closed first, then the shared app state is reset.
		rig.close();
		AppTestSupport.reset();
	}

	/**
	 * Opens the gateway console from the settings list, answers the password prompt with the given
	 * text, and returns the fragment then shown. The factory-reset test passes 888888 because it
	 * changes the stored passwords first.
	 */
	private ManageGateway openConsole(String password) {
		rig.openSetting(R.id.rl_gateway);
		SettingsRig.password(password);
		return rig.shown(ManageGateway.class);
	}

	@Test
	public void channelAndPanidSetSendsTheFrameAndAChannelReplyFillsTheSpinner() throws Exception {
		ManageGateway mg = openConsole("123456");
		gw.expect("7f010400000200"); // asks the coordinator for its channel, PANID and info
		gw.expect("7f010500000200");
		Spinner channel = (Spinner) mg.getView().findViewById(R.id.sp_xindao);
		ListView lv = (ListView) mg.getView().findViewById(R.id.lv_dev_gateway);
		SettingsRig.tapItem(lv, SettingsRig.position(lv, "瘦网关")); // the coordinator itself
		channel.setSelection(11); // 信道21
		((TextView) mg.getView().findViewById(R.id.et_panid)).setText("1a2b");
		SettingsRig.click(mg.getView().findViewById(R.id.btn_set));
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 确定
		// Set frame: 15 is hex for 21, the channel at spinner position 11, followed by the PANID
		// 1a2b typed above.
		gw.expect("7f06151a2b00000200");

		// Moving the spinner away first means the wait below passes only if the incoming channel
		// report selects position 11 again.
		channel.setSelection(0);
		gw.send("7f8104" + "15" + "0000"); // the coordinator reports channel 21
		SettingsRig.waitFor(() -> channel.getSelectedItemPosition() == 11);
	}

	@Test
	public void deviceUpdateGivesTheNewDeviceTheOldOnesNameAndRoom() throws Exception {
		// The living room lets the test see the new device take over a room other than room 1, the
		// room it was added to.
		rig.sql("insert into room(room_name,room_order)values('客厅','2')");
		int living = rig.queryInt("select room_id from room where room_name='客厅'");
		rig.addDevice("吊灯", living, "05", "1111", "01", gw.thinId);
		// neu is the id of the replacement device. Its address 2222 must survive the update, while
		// its name and room are copied from the old device.
		int neu = rig.addDevice("新灯", 1, "05", "2222", "01", gw.thinId);
		ManageGateway mg = openConsole("123456");
		SettingsRig.click(mg.getView().findViewById(R.id.dev_update));
		ManageGatewayDevUpdate update = rig.next(rig.main.get(), ManageGatewayDevUpdate.class);
		ListView olds = (ListView) update.findViewById(R.id.lv_old_dev);
		ListView news = (ListView) update.findViewById(R.id.lv_new_dev);
		SettingsRig.tapItem(olds, SettingsRig.position(olds, "吊灯"));
		SettingsRig.tapItem(news, SettingsRig.position(news, "新灯"));
		SettingsRig.click(update.findViewById(R.id.btn_dev_update));
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEUTRAL); // 更换并删除旧设备
		assertEquals("吊灯", rig.queryString("select device_name from device where device_id=" + neu));
		assertEquals(living, rig.queryInt("select room_id from device where device_id=" + neu));
		assertEquals("2222", rig.queryString("select device_adress from device where device_id=" + neu));
		// No row with the old address remains, so the neutral button also deleted the old device.
		assertEquals(0, rig.queryInt("select count(*) from device where device_adress='1111'"));
	}

	@Test
	public void installModeWithNoDeviceChosenSendsTheModeFrame() throws Exception {
		ManageGateway mg = openConsole("123456");
		SettingsRig.click(mg.getView().findViewById(R.id.an_mode));
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 确定
		// Install mode with nothing picked in the list still sends the mode frame.
		gw.expect("7f090000000200");
	}

	@Test
	public void factoryResetEmptiesTheTablesAndReseeds() throws Exception {
		rig.sql("insert into room(room_name,room_order)values('客厅','2')");
		int living = rig.queryInt("select room_id from room where room_name='客厅'");
		rig.addDevice("吊灯", living, "05", "1a2b", "01", gw.thinId);
		rig.addDevice("人体感应", living, "0d", "3c4d", "01", gw.thinId);
		rig.sql("insert into scene(scene_name,scene_info)values('回家','0002')");
		// Both passwords are changed so the assertions below can show that the reset restores
		// 123456. The console and the reset prompt are both answered with the psword_ value.
		rig.sql("update safe set psword='999999',psword_='888888' where _type_id=1");
		// Reloads the app's cached scene list so it holds the scene just inserted, not only the
		// table.
		rig.app.setListScenes(rig.app.getDb().getListScene());
		ManageGateway mg = openConsole("888888");

		SettingsRig.click(mg.getView().findViewById(R.id.clear));
		// The reset asks for the password a second time before its confirmation dialog.
		SettingsRig.password("888888");
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 确定
		gw.expect("1302ffff0200"); // clear the IR codes, the linkages and each scene everywhere
		gw.expect("9000ffff0200");
		gw.expect("a6000002ffff0200");

		// Only the sensor of type 0d survives; the light of type 05 is deleted.
		assertEquals(Arrays.asList("人体感应"), names("select device_name from device"));
		assertEquals(1, rig.queryInt("select count(*) from room"));
		// The scene table is reseeded with the single default scene.
		assertEquals(Arrays.asList("全开/全关"), names("select scene_name from scene"));
		assertEquals("123456", rig.queryString("select psword from safe where _type_id=1"));
		assertEquals("123456", rig.queryString("select psword_ from safe where _type_id=1"));
		assertEquals(SettingsRig.MAC, rig.queryString("select mac_addr from thin_gateway")); // the link stays
	}

	/**
	 * Collects column 0 of every row the query returns from the app's database, in cursor order,
	 * and closes the cursor after the last row.
	 */
	private java.util.List<String> names(String sql) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		android.database.Cursor c = MainActivity.mdb.rawQuery(sql, null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	/**
	 * Turns each char into at least two lowercase hex digits of its code. For example, "V1"
	 * becomes "5631". Chars up to 0xff give exactly two digits, matching the byte text the peer
	 * sends.
	 */
	private static String ascii(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			sb.append(String.format("%02x", (int) ch));
		}
		return sb.toString();
	}

	@Test
	public void aThinGatewayIsRenamedItsVersionsReadAndExchangedForAnother() throws Exception {
		int other = rig.addThinGateway(MAC2);
		// The peer answers the soft-version request 1b04 and the hard-version request 1b05 with
		// the version text in hex. It returns null for any other frame.
		gw.answer(f -> f.equals("1b04") ? Collections.singletonList("1b84" + ascii("V1.0.3.0"))
				: f.equals("1b05") ? Collections.singletonList("1b85" + ascii("H2.0.0.1")) : null);
		rig.openSetting(R.id.rl_thin_gateway);
		ManageThinGateway mtg = rig.shown(ManageThinGateway.class);
		ListView lv = (ListView) mtg.getView().findViewById(R.id.thin_lv_dev_gateway);
		// Finds the list position of the connected gateway. at stays -1 if nothing matches, and
		// the last match wins.
		int at = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((ThinGatewayBean) lv.getAdapter().getItem(i)).getThin_id() == gw.thinId) {
				at = i;
			}
		}
		SettingsRig.tapItem(lv, at);
		gw.expect("1b06"); // the chosen gateway identifies itself

		((TextView) mtg.getView().findViewById(R.id.thin_ed_name)).setText("客厅网关");
		SettingsRig.click(mtg.getView().findViewById(R.id.thin_modify_name));
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 确定
		assertEquals("客厅网关", rig.queryString("select thin_name from thin_gateway where thin_id=" + gw.thinId));
		// Renaming also renames that gateway's coordinator device row, the one with ctrl_id 7f.
		assertEquals("客厅网关", rig.queryString("select device_name from device where ctrl_id='7f' and thin_id=" + gw.thinId));

		SettingsRig.click(mtg.getView().findViewById(R.id.thin_button_get_publish_var));
		TextView soft = (TextView) mtg.getView().findViewById(R.id.thin_et_soft_version);
		TextView hard = (TextView) mtg.getView().findViewById(R.id.thin_et_hard_version);
		// Waits until both replies have been decoded back into text in the two fields.
		SettingsRig.waitFor(() -> soft.getText().toString().equals("V1.0.3.0") && hard.getText().toString().equals("H2.0.0.1"));

		SettingsRig.click(mtg.getView().findViewById(R.id.thin_changge));
		SettingsRig.password("123456");
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 确定
		FragmentOfThinChangge change = (FragmentOfThinChangge) mtg.getChildFragmentManager()
				.findFragmentById(R.id.thin_dev_right_linearlay);
		ListView choices = (ListView) change.getView().findViewById(R.id.thin_gw_pop_listv);
		// Only one gateway is offered for the exchange: the other row, added with MAC2.
		assertEquals(1, choices.getAdapter().getCount());
		SettingsRig.tapItem(choices, 0);
		SettingsRig.click(change.getView().findViewById(R.id.thin_gw_pop_confirm));

		// the old row keeps its id and name and takes the new gateway's MAC; the old link is dropped
		assertEquals(MAC2, rig.queryString("select mac_addr from thin_gateway where thin_id=" + gw.thinId));
		assertEquals("客厅网关", rig.queryString("select thin_name from thin_gateway where thin_id=" + gw.thinId));
		// The row that held MAC2 is deleted rather than left as a second row with the same MAC.
		assertEquals(0, rig.queryInt("select count(*) from thin_gateway where thin_id=" + other));
		// The app closes the old gateway's socket itself.
		SettingsRig.waitFor(gw::closedByApp);
		SettingsRig.Peer replacement = rig.connect(MAC2);
		// A connection with the new MAC is bound to the old row's id.
		assertEquals(gw.thinId, replacement.thinId);
	}
}
