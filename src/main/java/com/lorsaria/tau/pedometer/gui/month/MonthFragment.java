/*
 * Builds one page of a monthly step chart. It reads the per-day records for the month given in its
 * arguments, and if the read throws it resets invalid rows and reads once more. On the current
 * month it writes today's live counts into today's slot, then works out a baseline and a cut-off
 * index from the settings. It hands all of this to the graph with the saved chart index and
 * selection, seeds the offset fields from the stored totals and sets the title. The state sits in
 * fields from StepsFragment, so stepHistory must be loaded before the index, baseline and graph
 * steps use it.
 */
package com.lorsaria.tau.pedometer.gui.month;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.gui.StepsFragment;
import com.lorsaria.tau.pedometer.gui.chart.ChartIndexer;
import com.lorsaria.tau.pedometer.gui.chart.ChartSelector;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtil;

import java.util.Calendar;

public class MonthFragment extends StepsFragment {

	public MonthFragment() {
		this.live = false;
		this.startTime = 0;
		// Category 2 is the key this page uses with ChartIndexer and ChartSelector; the week page
		// uses 1.
		this.category = 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		// Without arguments the inflated view is returned with no data loaded.
		if (args != null) {
			live = args.getBoolean("BUNDLE_INCLUDE_TODAY");
			startTime = args.getLong("BUNDLE_DATE");

			setButtonState(args.getBoolean("BUNDLE_SERVICE_START"));

			int[] startYMD = DateUtil.splitDate(startTime);

			StepRecordStore ss = new StepRecordStore(activity);
			try {
				stepHistory = ss.getMonthSteps(startYMD[0], startYMD[1]);
			} catch (SQLiteException e) {
				// On a read failure the invalid rows are reset and the store is read again; a second
				// failure is not caught here and propagates.
				Log.e(getClass().getName(), "SQLiteException", e);
				// reset the invalid rows and read once more
				ss.resetInvalidRows();
				stepHistory = ss.getMonthSteps(startYMD[0], startYMD[1]);
			}
			// The totals are summed before today's slot is overwritten below, so offsetSteps and
			// offsetTime come from stored rows only.
			long[] totals = PedometerUtil.sumTotals(stepHistory);

			selectedIndex = stepHistory.length-1;
			long stepCount = 0l;
			long activityTime = 0l;
			if (live) {
				stepCount = args.getLong("BUNDLE_TODAY_WALK_COUNT");
				activityTime = args.getLong("BUNDLE_TODAY_DURATION");

				int[] yyyymmdd = DateUtil.splitDate(args.getLong("BUNDLE_TODAY_DATE"));

				Calendar c = Calendar.getInstance();
				c.set(yyyymmdd[0], yyyymmdd[1]-1, yyyymmdd[2]);

				// Today's slot is its day of month minus one, so the 14th gives index 13; this
				// needs stepHistory to hold one entry per day, starting from the 1st.
				selectedIndex = c.get(Calendar.DAY_OF_MONTH)-1;

				stepHistory[selectedIndex].steps = stepCount;
				stepHistory[selectedIndex].duration = activityTime;
			}

			dayKey = DateUtil.toMonthStart(startTime);

			// when this month is not marked as updated, sum up the days until the update day
			boolean isUpdatedAfter = PedometerSettings.getInstance(activity).isUpdatedAfter(dayKey);
			// -1 means no cut-off. Otherwise updateIndex is the day that matches updateFromVer23,
			// or stepHistory.length if none does, and the baseline sums days 0 through that day; a
			// match on i=2 sums days 0, 1 and 2.
			int updateIndex = -1;
			if (!isUpdatedAfter) {
				long updateFromVer23 = PedometerSettings.getInstance(activity).getUpdateFromVer23();

				baselineSteps = 0l;
				baselineTime = 0l;
				updateIndex = stepHistory.length;
				for (int i=0; i < stepHistory.length; i++) {
					baselineSteps += stepHistory[i].steps;
					baselineTime += stepHistory[i].duration;

					// Day i is found by adding i to the month-start date number, so a match needs
					// date numbers that step by one per day within a month.
					if(updateFromVer23 == dayKey +i) {
						updateIndex = i;
						break;
					}
				}
			}

			int typeIndex = ChartIndexer.getInstance().getIndex(this.category, dayKey);

			stepGraph.setData(activity,
					2,
					stepHistory,
					activity.getThemeIndex(),
					startTime, typeIndex, updateIndex);

			int typeValue = ChartSelector.getInstance().getSelected(this.category, dayKey);
			// A negative stored value leaves the graph's selection as it is.
			if (typeValue >= 0) {
				stepGraph.select(typeValue);
			}

			// steps for offset  
			this.offsetSteps = totals[0];
			this.offsetTime = totals[1];
			this.lastStepCount = stepCount;

			onStepUpdate(stepCount, activityTime);

			setArrowsEnabled(args.getBoolean("BUNDLE_FIRST_DATE"), args.getBoolean("BUNDLE_LAST_DATE"));

			String dateString = GuiUtil.formatMonthYear(activity, dayKey);
			dateTitle.setText(dateString);
		}

		return v;
	}
}
