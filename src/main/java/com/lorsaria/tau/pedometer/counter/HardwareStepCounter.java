/*
 * Turns the step counter sensor's running total into walking steps and walking time. Each event
 * adds its rise over the previous event to walkCount. It adds the time since that event to
 * duration only when that time is under WALKING_GAP per step. Once walkCount passes savedCount by
 * SAVE_STEPS, it starts a WalkSaveTask on a new thread.
 */
package com.lorsaria.tau.pedometer.counter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorsaria.tau.pedometer.service.PedometerService;
import com.lorsaria.tau.pedometer.util.WalkSaveTask;

/**
 * Step counter of the hardware mode: counts the rise of the phone's step counter sensor, whose
 * value is the steps since boot, and saves at least every SAVE_STEPS steps.
 */
public class HardwareStepCounter implements SensorEventListener {

    /** Longest time per step that counts as walking (ms) */
    static final long WALKING_GAP = 2000;

    /** Steps between two saves */
    static final int SAVE_STEPS = 20;

    private final PedometerService service;

    private final SensorManager sensorManager;

    private long walkCount;

    private long duration;

    /** Step count at the last save */
    private long savedCount;

    /** Sensor value and time (ms) of the last event; -1 until the first event after start */
    private long lastValue = -1;
    private long lastTime;

    public HardwareStepCounter(PedometerService service, long steps, long duration) {
        this.service = service;
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        walkCount = steps;
        savedCount = steps;
        this.duration = duration;
    }

    public void start() {
        // Forgetting the old value makes the first event after a start only set the base, so steps
        // the sensor counted while this listener was unregistered are never added.
        lastValue = -1;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * The lock is shared with the getters and setters. An edit through setWalkCount therefore
     * never interleaves with an update, and readers on other threads see whole totals.
     */
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        long value = (long) event.values[0];
        // Event timestamps are in nanoseconds; dividing by 1,000,000 gives ms.
        long time = event.timestamp / 1000000;
        // A value equal to or below the last one adds nothing and just becomes the new base.
        if (lastValue >= 0 && value > lastValue) {
            long steps = value - lastValue;
            walkCount += steps;
            // For example, 3 new steps over 1500 ms: 1500 < 3 × 2000, so the 1500 ms count as
            // walking; over 7000 ms nothing is added.
            if (time - lastTime < steps * WALKING_GAP) {
                duration += time - lastTime;
            }
        }
        lastValue = value;
        lastTime = time;
        // With savedCount at 100, the save starts once walkCount reaches 120. savedCount then
        // moves to the count at that moment, which may be above 120.
        if (walkCount >= savedCount + SAVE_STEPS) {
            savedCount = walkCount;
            new Thread(new WalkSaveTask(service)).start();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public synchronized long getWalkCount() {
        return walkCount;
    }

    public synchronized long getDuration() {
        return duration;
    }

    /**
     * @param walkCount the new total
     */
    public synchronized void setWalkCount(long walkCount) {
        this.walkCount = walkCount;
        // Moving savedCount with the edit keeps an edited total from starting a save by itself.
        savedCount = walkCount;
    }

    /**
     * @param duration the new total (ms)
     */
    public synchronized void setDuration(long duration) {
        this.duration = duration;
    }
}
