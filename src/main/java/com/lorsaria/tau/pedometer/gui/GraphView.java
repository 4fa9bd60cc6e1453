/*
 * Builds a day, week or month chart in setData and from then on only draws. On every draw and hit
 * test, measurePlot derives the plot box and slot width from the view's size. slotX lets the chart
 * place slot boundaries, and valueY scales values against the chart's axis maximum. The selection
 * lives in selected; it is set by select or by a touch through offsetPosition and drawn on top in
 * the text colour. setData must run before refresh, applyFormat, update or offsetPosition, since
 * they use chart without a null check.
 */
package com.lorsaria.tau.pedometer.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.graph.chart.DayChart;
import com.lorsaria.tau.pedometer.graph.chart.MonthChart;
import com.lorsaria.tau.pedometer.graph.chart.PedometerChart;
import com.lorsaria.tau.pedometer.graph.chart.WeekChart;
import com.lorsaria.tau.pedometer.model.HourRecord;
import com.lorsaria.tau.pedometer.util.GuiUtil;

/**
 * Draws the chart of one page: the day as a line of its cumulative hours, a week or month as one
 * bar per day. Values, labels and the axis come from the PedometerChart it holds.
 */
public class GraphView extends View {
    PedometerChart chart;
    /**
     * Kept for formatValue of the selected value when it is drawn.
     */
    int viewMode;
    private boolean line;
    private int selected = -1;
    private int dataColor, textColor;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // plot area and slot width, set by measurePlot from the view's size
    private float left, top, bottom, slotWidth;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Category 0 is a day, 1 a week and 2 a month. Any selection is dropped.
     */
    public void setData(Context context, int category, HourRecord[] samples, int themeIndex,
            long date, int viewMode, int baselineIndex) {
        if (category == 0) {
            chart = new DayChart();
        } else if (category == 1) {
            chart = new WeekChart();
        } else {
            chart = new MonthChart();
        }
        line = category == 0;
        chart.load(context, samples, date, viewMode, baselineIndex);
        this.viewMode = viewMode;
        selected = -1;
        setTheme(themeIndex);
    }

    public void refresh(Context context, int viewMode) {
        this.viewMode = viewMode;
        // Unlike applyFormat this does not invalidate, so the new values show on the next draw.
        chart.refresh(context, viewMode);
    }

    public void applyFormat(Context context, boolean plainValues, int viewMode) {
        this.viewMode = viewMode;
        chart.applyFormat(context, plainValues, viewMode);
        invalidate();
    }

    public void update(Context context, long steps, long duration, int index, int viewMode) {
        // Passes the live totals for slot index to the chart without redrawing.
        chart.update(context, steps, duration, index, viewMode);
    }

    public void setTheme(int themeIndex) {
        dataColor = getResources().getColor(GuiUtil.getTabColor(themeIndex));
        // the plain theme (12) has blue text like the figures above the chart, the others white
        textColor = getResources().getColor(themeIndex == 12 ? R.color.blue : R.color.white);
    }

    public void select(int index) {
        // No redraw here. The index must stay below the length of the chart's values, since onDraw
        // reads values[selected].
        selected = index;
    }

    /**
     * Hit test of a touch at x. The nearest slot (the first one for a touch left of it) is
     * selected and returned; when it is already selected the selection is cleared and -2
     * returned; a slot past lastIndex returns -1 and changes nothing.
     */
    public int offsetPosition(float x, float y, int lastIndex) {
        measurePlot();
        // If valueX(0) is 60 and slots are 20 wide, a touch at 95 gives round(1.75) = 2, and a
        // touch at 30 gives a negative result, which is held at 0.
        int index = Math.max(0, Math.round((x - valueX(0)) / slotWidth));
        if (index > lastIndex) {
            return -1;
        }
        if (index == selected) {
            selected = -1;
            return -2;
        }
        selected = index;
        return index;
    }

    private void measurePlot() {
        // A view 240 px high gives 20 px text, top 30 and bottom 210, and left is the last y
        // label's width plus 10.
        paint.setTextSize(getHeight() / 12f);
        float text = paint.getTextSize();
        String[] yLabels = chart.getYLabels();
        // The last y label is the one drawn at the top of the axis.
        left = paint.measureText(yLabels[yLabels.length - 1]) + text / 2;
        top = text * 1.5f;
        bottom = getHeight() - text * 1.5f;
        // The right margin is one text size. For example, width 480, left 60 and text 20 leave 400
        // px, which is 20 px per slot for 20 slots.
        slotWidth = (getWidth() - text - left) / chart.getSlotCount();
    }

    // x of the boundary after slot p - 1, placed by the chart
    private float slotX(long p) {
        return chart.offsetPosition(left + p * slotWidth, slotWidth);
    }

    // the day's point i is at boundary i (point 0 is the start of the day), bar i ends at i + 1
    private float valueX(int i) {
        return slotX(line ? i : i + 1);
    }

    private float valueY(long value) {
        // With bottom 210, top 30 and an axis max of 1000, value 500 maps to 210 - 180 × 0.5 =
        // 120; values above the max land above top.
        return bottom - (bottom - top) * value / chart.getAxisMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chart == null) {
            return;
        }
        measurePlot();
        float text = paint.getTextSize();
        float right = getWidth() - text;

        // y labels against the axis max, each with a faint grid line
        String[] yLabels = chart.getYLabels();
        // setColor comes first because it also resets the alpha, which the loop then sets per
        // label and per grid line.
        paint.setColor(textColor);
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int k = 0; k < yLabels.length; k++) {
            // Label k sits at (k + 1) / n of the plot height. With four labels that is a quarter,
            // a half, three quarters and the top, so none falls on the baseline.
            float y = bottom - (bottom - top) * (k + 1) / yLabels.length;
            paint.setAlpha(255);
            canvas.drawText(yLabels[k], left - text / 4, y + text / 3, paint);
            paint.setAlpha(80);
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setAlpha(255);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // x labels every label stride slots
        String[] xLabels = chart.getXLabels();
        long stride = chart.getLabelStride();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < xLabels.length; k++) {
            // Label k marks boundary (k + 1) × stride, the end of its stride.
            canvas.drawText(xLabels[k], slotX((k + 1) * stride), getHeight() - text / 3, paint);
        }

        long[] values = chart.getValues();
        // Each bar spans x ± slotWidth / 3, two thirds of the slot.
        float half = slotWidth / 3;
        paint.setColor(dataColor);
        paint.setStrokeWidth(text / 5);
        Path path = new Path();
        for (int i = 0; i < values.length; i++) {
            float x = valueX(i);
            float y = valueY(values[i]);
            if (!line) {
                canvas.drawRect(x - half, y, x + half, bottom, paint);
            } else if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // For bars the path is empty and draws nothing. The style goes back to FILL so that the
        // next bars, the circle and the text are filled.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);

        // the selected point or bar in the text colour, with its value above it
        if (selected >= 0) {
            float x = valueX(selected);
            float y = valueY(values[selected]);
            paint.setColor(textColor);
            if (line) {
                canvas.drawCircle(x, y, text / 3, paint);
            } else {
                canvas.drawRect(x - half, y, x + half, bottom, paint);
            }
            // The baseline is kept at least one text size from the top, so the value of a point
            // near the top stays in view.
            canvas.drawText(chart.formatValue(values[selected], viewMode), x,
                    Math.max(y - text / 2, text), paint);
        }
    }
}
