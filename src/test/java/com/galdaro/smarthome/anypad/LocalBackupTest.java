/*
 * Checks the local database backup screen from start to end. A room is written, a backup is made
 * from the settings screen and shown at the top of the list, and then the data are changed.
 * Finally the backup's restore button is pressed and confirmed. Because the restore ends with
 * System.exit, setUp installs a SecurityManager that allows every permission but turns any exit
 * into a counted SecurityException. tearDown puts the earlier manager back. The test then checks
 * the app's room list, the database, and an alarm set to start the app again.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.bean.RoomBean;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local database backup and restore: BackUpDataActivity, DataAdapter, BackupTask. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
	private SettingsRig rig;
	/**
	 * Saved in setUp so tearDown can reinstall it, and later tests run without the exit trap.
	 */
	private SecurityManager before;
	/** Set while the test runs: the restore ends the process, which here would end the test JVM. */
	private final AtomicInteger exits = new AtomicInteger();

	@Before
	public void setUp() {
		rig = new SettingsRig();
		before = System.getSecurityManager();
		// Both checkPermission overrides are empty, so every other operation stays allowed while
		// the manager is installed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exits.incrementAndGet();
				// Throwing keeps the exit from ending the JVM. The counter is what the test waits
				// on as the sign that the restore finished.
				throw new SecurityException("the app restarts itself here");
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		System.setSecurityManager(before);
		rig.close();
		AppTestSupport.reset();
	}

	/**
	 * Reads names from the app's in-memory room list, not the database, so it shows whether the
	 * restore reloaded the lists.
	 */
	private List<String> roomNames() {
		List<String> names = new ArrayList<String>();
		for (RoomBean rb : rig.app.getListRooms()) {
			names.add(rb.getRoomName());
		}
		return names;
	}

	@Test
	public void aLocalBackupIsListedAndRestored() throws Exception {
		rig.sql("insert into room(room_name,room_order)values('客厅','2')");
		rig.openSetting(R.id.rl_data);
		BackUpDataActivity screen = rig.next(rig.main.get(), BackUpDataActivity.class);
		final ListView lv = (ListView) screen.findViewById(R.id.lv_data_db);
		// Counting first means that waiting for had + 1 detects the new backup whatever backups
		// already exist.
		final int had = lv.getAdapter().getCount();
		SettingsRig.click(screen.findViewById(R.id.btn_backup));
		SettingsRig.waitFor(() -> lv.getAdapter().getCount() == had + 1);
		// Position 0 is taken to be the backup just made, and its row text must show the same
		// name.
		String name = (String) lv.getAdapter().getItem(0);
		assertEquals(name, ((TextView) SettingsRig.row(lv, 0).findViewById(R.id.tv_name)).getText().toString());

		rig.sql("delete from room where room_name='客厅'");
		// Changes made after the backup make the restore visible: 客厅 must come back and 书房 must
		// disappear.
		rig.sql("insert into room(room_name,room_order)values('书房','3')");
		SettingsRig.click(SettingsRig.row(lv, 0).findViewById(R.id.ib_edit)); // 恢复
		SettingsRig.press(SettingsRig.dialog(null), DialogInterface.BUTTON_POSITIVE);
		// the data come back, the lists are reloaded, and the app restarts itself
		SettingsRig.waitFor(() -> exits.get() > 0);
		assertTrue(roomNames().toString(), roomNames().contains("客厅") && !roomNames().contains("书房"));
		assertEquals("客厅", rig.queryString("select room_name from room where room_name='客厅'"));
		List<String> restart = new ArrayList<String>();
		// Collects the action of the intent behind every alarm the app scheduled, looking for the
		// one that restarts it.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			restart.add(shadowOf(a.operation).getSavedIntent().getAction());
		}
		assertTrue(restart.toString(), restart.contains("android.star.smartHome"));
	}
}
