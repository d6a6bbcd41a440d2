/*
 * Robolectric tests of the app's start. WelcomeActivity hands over to MainActivity, which creates
 * and loads the database and, through HoldService, opens the network listeners. The main tabs swap
 * the fragment in the details container, and a touch restarts the screen timer, whose timeout dims
 * the window. Each test keeps its controllers in fields so tearDown can stop timers, activities
 * and the service and leave the fixed ports free for the next test.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.util.ScreenTimer;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The start, the main tabs, the screen timer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<WelcomeActivity> welcome;
    private ActivityController<MainActivity> main;
    private ServiceController<HoldService> hold;
    /**
     * The capturing Timer placed into ScreenTimer is kept in a field so that tearDown cancels it
     * even after a failed assertion.
     */
    private Timer capture;

    @After
    public void tearDown() throws Exception {
        if (capture != null) {
            capture.cancel();
        }
        // Activities go down before the service is ended, and the shared reset runs last; each
        // helper returns early on a null controller, so a test that started only some parts still
        // tears down.
        StartSupport.finish(main);
        StartSupport.finish(welcome);
        StartSupport.endHoldService(hold);
        AppTestSupport.reset();
    }

    @Test
    public void welcomeHandsOverToMainWhoseStartCreatesTheDatabaseAndListens() throws Exception {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        // WelcomeActivity moves on after a delay, so the loop sleeps in real time and drains the
        // looper every 50 ms, for up to 10 s, until an activity start is recorded.
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            StartSupport.idle();
            next = shadowOf(welcome.get()).getNextStartedActivity();
        }
        assertNotNull("WelcomeActivity did not go on", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());

        // The intent WelcomeActivity built is passed on, so MainActivity starts with whatever that
        // intent carries.
        main = StartSupport.startMain(next);
        App app = (App) main.get().getApplication();
        assertTrue(app.getDatabasePath("ztwy").exists());
        boolean allScene = false;
        for (SceneBean s : app.getListScenes()) {
            allScene |= "0009".equals(s.getSceneInfo());
        }
        assertTrue("seeded scene loaded", allScene);
        assertEquals("ready", app.getSceneState().get(app.getListScenes().get(0).getScene_id() + ""));

        hold = StartSupport.startHoldService();
        // Each TCP port must accept a connection within 2 s; a refused or timed-out connect throws
        // and fails the test.
        for (int port : StartSupport.TCP_PORTS) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            s.close();
        }
        for (int port : StartSupport.UDP_PORTS) {
            assertTrue("UDP " + port + " bound", udpTaken(port));
        }
    }

    @Test
    public void eachTabShowsItsFragment() {
        main = StartSupport.startMain(null);
        assertShown(FragmentOfCenter.class);
        // The last click returns to FragmentOfCenter, so the loop also checks switching back to
        // the first fragment.
        int[] tabs = { R.id.btn_mode, R.id.btn_save, R.id.btn_set, R.id.btn_light };
        Class<?>[] shown = { FragmentOfScene.class, FragmentOfSafe.class, FragmentOfSet.class,
                FragmentOfCenter.class };
        for (int i = 0; i < tabs.length; i++) {
            main.get().findViewById(tabs[i]).performClick();
            StartSupport.idle();
            assertShown(shown[i]);
        }
    }

    @Test
    public void touchResetsTheScreenTimerAndTheIdleTimeoutDims() throws Exception {
        main = StartSupport.startMain(null);
        ScreenTimer screenTimer = ScreenTimer.GetInstance((App) main.get().getApplication());
        ((Timer) StartSupport.get(screenTimer, "timer")).cancel();
        final TimerTask[] scheduled = new TimerTask[1];
        final long[] delay = new long[1];
        // Only schedule(TimerTask, long) is overridden: it records the task and the delay, and
        // nothing runs until the test calls run() itself.
        capture = new Timer() {
            @Override
            public void schedule(TimerTask task, long ms) {
                scheduled[0] = task;
                delay[0] = ms;
            }
        };
        StartSupport.set(screenTimer, "timer", capture);

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        main.get().dispatchTouchEvent(down);
        StartSupport.idle();
        assertNotNull("338 restarts the screen timer", scheduled[0]);
        // A touch-down must schedule the dimming after 60 000 ms and set brightness to 160/255,
        // about 0.627; the 0.001 tolerance absorbs float rounding.
        assertEquals(60 * 1000, delay[0]);
        assertEquals(160 / 255f, brightness(), 0.001f);

        // Running the captured task by hand plays the timeout, and the idle runs anything it
        // posted; brightness must then be 10/255, about 0.039.
        scheduled[0].run();
        StartSupport.idle();
        assertEquals(10 / 255f, brightness(), 0.001f);
    }

    private float brightness() {
        return main.get().getWindow().getAttributes().screenBrightness;
    }

    private void assertShown(Class<?> type) {
        // The fragment in details_fragment must be exactly the given class, with a view that
        // exists and is shown.
        Fragment f = main.get().getSupportFragmentManager().findFragmentById(R.id.details_fragment);
        assertNotNull(f);
        assertEquals(type, f.getClass());
        View v = f.getView();
        assertNotNull(v);
        assertTrue(v.isShown());
    }

    private static boolean udpTaken(int port) throws InterruptedException {
        // The port may be bound only some time after the service starts, so this polls for up to 5
        // s. A failed bind means the port is taken and returns true; a successful bind is closed
        // at once and retried after 50 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            try {
                new DatagramSocket(port).close();
            } catch (BindException e) {
                return true;
            } catch (java.net.SocketException e) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
