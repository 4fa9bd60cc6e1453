/*
 * Drives a date-indexed pager: subclasses fill dates and count, and each fragment they create is
 * registered as a weak reference in fragmentRefs or one of the today, week and month slots. Calls
 * from the activity then reach every fragment that is still alive: service state, data refreshes,
 * settings changes and live step counts. References that have been cleared are dropped while
 * walking the list. Because the references are weak, the adapter never keeps a fragment alive.
 */
package com.lorsaria.tau.pedometer.gui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.lorsaria.tau.pedometer.gui.day.DayFragment;
import com.lorsaria.tau.pedometer.gui.month.MonthFragment;
import com.lorsaria.tau.pedometer.gui.week.WeekFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class DayPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Passed to each new fragment and pushed to existing ones by setServiceStarted.
     */
    protected boolean serviceStarted;
    /**
     * Page count returned by getCount; subclasses keep it equal to dates.size() in setDates.
     */
    protected int count;
    protected ArrayList<Long> dates;
    /**
     * Weak references to StepsFragment instances; cleared references stay until the next broadcast
     * loop removes them.
     */
    protected ArrayList fragmentRefs;
    /**
     * Set by subclasses to the page showing today; null until that page is created.
     */
    protected WeakReference todayRef;
    protected WeakReference weekRef;
    protected WeakReference monthRef;
    /**
     * Latest live counter values, handed to the today page and re-sent on every refresh.
     */
    protected long todayWalkCount;
    protected long todayDuration;

    public DayPagerAdapter(FragmentManager fm, boolean serviceStarted,
            long todayWalkCount, long todayDuration) {
        super(fm);
        this.serviceStarted = serviceStarted;
        this.todayWalkCount = todayWalkCount;
        this.todayDuration = todayDuration;
        this.dates = new ArrayList();
        this.fragmentRefs = new ArrayList();
    }
    
    @Override
    public int getItemPosition(Object object) {
        // The object is read as a Long date and matched against dates. With dates [d0, d1, d2], d1
        // gives 1, while an unknown date or null gives 2, the last page. With an empty list, the
        // result is -1.
        int result = -1;
        int size = dates.size();
        
        if (object != null) {
            long date = ((Long) object).longValue();
            for (int i = 0; i < size; i++) {
                if (date == dates.get(i).longValue()) {
                    result = i;
                    break;
                }
            }
            
            if (result == -1) {
                result = size - 1;
            }
        } else {
            result = size - 1;
        }
        return result;
    }
    
    /**
     * Stores the live values first, so that fragments created later get them through their
     * arguments, and then pushes them to each of the three single-fragment slots whose referent
     * still exists.
     */
    public void updateToday(long todayWalkCount, long todayDuration) {
        this.todayWalkCount = todayWalkCount;
        this.todayDuration = todayDuration;
        if (todayRef != null) {
            DayFragment today = (DayFragment) todayRef.get();
            if (today != null) {
                today.onStepUpdate(todayWalkCount, todayDuration);
            }
        }
        
        if (weekRef != null) {
            WeekFragment week = (WeekFragment) weekRef.get();
            if (week != null) {
                week.onStepUpdate(todayWalkCount, todayDuration);
            }
        }
        
        if (monthRef != null) {
            MonthFragment month = (MonthFragment) monthRef.get();
            if (month != null) {
                month.onStepUpdate(todayWalkCount, todayDuration);
            }
        }
    }
    
    public abstract void setDates(Context context, ArrayList<Long> dates);
    
    /**
     * Drops every reference, so later broadcasts reach only fragments that are created after this
     * call.
     */
    public void resetFragments(FragmentManager fm) {
        try {
            fragmentRefs.clear();
            todayRef = null;
            weekRef = null;
            monthRef = null;
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
    }
    
    public void setServiceStarted(boolean serviceStarted) {
        this.serviceStarted = serviceStarted;
        
        // Cleared references are gathered and removed after the loop, because removing them inside
        // the for-each would throw ConcurrentModificationException.
        List cleanupList = new ArrayList();
        for (WeakReference fragmentRef : (ArrayList<WeakReference>) fragmentRefs) {
            StepsFragment stepFragment = (StepsFragment) fragmentRef.get();
            if (stepFragment == null) {
                cleanupList.add(fragmentRef);
            } else {
                stepFragment.setButtonState(serviceStarted);
            }
        }
        fragmentRefs.removeAll(cleanupList);
    }

    @Override
    public int getCount() {
        // Set only by subclasses, so it stays 0 until setDates runs.
        return count;
    }

    public void refreshFragments(boolean live) {
        List cleanupList = new ArrayList();
        for (WeakReference fragmentRef : (ArrayList<WeakReference>) fragmentRefs) {
            StepsFragment stepFragment = (StepsFragment) fragmentRef.get();
            if (stepFragment == null) {
                cleanupList.add(fragmentRef);
            } else {
                // Each live fragment gets the stored today values, not new ones; updateToday must
                // run first for fresh counts.
                stepFragment.onDataChanged(todayWalkCount, todayDuration, live);
            }
        }
        fragmentRefs.removeAll(cleanupList);
    }
    
    public void updateFragments() {
        List cleanupList = new ArrayList();
        for (WeakReference fragmentRef : (ArrayList<WeakReference>) fragmentRefs) {
            StepsFragment stepFragment = (StepsFragment) fragmentRef.get();
            if (stepFragment == null) {
                cleanupList.add(fragmentRef);
            } else {
                stepFragment.applySettings();
            }
        }
        fragmentRefs.removeAll(cleanupList);
    }

    public long getDate(int index) {
        // An index at or past the end gives -1; a negative index still reaches dates.get and
        // throws.
        if (index < dates.size()) {
            return dates.get(index).longValue();
        } else {
            return -1;
        }
    }

    public void refreshTodayFragment() {
        if (todayRef != null) {
            DayFragment todayFragment = (DayFragment) todayRef.get();
            if (todayFragment != null) {
                todayFragment.onDataChanged(todayWalkCount, todayDuration, false);
            }
        }
    }
    
    /**
     * Returns {steps, duration} from the live fragment whose start time equals the page's date.
     * The result stays {0, 0} when the index is out of range or no fragment matches, and if
     * several match, the last one wins.
     */
    public long[] getDayValues(int page) {
        long[] returnValues = new long[2];
        long date = getDate(page);
        if (date != -1) {
            for (WeakReference fragmentRef : (ArrayList<WeakReference>) fragmentRefs) {
                StepsFragment stepFragment = (StepsFragment) fragmentRef.get();
                if (stepFragment != null) {
                    long startTime = stepFragment.getStartTime();
                    if (date == startTime) {
                        returnValues[0] = stepFragment.getSteps();
                        returnValues[1] = stepFragment.getDuration();
                    }
                }
            }
        }
        return returnValues;
    }
    
    public long[] getDateRange() {
        // Gives {first date, last date}; with an empty dates list, get(0) throws
        // IndexOutOfBoundsException.
        long[] result = new long[2];
        result[0] = dates.get(0).longValue();
        result[1] = dates.get(dates.size() - 1).longValue();
        return result;
    }
}
