/*
 * Builds one page of a weekly step chart. From the week's first date in its arguments it finds the
 * last date six days on and reads that week's per-day records, resetting invalid rows and reading
 * once more if the read throws. On the current week it writes today's live counts into today's
 * slot, finds the baseline cut-off day and passes the data, saved chart index and selection to the
 * graph. It then seeds the offset fields from the stored totals and shows the date range as the
 * title. One Calendar, endDate, serves for the week end, today's weekday and the day walk, so each
 * use sets it first.
 */
package com.lorsaria.tau.pedometer.gui.week;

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

public class WeekFragment extends StepsFragment {
	/**
	 * First and last date numbers of the shown week, both set in onCreateView.
	 */
	private long weekStart;
	private long weekEnd;

	public WeekFragment() {
		this.live = false;
		this.startTime = 0;

		this.weekStart = 0;
		this.weekEnd = 0;
		// Category 1 keys this page's saved chart index and selection; the month page uses 2.
		this.category = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			live = args.getBoolean("BUNDLE_INCLUDE_TODAY");
			this.weekStart = args.getLong("BUNDLE_DATE");
			this.startTime = this.weekStart;

			setButtonState(args.getBoolean("BUNDLE_SERVICE_START"));

			// week summary 
			int[] startYMD = DateUtil.splitDate(this.weekStart);
			Calendar endDate = Calendar.getInstance();
			endDate.set(startYMD[0], startYMD[1]-1, startYMD[2]);
			// Adding through Calendar rolls over month and year ends; a week starting on the 29th
			// of a 31-day month ends on the 4th of the next.
			endDate.add(Calendar.DAY_OF_MONTH, 6);

			this.weekEnd = DateUtil.toDateNumberFromCalendar(endDate);

			StepRecordStore ss = new StepRecordStore(activity);
			try {
				stepHistory = ss.getWeekSteps(this.weekStart, weekEnd);
			} catch (SQLiteException e) {
				// On a read failure the invalid rows are reset and the store is read again; a second
				// failure is not caught here and propagates.
				Log.e(getClass().getName(), "SQLiteException", e);
				// reset the invalid rows and read once more
				ss.resetInvalidRows();
				stepHistory = ss.getWeekSteps(this.weekStart, weekEnd);
			}
			// The totals are summed before today's live values are written in, so the offsets come
			// from stored rows only.
			long[] totals = PedometerUtil.sumTotals(stepHistory); 

			selectedIndex = stepHistory.length-1;
			long stepCount = 0l;
			long activityTime = 0l;
			if (live) {
				stepCount = args.getLong("BUNDLE_TODAY_WALK_COUNT");
				activityTime = args.getLong("BUNDLE_TODAY_DURATION");

				int[] yyyymmdd = DateUtil.splitDate(args.getLong("BUNDLE_TODAY_DATE"));
				endDate.set(yyyymmdd[0], yyyymmdd[1]-1, yyyymmdd[2]);
				// position of today within the week, depending on its first day
				int firstDayOfWeek = PedometerSettings.getInstance(activity).getFirstDayOfWeek();
				// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7). Any setting other than SUNDAY
				// counts from Monday, where Sunday gives -1 and wraps to 6. A Wednesday gives 3
				// with a Sunday start and 2 with a Monday start.
				if(firstDayOfWeek == Calendar.SUNDAY) {
					selectedIndex = endDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
				}else {
					selectedIndex = endDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
					if (selectedIndex < 0) {
						selectedIndex += 7;
					}
				}

				stepHistory[selectedIndex].steps = stepCount;
				stepHistory[selectedIndex].duration = activityTime;
			}

			this.dayKey = this.weekStart;
			// when this week is not marked as updated, sum up the days until the update day
			boolean isUpdatedAfter = PedometerSettings.getInstance(activity).isUpdatedAfter(this.weekStart);
			// -1 means no cut-off. Otherwise updateIndex is the day whose date number equals
			// updateFromVer23, or 7 if none does, and the baseline sums days 0 through that day.
			int updateIndex = -1;
			if (!isUpdatedAfter) {
				long updateFromVer23 = PedometerSettings.getInstance(activity).getUpdateFromVer23();

				int[] weekStartYMD = DateUtil.splitDate(this.weekStart);
				// endDate still holds the week end or today's date, so it is reset to the week
				// start before the walk.
				endDate.set(weekStartYMD[0], weekStartYMD[1]-1, weekStartYMD[2]);

				baselineSteps = 0l;
				baselineTime = 0l;
				updateIndex = 7;
				// The walk always takes seven steps, so stepHistory must hold at least seven
				// entries. Each day's date number comes from the Calendar, so the walk stays right
				// across month ends.
				for (int i=0; i < 7; i++) {
					baselineSteps += stepHistory[i].steps;
					baselineTime += stepHistory[i].duration;

					if(updateFromVer23 == DateUtil.toDateNumberFromCalendar(endDate)) {
						updateIndex = i;
						break;
					}
					endDate.add(Calendar.DATE, 1);
				}
			}

			int typeIndex = ChartIndexer.getInstance().getIndex(this.category, this.dayKey);
			stepGraph.setData(activity,
					1,
					stepHistory,
					activity.getThemeIndex(),
					this.weekStart, typeIndex, updateIndex);
			int typeValue = ChartSelector.getInstance().getSelected(this.category, this.dayKey);
			if (typeValue >= 0) {
				stepGraph.select(typeValue);
			}

			// steps for offset  
			this.offsetSteps = totals[0];
			this.offsetTime =  totals[1];
			this.lastStepCount = stepCount;
			// update text box of steps and time
			onStepUpdate(stepCount, activityTime);

			setArrowsEnabled(args.getBoolean("BUNDLE_FIRST_DATE"), args.getBoolean("BUNDLE_LAST_DATE"));

			final String dateString = GuiUtil.formatDateRange(activity, this.weekStart, weekEnd);
			dateTitle.setText(dateString);
		}
		return v;
	}
}
