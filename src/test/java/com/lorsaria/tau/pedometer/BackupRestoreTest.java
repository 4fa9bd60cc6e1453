/*
 * Runs the settings screen's google_backup choice through a full backup and restore. It checks the
 * backup file written to the "drive" folder under the app's files directory, the safety copy made
 * before a restore, and the data that reaches the main screen afterwards. setUp stores one known
 * setting and one hour of history, so each test can tell restored data from changed data. choose
 * starts an action and idles the main looper; pick then answers the file picker that a restore
 * opens, so the two must run in that order.
 */
package com.lorsaria.tau.pedometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.android.gms.drive.DriveId;
import com.lorsaria.tau.pedometer.data.TodayWalkDbHelper;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.tailai.wmjibuqiwg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup to and restore from the Drive stand-in, run from the settings screen's google_backup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private Context app;
	private SharedPreferences prefs;
	/**
	 * Folder that backups are read from and written to; setUp never creates it, so it may be
	 * absent in a test that writes nothing.
	 */
	private File drive;
	/**
	 * Yesterday as DateUtil's date number, the key that backup lines and history lookups use.
	 */
	private long yesterday;

	/** A changed setting (age 41) and 1234 steps yesterday at 8 o'clock in the history. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		drive = new File(app.getFilesDir(), "drive");
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Age 41 is the marker the tests look for: a later change to 25 must be undone by a
		// restore and must survive a refused one.
		setAge("41");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		yesterday = DateUtil.toDateNumberFromCalendar(day);
		HourRecord[] hours = new HourRecord[24];
		for (int i = 0; i < 24; i++) {
			hours[i] = new HourRecord();
		}
		// Index 8 is the hour from 8 o'clock; every other hour stays empty, which makes the backup
		// line predictable.
		hours[8].steps = 1234;
		hours[8].duration = 600000;
		new StepRecordStore(app).saveDay(day.getTimeInMillis(), hours);
	}

	private void setAge(String age) {
		// commit rather than apply, so the value is written before PedometerSettings.reset runs
		// and before any later read.
		prefs.edit().putString("age", age).commit();
		PedometerSettings.reset(app);
	}

	/** Chooses 1 (back up) or 2 (restore) in google_backup and lets the client connect. */
	private static void choose(SettingActivity activity, String action) {
		((ListPreference) activity.findPreference("google_backup")).setValue(action);
		// Idling runs the work the preference change posted to the main looper, so the request or
		// toast exists when the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The picker returns the file of that title. */
	private static void pick(SettingActivity activity, String title) {
		ShadowActivity shadow = shadowOf(activity);
		// A restore must have launched the picker under request code 1578, and the result is
		// delivered under that same code.
		assertEquals(1578, shadow.getLastIntentSenderRequest().requestCode);
		shadow.callOnActivityResult(1578, Activity.RESULT_OK,
				new Intent().putExtra("response_drive_id", new DriveId(title)));
	}

	@Test
	public void backupThenRestoreBringsBackHistoryAndSettings() throws Exception {
		// MainActivity is started first so the settings open from its menu and their result comes
		// back to it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<SettingActivity> controller = SettingsScreenTest.openSettings(main);
		SettingActivity activity = controller.get();
		// the plain theme, chosen in this visit, goes into the backup
		prefs.edit().putString("theme", "7").commit();

		choose(activity, "1");
		ShadowActivity shadow = shadowOf(activity);
		// A backup asks for request code 1577; answering RESULT_OK with no data lets it write the
		// file.
		assertEquals(1577, shadow.getLastIntentSenderRequest().requestCode);
		shadow.callOnActivityResult(1577, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(new File(drive, activity.backupFileName).toPath());
		// Three lines: the format number "1", the exported settings, then one line per history
		// day, here only yesterday.
		assertEquals(3, lines.size());
		assertEquals("1", lines.get(0));
		assertEquals(PedometerSettings.getInstance(app).exportSettings(app), lines.get(1));
		// Zero-based field 6 of the settings line holds the theme, so the "7" chosen above must be
		// there.
		assertEquals("7", lines.get(1).split(",")[6]);
		// After the date come the hourly step counts from midnight: eight zeros, then 1234 at hour
		// 8.
		assertTrue(lines.get(2).startsWith(yesterday + ",0,0,0,0,0,0,0,0,1234,0,"));

		// Change the data, then restore the backup.
		new StepRecordStore(app).deleteRecords(yesterday);
		prefs.edit().putString("theme", "1").commit();
		setAge("25");
		// Taken now to compare with the safety copy written by the restore.
		String changedSettings = PedometerSettings.getInstance(app).exportSettings(app);
		choose(activity, "2");
		pick(activity, activity.backupFileName);
		assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());

		// The safety backup, written before the restore, holds the changed data.
		File[] safety = drive.listFiles((dir, name) -> !name.equals(activity.backupFileName));
		assertEquals(1, safety.length);
		assertTrue(safety[0].getName().startsWith(activity.backupFileName + "_"));
		// The safety copy holds only the format line and the settings, because the history row was
		// deleted before it was written.
		assertEquals(Arrays.asList("1", changedSettings), Files.readAllLines(safety[0].toPath()));

		// Age back at 41 and 1234 steps back at hour 8 show that the restore replaced both the
		// settings and the history.
		assertEquals("41", prefs.getString("age", null));
		assertEquals(1234, new StepRecordStore(app).getDaySteps(yesterday, false)[8].steps);

		// Back on the main screen: the restored theme, and yesterday's page shows the restored steps.
		SettingsScreenTest.closeSettings(main, controller);
		// The restored theme "7" is applied when the main screen gets the settings result, giving
		// the bg_simple background.
		assertEquals(R.drawable.bg_simple, shadowOf(
				main.findViewById(R.id.relativeTabLayout).getBackground()).getCreatedFromResId());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pagerDay);
		// Only the pages the pager has created are its children, so the restored value is searched
		// among them rather than read at a fixed index.
		assertEquals(2, pager.getAdapter().getCount());
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.tvStepsValue)).getText().toString());
		}
		// The count is shown with a grouping separator, so 1234 appears as "1,234".
		assertTrue(shown.toString(), shown.contains("1,234"));
	}

	@Test
	public void fileOfAnotherVersionIsRefused() throws Exception {
		String settings = PedometerSettings.getInstance(app).exportSettings(app);
		drive.mkdirs();
		// The format line "2" differs from the "1" a backup writes, and the settings carry age 25
		// plus a history line, so accepting any part of the file would show in the checks below.
		Files.write(new File(drive, "other.txt").toPath(),
				("2\n" + settings.replaceFirst("^41,", "25,") + "\n" + yesterday + ",9").getBytes());
		// Opened directly, without MainActivity, because only the stored data is checked.
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		choose(activity, "2");
		pick(activity, "other.txt");

		assertEquals(app.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		// A refused file leaves the age and the hour-8 steps exactly as setUp stored them.
		assertEquals("41", prefs.getString("age", null));
		assertEquals(1234, new StepRecordStore(app).getDaySteps(yesterday, false)[8].steps);
	}

	@Test
	public void aBackupThatCannotHoldTodaysHoursFailsAndNoFileIsMade() throws Exception {
		// today's table still holds yesterday's hours, which nothing has moved into the history yet
		SQLiteDatabase db = new TodayWalkDbHelper(app, 2).getWritableDatabase();
		// Moving every row back by 86400000 ms, one day, leaves the today table holding hours of a
		// day that is no longer today.
		db.execSQL("UPDATE TODAY_WALK_COUNT SET date = date - 86400000");
		db.close();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		choose(activity, "1");
		// The backup reports backup_fail rather than leaving those hours out of the file.
		assertEquals(app.getString(R.string.backup_fail), ShadowToast.getTextOfLatestToast());
		// the restore's safety backup fails the same way, and no file is picked
		choose(activity, "2");
		assertEquals(app.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		// No picker request was made, either by the backup or by the failed restore.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// Either the folder was never made or it is empty, so neither attempt left a partial file.
		assertFalse(drive.exists() && drive.list().length > 0);
	}
}
