/*
 * Checks that the client-management screen lists every phone paired through a PhoneRig, and that
 * deleting a checked row ends that phone's session while the other phone stays served. The test
 * pairs two phones and opens ClientActivity. It finds phone-A's row by its name text, checks it,
 * presses delete and confirms. It then checks the session, the database client list, the adapter
 * and OutputThreadMap.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.bean.ClientBean;
import com.galdaro.gateway.tcp.OutputThreadMap;
import com.galdaro.gateway.tcp.PhoneRig;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 客户端管理: the paired phones are listed, and deleting one drops its session.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {
	private PhoneRig rig;
	private ActivityController<ClientActivity> clients;

	@Before
	public void setUp() {
		rig = new PhoneRig();
	}

	@After
	public void tearDown() throws Exception {
		if (clients != null) {
			// clients stays null when the test stops before building the activity, so only then is
			// the screen's teardown skipped.
			clients.pause().stop().destroy();
		}
		rig.stop();
		AppTestSupport.reset();
	}

	@Test
	public void listsPairedPhonesAndDeletingOneDropsItsSession() throws Exception {
		PhoneRig.Phone a = rig.pairedPhone("phone-A");
		PhoneRig.Phone b = rig.pairedPhone("phone-B");
		// Each paired phone holds one entry in the shared OutputThreadMap, so the later count
		// falls from 2 to 1 only if the delete ends phone-A's session.
		assertEquals(2, OutputThreadMap.getInstance().getAll().size());

		clients = Robolectric.buildActivity(ClientActivity.class).setup();
		ListView lv = (ListView) clients.get().findViewById(R.id.lv_show);
		// Lays the rows out so getChildCount and getChildAt can see them; the row is then picked
		// by its name text, not by its position.
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getAdapter().getCount());
		View rowA = null;
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_dev_name_log)).getText().toString().contains("phone-A")) {
				rowA = row;
			}
		}
		assertNotNull("phone-A not listed", rowA);

		((CheckBox) rowA.findViewById(R.id.cb_log)).performClick();
		clients.get().findViewById(R.id.ib_log_del).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 删除
		PhoneRig.idleMain();

		assertTrue("phone-A's session still open", a.awaitClosed());
		List<ClientBean> left = rig.app.getDb().getListClient();
		assertEquals(1, left.size());
		assertEquals("phone-B", left.get(0).getRegister());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1, OutputThreadMap.getInstance().getAll().size());
		// phone-B is still served
		b.send(0, 108, "0");
		b.await(m -> m.optInt("type") == 108);
	}
}
