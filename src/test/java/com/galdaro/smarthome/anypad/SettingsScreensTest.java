/*
 * Drives settings screens end to end through SettingsRig: each test opens a settings row on
 * MainActivity and works the screen's views and dialogs. It then checks the saved file, the app
 * state, the scheduled alarms or the frames the simulated thin gateway receives. Every test gets a
 * fresh rig and a bound gateway peer, and teardown closes the rig before resetting app state.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.view.WheelView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Settings screens: theme, security password, factory debug, APK QR codes, LED schedule. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private SettingsRig rig;
	private SettingsRig.Peer gw;

	/**
	 * The peer is linked before each test so that frames the screens send have a thin gateway to
	 * reach; the factory debug test puts its device on the peer's thinId.
	 */
	@Before
	public void setUp() throws Exception {
		rig = new SettingsRig();
		gw = rig.connect();
	}

	@After
	public void tearDown() throws Exception {
		rig.close();
		AppTestSupport.reset();
	}

	/** The layout a fragment inflated (a support fragment may wrap it in a frame). */
	private static boolean blue(android.support.v4.app.Fragment f) {
		// Checks the fragment's root and, when that root is a group with exactly one child, the
		// child too, so the result is the same whether or not the inflated layout is wrapped.
		View v = f.getView();
		return SettingsRig.isBlue(v) || (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 1
				&& SettingsRig.isBlue(((ViewGroup) v).getChildAt(0)));
	}

	@Test
	public void theThemeChosenChangesTheLayoutsTheScreensInflate() throws Exception {
		rig.openSetting(R.id.rl_room);
		assertTrue(blue(rig.shown(ManageRoom.class))); // a first start picks the blue theme
		SettingsRig.click(rig.shown(ManageRoom.class).getView().findViewById(R.id.ib_room_manage_back));

		SettingsRig.click(rig.main.get().findViewById(R.id.info_gateway_zhuti));
		ThemeActivity theme = rig.next(rig.main.get(), ThemeActivity.class);
		((Spinner) theme.findViewById(R.id.sp_theme_dev)).setSelection(0); // 绿色主题
		SettingsRig.click(theme.findViewById(R.id.button10));
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_NEGATIVE); // 稍后
		// The choice is checked in the theme file, read back through the same file helper after
		// the dialog is dismissed with its negative button.
		Sdcardrw files = new Sdcardrw();
		files.init(rig.app);
		assertEquals("green", files.readSDFile("Mythemefile"));

		SettingsRig.click(rig.main.get().findViewById(R.id.rl_room));
		assertFalse(blue(rig.shown(ManageRoom.class)));
	}

	@Test
	public void theNewSecurityPasswordIsTheOneTheSecurityTabAccepts() throws Exception {
		rig.openSetting(R.id.rl_safe);
		SettingsRig.password("123456");
		SafeActivity safe = rig.next(rig.main.get(), SafeActivity.class);
		((TextView) safe.findViewById(R.id.et_password_set)).setText("246810");
		((TextView) safe.findViewById(R.id.et_long_time)).setText("30"); // arming delay, seconds
		SettingsRig.click(safe.findViewById(R.id.btn_safe_sure));
		// Confirming closes the screen; the checks below show the old password 123456 is then
		// refused by the security tab.
		assertTrue(safe.isFinishing());

		// The state is set directly so that tapping the home row asks for the password; a wrong
		// entry shows the error toast and leaves the state at 1.
		rig.app.setSafeState(1); // armed
		SettingsRig.click(rig.main.get().findViewById(R.id.btn_save));
		FragmentOfSafe tab = rig.shown(FragmentOfSafe.class);
		SettingsRig.click(tab.getView().findViewById(R.id.rl_safe_home));
		SettingsRig.password("123456");
		assertTrue(ShadowToast.showedToast(rig.app.getString(R.string.password_error)));
		assertEquals(1, rig.app.getSafeState());
		SettingsRig.click(tab.getView().findViewById(R.id.rl_safe_home));
		SettingsRig.password("246810");
		assertEquals(0, rig.app.getSafeState()); // disarmed
	}

	@Test
	public void factoryDebugSendsARawFrameWithItsCheckAndShowsTheReply() throws Exception {
		// Device with ctrl_id 05 and address 1a2b on the peer's gateway; both values reappear in
		// every frame below.
		rig.addDevice("吊灯", 1, "05", "1a2b", "01", gw.thinId);
		rig.openSetting(R.id.rl_debug);
		SettingsRig.password("123456");
		FactoryDebug debug = rig.shown(FactoryDebug.class);
		View v = debug.getView();
		ListView lv = (ListView) v.findViewById(R.id.debug_dev_gateway);
		SettingsRig.tapItem(lv, SettingsRig.position(lv, "吊灯"));
		// Tapping the row also prefills cmd1 with ctrl_id 05, so the generated payload is cmd1 05,
		// cmd2 0a, data 7f, then the address 1a2b and the 0200 trailer.
		gw.expect("0501011a2b0200"); // a tap also switches the device
		assertEquals("05", ((TextView) v.findViewById(R.id.debug_et_cmd1)).getText().toString());
		((TextView) v.findViewById(R.id.debug_et_cmd2)).setText("0a");
		((TextView) v.findViewById(R.id.debug_et_data)).setText("7f");
		SettingsRig.click(v.findViewById(R.id.debug_btn_generate));
		String tx = ((TextView) v.findViewById(R.id.debug_et_tx)).getText().toString();
		// The length byte 09 is the 7 payload bytes plus 2, the same rule the rig's reader uses to
		// cut frames; the whole b050 frame then goes through the CRC helper.
		assertEquals(CRC16M.getBufHexStr("b05009" + "050a7f1a2b" + "0200"), tx);

		SettingsRig.click(v.findViewById(R.id.debug_btn_send));
		gw.expect("050a7f1a2b0200");
		gw.send("0585011a2b");
		TextView buf = (TextView) v.findViewById(R.id.debug_tv_cmd_data);
		// The reply arrives on a socket thread, so the log is polled until it shows the received
		// frame with its b050 header and length byte.
		SettingsRig.waitFor(() -> buf.getText().toString().contains("接收:b050090585011a2b0200"));
		assertTrue(buf.getText().toString().startsWith("发送:" + tx));
	}

	/**
	 * Copies the bitmap into one int per pixel and lets ZXing binarize and decode it; decode
	 * throws when no QR code is found.
	 */
	private static String decode(ImageView iv) throws Exception {
		Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		RGBLuminanceSource src = new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
	}

	@Test
	public void apkPageShowsTheDownloadQrCodes() throws Exception {
		rig.openSetting(R.id.rl_clientdownload);
		FragmentApk apk = rig.shown(FragmentApk.class);
		assertEquals(Constants.ANDROIDDOWNLOAD_URI, decode((ImageView) apk.getView().findViewById(R.id.fimag_apk_android_uri)));
		assertEquals(Constants.IPHONEDOWNLOAD_URI, decode((ImageView) apk.getView().findViewById(R.id.fimag_apk_ios_uri)));
	}

	@Test
	public void ledScheduleArmsItsTwoAlarmsAndTheBrightnessBarSendsItsFrame() throws Exception {
		rig.openSetting(R.id.rl_dev);
		ManageDev md = rig.shown(ManageDev.class);
		SettingsRig.click(md.getView().findViewById(R.id.btn_dev_serch));
		SettingsRig.click(shadowOf(rig.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_led));
		LedActivity led = rig.next(rig.main.get(), LedActivity.class);
		WheelView hours = (WheelView) led.findViewById(R.id.led_hour);
		WheelView mins = (WheelView) led.findViewById(R.id.led_mins);
		TextView on = (TextView) led.findViewById(R.id.et_led);
		TextView off = (TextView) led.findViewById(R.id.et_led_);
		// The wheels write into whichever time field has focus, so each field is focused before
		// its hour and minute are set.
		on.requestFocus();
		hours.setCurrentItem(7, true);
		// The wheel scrolls with animation on the main looper, so its clock is advanced 2 s before
		// the next wheel moves or the field is read.
		SettingsRig.idleFor(2000);
		mins.setCurrentItem(30, true);
		SettingsRig.idleFor(2000);
		assertEquals("07:30", on.getText().toString());
		off.requestFocus();
		hours.setCurrentItem(22, true);
		SettingsRig.idleFor(2000);
		mins.setCurrentItem(0, true);
		SettingsRig.idleFor(2000);
		assertEquals("22:00", off.getText().toString());
		((CheckBox) led.findViewById(R.id.cb)).setChecked(true);
		SettingsRig.click(led.findViewById(R.id.btn_led_sure));

		List<String> actions = new ArrayList<String>();
		// Only alarms whose action starts with "$" count here, and each of them must repeat once a
		// day.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) rig.app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			if (action.startsWith("$")) {
				actions.add(action);
				assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
			}
		}
		java.util.Collections.sort(actions);
		assertEquals(java.util.Arrays.asList("$", "$$"), actions); // LED on and LED off, daily
		// Confirming also sends one of these two frames; either one is accepted.
		gw.expect(f -> f.equals("b300ffff0200") || f.equals("b500ffff0200"));

		SeekBar bar = (SeekBar) led.findViewById(R.id.sb_led);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is called by hand around setProgress, as a drag would call it, so the stop
		// callback sends its frames; progress 0x40 appears as the 40 after b400.
		l.onStartTrackingTouch(bar);
		bar.setProgress(0x40);
		l.onStopTrackingTouch(bar);
		gw.expect("b300ffff0200");
		gw.expect("b40040ffff0200");
	}
}
