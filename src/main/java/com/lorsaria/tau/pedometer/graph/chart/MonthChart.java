/*
 * Labels a month with one slot per value and an x label every fifth day, returning positions
 * shifted left by half a slot.
 */
package com.lorsaria.tau.pedometer.graph.chart;

import com.lorsaria.tau.pedometer.util.DateUtil;

public class MonthChart extends PedometerChart {
    @Override
    public float offsetPosition(float x, float slot) {
        return x - slot / 2;
    }

    @Override
    protected void initLabels() {
        slotCount = values.length;
        // E.g. 31 values give 6 labels: month/5, then 10, 15, 20, 25, 30; fewer than 5 values give
        // none.
        labelCount = (int) (slotCount / 5L);
        xLabels = new String[labelCount];

        int[] date = DateUtil.splitDate(this.date);

        int day = 5; // A label every fifth day; the first one also shows the month
        for (int i = 0; i < labelCount; i++) {
            if (i == 0) {
                xLabels[i] = "" + date[1] + "/" + day;
            } else {
                xLabels[i] = "" + day;
            }
            day += 5;
        }
    }
}
