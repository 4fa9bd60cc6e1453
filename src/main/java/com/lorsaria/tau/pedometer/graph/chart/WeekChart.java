/*
 * Labels seven day slots starting at the chart date and returns positions shifted left by half a
 * slot.
 */
package com.lorsaria.tau.pedometer.graph.chart;

import com.lorsaria.tau.pedometer.util.DateUtil;

import java.util.Calendar;

public class WeekChart extends PedometerChart {

    @Override
    public float offsetPosition(float x, float slot) {
        return x - slot / 2;
    }

    @Override
    protected void initLabels() {
        slotCount = 7;
        labelCount = (int) (slotCount);
        xLabels = new String[labelCount];

        int[] date = DateUtil.splitDate(this.date);
        Calendar calendar = Calendar.getInstance();
        calendar.set(date[0], date[1] - 1, date[2]);

        String prefix = "";
        int prevMonth = 0;
        for (int i = 0; i < labelCount; i++, calendar.add(Calendar.DAY_OF_MONTH, 1)) {
            prefix = "";
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // prevMonth starts at 0, so the first label always gets the month prefix and later
            // ones only where the month changes, e.g. from January 30: "1/30", "31", "2/1", "2",
            // "3", "4", "5".
            if (month != prevMonth) {
                prefix = "" + month + "/";
                prevMonth = month;
            }
            xLabels[i] = prefix + day;
        }
    }
}
