/*
 * Checks the curtain page through a HomeHost. A joined curtain shows as one named row, and its
 * open, stop and close buttons each send a frame the host expects. Open and close also switch
 * their top drawable to the blue version.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurtainPageTest {

	private HomeHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		} else {
			// Without a host, only the app state is reset here.
			AppTestSupport.reset();
		}
	}

	/** The home tab opens on the curtain page; its buttons send open, stop and close. */
	@Test
	public void openStopCloseSendTheirFrames() throws Exception {
		host = new HomeHost();
		host.join("09", 1, "5e6f", "窗帘1");
		host.start();
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("curtain row", () -> lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		assertEquals("窗帘1", ((TextView) row.findViewById(R.id.curtain_name)).getText().toString());

		host.click(row.findViewById(R.id.ib_curtain_open));
		// The three frames differ only in the second byte, 01 for open, 03 for stop and 02 for
		// close, followed by 01 and the curtain address 5e6f.
		host.expect("0901015e6f");
		assertEquals(R.drawable.curtain_open_1_blue, top(lv, R.id.ib_curtain_open));
		host.click(lv.getChildAt(0).findViewById(R.id.ib_stop));
		host.expect("0903015e6f");
		host.click(lv.getChildAt(0).findViewById(R.id.ib_curtain_close));
		host.expect("0902015e6f");
		assertEquals(R.drawable.curtain_close_1_blue, top(lv, R.id.ib_curtain_close));
	}

	/**
	 * Index 1 of getCompoundDrawables is the top drawable, whose source resource id the shadow
	 * reports.
	 */
	private static int top(ListView lv, int id) {
		Button b = (Button) lv.getChildAt(0).findViewById(id);
		return shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId();
	}
}
