package com.lorsaria.tau.pedometer.graph.chart;

import android.content.Context;

import com.lorsaria.tau.pedometer.util.CalorieCalculator;

public class DayChart extends PedometerChart {

    /**
     * With a valid todayIndex and i at or after it, the todayIndex sample (zero duration) is added
     * to the difference between slot i and that sample. A negative todayIndex means every slot is
     * computed on its own.
     */
    @Override
    protected long computeSteps(Context context, int i, int type) {
        long duration = i <= todayIndex ? 0 : samples[i].duration;
        long value;
        if (todayIndex < 0 || i < todayIndex) {
            value = (long) (CalorieCalculator.calcCalories(context, samples[i].steps, duration) * 100);
        } else {
            value = (long) (CalorieCalculator.calcCalories(context, samples[todayIndex].steps, 0) * 100);
            long yesterdays = (long) (CalorieCalculator.calcCalories(context, samples[i].steps - samples[todayIndex].steps, duration - samples[todayIndex].duration) * 100);
            value += yesterdays;
        }
        return value;
    }

    @Override
    protected long computeDistance(Context context, int i, int type) {
        long totalSteps = 0;
        long totalDuration = 0;
        // From todayIndex on, the todayIndex sample's steps and duration are subtracted before the
        // speed is computed.
        if (todayIndex >= 0 && i >= todayIndex) {
            totalSteps = samples[todayIndex].steps;
            totalDuration = samples[todayIndex].duration;
        }
        return (long) (CalorieCalculator.calcAverageSpeed(context, CalorieCalculator.calcDistance(context, samples[i].steps - totalSteps), samples[i].duration - totalDuration) * 100);
    }

    @Override
    protected void initLabels() {
        // 24 hourly slots, labelled every two hours: 2, 4, ... 24.
        slotCount = 24;
        labelStride = 12;
        xLabels = new String[labelStride];
        for (int i = 0; i < labelStride; i++) {
            xLabels[i] = String.valueOf((i + 1) * 2);
        }
    }
}
