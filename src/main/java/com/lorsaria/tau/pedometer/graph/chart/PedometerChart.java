/*
 * Turns per-slot step and duration samples into chart values of one chosen type, plus a y-axis
 * maximum and labels; subclasses fix the slot count and x labels. load copies the samples, reads
 * the unit setting, fills values and the axis through refresh, and only then calls initLabels,
 * which may read values. After load, update changes one slot live and applyFormat recomputes for a
 * new unit setting. Calorie and speed values are kept as hundredths.
 */
package com.lorsaria.tau.pedometer.graph.chart;

import android.content.Context;

import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.text.DecimalFormat;

// Holds the values and axis labels of one chart period
public abstract class PedometerChart {

    public static int TYPE_STEPS = 0;
    public static int TYPE_CALORIES = 1;
    public static int TYPE_MINUTES = 2;
    public static int TYPE_DISTANCE = 3;
    public static int TYPE_SPEED = 4;

    /**
     * Set by initLabels, so both stay zero until load has run.
     */
    protected long slotCount;
    protected int labelCount;
    protected String[] xLabels;
    protected String[] yLabels;
    protected HourRecord[] samples;
    protected long[] values;
    protected long axisMax;
    protected long date;
    /**
     * Index of the sample that calorie and speed calculations treat as a baseline; a negative
     * value means none.
     */
    protected int baselineIndex;
    /**
     * Taken from PedometerSettings isMeter in load; when false, distance is formatted as
     * hundredths.
     */
    private boolean plainValues = true;

    public float offsetPosition(float x, float slot) {
        return x;
    }

    protected abstract void initLabels();

    protected long computeCalories(Context context, int i, int type) {
        // Slots up to baselineIndex are computed with zero duration. Only later slots pass their
        // stored duration.
        long duration = i <= baselineIndex ? 0 : samples[i].duration;
        return (long) (CalorieCalculator.calcCalories(context, samples[i].steps, duration) * 100);
    }

    protected long computeSpeed(Context context, int i, int type) {
        long distance = CalorieCalculator.calcDistance(context, samples[i].steps);
        // Uses the slot's full steps and duration, with no baseline subtracted.
        return (long) (CalorieCalculator.calcAverageSpeed(context, distance, samples[i].duration) * 100);
    }

    private long computeValue(Context context, int i, int type) {
        long value = 0;
        if (type == TYPE_STEPS) {
            value = samples[i].steps;
        } else if (type == TYPE_CALORIES) {
            value = computeCalories(context, i, type);
        } else if (type == TYPE_MINUTES) {
            // Integer division by 60000, so e.g. 150000 gives 2 and partial minutes are dropped.
            value = samples[i].duration / 60000;
        } else if (type == TYPE_DISTANCE) {
            value = CalorieCalculator.calcDistance(context, samples[i].steps);
        } else if (type == TYPE_SPEED) {
            // Only slots after baselineIndex get a value here. The others stay 0.
            if (i > baselineIndex) {
                value = computeSpeed(context, i, type);
            }
        }
        return value;
    }

    private long maxOf(long[] sequence) {
        // Starting at 0 means an empty or all-negative array yields 0.
        long max = 0;
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] > max) {
                max = sequence[i];
            }
        }
        return max;
    }

    private void updateAxis(long max, int type) {
        long n = 6;  // number of labels on the y-axis
        long incr = 6000;
        long baseline = 12000;
        float multiplier = 1.1F;
        // Every branch sets both incr and baseline, so the defaults above are always overwritten.
        if (type == TYPE_CALORIES) {
            incr = 60000;
            baseline = 60000;
        } else if (type == TYPE_MINUTES) {
            incr = 60;
            baseline = 10 * 6;
        } else if (type == TYPE_DISTANCE) {
            incr = 600;
            baseline = 100 * 6;
        } else if (type == TYPE_SPEED) {
            incr = 600;
            baseline = 100 * 6;
        } else {
            incr = 6000;
            baseline = 2000 * 6;
        }

        // For steps, max 20000 becomes 22000, above 12000, so axisMax = 6000 * (3 + 1) = 24000
        // with labels from 4000 to 24000. A scaled max at or below the baseline leaves the axis at
        // the baseline, and one exactly on a multiple of incr still moves up a step.
        max = (long) (max * multiplier);
        if (max > baseline) {
            axisMax = incr * (max / incr + 1);
        } else {
            axisMax = baseline;
        }

        yLabels = new String[(int) n];
        // Integer division; any remainder below n is dropped from the label spacing.
        long yLabelInterval = axisMax / n;

        for (int i = 0; i < n; i++) {
            yLabels[i] = formatValue(yLabelInterval * (i + 1), type);
        }
    }

    /**
     * Calorie and speed values are stored in hundredths, so 1234 is shown as 12.34.
     */
    public String formatValue(long value, int type) {
        String result;
        if (type == TYPE_CALORIES || type == TYPE_SPEED) {
            float num = (float) value / 100;
            result = PedometerSettings.shortDecimalFormat.format(num);
        } else if (type == TYPE_MINUTES) {
            // Splits value into value / 60 and value % 60, e.g. 125 gives 2 and 5, each formatted
            // with twoDigitFormat around a colon.
            long sec = value % 60;
            long min = value / 60;
            DecimalFormat fmt = PedometerSettings.twoDigitFormat;
            result = fmt.format(min) + ":" + fmt.format(sec);
        } else if (type == TYPE_DISTANCE) {
            if (!plainValues) {
                result = PedometerSettings.twoDecimalFormat.format((float) value / 100);
            } else {
                result = String.valueOf(value);
            }
        } else {
            result = String.valueOf(value);
        }
        return result;
    }

    public void refresh(Context context, int type) {
        for (int i = 0; i < samples.length; i++) {
            values[i] = computeValue(context, i, type);
        }
        updateAxis(maxOf(values), type);
    }

    public void update(Context context, long steps, long duration, int i, int type) {
        if (samples != null && samples.length > 0) {
            // A lower step count than the stored one is ignored entirely; duration is only ever
            // raised.
            if (samples[i].steps <= steps) {
                samples[i].steps = steps;
                if (samples[i].duration < duration) {
                    samples[i].duration = duration;
                }
                values[i] = computeValue(context, i, type);
                // The axis only grows here: it is rebuilt when the new value times 1.1 passes
                // axisMax, and never shrunk.
                if ((long) (values[i] * 1.1f) > axisMax) {
                    updateAxis(maxOf(values), type);
                }
            }
        }
    }

    public void applyFormat(Context context, boolean plainValues, int type) {
        this.plainValues = plainValues;
        // Only these types depend on the unit setting; steps and minutes keep their values, but
        // the axis and labels are always rebuilt.
        if (type == TYPE_CALORIES || type == TYPE_DISTANCE || type == TYPE_SPEED) {
            for (int i = 0; i < samples.length; i++) {
                values[i] = computeValue(context, i, type);
            }
        }
        updateAxis(maxOf(values), type);
    }

    public void load(
            Context context,
            HourRecord[] samples,
            long date,
            int type,
            int baselineIndex) {

        this.date = date;
        this.baselineIndex = baselineIndex;
        // Copies each record so later update calls change this chart's samples and not the
        // caller's array.
        this.samples = new HourRecord[samples.length];
        this.values = new long[samples.length];
        for (int i = 0; i < samples.length; i++) {
            this.samples[i] = new HourRecord();
            this.samples[i].steps = samples[i].steps;
            this.samples[i].duration = samples[i].duration;
        }
        plainValues = PedometerSettings.getInstance(context).isMeter();
        refresh(context, type);
        // Must come after refresh, since MonthChart sizes its labels from values.
        initLabels();
    }

    public long[] getValues() {
        return values;
    }

    public long getAxisMax() {
        return axisMax;
    }

    public long getSlotCount() {
        return slotCount;
    }

    /**
     * Returns slotCount divided by labelCount, e.g. 24 / 12 = 2 for a day. labelCount must be
     * nonzero.
     */
    public long getLabelStride() {
        return slotCount / labelCount;
    }

    public String[] getXLabels() {
        return xLabels;
    }

    public String[] getYLabels() {
        return yLabels;
    }
}
