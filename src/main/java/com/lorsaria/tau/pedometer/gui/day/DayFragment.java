/*
 * Shows one day's steps as a chart of running hourly totals. The page for today builds it from the
 * live hourly store, raising the last point to the counter in the arguments or in onDataChanged.
 * Other days read their stored records and total them for the headline numbers. In both cases an
 * empty entry is put in front, a baseline is applied to days not covered by a later settings
 * update, and the chart type and selection are restored from singletons keyed by category and
 * dayKey.
 */
package com.lorsaria.tau.pedometer.gui.day;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.gui.StepsFragment;
import com.lorsaria.tau.pedometer.gui.chart.ChartIndexer;
import com.lorsaria.tau.pedometer.gui.chart.ChartSelector;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtil;

public class DayFragment extends StepsFragment {
    public DayFragment() {
        live = false;
        startTime = 0;
        category = 0;
    }
    
    // Returns the hour index used as baseline, or -1 when the day needs none.
    private int applyBaseline() {
        PedometerSettings settings = PedometerSettings.getInstance(activity);
        int baselineHour = -1;
        if (!settings.isUpdatedAfter(startTime)) {
            int migrationHour = PedometerSettings.getInstance(activity).getUpdateFromVer23Hour();
            baselineHour = migrationHour + 1;
            if (stepHistory.length > baselineHour) {
                baselineSteps = stepHistory[baselineHour].steps;
                baselineTime = stepHistory[baselineHour].duration;
            }
        }
        return baselineHour;
    }

    /**
     * Entries are shared rather than copied; 24 entries become 25, with a zero entry at index 0.
     */
    private HourRecord[] prependEmptyEntry(HourRecord[] stepHistory) {
        HourRecord[] newHistory = new HourRecord[stepHistory.length + 1];
        newHistory[0] = new HourRecord();
        for (int i = 0; i < stepHistory.length; i++) {
            newHistory[i + 1] = stepHistory[i];
        }
        return newHistory;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        long todayWalkCount = 0;
        long todayDuration = 0;
        Bundle args = getArguments();
        if (args != null) {
            live = args.getBoolean("BUNDLE_INCLUDE_TODAY");
            startTime = args.getLong("BUNDLE_DATE");
            setButtonState(args.getBoolean("BUNDLE_SERVICE_START"));
            // The live page starts from the hourly store up to the current hour. Its last point is
            // only ever raised to the counter, never lowered.
            if (live) {
                stepHistory = PedometerUtil.loadHourlyData(activity);
                int currentHour = PedometerUtil.currentHour();
                stepHistory = PedometerUtil.cumulativeEntries(stepHistory, currentHour);
                
                todayWalkCount = args.getLong("BUNDLE_TODAY_WALK_COUNT");
                if (todayWalkCount > stepHistory[stepHistory.length - 1].steps) {
                    stepHistory[stepHistory.length - 1].steps = todayWalkCount;
                }
                todayDuration = args.getLong("BUNDLE_TODAY_DURATION");
                if (todayDuration > stepHistory[stepHistory.length - 1].duration) {
                    stepHistory[stepHistory.length - 1].duration = todayDuration;
                }
            } else {
                StepRecordStore repo = new StepRecordStore(activity);
                stepHistory = repo.getDaySteps(startTime, false);
                // The totals are taken from the per-hour records before the cumulativeEntries call
                // replaces stepHistory.
                long[] total = PedometerUtil.sumTotals(stepHistory);
                todayWalkCount = total[0];
                todayDuration = total[1];
                stepHistory = PedometerUtil.cumulativeEntries(stepHistory, 24);
            }
            stepHistory = prependEmptyEntry(stepHistory);
            // Selects the last point, which holds the day's final running total.
            selectedIndex = stepHistory.length - 1;
            dayKey = startTime;
            int baselineHour = applyBaseline();
            int typeIndex = ChartIndexer.getInstance().getIndex(category, dayKey);
            stepGraph.setData(activity, 0, stepHistory,
                    activity.getThemeIndex(), startTime, typeIndex, baselineHour);
            int selectorValue = ChartSelector.getInstance().getSelected(category, dayKey);
            if (selectorValue >= 0) {
                stepGraph.select(selectorValue);
            }
            // Records the headline count that the base class compares against on later updates.
            lastStepCount = todayWalkCount;
            setStepsAndTime(todayWalkCount, todayDuration);
            setArrowsEnabled(args.getBoolean("BUNDLE_FIRST_DATE"),
                    args.getBoolean("BUNDLE_LAST_DATE"));
            String dateText = GuiUtil.formatMonthDay(activity, startTime);
            dateTitle.setText(dateText);
        }
        return v;
    }

    @Override
    public void onDataChanged(long todayWalkCount, long todayDuration, boolean live) {
        // Past days defer to the base class; the live page rebuilds its chart the same way
        // onCreateView does before passing the new values on.
        if (!this.live) {
            super.onDataChanged(todayWalkCount, todayDuration, live);
        } else {
            stepHistory = PedometerUtil.loadHourlyData(activity);
            int currentHour = PedometerUtil.currentHour();
            stepHistory = PedometerUtil.cumulativeEntries(stepHistory, currentHour);
            if (todayWalkCount > stepHistory[stepHistory.length - 1].steps) {
                stepHistory[stepHistory.length - 1].steps = todayWalkCount;
            }
            if (todayDuration > stepHistory[stepHistory.length - 1].duration) {
                stepHistory[stepHistory.length - 1].duration = todayDuration;
            }

            stepHistory = prependEmptyEntry(stepHistory);
            selectedIndex = stepHistory.length - 1;
            
            int baselineHour = applyBaseline();
            int typeIndex = ChartIndexer.getInstance().getIndex(category, dayKey);
            stepGraph.setData(activity, 0, stepHistory, 
                    activity.getThemeIndex(), startTime, typeIndex, baselineHour);
            int selectorValue = ChartSelector.getInstance().getSelected(category, dayKey);
            if (selectorValue >= 0) {
                stepGraph.select(selectorValue);
            }
            super.onDataChanged(todayWalkCount, todayDuration, live);
        }
    }
}
