/*
 * Shows one day's steps, calories, active time, distance and speed above a step graph, sizing
 * every view from the screen scale and turning touches into navigation and chart changes. onAttach
 * keeps the MainActivity, and onCreateView finds the value views before bindViews and
 * initStartButton size and wire them, so the lookups must come first. Step counts enter through
 * onStepUpdate, which adds the offsets and goes through setStepsAndTime to refreshDisplays. That
 * call recomputes the derived values from the shared stepData record. Touches switch the day, set
 * the chart type per category and day in ChartIndexer, or set the selected bar in ChartSelector,
 * and the start/stop button asks the activity to toggle the service.
 */
package com.lorsaria.tau.pedometer.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.graph.chart.PedometerChart;
import com.lorsaria.tau.pedometer.gui.chart.ChartIndexer;
import com.lorsaria.tau.pedometer.gui.chart.ChartSelector;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.text.DecimalFormat;

public class StepsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener{
    /**
     * Set in onAttach; almost every method reads settings, resources or screen metrics through it,
     * so none of them can run before the fragment is attached.
     */
    protected MainActivity activity;
    private LinearLayout upperLayout, bottomLayout;
    private RelativeLayout dateBar;
    private ImageView prevDateButton, nextDateButton;
    /**
     * Together with category, this is the key under which ChartIndexer keeps the chart type and
     * ChartSelector keeps the selected bar, so each category and day remember their own choice.
     */
    protected long dayKey;
    protected int category;

    protected TextView dateTitle;
    protected GraphView stepGraph;
    protected TextView stepsValue, kcalValue, durationValue, distanceValue, speedValue;
    private View rootView, startStopButton;
    /**
     * Step count at which the big steps number switches to a smaller font; bindViews sets it to
     * 100000 or 1000000, and after the switch it becomes Integer.MAX_VALUE.
     */
    private int valueThreshold;
    /**
     * selectedIndex is the graph slot fed by live updates; onStepUpdate compares it with the
     * selected slot to decide on a redraw.
     */
    protected int graphWidth, graphHeight, selectedIndex;
    private TextView distanceTitle, speedTitle;

    /**
     * Only when true does onStepUpdate push counts into the graph; otherwise only the text values
     * change.
     */
    protected boolean live;
    protected HourRecord[] stepHistory;
    protected long startTime;

    /**
     * Holds the totals currently on screen (steps and duration in milliseconds); every update
     * method reads its values from here.
     */
    private HourRecord stepData = new HourRecord();
    protected long lastStepCount = 0;
    /**
     * Added to each incoming count and time before display, so the text can show more than the
     * values reported to onStepUpdate.
     */
    protected long offsetSteps = 0;
    protected long offsetTime = 0;

    /**
     * When positive, calorie and speed figures treat the first baselineSteps and baselineTime
     * apart from the rest of the day.
     */
    protected long baselineSteps = 0;
    protected long baselineTime = 0;

    private void applyColorTheme() {

        // Theme index 7 selects the blue resources and every other index selects the white and
        // default ones.
        boolean dark = (PedometerSettings.getInstance(activity).getTheme() != 7);
        int color;
        if(dark)
            color= activity.getResources().getColor(R.color.white);
        else
            color= activity.getResources().getColor(R.color.blue);
        dateTitle.setTextColor(color);

        if(dark) {
            prevDateButton.setImageResource(R.drawable.ic_arrow_left);
            nextDateButton.setImageResource(R.drawable.ic_arrow_right);
        }
        else{
            prevDateButton.setImageResource(R.drawable.ic_arrow_left_blue);
            nextDateButton.setImageResource(R.drawable.ic_arrow_right_blue);
        }
        // The four bordered cells around the metrics get matching border drawables so their frames
        // follow the text colour.
        LinearLayout upperLeft = (LinearLayout) rootView.findViewById(R.id.linear_upper_left);
        LinearLayout upperRight = (LinearLayout) rootView.findViewById(R.id.linear_upper_right);
        LinearLayout bottomLeft = (LinearLayout) rootView.findViewById(R.id.linear_bottom_left);
        LinearLayout bottomRight = (LinearLayout) rootView.findViewById(R.id.linear_bottom_right);
        if(dark) {
            upperLeft.setBackgroundResource(R.drawable.linear_upper_left_border);
            upperRight.setBackgroundResource(R.drawable.linear_upper_right_border);
            bottomLeft.setBackgroundResource(R.drawable.linear_bottom_left_border);
            bottomRight.setBackgroundResource(R.drawable.linear_bottom_right_border);
        }else{
            upperLeft.setBackgroundResource(R.drawable.linear_blue_upper_left_border);
            upperRight.setBackgroundResource(R.drawable.linear_blue_upper_right_border);
            bottomLeft.setBackgroundResource(R.drawable.linear_blue_bottom_left_border);
            bottomRight.setBackgroundResource(R.drawable.linear_blue_bottom_right_border);
        }

        stepsValue.setTextColor(color);
        kcalValue.setTextColor(color);
        durationValue.setTextColor(color);
        distanceValue.setTextColor(color);
        speedValue.setTextColor(color);

        ((TextView)rootView.findViewById(R.id.tvStepsTitle)).setTextColor(color);
        ((TextView)rootView.findViewById(R.id.tvKcalTitle)).setTextColor(color);
        distanceTitle.setTextColor(color);
        speedTitle.setTextColor(color);

        ImageView stepsIcon = (ImageView) rootView.findViewById(R.id.ivStepsIcon);
        ImageView kcalIcon = (ImageView) rootView.findViewById(R.id.ivKcalIcon);
        ImageView durationIcon = (ImageView) rootView.findViewById(R.id.ivDurationIcon);
        ImageView distanceIcon = (ImageView) rootView.findViewById(R.id.ivDistanceIcon);
        ImageView speedIcon = (ImageView) rootView.findViewById(R.id.ivSpeedIcon);

        if(dark) {
            stepsIcon.setImageResource(R.drawable.ic_footstamp);
            kcalIcon.setImageResource(R.drawable.ic_kcal);
            durationIcon.setImageResource(R.drawable.ic_time);
            distanceIcon.setImageResource(R.drawable.ic_distance);
            speedIcon.setImageResource(R.drawable.ic_km_h);
        }
        else {
            stepsIcon.setImageResource(R.drawable.ic_footstamp_blue);
            kcalIcon.setImageResource(R.drawable.ic_kcal_blue);
            durationIcon.setImageResource(R.drawable.ic_time_blue);
            distanceIcon.setImageResource(R.drawable.ic_distance_blue);
            speedIcon.setImageResource(R.drawable.ic_km_h_blue);
        }
    }

    /**
     * With a baseline, the baseline steps are costed with zero duration and the rest with the
     * remaining time. For example, with 5000 steps, 3,600,000 ms, baseline 2000 steps and 600,000
     * ms, the sum is calcCalories(2000, 0) + calcCalories(3000, 3,000,000).
     */
    private void updateKcal() {
        String mFormattedValue;
        float kcals;
        if(baselineSteps <= 0)
            kcals = CalorieCalculator.calcCalories(activity, stepData.steps, stepData.duration);
        else
            kcals = CalorieCalculator.calcCalories(activity, baselineSteps, 0)
                + CalorieCalculator.calcCalories(activity, stepData.steps - baselineSteps, stepData.duration - baselineTime);
        mFormattedValue = PedometerSettings.oneDecimalFormat.format(kcals);
        kcalValue.setText(mFormattedValue);
    }

    private void updateDuration() {
        // Duration is kept in milliseconds. For example, 3,725,000 ms becomes 3725 s, that is hour
        // 1, minute 2 and second 5. Hours are not wrapped, so a long session can show more than
        // 24.
        long time = stepData.duration / 1000L;
        long second = time % 60L;
        long minute = time / 60L % 60L;
        long hour = time / 3600L;

        DecimalFormat format = PedometerSettings.twoDigitFormat;

        String s = format.format(hour) + ":" + format.format(minute) + ":" + format.format(second);

        durationValue.setText(s);
    }

    /**
     * Returns the raw distance so updateSpeed can reuse it without a second calcDistance call.
     */
    private long updateDistance() {
        long d = CalorieCalculator.calcDistance(activity, stepData.steps);
        String mFormattedValue = "";

        if (PedometerSettings.getInstance(activity).isMeter()) {
            mFormattedValue = PedometerSettings.integerFormat.format(d);
        } else {
            // Outside meter mode the value is divided by 100 and shown with two decimals, so 153
            // is shown as 1.53.
            mFormattedValue = PedometerSettings.twoDecimalFormat.format(d / 100.0f);
        }
        distanceValue.setText(mFormattedValue);
        return d;
    }

    /**
     * With a baseline, the distance is recomputed from the steps after the baseline only, and the
     * time also excludes baselineTime, so the speed covers just the later part. Without a
     * baseline, baselineTime is normally 0 and the full duration is used.
     */
    private void updateSpeed(long d) {
        if(baselineSteps > 0)
            d = CalorieCalculator.calcDistance(activity, stepData.steps - baselineSteps);
        float ds = CalorieCalculator.calcAverageSpeed(activity, d, stepData.duration - baselineTime);
        speedValue.setText(PedometerSettings.oneDecimalFormat.format(ds));
    }

    /**
     * Relies on onCreateView having found stepsValue, the other value views and stepGraph first,
     * because their sizes are set here.
     */
    private void bindViews(View rootView) {
        this.rootView = rootView;
        float ratio = GuiUtil.getScreenScale(activity);
        int[] screenSize = GuiUtil.getScreenSize(activity);

        // All sizes are design pixel values multiplied by the screen scale and applied as raw
        // pixels. For example, at a ratio of 1.5 the date text becomes round(82.5) = 83 px.
        int textSize = Math.round(55 * ratio);
        dateTitle = (TextView) rootView.findViewById(R.id.tvDateTop);
        dateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        prevDateButton = (ImageView) rootView.findViewById(R.id.ivPrevDate);
        nextDateButton = (ImageView) rootView.findViewById(R.id.ivNextDate);
        prevDateButton.getLayoutParams().height = Math.round(46 * ratio);
        prevDateButton.getLayoutParams().width = Math.round(35 * ratio);
        nextDateButton.getLayoutParams().height = Math.round(46 * ratio);
        nextDateButton.getLayoutParams().width = Math.round(35 * ratio);

        View lines = rootView.findViewById(R.id.lineView);
        lines.getLayoutParams().width = Math.round(screenSize[0] * 0.95f);

        dateBar = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutDate);
        // The date bar handles its own touches: onTouch splits its width into thirds to move back
        // or forward.
        dateBar.setOnTouchListener(this);

        //Steps values
        LinearLayout linearLayoutTvSteps = (LinearLayout)rootView.findViewById(R.id.linearLayoutTvSteps);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The steps row takes 85% of the screen width; the same width is used below to judge
        // whether seven-digit counts fit.
        params.width = Math.round(screenSize[0] * 0.85f);
        params.setMargins(0, 0, 0, Math.round(10 * ratio));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayoutTvSteps.setLayoutParams(params);

        //Layered steps values
        LinearLayout linearSteps = (LinearLayout)rootView.findViewById(R.id.linearSteps);
        upperLayout = (LinearLayout) rootView.findViewById(R.id.linearUpper);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.linearBottom);
        linearSteps.setOnTouchListener(this);
        upperLayout.setOnTouchListener(this);
        bottomLayout.setOnTouchListener(this);

        linearSteps.setMinimumHeight(Math.round(175*ratio));
        upperLayout.setMinimumHeight(Math.round(77*ratio));
        bottomLayout.setMinimumHeight(Math.round(77*ratio));

        // Checks how many big digits fit in 80% of the row. For example, at a 1080 px screen and a
        // ratio of 1.5, the width is 918 and the text is 218 px, and 734.4 / 218 ≈ 3.37 keeps the
        // 100000 threshold. At a ratio of 1.0, 734.4 / 145 ≈ 5.06 raises it to 1000000.
        textSize = Math.round(145 * ratio);
        // step count at which the steps value switches to a smaller font
        valueThreshold = 100000;
        if (params.width * 0.8f / textSize >= 3.75f) {
            valueThreshold = 1000000;
        }
        stepsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The smaller metrics use about a third of the steps font, for example 218 / 3.2 = 68.125,
        // which rounds to 68 px.
        textSize = Math.round(textSize / 3.2f);
        kcalValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        durationValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        distanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        speedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        //drop font padding around the values
        stepsValue.setIncludeFontPadding(false);
        kcalValue.setIncludeFontPadding(false);
        durationValue.setIncludeFontPadding(false);
        distanceValue.setIncludeFontPadding(false);
        speedValue.setIncludeFontPadding(false);

        textSize = Math.round(30 * ratio);
        TextView stepsTitle = (TextView) rootView.findViewById(R.id.tvStepsTitle);
        stepsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView kcalTitle = (TextView) rootView.findViewById(R.id.tvKcalTitle);
        distanceTitle = (TextView) rootView.findViewById(R.id.tvDistanceTitle);
        speedTitle = (TextView) rootView.findViewById(R.id.tvSpeedTitle);

        //drop font padding around the titles
        kcalTitle.setIncludeFontPadding(false);
        distanceTitle.setIncludeFontPadding(false);
        speedTitle.setIncludeFontPadding(false);

        kcalTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        distanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        speedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // At creation only the non-metric titles are set; in meter mode the titles keep the
        // layout's text until applySettings runs.
        if(!PedometerSettings.getInstance(activity).isMeter())
        {
            distanceTitle.setText(activity.getString(R.string.mile));
            speedTitle.setText(activity.getString(R.string.mph));
        }

        ImageView stepsIcon = (ImageView) rootView.findViewById(R.id.ivStepsIcon);
        ImageView kcalIcon = (ImageView) rootView.findViewById(R.id.ivKcalIcon);
        ImageView durationIcon = (ImageView) rootView.findViewById(R.id.ivDurationIcon);
        ImageView distanceIcon = (ImageView) rootView.findViewById(R.id.ivDistanceIcon);
        ImageView speedIcon = (ImageView) rootView.findViewById(R.id.ivSpeedIcon);

        stepsIcon.getLayoutParams().height = Math.round(86 * ratio);
        stepsIcon.getLayoutParams().width = Math.round(62 * ratio);
        kcalIcon.getLayoutParams().height = Math.round(52 * ratio);
        kcalIcon.getLayoutParams().width = Math.round(38 * ratio);
        durationIcon.getLayoutParams().height = Math.round(52 * ratio);
        durationIcon.getLayoutParams().width = Math.round(38 * ratio);
        distanceIcon.getLayoutParams().height = Math.round(49 * ratio);
        distanceIcon.getLayoutParams().width = Math.round(68 * ratio);
        speedIcon.getLayoutParams().height = Math.round(49 * ratio);
        speedIcon.getLayoutParams().width = Math.round(68 * ratio);

        // Stored in fields so other code can size graph content to the same 95% width and scaled
        // height.
        graphWidth = Math.round(screenSize[0] * 0.95f);
        graphHeight = Math.round(420 * ratio);

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17);
        params.width = graphWidth;
        params.height = graphHeight;
        params.gravity = Gravity.CENTER;
        params.setMargins(0, Math.round(10 * ratio), 0, Math.round(20 * ratio));
        stepGraph.setLayoutParams(params);

        stepGraph.setOnTouchListener(this);

        // Only the theme-7 look is applied here; any other theme keeps the colours and drawables
        // of the inflated layout until onDataChanged reports a theme change.
        if (PedometerSettings.getInstance(activity).getTheme() == 7) {
            applyColorTheme();
        }
    }

    private void initStartButton(View rootView){
        startStopButton = rootView.findViewById(R.id.btnStartStop);

        int[] screenSize = GuiUtil.getScreenSize(activity);
        float ratio = GuiUtil.getScreenScale(activity);
        // The icon and the label share 60% of the button height. For example, a 90 px button at
        // ratio 1.0 gives 54 px for both.
        int buttonHeight = Math.round(90 * ratio);
        int imageSize = Math.round(buttonHeight * 0.6f);

        startStopButton.getLayoutParams().width = Math.round(screenSize[0]*0.85f);
        startStopButton.getLayoutParams().height = buttonHeight;
        TextView tv = (TextView) startStopButton.findViewById(R.id.btnStartStopText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageSize);
        ImageView iv = (ImageView) startStopButton.findViewById(R.id.btnStartStopImage);
        iv.getLayoutParams().height = imageSize;
        iv.getLayoutParams().width = imageSize;

        startStopButton.setOnClickListener(this);
    }

    /**
     * Distance must be computed before speed because updateSpeed takes the distance that
     * updateDistance returns.
     */
    public void refreshDisplays() {
        updateKcal();
        updateDuration();
        updateSpeed(updateDistance());
    }

    public void toggleRecording() {
        activity.toggleService();
    }

    public long getStartTime() {
    	return startTime;
    }

    public long getSteps() {
        return stepData.steps;
    }

    public long getDuration() {
        return stepData.duration;
    }

    /**
     * getLocationOnScreen fills x and then y, so index 1 is the button's top edge in screen
     * coordinates; this is only meaningful once the view has been laid out.
     */
    public long getButtonScreenY(){
        int[] location = new int[2] ;
        startStopButton.getLocationOnScreen(location);
        return location[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        stepsValue = (TextView) rootView.findViewById(R.id.tvStepsValue);
        kcalValue = (TextView) rootView.findViewById(R.id.tvKcalValue);
        durationValue = (TextView) rootView.findViewById(R.id.tvDurationValue);
        distanceValue = (TextView) rootView.findViewById(R.id.tvDistanceValue);
        speedValue = (TextView) rootView.findViewById(R.id.tvSpeedValue);
        stepGraph = (GraphView) rootView.findViewById(R.id.graphStep);
        startStopButton = rootView.findViewById(R.id.btnStartStop);

        bindViews(rootView);
        initStartButton(rootView);

        return rootView;
    }

    /**
     * Re-applies the unit labels and the graph format for the current chart type of this category
     * and day, then recomputes all derived values in the new units.
     */
    public void applySettings() {
        boolean meter = PedometerSettings.getInstance(activity).isMeter();
        if(meter)
        {
            distanceTitle.setText(activity.getString(R.string.meter));
            speedTitle.setText(activity.getString(R.string.speed));
        }
        else
        {
            distanceTitle.setText(activity.getString(R.string.mile));
            speedTitle.setText(activity.getString(R.string.mph));
        }

        int viewMode = ChartIndexer.getInstance().getIndex(category, dayKey);
        meter = PedometerSettings.getInstance(activity).isMeter();
        stepGraph.applyFormat(activity, meter, viewMode);

        refreshDisplays();
    }

    /**
     * Does nothing when the stored type already matches, so repeated taps on the same metric do
     * not rebuild the graph. Otherwise it stores the type first, so later reads of ChartIndexer
     * see the new type, then refreshes and redraws.
     */
    public void setViewMode(int viewMode) {
        if (ChartIndexer.getInstance().getIndex(category, dayKey) != viewMode) {
            ChartIndexer.getInstance().setIndex(category, dayKey, viewMode);
            stepGraph.refresh(activity, viewMode);
            stepGraph.invalidate();
        }
    }

    protected void setStepsAndTime(long steps, long time){
        stepData.steps = steps;
        stepData.duration = time;

        // The font shrink happens at most once per view: after it, the threshold becomes
        // Integer.MAX_VALUE and the size does not return to normal if the count later drops.
        if (steps >= valueThreshold) {
            valueThreshold = Integer.MAX_VALUE;
            float ratio = GuiUtil.getScreenScale(activity);
            int textSize = Math.round(120 * ratio);
            stepsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        String mFormattedValue = PedometerSettings.integerFormat.format(steps);
        stepsValue.setText(mFormattedValue);
        refreshDisplays();
    }

    /**
     * A theme change restyles the text and icons; the graph theme is always reapplied and the
     * graph is redrawn.
     */
    public void onDataChanged(long steps, long time, boolean themeChanged){
        if(themeChanged)
            applyColorTheme();
        stepGraph.setTheme(activity.getThemeIndex());
        stepGraph.invalidate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity)activity;
    }

    public void setButtonState(boolean startState){
        TextView tv = (TextView) startStopButton.findViewById(R.id.btnStartStopText);
        ImageView iv = (ImageView) startStopButton.findViewById(R.id.btnStartStopImage);
        if(startState) {
            tv.setText(R.string.btn_stop);
            iv.setImageResource(R.drawable.ic_stop);
        }
        else {
            tv.setText(R.string.btn_start);
            iv.setImageResource(R.drawable.ic_walking);
        }
    }

    protected void setArrowsEnabled(boolean back, boolean forward) {
        if (back) {
            prevDateButton.setEnabled(false);
            prevDateButton.setVisibility(View.INVISIBLE);
        }

        if (forward) {
            nextDateButton.setEnabled(false);
            nextDateButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * offsetPosition maps the touch to a slot. Any value of 0 or more selects that slot and
     * returns true, -2 clears the selection for this category and day, and any other negative
     * value leaves the selection as it is.
     */
    public boolean onGraphTouch(MotionEvent event) {
        int slot = stepGraph.offsetPosition(event.getX(), event.getY(), selectedIndex);
        if (slot >= 0) {
            ChartSelector.getInstance().select(category, dayKey, slot);
            stepGraph.invalidate();
            return true;
        } else if (slot == -2) {
            ChartSelector.getInstance().clear(category, dayKey);
            stepGraph.invalidate();
        }
        return false;
    }

    /**
     * The text shows the values with the offsets added, while the graph receives the raw steps and
     * time reported by the caller.
     */
    public void onStepUpdate(long steps, long time){
        setStepsAndTime(offsetSteps + steps,
                offsetTime + time);
        if(live) {
            int viewMode = ChartIndexer.getInstance().getIndex(category, dayKey);
            stepGraph.update(activity, steps, time, selectedIndex, viewMode);

            int chartIndex = ChartSelector.getInstance().getSelected(category, dayKey);
            // For example, with lastStepCount at 200, a count of 301 triggers a redraw and stores
            // 301, while 300 does not trigger one unless the live bar is selected.
            if ((chartIndex >= 0 && chartIndex == selectedIndex) ||
                    steps > lastStepCount + 100) {
                //redraw when the live bar is selected or every 100 steps
                lastStepCount = steps;
                stepGraph.invalidate();
            }
            else if (steps == 0) lastStepCount = 0;
        }
    }

    @Override
    public void onClick(View v) {
        toggleRecording();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming ACTION_DOWN keeps the gesture coming to this view, so the matching ACTION_UP
        // arrives and the action runs on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            switch(v.getId()){
                case R.id.relativeLayoutDate:
                    // The bar is split into thirds. For example, at a width of 900, x ≤ 300 goes
                    // to the previous day, x ≥ 600 goes to the next, and a tap in the middle does
                    // nothing.
                    int checkpoint = dateBar.getWidth() / 3;
                    if (event.getX() <= checkpoint)
                        activity.goPrevious(category);
                    else if (event.getX() >= dateBar.getWidth() - checkpoint)
                        activity.goNext(category);
                    break;
                case R.id.graphStep:
                    onGraphTouch(event);
                    break;
                case R.id.linearUpper:
                    // The left half of the upper row selects the calorie chart and the right half
                    // selects distance.
                    if(event.getX() <= upperLayout.getWidth()/2)
                        setViewMode(PedometerChart.TYPE_CALORIES);
                    else
                        setViewMode(PedometerChart.TYPE_DISTANCE);
                    break;
                case R.id.linearBottom:
                    // The left half of the bottom row selects minutes and the right half selects
                    // speed.
                    if(event.getX() <= bottomLayout.getWidth()/2)
                        setViewMode(PedometerChart.TYPE_MINUTES);
                    else
                        setViewMode(PedometerChart.TYPE_SPEED);
                    break;
                case R.id.linearSteps:
                    setViewMode(PedometerChart.TYPE_STEPS);
            }

            // Reports the release as a click so accessibility services see it; returning false
            // afterwards leaves the event unconsumed.
            v.performClick();
        }
        return false;
    }
}
