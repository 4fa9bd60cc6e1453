/*
 * Exercises the day history store and today's hourly store on Robolectric's application context,
 * reading results back through the pager, PedometerUtil, and the week, month, day and CSV paths.
 * hours() turns flat (hour, steps, duration) triples into a full 24-slot day, and steps() projects
 * a day back to step counts, so expectations are plain arrays. Each test writes its own days first
 * and then reads them back.
 */
package com.lorsaria.tau.pedometer.data;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.gui.DayPagerAdapter;
import com.lorsaria.tau.pedometer.gui.day.DayFragment;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtil;
import com.tailai.wmjibuqiwg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The step stores as the app joins them: a stored day on its page, today's hours, the distance,
 * and the week, month, edit and backup rules of the history.
 */
@RunWith(RobolectricTestRunner.class)
public class StepStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 24 hours, all zero but the given (hour, steps, duration) triples. */
    private static HourRecord[] hours(long... values) {
        // Every slot gets its own HourRecord, so hours that are not named read as zero rather than
        // null.
        HourRecord[] result = new HourRecord[24];
        for (int i = 0; i < 24; i++) {
            result[i] = new HourRecord();
        }
        // Values are taken in threes, so hours(8, 300, 600000) puts 300 steps and 600000 ms in
        // slot 8. A count that is not a multiple of three, or an hour outside 0..23, throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 3) {
            result[(int) values[i]].steps = values[i + 1];
            result[(int) values[i]].duration = values[i + 2];
        }
        return result;
    }

    private static long[] steps(HourRecord[] records) {
        long[] result = new long[records.length];
        for (int i = 0; i < records.length; i++) {
            result[i] = records[i].steps;
        }
        return result;
    }

    @Test
    public void storedDayIsShownOnItsDayPage() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The pager must report the stored day under this same date number.
        long date = DateUtil.toDateNumberFromCalendar(yesterday);
        // saveDay takes a time in milliseconds, not a date number, and reports success.
        assertTrue(new StepRecordStore(context).saveDay(yesterday.getTimeInMillis(),
                hours(8, 300, 600000, 17, 456, 1825000)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerDay);
        DayPagerAdapter adapter = (DayPagerAdapter) pager.getAdapter();
        // the stored day is the page before today's
        assertEquals(2, adapter.getCount());
        assertEquals(date, adapter.getDate(0));
        // Totals are summed over the hours: 300 + 456 = 756 steps and 600000 + 1825000 = 2425000
        // ms.
        assertArrayEquals(new long[]{756, 2425000}, adapter.getDayValues(0));

        DayFragment page = null;
        // Finds the attached DayFragment whose start time is the stored date. If the pager never
        // created it, page stays null and the next line throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DayFragment && ((DayFragment) fragment).getStartTime() == date) {
                page = (DayFragment) fragment;
            }
        }
        assertEquals("756", ((TextView) page.getView().findViewById(R.id.tvStepsValue)).getText().toString());
        // 2425000 ms is 2425 s, which is 40 min 25 s, shown as hours:minutes:seconds.
        assertEquals("00:40:25", ((TextView) page.getView().findViewById(R.id.tvDurationValue)).getText().toString());
    }

    @Test
    public void todaysHoursAreSummedByPedometerUtil() {
        DailyStepStore today = new DailyStepStore(context);
        // Hour 0 and hour 23 are the two ends of the day.
        assertTrue(today.saveHour(0, 100, 60000));
        assertTrue(today.saveHour(23, 250, 120000));

        // 100 + 250 = 350 steps and 60000 + 120000 = 180000 ms.
        assertArrayEquals(new long[]{350, 180000},
                PedometerUtil.sumTotals(PedometerUtil.loadHourlyData(context)));
        // Stopping at hour 22 leaves out hour 23, so only hour 0's 100 steps and 60000 ms remain.
        assertArrayEquals(new long[]{100, 60000}, PedometerUtil.getTotalsUpToHour(context, 22));
    }

    @Test
    public void nonMetricDistanceIsInHundredthsOfMiles() {
        // step_length is read as inches here, as the expected miles show.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("is_meter", "1").putString("step_length", "27").commit();
        // Called after commit, so the calculation below works on the values just written.
        PedometerSettings.reset(context);

        // 10000 steps of 27 inches are 270000 inches, 4.26 miles
        assertEquals(426, CalorieCalculator.calcDistance(context, 10000));
    }

    @Test
    public void weekAcrossMonthEndKeepsEachDayInItsSlot() {
        StepRecordStore store = new StepRecordStore(context);
        // Counting from the week's start, the first day is three days in and the second five days
        // in, across a month end. So 500 lands in slot 3 and 700 in slot 5, and the empty day
        // between them takes slot 4.
        store.replaceDay(20240229, hours(5, 500, 1000));
        store.replaceDay(20240302, hours(5, 700, 2000));

        assertArrayEquals(new long[]{0, 0, 0, 500, 0, 700, 0},
                steps(store.getWeekSteps(20240226, 20240303)));
    }

    @Test
    public void monthHasOneSlotPerDayOfThatMonthOnly() {
        StepRecordStore store = new StepRecordStore(context);
        // The days just outside the month carry 999 steps each, so any leak into the month's slots
        // would push the sum above 100 + 300 = 400.
        store.replaceDay(20240331, hours(1, 999, 1));
        store.replaceDay(20240401, hours(1, 100, 1));
        store.replaceDay(20240430, hours(1, 300, 1));
        store.replaceDay(20240501, hours(1, 999, 1));

        long[] april = steps(store.getMonthSteps(2024, 4));
        // That month has 30 days: its first day is index 0 and its last is index 29.
        assertEquals(30, april.length);
        assertEquals(100, april[0]);
        assertEquals(300, april[29]);
        assertEquals(400, Arrays.stream(april).sum());
    }

    @Test
    public void daySavedTwiceIsJoinedAndAnEditReplacesBoth() {
        StepRecordStore store = new StepRecordStore(context);
        Calendar day = Calendar.getInstance();
        // The hour is set late in the day; only the date, not the hour, is expected to decide
        // which day the saves join.
        day.set(2024, Calendar.MAY, 10, 23, 0);
        store.saveDay(day.getTimeInMillis(), hours(7, 100, 50000));
        // A second save of the same day adds to the first: 100 + 20 = 120 steps and 50000 + 10000
        // = 60000 ms.
        store.saveDay(day.getTimeInMillis(), hours(7, 20, 10000));

        HourRecord joined = store.getDaySteps(20240510, true)[7];
        assertEquals(120, joined.steps);
        assertEquals(60000, joined.duration);

        // replaceDay overwrites the joined hour with 90 rather than adding to 120.
        assertTrue(store.replaceDay(20240510, hours(7, 90, 45000)));
        assertEquals(90, store.getDaySteps(20240510, true)[7].steps);
    }

    @Test
    public void backupRestoresHistoryAndTodaysHours() throws Exception {
        StepRecordStore history = new StepRecordStore(context);
        DailyStepStore today = new DailyStepStore(context);
        // Today's date number is how the import picks out today's line from the history lines.
        long todayDate = DateUtil.toDateNumberFromCalendar(Calendar.getInstance());
        history.replaceDay(20240301, hours(9, 800, 400000));
        today.saveHour(10, 321, 150000);
        // Both exports write to one stream, history first and then today's line, forming a single
        // backup.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(history.exportCsv(out));
        assertTrue(today.exportDay(out, todayDate));

        // Both stores are overwritten or cleared, so only a working restore can bring back 800 and
        // 321.
        history.replaceDay(20240301, hours(9, 1, 1));
        today.clearHourly();
        // importCsv restores the history lines itself and returns today's line for the hourly
        // store to import.
        String todayLine = history.importCsv(new BufferedReader(new StringReader(out.toString())), todayDate);
        assertTrue(today.importDayLine(todayLine));

        assertEquals(800, history.getDaySteps(20240301, false)[9].steps);
        // today's line goes back to the hourly table, not into the history
        assertEquals(0, PedometerUtil.sumTotals(history.getDaySteps(todayDate, false))[0]);
        HourRecord hour = today.getTodaySteps()[10];
        assertEquals(321, hour.steps);
        assertEquals(150000, hour.duration);
    }
}
