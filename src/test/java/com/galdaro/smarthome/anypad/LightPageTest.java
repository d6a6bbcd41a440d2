package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightPageTest {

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
	public void switchSendsFrameAndReportUpdatesRow() throws Exception {
		host = new HomeHost();
		host.join("05", 1, "1a2b", "灯光1");
		host.start();
		host.category(R.id.btn_light_1);
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("light row", () -> lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		assertEquals("灯光1", ((TextView) row.findViewById(R.id.tv_dev_name)).getText().toString());

		host.click(row.findViewById(R.id.ib_dev_adapter_open));
		host.expect("0501011a2b");
		assertEquals(R.drawable.open_blue, icon(lv));

		host.report("0585001a2b");
		HomeHost.waitFor("row shows off", () -> icon(lv) == R.drawable.close_blue);
		assertEquals("0", host.app.getListDevs().get(1).getValue());
	}

	private static int icon(ListView lv) {
		ImageButton b = (ImageButton) lv.getChildAt(0).findViewById(R.id.ib_dev_adapter_open);
		return shadowOf(b.getBackground()).getCreatedFromResId();
	}
}
