/*
 * Checks the four HVAC rows of the air-conditioning page against a simulated thin gateway. Each
 * row test goes through row: it stores one unit, starts the app, opens the category, taps the
 * row's switch and expects the off frame. It then reports a room temperature and waits for it to
 * appear in the row. A fifth test joins a unit while the app runs and then deletes it, checking
 * that the page's list follows the app's device list both ways.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HVAC tabs of the air-conditioning page (FragmentKT): a row's switch sends the unit's off
 * command, and the unit's room-temperature reply shows in the row.
 */
@RunWith(RobolectricTestRunner.class)
public class HvacPageTest {

	/**
	 * Set by each test; stays null if a test fails before creating it, and tearDown then only
	 * resets.
	 */
	private HomeHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		} else {
			AppTestSupport.reset();
		}
	}

	@Test
	public void centralAirConditionerRow() throws Exception {
		row("2d", "中央空调1", R.id.ac_name, R.id.ac_switch, "87", R.id.ac_room_temp);
	}

	@Test
	public void floorHeatingRow() throws Exception {
		row("2e", "地暖1", R.id.eh_name, R.id.eh_switch, "84", R.id.room_temp_val);
	}

	@Test
	public void waterHeatingRow() throws Exception {
		row("2f", "水暖1", R.id.wh_name, R.id.wh_switch, "84", R.id.room_temp_val);
	}

	@Test
	public void freshAirRow() throws Exception {
		row("30", "新风1", R.id.v_name, R.id.v_switch, "88", R.id.v_room_temp);
	}

	@Test
	public void unitJoinedWhileTheAppRunsGetsItsRowAndLosesItWhenDeleted() throws Exception {
		host = new HomeHost();
		host.start();
		ArrayList<Device> units = DeviceGroup.getSingle(host.app).getDeviceByType(DevTypeEnum.AirConditioner);
		// Join report for a type 2d unit with long address 00124b0007a8b000 and short address
		// 7a8b.
		host.report("812d00" + "00124b0007a8b000" + "7a8b");
		// Two device rows: the coordinator row that HomeHost stores, plus the joined unit.
		HomeHost.waitFor("unit joined", () -> units.size() == 1 && host.db.getListDev(null, 0).size() == 2);
		host.category(R.id.btn_kt);
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("unit row", () -> lv.getChildCount() == 1);

		// the device list deletes the row, then reloads the app's list
		DeviceBean row = host.db.getListDev(null, 0).get(1);
		host.db.deleteDev(row, 2);
		host.app.setListDevs(host.db.getListDev(null, 0));
		// Both the device group's list and the page's rows must empty.
		HomeHost.waitFor("unit gone", () -> units.isEmpty() && lv.getChildCount() == 0);
	}

	/**
	 * sub is the unit's type byte and also leads every frame. tempReply is the reply's command
	 * byte, which differs between unit kinds.
	 */
	private void row(String sub, String name, int nameId, int switchId, String tempReply, int tempId)
			throws Exception {
		host = new HomeHost();
		host.join(sub, 1, "7a8b", name);
		host.start();
		host.category(R.id.btn_kt);
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("unit row", () -> lv.getChildCount() == 1);
		assertEquals(name, text(lv, nameId));

		host.click(lv.getChildAt(0).findViewById(switchId));
		// Off frame: the type byte, 0200, then the short address 7a8b.
		host.expect(sub + "02007a8b");

		// Temperature 001a is 26 in decimal, the text the row must show.
		host.report(sub + tempReply + "001a7a8b");
		HomeHost.waitFor("room temperature shown", () -> "26".equals(text(lv, tempId)));
	}

	private static String text(ListView lv, int id) {
		return ((TextView) lv.getChildAt(0).findViewById(id)).getText().toString();
	}
}
