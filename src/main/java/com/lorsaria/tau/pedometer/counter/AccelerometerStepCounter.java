/*
 * Feeds raw accelerometer samples into the peak detection inherited from SoftwareStepCounter, but
 * keeps its own average rather than taking one from the sample, and hands the sleep estimate to
 * PedometerUtil.estimateStepsSlow.
 */
package com.lorsaria.tau.pedometer.counter;

import com.lorsaria.tau.pedometer.service.PedometerService;
import com.lorsaria.tau.pedometer.util.PedometerUtil;

/**
 * Step counter of the energy-saving mode: the same peaks as SoftwareStepCounter, found in the
 * slower raw samples with a running average of its own.
 */
public class AccelerometerStepCounter extends SoftwareStepCounter {

    /** Weight of a new sample in the running average */
    static final float AVERAGE_WEIGHT = 0.05f;

    /** Running average of the magnitude; 0 until the first sample */
    private float average;

    public AccelerometerStepCounter(PedometerService service, long steps, long duration) {
        super(service, steps, duration);
    }

    /**
     * @param xyz the raw sample (m/s^2)
     * @param timestamp the sample's time (ms)
     * @return true on a step
     */
    public boolean detectStep(float[] xyz, long timestamp) {
        float magnitude = (float) Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
        // The first sample after construction or reset seeds the average, so that sample gives a
        // delta of 0. After that, an average of 9.8 and a magnitude of 11.8 give 9.8 + 2.0 × 0.05
        // = 9.9, so the delta passed on is 1.9, not 2.0.
        average = (average == 0) ? magnitude : average + (magnitude - average) * AVERAGE_WEIGHT;
        return detect(magnitude - average, timestamp);
    }

    @Override
    protected long[] estimate(long wakeTime, long sleep, long steps, long walkTime) {
        return PedometerUtil.estimateStepsSlow(wakeTime, sleep, steps, walkTime);
    }

    @Override
    public void reset() {
        super.reset();
        // Zero marks the average as unset, so the next sample starts it afresh.
        average = 0;
    }
}
