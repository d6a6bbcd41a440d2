/*
 * Starts the sign-in activity through Robolectric, clicks its login button, and checks that the
 * next started activity is MainActivity and that the sign-in screen finishes.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The carrier sign-in screen's button goes on to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Auto_LoginTest {

    private ActivityController<Activity_Auto_Login> login;

    @After
    public void tearDown() {
        // The activity is finished before the singletons are cleared; a test that fails before
        // setup leaves login null.
        StartSupport.finish(login);
        AppTestSupport.reset();
    }

    @Test
    public void theLoginButtonGoesOnToMainActivity() {
        // setup() runs the activity through create, start and resume, so the button exists and can
        // be clicked.
        login = Robolectric.buildActivity(Activity_Auto_Login.class).setup();
        login.get().findViewById(R.id.btn_login).performClick();
        // Robolectric records the intent the activity started instead of launching it.
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.get().isFinishing());
    }
}
