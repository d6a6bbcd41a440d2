/*
 * Drives the sign-in screen through a registration, a refused sign-in and an accepted one,
 * checking both the cloud's stored records and what the activity shows, starts and saves. setUp
 * starts the local cloud in a fresh temporary folder and points the application at it before the
 * activity is built. tearDown stops every host and resets the app's shared test state, so each
 * test begins clean. Results arrive asynchronously, so each one is polled for with await instead
 * of being checked at once.
 */
package com.galdaro.gateway.register;

import static com.galdaro.smarthome.anypad.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.CloudTestSupport;
import com.galdaro.smarthome.anypad.MainActivity;
import com.galdaro.smarthome.anypad.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SOAP register and sign-in (RegisteDialog, LoginActivity, WebServiceThread) against the user service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the servers started in setUp so that tearDown can end them all with stopAll.
     */
    private final CloudTestSupport hosts = new CloudTestSupport();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // The cloud must be running and the application pointed at it before the activity is
        // built, so the activity is created already aimed at the local cloud.
        hosts.startCloud(tmp.newFolder("cloud"), null);
        hosts.pointAtCloud(RuntimeEnvironment.getApplication());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        hosts.stopAll();
        AppTestSupport.reset();
    }

    /**
     * Both fields are overwritten on each call, so the second sign-in fully replaces the first
     * attempt's text.
     */
    private void signIn(String user, String password) {
        ((EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void registeredUserSignsInAndGoesOnToMainActivity() throws Exception {
        login.findViewById(R.id.btn_reg).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.regist_user_name)).setText("tablet01");
        ((EditText) dialog.findViewById(R.id.regist_password)).setText("pass1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Requiring exactly one user record also catches a duplicate registration, which would
        // make the length 2.
        await("registration", () -> {
            JSONArray users = hosts.records().getJSONArray("users");
            return users.length() == 1 && users.getJSONObject(0).getString("username").equals("tablet01");
        });
        await("register answer", () -> ShadowToast.showedToast("注册成功"));

        signIn("tablet01", "wrong999");
        await("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("用户名或密码错误"));
        // The refusal toast has already arrived, so any activity start caused by this attempt
        // would already be queued here.
        assertNull(shadowOf(login).getNextStartedActivity());

        signIn("tablet01", "pass1234");
        Intent[] next = new Intent[1];
        // The intent is captured inside the same poll because getNextStartedActivity removes it
        // from the queue, so a second call would return null; the one-element array lets the
        // lambda store it.
        await("MainActivity", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The signed-in user name is kept in the "userInfo" preferences even when the password is
        // not.
        assertEquals("tablet01", login.getSharedPreferences("userInfo", 0).getString("userName", ""));
        // neither remembered nor automatic sign-in was chosen, so the password is not kept
        assertEquals("", login.getSharedPreferences("userInfo", 0).getString("password", "x"));
    }
}
