/*
 * Checks that the security tab's sensor-value row opens SensorActivity, which queries the
 * simulated host and fills the first table row with the sensor's name and then its report text.
 * The host is started, and the sensor joined, before the screen is built, so the query frame can
 * be expected right after setup.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {

	private HomeHost host;
	private ActivityController<SensorActivity> sensor;

	@After
	public void tearDown() {
		// Either field may still be null if the test failed early; the reset runs only when no
		// host was created.
		if (sensor != null) {
			sensor.pause().stop().destroy();
		}
		if (host != null) {
			host.stop();
		} else {
			AppTestSupport.reset();
		}
	}

	/** Security tab → sensor values: the screen queries each sensor and shows its report. */
	@Test
	public void temperatureHumidityReportIsShown() throws Exception {
		host = new HomeHost();
		host.join("16", 1, "6d7e", "温湿度1");
		host.start();
		host.category(R.id.btn_save);
		host.click(host.main.findViewById(R.id.rl_value));
		Intent started = shadowOf(host.main).getNextStartedActivity();
		assertEquals(SensorActivity.class.getName(), started.getComponent().getClassName());
		sensor = Robolectric.buildActivity(SensorActivity.class, started).setup();
		host.expect("16016d7e");

		TableLayout table = (TableLayout) sensor.get().findViewById(R.id.table_sensor);
		assertEquals("温湿度1", cell(table, 0));
		host.report("16810a2817706d7e");
		HomeHost.waitFor("value shown", () -> "温度:26℃\t湿度:60%".equals(cell(table, 1)));
	}

	private static String cell(TableLayout table, int i) {
		// Only the first table row is read: column 0 holds the sensor name, column 1 the report
		// text.
		return ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(i)).getText().toString();
	}
}
