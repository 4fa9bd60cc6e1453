/*
 * Drives the main screen's popup menu (the day editor and Share) and the rating prompt through
 * their dialogs. It reuses the SettingsScreenTest helpers, which click or press and then idle the
 * main looper. Each test stores step data through StepRecordStore or DailyStepStore before
 * starting MainActivity, since the screen reads the data as it starts. The rating tests share
 * startOnEighthWalkingDay, which stores the prompt count and today's steps before the start so
 * that the prompt is already showing.
 */
package com.lorsaria.tau.pedometer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.gui.datepicker.EditDayDialog;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.ServiceController;
import com.tailai.wmjibuqiwg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.lorsaria.tau.pedometer.SettingsScreenTest.dialog;
import static com.lorsaria.tau.pedometer.SettingsScreenTest.idle;
import static com.lorsaria.tau.pedometer.SettingsScreenTest.press;
import static com.lorsaria.tau.pedometer.SettingsScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's menu (the day editor and Share) and the rating prompt, as a person uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorShareRateTest {
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The step service is stopped before each test, so every screen starts with it off.
		ServiceController.getInstance(app).stopService(app);
	}

	private MainActivity startMain() {
		// setup() runs create, start and resume, so the returned activity is visible and its
		// popupWindow has been built.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void menu(MainActivity main, int item) {
		// The item is clicked inside popupWindow's content view, then the looper is idled so the
		// dialog or toast it opens exists.
		main.popupWindow.getContentView().findViewById(item).performClick();
		idle();
	}

	/** Clicks a view of the popup window shown last. */
	private static void popup(int id) {
		// Robolectric's window manager shadow lists the views added as windows in order, so the
		// last one is the popup the editor's more button just opened.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
				RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
		windows.get(windows.size() - 1).findViewById(id).performClick();
		idle();
	}

	/**
	 * Depth-first in child order, so the fields come out in layout order; the editor test reads
	 * index 9 as hour 9 because of this.
	 */
	private static void collectFields(View view, List<EditText> fields) {
		if (view instanceof EditText) {
			fields.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectFields(((ViewGroup) view).getChildAt(i), fields);
			}
		}
	}

	@Test
	public void editorClearAndRevertFillTheFieldsAndOkSavesTheHours() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		long date = DateUtil.toDateNumberFromCalendar(yesterday);
		HourRecord[] hours = new HourRecord[24];
		for (int i = 0; i < 24; i++) {
			hours[i] = new HourRecord();
		}
		// Only hour 9 has data: 500 steps over 300000 ms, five minutes.
		hours[9].steps = 500;
		hours[9].duration = 300000;
		// Written before MainActivity starts, so the editor finds the stored day.
		new StepRecordStore(app).replaceDay(date, hours);

		MainActivity main = startMain();
		menu(main, R.id.llPopupEdit);
		EditDayDialog picker = (EditDayDialog) ShadowDialog.getLatestDialog();
		// The picker is moved to yesterday before OK, so the editor opens on the seeded day.
		picker.getDatePicker().updateDate(yesterday.get(Calendar.YEAR),
				yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		press(picker, DialogInterface.BUTTON_POSITIVE);

		AlertDialog editor = dialog();
		List<EditText> fields = new ArrayList<EditText>();
		collectFields(editor.getWindow().getDecorView(), fields);
		// One field per hour of the day.
		assertEquals(24, fields.size());
		assertEquals("500", fields.get(9).getText().toString());

		editor.findViewById(R.id.ibEditDialogMore).performClick();
		// Clear sets every field to "0" on screen, and Revert brings back the stored values, so
		// hour 9 shows 500 again.
		popup(R.id.tvEditPopupClear);
		for (EditText field : fields) {
			assertEquals("0", field.getText().toString());
		}
		editor.findViewById(R.id.ibEditDialogMore).performClick();
		popup(R.id.tvEditPopupRevert);
		assertEquals("500", fields.get(9).getText().toString());

		fields.get(9).setText("800");
		fields.get(10).setText("100");
		// OK saves the edited fields: hour 9 changes from 500 to 800, and hour 10, empty before,
		// becomes 100.
		press(editor, DialogInterface.BUTTON_POSITIVE);
		HourRecord[] saved = new StepRecordStore(app).getDaySteps(date, true);
		assertEquals(800, saved[9].steps);
		assertEquals(100, saved[10].steps);
	}

	/** Registers an app whose activity takes an image sent to it. */
	private static void installImageApp(String packageName) {
		ComponentName component = new ComponentName(packageName, packageName + ".Share");
		IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void shareSendsTheTextAndImageToThePickedApp() {
		// Today's 1234 steps are stored before the start; the share text must be
		// R.string.shareSteps formatted with 1234 as a long.
		new DailyStepStore(app).saveHour(0, 1234, 600000);
		installImageApp("com.example.photos");
		MainActivity main = startMain();
		menu(main, R.id.llPopupShare);

		ListView apps = dialog().getListView();
		// The one installed app is the only entry, listed by its package name.
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals("com.example.photos", apps.getAdapter().getItem(0));
		tap(apps, 0);

		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.photos", sent.getPackage());
		assertEquals(main.getString(R.string.shareSteps, 1234L), sent.getStringExtra(Intent.EXTRA_TEXT));
		// The image goes out as a content URI under the file provider authority, and the JPEG it
		// refers to was written to image/share.jpg in the cache dir.
		Uri image = (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", image.getScheme());
		assertEquals("com.lorsaria.tau.pedometer.fileprovider", image.getAuthority());
		assertTrue(new File(app.getCacheDir(), "image/share.jpg").length() > 0);
	}

	@Test
	public void shareWithoutImageAppsSaysSo() {
		MainActivity main = startMain();
		menu(main, R.id.llPopupShare);
		// With no app registered for images, Share shows noApplications instead of a list.
		assertEquals(main.getString(R.string.noApplications), ShadowToast.getTextOfLatestToast());
	}

	/** The eighth walking day: seven are counted, and today has more than 1000 steps. */
	private MainActivity startOnEighthWalkingDay() {
		// Both values are stored before the start, because the prompt is decided as MainActivity
		// starts; the assert stops the test early if it did not show.
		prefs.edit().putLong("disp_count_rate", 7).commit();
		new DailyStepStore(app).saveHour(0, 1500, 900000);
		MainActivity main = startMain();
		assertTrue(dialog().isShowing());
		return main;
	}

	@Test
	public void rateItOpensTheStoreAndStopsThePrompt() {
		MainActivity main = startOnEighthWalkingDay();
		// Rate sets finish_rate and opens the market details link for this package.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("finish_rate", false));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
	}

	@Test
	public void remindLaterClosesThePromptAndCountsAgain() {
		startOnEighthWalkingDay();
		AlertDialog prompt = dialog();
		// Remind later closes the prompt without setting finish_rate, and resets disp_count_rate
		// from 7 to 0 so the count starts over.
		press(prompt, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(prompt.isShowing());
		assertFalse(prefs.getBoolean("finish_rate", false));
		assertEquals(0, prefs.getLong("disp_count_rate", -1));
	}

	@Test
	public void noThanksStopsThePromptWithoutTheStore() {
		MainActivity main = startOnEighthWalkingDay();
		AlertDialog prompt = dialog();
		// No thanks also sets finish_rate, but starts no activity.
		press(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prompt.isShowing());
		assertTrue(prefs.getBoolean("finish_rate", false));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
