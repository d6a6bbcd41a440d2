/*
 * Checks two category pages against a HomeHost: the valve page lists each gas device as a table
 * row, closing at once but opening only after confirmation, and the other page lists a socket that
 * switches on click and redraws from its later state report.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ValveAndOtherPageTest {

	private HomeHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		} else {
			AppTestSupport.reset();
		}
	}

	/** FragmentValve: 关阀 closes the gas valve at once; 开阀 opens it after the confirmation. */
	@Test
	public void valvePageClosesAndOpensTheValve() throws Exception {
		host = new HomeHost();
		host.join("10", 1, "9c0d", "燃气报警1");
		host.start();
		host.category(R.id.btn_valve);
		TableLayout tb = (TableLayout) host.main.findViewById(R.id.tb_valve);
		// Rows appear asynchronously after the category opens, so the test polls before indexing
		// children.
		HomeHost.waitFor("valve row", () -> tb.getChildCount() == 1);
		TableRow row = (TableRow) tb.getChildAt(0);
		assertEquals("燃气报警1", ((TextView) row.getChildAt(0)).getText().toString());

		// Column 3 sends its frame immediately; column 2 only opens a dialog, so its frame is
		// expected after the positive button.
		host.click(row.getChildAt(3));
		host.expect("1009009c0d");
		host.click(row.getChildAt(2));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		host.expect("1009019c0d");
	}

	/** FragmentOther: a socket's button switches it, and the socket's state report redraws it. */
	@Test
	public void otherPageSwitchesASocket() throws Exception {
		host = new HomeHost();
		host.join("0c", 1, "2e3f", "随意插1");
		host.start();
		host.category(R.id.btn_other);
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("socket row", () -> lv.getChildCount() == 1);
		assertEquals("随意插1", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_switch_name1)).getText().toString());

		host.click(lv.getChildAt(0).findViewById(R.id.ib_switch1));
		host.expect("0c01012e3f");
		// The icon switches to open as soon as the click is sent, before any report arrives.
		assertEquals(R.drawable.open_blue, top(lv));

		host.report("0c85002e3f");
		HomeHost.waitFor("socket shown off", () -> top(lv) == R.drawable.close_blue);
	}

	/**
	 * Identifies the first row's switch icon by the drawable resource its top compound drawable
	 * was created from.
	 */
	private static int top(ListView lv) {
		Button b = (Button) lv.getChildAt(0).findViewById(R.id.ib_switch1);
		return shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId();
	}
}
