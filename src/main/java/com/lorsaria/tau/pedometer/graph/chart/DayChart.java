package com.lorsaria.tau.pedometer.graph.chart;

import android.content.Context;

import com.lorsaria.tau.pedometer.util.CalorieCalculator;

public class DayChart extends PedometerChart {

    /**
     * With a valid baselineIndex and i at or after it, the baselineIndex sample (zero duration) is
     * added to the difference between slot i and that sample. A negative baselineIndex means every
     * slot is computed on its own.
     */
    @Override
    protected long computeCalories(Context context, int i, int type) {
        long duration = i <= baselineIndex ? 0 : samples[i].duration;
        long value;
        if (baselineIndex < 0 || i < baselineIndex) {
            value = (long) (CalorieCalculator.calcCalories(context, samples[i].steps, duration) * 100);
        } else {
            value = (long) (CalorieCalculator.calcCalories(context, samples[baselineIndex].steps, 0) * 100);
            long laterCalories = (long) (CalorieCalculator.calcCalories(context, samples[i].steps - samples[baselineIndex].steps, duration - samples[baselineIndex].duration) * 100);
            value += laterCalories;
        }
        return value;
    }

    @Override
    protected long computeSpeed(Context context, int i, int type) {
        long baselineSteps = 0;
        long baselineDuration = 0;
        // From baselineIndex on, the baselineIndex sample's steps and duration are subtracted before
        // the speed is computed.
        if (baselineIndex >= 0 && i >= baselineIndex) {
            baselineSteps = samples[baselineIndex].steps;
            baselineDuration = samples[baselineIndex].duration;
        }
        return (long) (CalorieCalculator.calcAverageSpeed(context, CalorieCalculator.calcDistance(context, samples[i].steps - baselineSteps), samples[i].duration - baselineDuration) * 100);
    }

    @Override
    protected void initLabels() {
        // 24 hourly slots, labelled every two hours: 2, 4, ... 24.
        slotCount = 24;
        labelCount = 12;
        xLabels = new String[labelCount];
        for (int i = 0; i < labelCount; i++) {
            xLabels[i] = String.valueOf((i + 1) * 2);
        }
    }
}
