/*
 * Counts steps from a stream of magnitude-minus-average deltas, which come either from addSample
 * or from a subclass calling detect. It keeps walkCount and duration as running totals that
 * callers may overwrite. When sleep estimation is on, the tenth step after a wake-up hands the
 * pace of the steps so far to estimate, and its result is added once.
 */
package com.lorsaria.tau.pedometer.counter;

import com.lorsaria.tau.pedometer.data.AccelerometerData;
import com.lorsaria.tau.pedometer.service.PedometerService;
import com.lorsaria.tau.pedometer.util.PedometerUtil;

/**
 * Step counter of the normal mode.
 * A step is a peak of the acceleration's magnitude that rises above its running average by more
 * than a threshold (lower with a higher sensitivity), at least MIN_STEP_INTERVAL after the
 * previous step. The walking time sums the intervals between steps shorter than WALKING_GAP.
 */
public class SoftwareStepCounter {

    /** Shortest time between two steps (ms) */
    static final long MIN_STEP_INTERVAL = 250;

    /** Longest time between two steps that counts as walking (ms) */
    static final long WALKING_GAP = 2000;

    /** Steps after a sensor sleep whose pace estimates the steps missed while it slept */
    static final int ESTIMATE_STEPS = 10;

    private long walkCount;

    private long duration;

    /** Rise over the average that makes a step (m/s^2) */
    private float threshold;

    /** True from a step until the magnitude falls back to its average */
    private boolean inPeak;

    /** Time of the last step; far enough back that the first step adds no walking time */
    private long lastStepTime = -WALKING_GAP;

    private boolean sleepSensor;

    /** When the sensor last woke up (System.currentTimeMillis) */
    private long sleepTime;

    /** Sleep time still to be filled with estimated steps (ms) */
    private long sleep;

    /** Steps since the sensor woke up, and the time of the first of them */
    private int stepsAfterSleep;
    private long firstStepAfterSleep;

    public SoftwareStepCounter(PedometerService service, long steps, long duration) {
        walkCount = steps;
        this.duration = duration;
        // The default sensitivity of 50 gives a threshold of 0.4 + 50 × 0.03 = 1.9 m/s^2.
        setSensitivity(50);
    }

    /**
     * Counts the sample, unless the phone lies still.
     */
    public void addSample(AccelerometerData data) {
        if (data.stationary) {
            // Ending the peak lets the first moving sample start a fresh peak rather than continue
            // one from before the phone lay still.
            inPeak = false;
            return;
        }
        float[] v = data.values;
        float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        detect(magnitude - data.magnitude, data.timestamp);
    }

    /**
     * @param delta the magnitude less its running average
     * @param timestamp the sample's time (ms)
     * @return true on a step
     */
    protected boolean detect(float delta, long timestamp) {
        // While in a peak no step can be counted. The sample that falls to or below the average
        // ends the peak but is itself never a step.
        if (inPeak) {
            inPeak = delta > 0;
            return false;
        }
        if (delta <= threshold) {
            return false;
        }
        // The peak is marked before the interval check, so a peak that comes too soon is ignored
        // as a whole rather than counted on a later sample of it.
        inPeak = true;
        long interval = timestamp - lastStepTime;
        // For example, with the last step at 1000 ms, a peak at 1200 is 200 ms later and is
        // ignored, and lastStepTime stays 1000. A peak at 1600 counts, with 600 ms of walking.
        if (interval < MIN_STEP_INTERVAL) {
            return false;
        }
        lastStepTime = timestamp;
        walkCount++;
        if (interval < WALKING_GAP) {
            duration += interval;
        }
        if (sleepSensor && sleep > 0) {
            // The first step after the wake-up only records its time; steps 2 to 9 just count.
            if (stepsAfterSleep++ == 0) {
                firstStepAfterSleep = timestamp;
            } else if (stepsAfterSleep == ESTIMATE_STEPS) {
                // Ten steps span nine intervals, hence ESTIMATE_STEPS - 1. A first step at 0 and a
                // tenth at 4500 ms give 9 steps in 4500 ms.
                long[] est = estimate(sleepTime, sleep, ESTIMATE_STEPS - 1, timestamp - firstStepAfterSleep);
                walkCount += est[0];
                duration += est[1];
                // Clearing sleep makes the estimate happen once per recorded sleep; later steps
                // skip this branch.
                sleep = 0;
            }
        }
        return true;
    }

    /**
     * Estimates the steps missed in sleep ms at the pace of steps taken in walkTime ms; none
     * unless that walk began right after the wake-up.
     */
    protected long[] estimate(long wakeTime, long sleep, long steps, long walkTime) {
        // detect reads the result as {steps, ms} and adds both to the totals.
        return PedometerUtil.estimateSteps(wakeTime, sleep, steps, walkTime);
    }

    public long getWalkCount() {
        return walkCount;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * @param walkCount the new total
     */
    public void setWalkCount(long walkCount) {
        this.walkCount = walkCount;
    }

    /**
     * @param duration the new total (ms)
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * @param sensitivity 0 to 100; higher finds smaller steps
     */
    public void setSensitivity(int sensitivity) {
        // The threshold runs from 0.4 at sensitivity 100 to 3.4 at 0; values outside 0 to 100 are
        // not clamped.
        threshold = 0.4f + (100 - sensitivity) * 0.03f;
    }

    /**
     * @param sleepSensor true to estimate the steps missed while the sensor slept
     */
    public void setSleepSensor(boolean sleepSensor) {
        this.sleepSensor = sleepSensor;
    }

    /**
     * @param millis when the sensor woke up
     */
    public void setSleepTime(long millis) {
        sleepTime = millis;
        // Restarting the count means the next step is taken as the first after this wake-up.
        stepsAfterSleep = 0;
    }

    /**
     * Records a sensor sleep (ms) for the estimate after the wake-up. A sleep that no walk
     * followed needs no steps, so it is replaced.
     */
    public void addSleep(long millis) {
        sleep = millis;
    }

    /**
     * Forgets the peak and the last step, keeping the totals.
     */
    public void reset() {
        inPeak = false;
        // The next step therefore adds no walking time, as after construction.
        lastStepTime = -WALKING_GAP;
    }
}
