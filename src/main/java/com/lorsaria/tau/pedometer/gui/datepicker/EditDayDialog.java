/*
 * Lets the user pick a date and then edit that day's 24 hourly step counts. OK on the picker calls
 * onClick, which loads the values through loadDayData (today's live store or the stored history),
 * builds a second dialog of 12 rows with 2 fields each, and wires its buttons. Its OK listener
 * reads the fields back into stepValues and calls saveDayData. That method writes only when a
 * value differs from entries, deriving durations from per-step times, and then refreshes the
 * activity. The fields stepValues, entries, scrollView, selectedDate and isToday are shared with
 * the listener classes, so onClick must run before any of them fires.
 */
package com.lorsaria.tau.pedometer.gui.datepicker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerException;
import com.lorsaria.tau.pedometer.util.PedometerUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class EditDayDialog extends DatePickerDialog implements DialogInterface.OnClickListener {
    /**
     * 12 rows of 2 fields give 24 hour slots; readStepValues and fillStepValues walk the same
     * layout.
     */
    private static int ROW_COUNT = 12;
    private MainActivity activity;
    private boolean isToday = false;
    /**
     * Per-hour records of the loaded day; saveDayData compares edited values against them.
     */
    private HourRecord[] entries;
    /**
     * Live counter values set through setTodayValues and merged into the current hour by
     * loadDayData.
     */
    private long todayWalkCount;
    private long todayDuration;
    ScrollView scrollView;
    ArrayList stepValues;
    /**
     * Picker selection; month is zero-based as in Calendar and DatePicker, and onClick adds 1
     * before building the date number.
     */
    private int year;
    private int month;
    private int day;
    long selectedDate;
    
    public EditDayDialog(MainActivity activity, 
            DatePickerDialog.OnDateSetListener dateSetListener, int year, int month, int day) {
        super(activity, dateSetListener, year, month, day);
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        String okText = activity.getResources().getString(android.R.string.ok);
        String cancelText = activity.getResources().getString(android.R.string.cancel);
        // This dialog handles its own buttons, so onClick replaces the listener-driven date-set
        // flow.
        setButton(BUTTON_POSITIVE, okText, this);
        setButton(BUTTON_NEGATIVE, cancelText, this);
    }

    private ScrollView buildEditView(ArrayList stepValues) {
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);

        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < ROW_COUNT; i++) {
            View row = inflater.inflate(R.layout.list_edit, null);
            TextView tvEditHour1 = (TextView) row.findViewById(R.id.tvEditHour1);
            TextView tvEditHour2 = (TextView) row.findViewById(R.id.tvEditHour2);
            // Labels are 1-based: row 0 shows 1 and 2, and row 11 shows 23 and 24.
            tvEditHour1.setText(String.valueOf(1 + 2 * i));
            tvEditHour2.setText(String.valueOf(2 + 2 * i));
            EditText etEditSteps1 = (EditText) row.findViewById(R.id.etEditSteps1);
            EditText etEditSteps2 = (EditText) row.findViewById(R.id.etEditSteps2);
            int steps = ((Integer) stepValues.get(2 * i)).intValue();
            // A negative value marks an hour that has not happened yet today. Its field is greyed,
            // locked and shown as 0.
            if (steps < 0) {
                etEditSteps1.setEnabled(false);
                etEditSteps1.setFocusable(false);
                etEditSteps1.setTextColor(Color.GRAY);
                steps = 0;
            }
            etEditSteps1.setText(String.valueOf(steps));
            steps = ((Integer) stepValues.get(2 * i + 1)).intValue();
            if (steps < 0) {
                etEditSteps2.setEnabled(false);
                etEditSteps2.setFocusable(false);
                etEditSteps2.setTextColor(Color.GRAY);
                steps = 0;
            }
            etEditSteps2.setText(String.valueOf(steps));
            linearLayout.addView(row);
        }
        return scrollView;
    }
    
    private String formatTitleDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }
    
    private String formatSteps(int steps) {
        // Hours still to come are stored as -1; they are shown as 0, matching buildEditView.
        if (steps < 0) {
            return String.valueOf(0);
        } else {
            return String.valueOf(steps);
        }
    }

    /**
     * Relies on the layout built by buildEditView: child i of the inner LinearLayout is row i.
     * Locked fields read back as 0, not -1.
     */
    ArrayList readStepValues(ScrollView scrollView) {
        LinearLayout listLayout = (LinearLayout) scrollView.getChildAt(0);
        ArrayList stepValues = new ArrayList();
        for (int i = 0; i < ROW_COUNT; i++) {
            LinearLayout row = (LinearLayout) listLayout.getChildAt(i);
            EditText firstField = (EditText) row.findViewById(R.id.etEditSteps1);
            EditText secondField = (EditText) row.findViewById(R.id.etEditSteps2);
            stepValues.add(Integer.valueOf(CalorieCalculator.parseIntOrZero(firstField.getText().toString())));
            stepValues.add(Integer.valueOf(CalorieCalculator.parseIntOrZero(secondField.getText().toString())));
        }
        return stepValues;
    }

    /**
     * Fills stepValues with 24 entries. Today's data is used only when the first stored hour
     * falls on this date, and that is checked again after loading. Otherwise, or on
     * PedometerException, the stored day is used.
     */
    private void loadDayData(long date) {
        stepValues = new ArrayList();
        DailyStepStore dailyStore = new DailyStepStore(activity);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTimeInMillis(dailyStore.getFirstHourTime());
            // The first stored hour decides whether the date is today; it is read again after
            // loadHourlyData because that load may move it to a new day.
            if (DateUtil.toDateNumberFromCalendar(cal) == date) {
                entries = PedometerUtil.loadHourlyData(activity);
                cal.setTimeInMillis(dailyStore.getFirstHourTime());
                if (DateUtil.toDateNumberFromCalendar(cal) == date) {
                    isToday = true;
                    cal.setTimeInMillis(System.currentTimeMillis());
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    HourRecord[] adjustedEntries =
                            PedometerUtil.cumulativeEntries(entries, hour + 1);
                    // The gap between the live counter and the stored running total at the current
                    // hour. For example, with 1010 live steps and 1000 stored, diff is 10 and
                    // those 10 steps are added to that hour.
                    long diff = todayWalkCount - adjustedEntries[hour].steps;
                    
                    // Merge today's uncommited count.
                    if (diff > 0 && diff < 25) {
                        entries[hour].steps += diff;
                        entries[hour].duration += todayDuration - adjustedEntries[hour].duration;
                    }
                    
                    // Hours after the current one get -1, which buildEditView turns into locked
                    // fields.
                    for (int i = 0; i < 24; i++) {
                        if (i <= hour) {
                            stepValues.add(Integer.valueOf((int) entries[i].steps));
                        } else {
                            stepValues.add(Integer.valueOf(-1));
                        }
                    }
                }
            }
        } catch (PedometerException e) {
        }
        
        // Empty stepValues means the date was not today or the live load threw, so the stored day
        // record is used instead.
        if (stepValues.size() == 0) {
            StepRecordStore repo = new StepRecordStore(activity);
            entries = repo.getDaySteps(date, true);
            for (int i = 0; i < 24; i++) {
                stepValues.add(Integer.valueOf((int) entries[i].steps));
            }
        }
    }

    void showPopupMenu(View view) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popupLayout =
                (LinearLayout) inflater.inflate(R.layout.list_edit_popup, null);
        // Measuring with unspecified specs gives the layout's natural width, which sizes the popup
        // 20 pixels wider.
        popupLayout.measure(0, 0);
        PopupWindow popup = new PopupWindow(activity);
        popup.setFocusable(true);
        popup.setWidth(popupLayout.getMeasuredWidth() + 20);
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        TextView tvRevert = (TextView) popupLayout.findViewById(R.id.tvEditPopupRevert);
        tvRevert.setOnClickListener(new RevertClickListener(this, popup));
        TextView tvClear = (TextView) popupLayout.findViewById(R.id.tvEditPopupClear);
        tvClear.setOnClickListener(new ClearClickListener(this, popup));
        popup.setContentView(popupLayout);
        popup.showAsDropDown(view, 0, 0);
    }
            
    private View buildTitleView() {
        String title = formatTitleDate();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View titleView = inflater.inflate(R.layout.title_edit, null);
        TextView tv = (TextView) titleView.findViewById(R.id.tvEditDialogTitle);
        tv.setText(title);
        ImageButton ibMore = (ImageButton) titleView.findViewById(R.id.ibEditDialogMore);
        ibMore.setOnClickListener(new MoreClickListener(this));
        return titleView;
    }
    
    /**
     * Needs entries and stepValues from a prior loadDayData and the edit fields read back. For an
     * edited hour that already had steps, the new duration keeps its per-step time: 100 steps over
     * 50000 becomes 75000 for 150 steps. Hours with no steps use the day's average, then the
     * stored month average, then 600.
     */
    void saveDayData(long date) {
        long steps = 0;
        long duration = 0;
        for (int i = 0; i < 24; i++) {
            steps += entries[i].steps;
            duration += entries[i].duration;
        }
        long averageStepTime = 0;
        if (steps > 0) {
            // Integer division: 120000 over 200 steps gives 600, and any remainder is dropped.
            averageStepTime = duration / steps;
        }
        if (averageStepTime == 0) {
            StepRecordStore repo = new StepRecordStore(activity);
            int[] ymd = DateUtil.splitDate(date);
            averageStepTime = repo.getMonthlyAverage(ymd[0], ymd[1]);
        }
        if (averageStepTime == 0) {
            averageStepTime = 600000L / 1000L;
        }
        
        HourRecord[] replaceEntries = new HourRecord[24];
        boolean changed = false;
        // stepValues holds 24 values, one per hour, matching the entries and replaceEntries
        // arrays.
        for (int i = 0; i < stepValues.size(); i++) {
            replaceEntries[i] = new HourRecord();
            if (((Integer) stepValues.get(i)).longValue() != entries[i].steps) {
                changed = true;
                replaceEntries[i].steps = ((Integer) stepValues.get(i)).longValue();
                if (entries[i].steps > 0) {
                    long stepTime = entries[i].duration / entries[i].steps;
                    replaceEntries[i].duration = replaceEntries[i].steps * stepTime;
                } else {
                    replaceEntries[i].duration = replaceEntries[i].steps * averageStepTime;
                }
            } else {
                replaceEntries[i].steps = entries[i].steps;
                replaceEntries[i].duration = entries[i].duration;
            }
        }
        
        if (changed) {
            if (isToday) {
                DailyStepStore repo = new DailyStepStore(activity);
                // A failed write to the live store clears isToday, so the edit falls through to
                // the history store below.
                isToday = repo.replaceDayHours(date, replaceEntries);
            }
            boolean success = isToday;
            if (!isToday) {
                boolean hasValue = false;
                for (int i = 0; i < 24; i++) {
                    if (replaceEntries[i].steps > 0) {
                        hasValue = true;
                        break;
                    }
                }
                StepRecordStore repo = new StepRecordStore(activity);
                // A day edited down to all zeros has its records deleted instead of being written.
                if (hasValue) {
                    success = repo.replaceDay(date, replaceEntries);
                } else {
                    repo.deleteRecords(date);
                    success = true;
                }
            }
            if (success) {
                // Only a successful write refreshes the activity, and it tells the activity which
                // store now holds the day.
                activity.refreshDate(isToday, date);
            }
        }
    }

    void fillStepValues(ArrayList stepValues) {
        // Uses the scrollView field, so onClick must have built the editor first. Locked fields
        // are filled but stay locked.
        LinearLayout listLayout = (LinearLayout) scrollView.getChildAt(0);
        for (int i = 0; i < ROW_COUNT; i++) {
            LinearLayout row = (LinearLayout) listLayout.getChildAt(i);
            EditText firstField = (EditText) row.findViewById(R.id.etEditSteps1);
            EditText secondField = (EditText) row.findViewById(R.id.etEditSteps2);
            firstField.setText(formatSteps(((Integer) stepValues.get(2 * i)).intValue()));
            secondField.setText(formatSteps(((Integer) stepValues.get(2 * i + 1)).intValue()));
        }
    }

    /**
     * Must be called before OK on the picker for the live merge in loadDayData to see current
     * counts.
     */
    public void setTodayValues(long todayWalkCount, long todayDuration) {
        this.todayWalkCount = todayWalkCount;
        this.todayDuration = todayDuration;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The date number is fixed at click time from the tracked picker fields, and listeners
        // reuse it through selectedDate.
        selectedDate = DateUtil.toDateNumber(year, (month + 1), day);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Must run before buildEditView, because it fills stepValues and entries.
            loadDayData(selectedDate);
            View title = buildTitleView();
            builder.setCustomTitle(title);
            scrollView = buildEditView(stepValues);
            builder.setView(scrollView);
            String okText = activity.getResources().getString(android.R.string.ok);
            String cancelText = activity.getResources().getString(android.R.string.cancel);
            builder.setPositiveButton(okText, new OkClickListener(this));
            builder.setNegativeButton(cancelText, new NegativeClickListener(this));
            builder.show();
        }
    }
    
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
