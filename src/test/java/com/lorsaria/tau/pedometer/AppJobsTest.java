/*
 * Robolectric tests that drive the app as a whole. They build MainActivity, PedometerService and
 * SettingActivity, send the app's broadcasts and alarm intents, and check pages, counters, stored
 * days and started services. Every test begins with the file named by PEDOMETER_ACCELEROMETER
 * emptied and the service stopped. Tests that move the clock do so through the default TimeZone
 * and restore it in finally. Idling the main looper after each start and broadcast lets posted
 * work and receivers run before the asserts.
 */
package com.lorsaria.tau.pedometer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.service.AlarmReceiver;
import com.lorsaria.tau.pedometer.service.PedometerService;
import com.lorsaria.tau.pedometer.service.RestartServiceReceiver;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtil;
import com.lorsaria.tau.pedometer.util.ServiceController;
import com.tailai.wmjibuqiwg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's tabs and date arrows, the day change, the alarms (auto start / stop, hourly
 * theme, daily refresh), the restart after an update, the foreground notification and what the
 * settings and the editor tell the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	private Application app;

	/**
	 * Needs the PEDOMETER_ACCELEROMETER environment variable to name a writable file, which
	 * Files.write with no bytes empties; without the variable, Paths.get fails on null.
	 */
	@Before
	public void stopCounting() throws Exception {
		// the services started here count no walk left from an earlier run
		Files.write(Paths.get(System.getenv("PEDOMETER_ACCELEROMETER")), new byte[0]);
		app = RuntimeEnvironment.getApplication();
		// Stopping through ServiceController and clearing the shadow's list leaves
		// getNextStartedService with only what each test starts itself.
		ServiceController.getInstance(app).stopService(app);
		shadowOf(app).clearStartedServices();
	}

	/**
	 * setup runs the activity through to resumed; idling the main looper then runs what those
	 * steps posted.
	 */
	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void broadcast(String action) {
		// Idling after the send lets the registered receivers run before the caller asserts.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, float x, boolean up) {
		// Both events use time 0 and y = 1, just inside the top edge.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		// Without the up event only ACTION_DOWN is sent, which is all the tab test below sends.
		if (up) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		}
	}

	/** A tap on the left or right third of the day page's date bar. */
	private static void tapDateBar(MainActivity activity, boolean next) {
		View bar = currentPage(activity, R.id.pagerDay).findViewById(R.id.relativeLayoutDate);
		// width - 1 and 1 are the last and first pixel columns, inside the right and left thirds
		// of any bar at least 3 px wide.
		touch(bar, next ? bar.getWidth() - 1 : 1, true);
	}

	private static View currentPage(MainActivity activity, int pagerId) {
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		// instantiateItem fetches the fragment of the current item, so findViewById searches only
		// that page.
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	@Test
	public void openShowsTodayAndTheTabsSwitchToWeekAndMonth() {
		MainActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pagerDay).getVisibility());
		View today = currentPage(activity, R.id.pagerDay);
		// The setup stopped the service, so the button offers Start.
		assertEquals("Start", ((TextView) today.findViewById(R.id.btnStartStopText)).getText().toString());
		assertNotNull(today.findViewById(R.id.graphStep));

		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.mainTabayout);
		// Tapping tabs 1, 2 and 0 shows week, month and day in turn. At i = 0 the week must be
		// visible and the month gone; at i = 2 the day must be visible and the week gone.
		int[] pagers = {R.id.pagerWeek, R.id.pagerMonth, R.id.pagerDay};
		int[] tabIndexes = {1, 2, 0};
		for (int i = 0; i < pagers.length; i++) {
			// A down event one pixel inside the child's left edge, sent to the tab layout, selects
			// that tab.
			touch(tabs, tabs.getChildAt(tabIndexes[i]).getLeft() + 1, false);
			assertEquals(View.VISIBLE, activity.findViewById(pagers[i]).getVisibility());
			assertEquals(View.GONE, activity.findViewById(pagers[(i + 1) % 3]).getVisibility());
		}
	}

	@Test
	public void theDateArrowsMoveBetweenDays() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -3);
		// A stored day three days back gives the day pager a page before today's; it reuses
		// today's hourly records as its hours.
		new StepRecordStore(app).saveDay(day.getTimeInMillis(), new DailyStepStore(app).getTodaySteps());
		MainActivity activity = start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerDay);
		// The asserts below rely on the pager opening on its last page.
		int last = pager.getAdapter().getCount() - 1;

		tapDateBar(activity, false);
		assertEquals(last - 1, pager.getCurrentItem());
		tapDateBar(activity, true);
		assertEquals(last, pager.getCurrentItem());
		// paging stops at the last page
		tapDateBar(activity, true);
		assertEquals(last, pager.getCurrentItem());
	}

	@Test
	public void theDayChangeMovesTodaysHoursIntoTheHistoryAndRefreshesTheMainScreen() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// a zone where it is 23:30 now
		int offset = (int) (((23 * 60 + 30) * 60000L - now % 86400000L + 86400000L) % 86400000L);
		// Offsets of 12 h or more become negative, so 18:30 turns into -05:30, a zone where it is
		// 23:30 on the previous day; the time of day stays 23:30.
		offset = offset >= 43200000 ? offset - 86400000 : offset;
		try {
			TimeZone.setDefault(new java.util.SimpleTimeZone(offset, "before midnight"));
			// The day being ended, taken while the zone still reads 23:30.
			long endedDay = DateUtil.toDateNumberFromCalendar(Calendar.getInstance());
			new DailyStepStore(app).clearHourly();
			MainActivity activity = start();
			// Kept so the end of the test can check that the day change replaced the pager's
			// adapter.
			Object dayAdapter = ((ViewPager) activity.findViewById(R.id.pagerDay)).getAdapter();
			PedometerService service = Robolectric.buildService(PedometerService.class).create().get();
			new DailyStepStore(app).saveHour(23, 38, 900000);
			// After this broadcast the running service holds the 38 steps just saved.
			broadcast("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT");
			// the service counts 38 steps, the table holds the 25 of the last save
			new DailyStepStore(app).saveHour(23, 25, 600000);
			assertEquals(38, service.getWalkCounts()[0]);
			// History day count before the day change, for the +1 check.
			int days = new StepRecordStore(app).getDayTimestamps().size();

			// 45 minutes later the hourly alarm comes on the next day: while today's table or the
			// history can't be opened, the counter keeps the steps for the next alarm
			TimeZone.setDefault(new java.util.SimpleTimeZone(offset + 45 * 60000, "after midnight"));
			for (String name : new String[] {"TODAY_WALK_COUNT", "DAY_WALK_COUNT"}) {
				File table = app.getDatabasePath(name);
				File moved = new File(table.getPath() + ".moved");
				// A directory at the database path makes that database fail to open; the && makes
				// the check fail if either step does.
				assertTrue(table.renameTo(moved) && table.mkdir());
				broadcast("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE");
				// The directory is removed before the file moves back.
				assertTrue(table.delete() && moved.renameTo(table));
				assertEquals(38, service.getWalkCounts()[0]);
			}
			// With both databases back, this alarm completes the day change.
			broadcast("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE");

			assertEquals(days + 1, new StepRecordStore(app).getDayTimestamps().size());
			// The ended day holds the service's 38 steps, not the 25 in the table.
			assertEquals(38, PedometerUtil.sumTotals(new StepRecordStore(app).getDaySteps(endedDay, true))[0]);
			assertEquals(0, service.getWalkCounts()[0]);
			assertEquals(0, PedometerUtil.getCurrentTotals(app)[0]);
			// A new adapter shows that the main screen rebuilt its day pages after the change.
			assertNotSame(dayAdapter, ((ViewPager) activity.findViewById(R.id.pagerDay)).getAdapter());
			// buildService only created the service, so it is destroyed by hand.
			service.onDestroy();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theHourlySaveLeavesOutTimeThatTheTableHoldsBeyondTheCounter() {
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// a zone where it is 12:30 now
		int offset = (int) (((12 * 60 + 30) * 60000L - now % 86400000L + 86400000L) % 86400000L);
		try {
			TimeZone.setDefault(new java.util.SimpleTimeZone(offset >= 43200000 ? offset - 86400000 : offset, "noon"));
			new DailyStepStore(app).clearHourly();
			PedometerService service = Robolectric.buildService(PedometerService.class).create().get();
			// 20 minutes in hour 10 that the running service never counted, such as a restore's
			new DailyStepStore(app).saveHour(10, 0, 1200000);
			broadcast("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE");
			// Exactly 1200000: the save neither loses the 20 minutes of hour 10 nor counts them a
			// second time, while the service counted no time of its own.
			assertEquals(1200000, PedometerUtil.getCurrentTotals(app)[1]);
			service.onDestroy();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void autoStartAndAutoStopAlarmsStartAndStopCounting() throws Exception {
		// No auto start time is set, so the hour 7 checked below is the one scheduleAlarms uses
		// without one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", true)
				.putBoolean("auto_stop", true).putString("auto_stop_time", "23:59").commit();
		AlarmReceiver.scheduleAlarms(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Copied so the loops iterate a fixed list even if sending an alarm schedules again.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
		assertEquals(2, scheduled.size());

		// Two passes make the start alarm fire before the stop alarm, whatever order the shadow
		// lists them in.
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			String action = shadowOf(alarm.operation).getSavedIntent().getAction();
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			if (action.endsWith("ALARM_AUTO_START")) {
				assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
				alarm.operation.send();
				shadowOf(Looper.getMainLooper()).idle();
				// The start alarm must both start PedometerService and mark it as started in
				// ServiceController.
				assertEquals(PedometerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
				assertTrue(ServiceController.getInstance(app).isStarted());
			}
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("ALARM_AUTO_STOP")) {
				alarm.operation.send();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(PedometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
				assertFalse(ServiceController.getInstance(app).isStarted());
			}
		}
		// Cleared so later tests see default settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	@Test
	public void anUpdateRestartsCountingOnlyIfItWasRunning() {
		// Robolectric routes no manifest filter with a data scheme: the receiver is handed the
		// broadcast as Android would
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		// Counting was not started, so the receiver starts nothing.
		new RestartServiceReceiver().onReceive(app, replaced);
		assertNull(shadowOf(app).getNextStartedService());

		ServiceController.getInstance(app).startService(app);
		// Cleared so the start found next can only come from the receiver.
		shadowOf(app).clearStartedServices();
		new RestartServiceReceiver().onReceive(app, replaced);
		assertEquals(PedometerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theHourlyAlarmFollowsTheAutomaticThemeAndTheDailyAlarmRefreshesThePages() {
		// Theme setting 1 makes the theme follow the time of day, which the hourly alarm is
		// expected to change.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "1").commit();
		TimeZone zone = TimeZone.getDefault();
		try {
			MainActivity activity = start();
			int theme = activity.getThemeIndex();
			// six hours later every hour falls in another part of the day
			TimeZone.setDefault(new java.util.SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 6 * 3600000, "later"));
			broadcast("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
			assertNotEquals(theme, activity.getThemeIndex());
		} finally {
			// Restored before the second part, so its pages use the real zone.
			TimeZone.setDefault(zone);
		}

		MainActivity activity = start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerDay);
		int pages = pager.getAdapter().getCount();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -20);
		HourRecord[] hours = new DailyStepStore(app).getTodaySteps();
		// Hour 9 gets 700 steps so the stored day has steps.
		hours[9].steps = 700;
		new StepRecordStore(app).saveDay(day.getTimeInMillis(), hours);
		broadcast("com.lorsaria.tau.pedometer.ACTION_DAY_ACTIVITY");
		// The daily alarm rebuilds the pages and finds the new day, giving one page more.
		assertEquals(pages + 1, pager.getAdapter().getCount());
	}

	@Test
	public void highPriorityRunsTheServiceInTheForegroundUntilTheSettingsSwitchItOff() {
		// After the reset high priority is on, as the foreground notification right after create
		// shows.
		PedometerSettings.reset(app);
		PedometerService service = Robolectric.buildService(PedometerService.class).create().get();
		ShadowService shadow = shadowOf(service);
		assertNotNull(shadow.getLastForegroundNotification());
		assertFalse(shadow.isForegroundStopped());

		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		// Clicking high_priority opens its dialog. The positive button confirms the switch-off,
		// while the negative one, HighPriorityCancelListener, would check it again.
		SettingsScreenTest.click(settings.get(), "high_priority");
		SettingsScreenTest.press(SettingsScreenTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The assert follows pause and idle, the point where the test expects the change to reach
		// the service.
		settings.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadow.isForegroundStopped());
		service.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	@Test
	public void editingTodayTellsTheRunningService() {
		// All hours start at 0, so after the edit the day's total is the 640 typed in.
		new DailyStepStore(app).clearHourly();
		PedometerService service = Robolectric.buildService(PedometerService.class).create().get();
		// Marks the service as started in ServiceController, as a running service would be.
		ServiceController.getInstance(app).startService(app);
		MainActivity activity = start();

		// The edit item of the main popup opens a dialog whose positive button leads to the
		// editor.
		activity.popupWindow.getContentView().findViewById(R.id.llPopupEdit).performClick();
		SettingsScreenTest.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog editor = SettingsScreenTest.dialog();
		((EditText) editor.findViewById(R.id.etEditSteps1)).setText("640");
		// Confirming the editor with 640 in etEditSteps1 must reach the service created above.
		SettingsScreenTest.press(editor, DialogInterface.BUTTON_POSITIVE);

		assertEquals(640, service.getWalkCounts()[0]);
		service.onDestroy();
	}
}
