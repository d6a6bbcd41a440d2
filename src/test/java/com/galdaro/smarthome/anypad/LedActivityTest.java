/*
 * Drives LedActivity's hour wheel with synthetic touch events under Robolectric and checks both
 * the wheel's selected item and the text in the et_led field. The test builds the activity,
 * focuses the field, and reads the wheel's private item height so that drag distances follow the
 * real row size. It then sends a down, two moves and an up, and lets the main looper run before
 * asserting. tearDown finishes the activity and resets shared app state for the next test.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.galdaro.gateway.view.WheelView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The LED schedule's hour wheel reports the item it was dragged to. */
@RunWith(RobolectricTestRunner.class)
public class LedActivityTest {

    /**
     * Kept as a field so tearDown can finish the activity even when the test fails partway
     * through.
     */
    private ActivityController<LedActivity> led;

    @After
    public void tearDown() {
        StartSupport.finish(led);
        AppTestSupport.reset();
    }

    @Test
    public void draggingTheHourWheelSettlesOnAnItemAndShowsIt() throws Exception {
        led = Robolectric.buildActivity(LedActivity.class).setup();
        EditText on = (EditText) led.get().findViewById(R.id.et_led);
        // The field gets focus first, because the assertion expects the wheel's choice to be
        // written into it.
        on.requestFocus();
        WheelView hours = (WheelView) led.get().findViewById(R.id.led_hour);
        // Read by reflection, so "two items and a quarter" is measured in the wheel's own pixels,
        // not a fixed count.
        int item = (Integer) StartSupport.get(hours, "itemHeight");
        float y = hours.getHeight() / 2f;

        // up by two items and a quarter, slowly (no fling): the wheel settles back on item 2
        long t = SystemClock.uptimeMillis();
        touch(hours, t, t, MotionEvent.ACTION_DOWN, y);
        touch(hours, t, t + 500, MotionEvent.ACTION_MOVE, y - item);
        touch(hours, t, t + 1000, MotionEvent.ACTION_MOVE, y - 2 * item - item / 4f);
        // The up comes 2000 ms after the last move, at the same y, so the release carries no
        // speed. The leftover quarter item is absorbed by the settle.
        touch(hours, t, t + 3000, MotionEvent.ACTION_UP, y - 2 * item - item / 4f);
        // Advances the paused main looper by two seconds of fake time, so the settle scroll can
        // run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, hours.getCurrentItem());
        assertEquals("02:00", on.getText().toString());
    }

    private static void touch(WheelView wheel, long down, long at, int action, float y) {
        // x stays at 10 and only y changes. Every event shares the same down time, so the wheel
        // sees one gesture.
        MotionEvent e = MotionEvent.obtain(down, at, action, 10, y, 0);
        wheel.dispatchTouchEvent(e);
        e.recycle();
    }
}
