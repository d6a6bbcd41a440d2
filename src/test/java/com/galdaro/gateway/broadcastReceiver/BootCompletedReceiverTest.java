/*
 * Sends the restart broadcast and the boot broadcast to the application and checks that each
 * starts MainActivity in a new task. The boot start is expected no sooner than 30 s after the
 * broadcast, and the BOOLEAN_INIT preference is expected to become true on that path.
 */
package com.galdaro.gateway.broadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdaro.gateway.sqlite.SharedPreferencesData;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The restart broadcast and the boot start MainActivity (the boot one 30 s later). */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    @Test
    public void restartAndBootBroadcastsStartMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.star.smartHome"));
        // Idling the main looper runs the receiver before the test checks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertMainStarted(shadowOf(app).getNextStartedActivity());

        // Cleared first so the final assert shows that the boot path set it.
        SharedPreferencesData.getInstance(app).addByBoolean("BOOLEAN_INIT", false);
        long sent = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the boot start waits", shadowOf(app).getNextStartedActivity());
        Intent started = null;
        // Polls every 100 ms for up to 40 s of real time, so the test takes at least 30 s.
        while (started == null && System.currentTimeMillis() - sent < 40000) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(System.currentTimeMillis() - sent >= 30000);
        assertMainStarted(started);
        assertTrue("timers to be armed", SharedPreferencesData.getInstance(app).getBoolean("BOOLEAN_INIT"));
    }

    private static void assertMainStarted(Intent intent) {
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
