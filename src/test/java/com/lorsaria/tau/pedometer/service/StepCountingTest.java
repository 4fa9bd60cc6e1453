/*
 * Runs PedometerService under Robolectric against a walk written as timestamped accelerometer
 * lines to a file whose path comes from the environment. The sensor layer reads that file on its
 * own thread, so tests append samples and then poll the service's counts instead of stepping it
 * directly. A static clock keeps each append later than the one before. Other tests feed the
 * hardware step counter through Robolectric's sensor manager, fire the sleep alarm, and call the
 * counters directly with hand-built samples.
 */
package com.lorsaria.tau.pedometer.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.SettingActivity;
import com.lorsaria.tau.pedometer.counter.AccelerometerStepCounter;
import com.lorsaria.tau.pedometer.counter.SoftwareStepCounter;
import com.lorsaria.tau.pedometer.data.AccelerometerData;
import com.lorsaria.tau.pedometer.gui.StepsFragment;
import com.lorsaria.tau.pedometer.util.PedometerUtil;
import com.lorsaria.tau.pedometer.util.StepSensor;
import com.tailai.wmjibuqiwg.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Step counting: the service counts a walk that the accelerometer stand-in replays from the file
 * named by PEDOMETER_ACCELEROMETER (set by the test run), the hardware step counter, sensor sleep,
 * and the counters' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCountingTest {

    /** The stand-in only reads on, so every test appends after the last sample's time. */
    private static long clock;

    /**
     * Set again before every test.
     */
    private Application app;

    /**
     * Runs once per class, so the file starts empty while clock is zero and then only grows.
     */
    @BeforeClass
    public static void emptyWalkFile() throws Exception {
        // a shorter file is replayed from its start
        Files.write(walkFile(), new byte[0]);
    }

    @Before
    public void resetService() {
        app = RuntimeEnvironment.getApplication();
        // This is the app's own ServiceController, not Robolectric's. It stops any service an
        // earlier test left running, so each test starts with no service running.
        com.lorsaria.tau.pedometer.util.ServiceController.getInstance(app).stopService(app);
    }

    private static Path walkFile() {
        // Fails with a message rather than a NullPointerException when the variable is unset.
        String path = System.getenv("PEDOMETER_ACCELEROMETER");
        assertNotNull("the test run sets PEDOMETER_ACCELEROMETER", path);
        return Paths.get(path);
    }

    /** Appends a still stretch, then steps at two a second (50 samples a second). */
    private static void appendWalk(long stillMillis, int steps) throws Exception {
        StringBuilder lines = new StringBuilder();
        // Samples are 20 ms apart, which is 50 a second. A still sample reads 9.8 on z.
        for (long t = 0; t < stillMillis; t += 20) {
            lines.append(clock + t).append(",0.1,0.2,9.8\n");
        }
        // Advances the shared clock, so the walk that follows, and every later append, starts
        // after the still stretch.
        clock += stillMillis;
        for (long t = 0; t < steps * 500L; t += 20) {
            // sin(π t / 250) has a 500 ms period, so z swings 9.8 ± 3 with one peak per step. For
            // example, 120 steps take 60000 ms, which is 3000 lines.
            lines.append(clock + t).append(",0.1,0.2,").append(9.8 + 3 * Math.sin(Math.PI * t / 250)).append('\n');
        }
        clock += steps * 500L;
        // Giving APPEND replaces the default CREATE, so the file must already exist; emptyWalkFile
        // makes sure it does.
        Files.write(walkFile(), lines.toString().getBytes(), StandardOpenOption.APPEND);
    }

    /** Waits until the native sensor thread has counted what it was given. */
    private static long awaitSteps(PedometerService service) throws Exception {
        // Polls every 250 ms for at most 10 s and stops once two reads agree and are above zero.
        // If nothing is ever counted, it runs the full 10 s and returns the last read.
        long last = -1;
        for (int i = 0; i < 40; i++) {
            Thread.sleep(250);
            long steps = service.getWalkCounts()[0];
            if (steps == last && steps > 0) {
                break;
            }
            last = steps;
        }
        // lets the save threads finish
        Thread.sleep(100);
        // Delivers whatever the service posted to the main thread before the caller checks the
        // screen or storage.
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    private static StepsFragment todayPage(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerDay);
        return (StepsFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    @Test
    public void startCountsTheWalkShowsItSavesTheHourAndStopStopsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = todayPage(activity).getView();
        page.findViewById(R.id.btnStartStop).performClick();
        // Robolectric records the start that the Start click asked for; its component must be the
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PedometerService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.btn_stop), ((TextView) page.findViewById(R.id.btnStartStopText)).getText().toString());

        // Creating the service from that intent starts the reading of the file.
        ServiceController<PedometerService> controller = Robolectric.buildService(PedometerService.class, started).create();
        // The still stretch after the walk gives the last steps following samples, so the count
        // can settle.
        appendWalk(5000, 120);
        appendWalk(5000, 0);
        long steps = awaitSteps(controller.get());
        // The count may differ from 120 by up to 3 steps.
        assertEquals(120, steps, 3);

        // what the main screen asks when it opens on a running service
        app.sendBroadcast(new Intent("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT"));
        // Delivers the service's reply, so the page shows the service's own count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(steps), ((TextView) page.findViewById(R.id.tvStepsValue)).getText().toString());

        page.findViewById(R.id.btnStartStop).performClick();
        // The second click stops the service and turns the button text back to Start.
        assertEquals(PedometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.btn_start), ((TextView) page.findViewById(R.id.btnStartStopText)).getText().toString());
        controller.destroy();
        // After destroy, the stored totals for today equal the counted steps, so nothing is lost
        // on stopping.
        assertEquals(steps, PedometerUtil.getCurrentTotals(app)[0]);
    }

    /** Settings: energy saving on or off, Back; leaving the screen tells the running service. */
    private static void switchEnergySaving(boolean on) {
        // setup() shows the settings screen; setting the checkbox changes the stored preference.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        ((CheckBoxPreference) settings.get().findPreference("energy_saving")).setChecked(on);
        // Leaving the screen sends the change, and the idle delivers it to the service before more
        // samples are appended.
        settings.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void energySavingModeCountsTheWalkAndSwitchingItWhileCountingKeepsTheTotal() throws Exception {
        // Committed before the service is created, so it starts in energy-saving mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("energy_saving", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<PedometerService> controller = Robolectric.buildService(PedometerService.class).create();
        appendWalk(5000, 120);
        appendWalk(5000, 0);
        long steps = awaitSteps(controller.get());
        assertEquals(120, steps, 3);

        // off while counting: the software counter takes over the total, and back on
        for (boolean saving : new boolean[] {false, true}) {
            // Each pass switches the mode while counting, walks 30 more steps between 2 s still
            // stretches, and requires the total to grow by about 30 instead of restarting.
            switchEnergySaving(saving);
            appendWalk(2000, 30);
            appendWalk(2000, 0);
            long more = awaitSteps(controller.get());
            assertEquals(steps + 30, more, 3);
            steps = more;
        }
        app.sendBroadcast(new Intent("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(steps), ((TextView) todayPage(activity).getView().findViewById(R.id.tvStepsValue)).getText().toString());
        controller.destroy();
    }

    @Test
    public void hardwareModeCountsTheStepCounterAndSavesEveryTwentySteps() throws Exception {
        // The preference, the system feature and a registered step counter sensor are all set up
        // before create().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hardware_saving", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(stepCounter);
        ServiceController<PedometerService> controller = Robolectric.buildService(PedometerService.class).create();

        // steps since boot: the first value is the start; 5 steps in 42.5 s are no walking pace
        float[] values = {1000, 1010, 1035, 1040};
        // Timestamps are tenths of a second times 100000000 ns: 0, 5, 17.5 and 60 s. Counting from
        // 1000, that is 10, 35 and then 40 steps.
        long[] seconds10 = {0, 50, 175, 600};
        long saved = 0;
        for (int i = 0; i < values.length; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[] {values[i]})
                    .setTimestamp(seconds10[i] * 100000000L).build());
            // Only after the third event, once 35 steps have passed twenty, does the test poll for
            // up to 2 s until a saved total appears. Later events are not waited on, so saved
            // keeps 35.
            for (int j = 0; j < 20 && i == 2 && saved == 0; j++) {
                Thread.sleep(100);
                saved = PedometerUtil.getCurrentTotals(app)[0];
            }
        }
        assertEquals(35, saved);
        // 40 steps, with walking time ending at 17.5 s, because the last 5 steps add none.
        assertArrayEquals(new long[] {40, 17500}, controller.get().getWalkCounts());

        controller.destroy();
        // Destroying the service leaves no sensor listener registered.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void stillStretchSleepsTheSensorTheAlarmWakesItAndScreenOffReRegisters() throws Exception {
        // The accelerometer sensor is added so the sleep path has a sensor to register.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sleep", true).commit();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ServiceController<PedometerService> controller = Robolectric.buildService(PedometerService.class).create();
        PedometerService service = controller.get();

        // A 12 s still stretch comes before 20 steps, which take 10 s, and then 2 s of stillness
        // follows.
        appendWalk(12000, 20);
        appendWalk(2000, 0);
        ShadowAlarmManager.ScheduledAlarm sleepAlarm = null;
        // Searches for up to 4 s for a scheduled alarm whose saved intent has the sleep action.
        for (int i = 0; i < 40 && sleepAlarm == null; i++) {
            Thread.sleep(100);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if ("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    sleepAlarm = alarm;
                }
            }
        }
        assertNotNull(sleepAlarm);
        // The count stays 0 while the sensor sleeps through the walk.
        Thread.sleep(300);
        assertEquals(0, service.getWalkCounts()[0]);

        // woken, it counts the walk, and sleep correction fills half the 20 s sleep at its pace
        alarms.fireAlarm(sleepAlarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The count may differ from 40 by up to 2 steps.
        assertEquals(40, awaitSteps(service), 2);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensorManager).getListeners().get(0) instanceof StepSensor);
        // idleFor moves the looper's clock forward by 500 ms, so posts delayed within that time
        // run. After that, no listener remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        controller.destroy();
    }

    /**
     * Each sample sets magnitude to 9.8. The two samples are 20 ms apart: first z rises by the
     * given amount, then it falls 0.5 below 9.8, which makes the first a peak. The stationary flag
     * applies to both.
     */
    private static void peak(SoftwareStepCounter counter, long time, float rise, boolean stationary) {
        for (float delta : new float[] {rise, -0.5f}) {
            AccelerometerData data = new AccelerometerData();
            data.stationary = stationary;
            data.magnitude = 9.8f;
            data.timestamp = time;
            data.values = new float[] {0, 0, 9.8f + delta};
            counter.addSample(data);
            time += 20;
        }
    }

    @Test
    public void aStepIsAPeakOverTheSensitivityThresholdAfterTheMinimumInterval() {
        // With these arguments, the first 1.5 rise is not counted, and the count reads 100.
        SoftwareStepCounter counter = new SoftwareStepCounter(null, 100, 1000);
        peak(counter, 0, 1.5f, false);
        assertEquals(100, counter.getWalkCount());
        // After setSensitivity(100) the same rise counts, but not while stationary. Of the four
        // peaks at 2000, 2200, 2600 and 5000, one falls inside the minimum interval, so three
        // count.
        counter.setSensitivity(100);
        peak(counter, 1000, 1.5f, true);
        peak(counter, 2000, 1.5f, false);
        peak(counter, 2200, 1.5f, false);
        peak(counter, 2600, 1.5f, false);
        peak(counter, 5000, 1.5f, false);
        // the first step and the one after a 2.4 s gap add no walking time
        assertEquals(103, counter.getWalkCount());
        assertEquals(1600, counter.getDuration());
    }

    @Test
    public void sleepCorrectionEstimatesOnlyAWalkThatBeganSoonAfterTheWakeUp() {
        for (SoftwareStepCounter counter : new SoftwareStepCounter[] {
                new SoftwareStepCounter(null, 0, 0), new AccelerometerStepCounter(null, 0, 0)}) {
            // Records 9 s of sleep, ending 7 s before now.
            counter.setSleepSensor(true);
            counter.addSleep(9000);
            // ten steps in 4.5 s, ending 7 s after the wake-up: 2.5 s late
            counter.setSleepTime(System.currentTimeMillis() - 7000);
            // The loop covers 5 s of samples at 20 ms. The software counter gets a peak every 500
            // ms, 10 in all, and the sine fed to detectStep has the same 10 peaks.
            for (long t = 0; t < 5000; t += 20) {
                if (counter instanceof AccelerometerStepCounter) {
                    float z = (float) (9.8 + 3 * Math.sin(Math.PI * t / 250));
                    ((AccelerometerStepCounter) counter).detectStep(new float[] {0, 0, z}, t);
                } else if (t % 500 == 0) {
                    peak(counter, t, 3, false);
                }
            }
            // the accelerometer counter allows 3 s, the software counter 2 s
            boolean estimated = counter instanceof AccelerometerStepCounter;
            // Only the accelerometer counter adds the estimate of 18 steps and the 9000 ms of
            // sleep. Duration may differ by up to 100 ms.
            assertEquals(estimated ? 10 + 18 : 10, counter.getWalkCount());
            assertEquals(estimated ? 4500 + 9000 : 4500, counter.getDuration(), 100);
        }
    }
}
