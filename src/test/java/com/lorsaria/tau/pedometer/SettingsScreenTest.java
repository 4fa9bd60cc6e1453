/*
 * Drives the settings screen the way a person would, by tapping list rows, dialog items and
 * buttons. It checks what lands in the default shared preferences and what MainActivity shows once
 * the screen closes. The static helpers are shared with the other test classes; each helper that
 * acts idles the main looper afterwards, so dialogs and posted work exist before the next step.
 * openSettings(MainActivity) and closeSettings belong together: the first builds the settings from
 * the intent the main menu started, the second closes them and hands the result back against that
 * intent.
 */
package com.lorsaria.tau.pedometer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.util.PedometerSettings;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as a person uses it: its preferences, their dialogs, and what reaches the
 * main screen when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		PedometerSettings.reset(app);
		ServiceController.getInstance(app).stopService(app);
	}

	static void idle() {
		// Runs every task queued on the main looper; without it, dialogs, clicks and results
		// posted there would not have happened yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of a list (settings list, list dialog, theme grid) that holds position. */
	static void tap(AbsListView list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// The row view comes from the adapter with no recycled view, and performItemClick sends it
		// to the list's item-click listener as a real tap would.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		idle();
	}

	static void click(SettingActivity settings, String key) {
		// The row is found by comparing the adapter items with the preference by identity, so
		// screen order does not matter; an unknown key fails the test.
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		// The button is clicked as a view, so the dialog's own listener and dismissal run before
		// the looper is idled.
		dialog.getButton(button).performClick();
		idle();
	}

	private SettingActivity openSettings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void eachPreferenceShowsAndStoresItsValue() {
		SettingActivity settings = openSettings();
		// The keys cover list, text and checkbox preferences, and each kind is checked by its own
		// branch below.
		String[] keys = {"age", "sex", "weight", "is_kg", "step_length", "is_meter", "first_day_week",
				"energy_saving", "sensitivity", "sensitivity_saving", "auto_start", "auto_start_time",
				"auto_stop", "auto_stop_time"};
		for (String key : keys) {
			Preference pref = settings.findPreference(key);
			click(settings, key);
			if (pref instanceof ListPreference) {
				ListPreference list = (ListPreference) pref;
				// Picks whichever of the first two entries is not current, so the value always
				// changes: current index 0 gives 1, any other gives 0.
				int pick = list.findIndexOfValue(list.getValue()) == 0 ? 1 : 0;
				tap(dialog().getListView(), pick);
				assertEquals(key, list.getEntryValues()[pick].toString(), prefs.getString(key, null));
				assertEquals(key, list.getEntries()[pick].toString(), list.getSummary().toString());
			} else if (pref instanceof EditTextPreference) {
				TextView field = ((EditTextPreference) pref).getEditText();
				// The field must open with the stored value before it is overwritten with "42".
				assertEquals(key, prefs.getString(key, null), field.getText().toString());
				field.setText("42");
				press(dialog(), DialogInterface.BUTTON_POSITIVE);
				assertEquals(key, "42", prefs.getString(key, null));
			} else {
				// These checkboxes are expected to start off, since one click must leave them
				// stored and shown as on.
				assertTrue(key, prefs.getBoolean(key, false));
				assertTrue(key, ((CheckBoxPreference) pref).isChecked());
			}
		}
	}

	@Test
	public void hardwareModeGreysOutSleepAndSensitivity() {
		SettingActivity settings = openSettings();
		// sleep starts enabled, so the greying below can only come from turning hardware_saving
		// on.
		assertTrue(settings.findPreference("sleep").isEnabled());
		click(settings, "hardware_saving");
		assertTrue(prefs.getBoolean("hardware_saving", false));
		assertFalse(settings.findPreference("sleep").isEnabled());
		assertFalse(settings.findPreference("sensitivity").isEnabled());
	}

	@Test
	public void sleepDialogSavesItsThreeValues() {
		SettingActivity settings = openSettings();
		click(settings, "sleep");
		AlertDialog dialog = dialog();
		dialog.findViewById(R.id.llSleepDetailExpand).performClick();
		CheckBox correction = (CheckBox) dialog.findViewById(R.id.cbCorrectSleep);
		// sleep is off, so its details start disabled; switching it on enables them
		assertFalse(correction.isEnabled());
		dialog.findViewById(R.id.cbSleepOnOff).performClick();
		assertTrue(correction.isEnabled());
		// One click is expected to leave sleep_correction false, so the box starts checked once
		// enabled.
		correction.performClick();
		((Spinner) dialog.findViewById(R.id.spinSleepMaxTime)).setSelection(2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("sleep", false));
		assertFalse(prefs.getBoolean("sleep_correction", true));
		// Spinner position 2 is stored as 30.
		assertEquals(30, prefs.getInt("sleep_max_interval", 0));
	}

	@Test
	public void highPriorityOffThenCancelLeavesItOn() {
		SettingActivity settings = openSettings();
		// Clicking the checked high_priority preference asks first; cancelling must leave both the
		// stored value and the checkbox on.
		click(settings, "high_priority");
		AlertDialog ask = dialog();
		assertTrue(ask.isShowing());
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertTrue(prefs.getBoolean("high_priority", false));
		assertTrue(((CheckBoxPreference) settings.findPreference("high_priority")).isChecked());
	}

	/** Opens the settings from the main screen's menu, as MainActivity starts them. */
	static ActivityController<SettingActivity> openSettings(MainActivity main) {
		main.popupWindow.getContentView().findViewById(R.id.llPopupSettings).performClick();
		// The intent MainActivity started for a result is reused to build the settings, so
		// closeSettings can return the result against it.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingActivity.class, intent).setup();
	}

	/** Leaves the settings with Back: they apply on pause, and the main screen gets the result. */
	static void closeSettings(MainActivity main, ActivityController<SettingActivity> settings) {
		// Settings apply on pause; stop and destroy then finish the Back, and RESULT_CANCELED is
		// the result Back gives.
		settings.pause().stop().destroy();
		shadowOf(main).receiveResult(settings.get().getIntent(), Activity.RESULT_CANCELED, null);
		idle();
	}

	@Test
	public void unitsSwitchTheMainScreensTitles() {
		// is_meter "1" makes the main screen start with mile titles; entry 0 chosen later switches
		// to meter.
		prefs.edit().putString("is_meter", "1").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView distanceTitle = (TextView) main.findViewById(R.id.tvDistanceTitle);
		TextView speedTitle = (TextView) main.findViewById(R.id.tvSpeedTitle);
		assertEquals(main.getString(R.string.mile), distanceTitle.getText().toString());
		ActivityController<SettingActivity> settings = openSettings(main);
		click(settings.get(), "is_meter");
		tap(dialog().getListView(), 0);
		closeSettings(main, settings);
		assertEquals(main.getString(R.string.meter), distanceTitle.getText().toString());
		assertEquals(main.getString(R.string.speed), speedTitle.getText().toString());
	}

	/** The colour that the chart of a page draws its labels in. */
	private static int chartTextColor(MainActivity main) {
		// A one-element array lets the anonymous Canvas keep the colour; every drawText call
		// overwrites it, so the last label drawn decides.
		final int[] color = new int[1];
		main.findViewById(R.id.graphStep).draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				color[0] = paint.getColor();
			}
		});
		return color[0];
	}

	@Test
	public void aVisitsThemeFirstDayAndAutoTimesReachTheMainScreenAndTheAlarms() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the default theme the chart labels are white.
		assertEquals(main.getResources().getColor(R.color.white), chartTextColor(main));
		ActivityController<SettingActivity> settings = openSettings(main);
		click(settings.get(), "theme");
		// the seventh picture is the plain theme, setting "7"; the automatic theme never gives it
		tap((GridView) dialog().findViewById(R.id.imageGridView), 6);
		assertEquals("7", prefs.getString("theme", null));
		click(settings.get(), "first_day_week");
		// first_day_week changes in the same visit, so the close must apply several changes at
		// once.
		tap(dialog().getListView(), 1);
		// Written straight to the preferences while the settings are open, so the alarms can only
		// come from the close.
		prefs.edit().putBoolean("auto_start", true).putString("auto_start_time", "06:00")
				.putBoolean("auto_stop", true).putString("auto_stop_time", "21:00").commit();
		closeSettings(main, settings);
		assertEquals(R.drawable.bg_simple, shadowOf(
				main.findViewById(R.id.relativeTabLayout).getBackground()).getCreatedFromResId());
		// the plain theme's chart labels are blue like its figures
		assertEquals(main.getResources().getColor(R.color.blue), chartTextColor(main));

		List<String> alarms = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			// Each alarm is reduced to its intent action and trigger time; Calendar's unpadded
			// fields turn 06:00 into "6:0".
			alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		}
		assertTrue(alarms.toString(), alarms.contains("com.lorsaria.tau.pedometer.ALARM_AUTO_START 6:0"));
		assertTrue(alarms.toString(), alarms.contains("com.lorsaria.tau.pedometer.ALARM_AUTO_STOP 21:0"));
	}
}
