/*
 * Fills the pager with one DayFragment per date. It passes each fragment its date, its edge flags
 * and the service state through arguments, and it registers every fragment for the base class
 * broadcasts.
 */
package com.lorsaria.tau.pedometer.gui.day;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorsaria.tau.pedometer.gui.DayPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DayAdapter extends DayPagerAdapter {

    public DayAdapter(FragmentManager fm, boolean serviceStarted,
            long todayWalkCount, long todayDuration) {
        super(fm, serviceStarted, todayWalkCount, todayDuration);
    }

    @Override
    public Fragment getItem(int position) {
        DayFragment fragment = new DayFragment();
        Bundle args = new Bundle();
        // The last position is treated as today: it alone gets the live counts and the todayRef
        // slot.
        if (position == dates.size() - 1) {
            todayRef = new WeakReference(fragment);
            args.putBoolean("BUNDLE_INCLUDE_TODAY", true);
            args.putLong("BUNDLE_TODAY_WALK_COUNT", todayWalkCount);
            args.putLong("BUNDLE_TODAY_DURATION", todayDuration);
        } else {
            args.putBoolean("BUNDLE_INCLUDE_TODAY", false);
        }
        args.putLong("BUNDLE_DATE", dates.get(position).longValue());
        args.putBoolean("BUNDLE_SERVICE_START", serviceStarted);
        args.putBoolean("BUNDLE_FIRST_DATE", position == 0);
        args.putBoolean("BUNDLE_LAST_DATE", position == dates.size() - 1);
        fragment.setArguments(args);
        // Every created fragment is registered, so later refresh, settings and service-state
        // broadcasts reach it.
        fragmentRefs.add(new WeakReference(fragment));
        return fragment;
    }

    @Override
    public void setDates(Context context, ArrayList dates) {
        // Copies the list, so later changes by the caller cannot shift pages, and keeps count
        // equal to its size.
        this.dates = new ArrayList(dates);
        this.count = this.dates.size();
    }
}
