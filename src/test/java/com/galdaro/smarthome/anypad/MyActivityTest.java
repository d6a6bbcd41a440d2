/*
 * Checks that a message passed to MainActivity.sendNetMessagetoBackinfo reaches FactoryDebug while
 * it is shown, and is ignored once another tab replaces it. The first message appears in the debug
 * field with its "rxData" prefix replaced. After the scenes tab is clicked, the fragment's view is
 * gone, and a second message leaves the old TextView unchanged.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MyActivity: a push ("com.galdaro.ComMessagePush.action") reaches a started screen only. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * Kept as a field so tearDown can finish the activity and reset app state even after a
     * failure.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        StartSupport.finish(main);
        AppTestSupport.reset();
    }

    @Test
    public void aPushReachesTheStartedScreenAndNotAStoppedOne() {
        main = StartSupport.startMain(null);
        FactoryDebug debug = new FactoryDebug();
        main.get().showFragment(debug);
        StartSupport.idle();
        TextView received = (TextView) debug.getView().findViewById(R.id.debug_tv_cmd_data);

        main.get().sendNetMessagetoBackinfo("rxData0a0b");
        StartSupport.idle();
        // For "rxData0a0b" the field shows "接收:0a0b" followed by CRLF.
        assertEquals("接收:0a0b\r\n", received.getText().toString());

        // the scenes tab takes its place: FactoryDebug is stopped
        main.get().findViewById(R.id.btn_mode).performClick();
        StartSupport.idle();
        // A null view shows the fragment's view was torn down before the second message is sent.
        assertTrue(debug.getView() == null);
        main.get().sendNetMessagetoBackinfo("rxData0c0d");
        StartSupport.idle();
        // The test still holds the old TextView. Unchanged text means the second message never
        // reached the stopped fragment.
        assertEquals("接收:0a0b\r\n", received.getText().toString());
    }
}
