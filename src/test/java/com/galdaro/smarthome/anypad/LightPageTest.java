/*
 * Exercises the light category page through HomeHost. Devices are joined, the app is started and
 * the light tab is opened. Each test then acts on the ListView rows and checks the frames the host
 * sees sent, the row views, and the app's device list. The tests cover a switch button followed by
 * a device report, a dimmer's seek bar, and a light moved to another room while the page was
 * stopped. tearDown stops the host when one was built, and otherwise resets app state itself.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightPageTest {

	private HomeHost host;

	@After
	public void tearDown() {
		// When a test fails before assigning host, there is nothing to stop, but shared app state
		// still has to be reset.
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
		// Rows appear only after the page loads its devices, so the test polls instead of checking
		// once.
		HomeHost.waitFor("light row", () -> lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		assertEquals("灯光1", ((TextView) row.findViewById(R.id.tv_dev_name)).getText().toString());

		host.click(row.findViewById(R.id.ib_dev_adapter_open));
		host.expect("0501011a2b");
		// The icon is checked right after the frame is expected, before any report arrives. The
		// button therefore changes on the click itself.
		assertEquals(R.drawable.open_blue, icon(lv));

		host.report("0585001a2b");
		// The report arrives asynchronously, so the test polls until the first row's icon becomes
		// the off drawable. It then checks the stored value.
		HomeHost.waitFor("row shows off", () -> icon(lv) == R.drawable.close_blue);
		assertEquals("0", host.app.getListDevs().get(1).getValue());
	}

	/** DeviceAdapter: a dimmer's seek bar let go below 20 switches the light off (value 00). */
	@Test
	public void dimmerReleasedBelowTwentySendsOff() throws Exception {
		host = new HomeHost();
		host.join("01", 1, "3a4b", "调光灯1");
		host.start();
		host.category(R.id.btn_light_1);
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("dimmer row", () -> lv.getChildCount() == 1);
		SeekBar bar = (SeekBar) lv.getChildAt(0).findViewById(R.id.sb_dev_adapter_value);
		// The listener is taken from the shadow so the test can call start and stop tracking
		// itself around setProgress, as a finger drag would.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();

		l.onStartTrackingTouch(bar);
		// 10 lies below the threshold of 20 named in the test's doc comment.
		bar.setProgress(10);
		l.onStopTrackingTouch(bar);
		host.expect("010a01003a4b");
	}

	/**
	 * FragmentLight: a light moved to another room while the page was stopped (as DevNewsActivity
	 * moves it) leaves the list at the refresh one second after the next start, and a tap on the
	 * list then lays out one row.
	 */
	@Test
	public void lightMovedWhileStoppedLeavesTheListAfterRestart() throws Exception {
		host = new HomeHost();
		RoomBean bedroom = new RoomBean();
		bedroom.setRoomName("卧室");
		bedroom.setRoomOrder("2");
		// A second room is added before start, so getListRooms has an entry at index 1 for the
		// light to be moved into.
		host.db.addRm(bedroom);
		host.join("05", 1, "1a2b", "灯光1");
		host.join("05", 1, "4c5d", "灯光2");
		host.start();
		host.category(R.id.btn_light_1);
		ListView lv = (ListView) host.main.findViewById(R.id.lv_show);
		HomeHost.waitFor("two light rows", () -> lv.getChildCount() == 2);

		// The page is paused and stopped before the edit, so the change happens while it is not
		// visible.
		host.controller.pause().stop();
		for (DeviceBean d : host.app.getListDevs()) {
			if ("灯光2".equals(d.getDeviceName())) {
				d.setRoom_id(host.app.getListRooms().get(1).getRoom_id());
			}
		}
		host.controller.restart().resume();
		// The adapter count is polled, not the child count, because the ListView has not laid out
		// again yet. The tap below makes it do so.
		HomeHost.waitFor("refresh after start", () -> lv.getAdapter().getCount() == 1);
		View row = lv.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		// The looper advances 200 ms between down and up, so the pair arrives as a tap on the
		// row's middle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 1, y, 0));
		HomeHost.idle();
		assertEquals(1, lv.getChildCount());
		assertEquals("灯光1", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_dev_name)).getText().toString());
	}

	/**
	 * Returns the drawable resource id that the first row's open button background was created
	 * from, read through its Robolectric shadow, so tests can compare it with R.drawable values.
	 */
	private static int icon(ListView lv) {
		ImageButton b = (ImageButton) lv.getChildAt(0).findViewById(R.id.ib_dev_adapter_open);
		return shadowOf(b.getBackground()).getCreatedFromResId();
	}
}
