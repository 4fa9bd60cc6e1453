/*
 * Pages through weeks of step history. setDates maps each listed date to the first day of its
 * week, per the first-day-of-week setting, and keeps one entry per run of equal week starts. It
 * also keeps the last date as today. getItem turns each entry into a WeekFragment, and only the
 * last position, the current week, carries today's live values. Every fragment it creates is also
 * tracked weakly in fragmentRefs.
 */
package com.lorsaria.tau.pedometer.gui.week;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorsaria.tau.pedometer.gui.DayPagerAdapter;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class WeekPagerAdapter extends DayPagerAdapter {

	private long todayDate;

	public WeekPagerAdapter(FragmentManager fm, boolean serviceStarted, long todayWalkCount, long todayDuration) {
		super(fm, serviceStarted, todayWalkCount, todayDuration);
	}

	/**
	 * Returns the date number of the first day of date's week, and overwrites c as a side effect.
	 */
	private long weekStartOf(Context context, long date, Calendar c) {
		int[] yyyymmdd = DateUtil.splitDate(date);
		c.set(yyyymmdd[0], yyyymmdd[1]-1, yyyymmdd[2]);

		// move back to the first day of the week (Sunday or Monday)
		int firstDayOfWeek = PedometerSettings.getInstance(context).getFirstDayOfWeek();
		// With a Sunday start the date moves back DAY_OF_WEEK-1 days. Otherwise it moves back to
		// Monday: a Thursday (5) moves back 3, and a Sunday, where dowMon is -1, moves back 6 to
		// the Monday before. DATE and DAY_OF_MONTH are the same Calendar field, so both adds act
		// alike.
		if(firstDayOfWeek == Calendar.SUNDAY) {
			final int dowSun = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			c.add(Calendar.DATE, - dowSun);
		}else {
			final int dowMon = c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			final int offset = dowMon >= 0 ? dowMon : 6;
			c.add(Calendar.DAY_OF_MONTH, -offset);
		}
		
		return DateUtil.toDateNumberFromCalendar(c);
	}

	@Override
	public Fragment getItem(int position) {
		WeekFragment ret = new WeekFragment();

		Bundle args = new Bundle();
		// Only the last page, the current week, gets today's live values, and its fragment is also
		// held weakly in weekRef.
		if (position == this.dates.size() - 1) {
			weekRef = new WeakReference<WeekFragment>(ret);
			args.putBoolean("BUNDLE_INCLUDE_TODAY", true);
			args.putLong("BUNDLE_TODAY_WALK_COUNT", this.todayWalkCount);
			args.putLong("BUNDLE_TODAY_DURATION", this.todayDuration);
			args.putLong("BUNDLE_TODAY_DATE", todayDate);
		} else {
			args.putBoolean("BUNDLE_INCLUDE_TODAY", false);
		}

		args.putLong("BUNDLE_DATE", this.dates.get(position));

		args.putBoolean("BUNDLE_SERVICE_START", this.serviceStarted);
		args.putBoolean("BUNDLE_FIRST_DATE", position == 0);
		args.putBoolean("BUNDLE_LAST_DATE", position == this.dates.size() - 1);
		ret.setArguments(args);

		fragmentRefs.add(new WeakReference(ret));
		return ret;
	}

	@Override
	public void setDates(Context context, ArrayList<Long> dateNums) {
		// dateNums must not be empty; its last element is used as today's date for the live page.
		this.todayDate = dateNums.get(dateNums.size() - 1); 
		// set weekly dates

		final int l = dateNums.size();

		// The one Calendar is shared by all weekStartOf calls, and each call sets it anew.
		Calendar c = Calendar.getInstance();
		long before = 0;
		for (int i = 0; i < l; i++) {
			final long weekStart = weekStartOf(context, dateNums.get(i), c);

			// Only consecutive repeats are dropped, so each week appears once only when dateNums
			// is in date order; a before of 0 marks the first pass.
			if (before == 0) {
				dates.add(weekStart);
			} else {
				if (before != weekStart) {
					dates.add(weekStart);
				}
			}

			before = weekStart;
		}
		this.count = dates.size();
	}
}
