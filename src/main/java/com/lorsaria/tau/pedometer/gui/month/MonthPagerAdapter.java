/*
 * Pages through months of step history. setDates collapses a date list into one entry per month
 * and keeps its last date as today. getItem turns each entry into a MonthFragment with matching
 * arguments. Only the last position, the current month, carries today's walk count, duration and
 * date, and every fragment it creates is also tracked weakly in fragmentRefs.
 */
package com.lorsaria.tau.pedometer.gui.month;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorsaria.tau.pedometer.gui.DayPagerAdapter;
import com.lorsaria.tau.pedometer.util.DateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MonthPagerAdapter extends DayPagerAdapter {

	private long todayDate;

	public MonthPagerAdapter(FragmentManager fm, boolean serviceStarted, long todayWalkCount, long todayDuration ) {
		super(fm, serviceStarted, todayWalkCount, todayDuration);
	}

	@Override
	public Fragment getItem(int position) {
		MonthFragment ret = new MonthFragment();

		Bundle args = new Bundle();
		// Only the last page, the current month, gets today's live values, and its fragment is
		// also held weakly in monthRef.
		if (position == this.dates.size() - 1) {
			monthRef = new WeakReference<MonthFragment>(ret);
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
		// dateNums must not be empty; its last element is taken as today's date for the live page.
		this.todayDate = dateNums.get(dateNums.size() - 1);

		// set monthly dates

		long before = 0;
		for (int i = 0, l = dateNums.size(); i < l; i++) {
			// A before of 0 marks the first pass, so the first date always starts an entry. Later
			// dates are compared with the previous one, so 30 Jan, 31 Jan, 1 Feb yields 30 Jan and
			// 1 Feb. An entry is the first listed date of its month, not always day 1, and
			// MonthFragment works out the month from it.
			if (before == 0) {
				dates.add(dateNums.get(i));
				before = dateNums.get(i);
			} else {
				if (!DateUtil.isSameMonth(before, dateNums.get(i)) ) {
					dates.add(dateNums.get(i));
				}
				before = dateNums.get(i);
			}
		}
		this.count = dates.size();
	}

}
