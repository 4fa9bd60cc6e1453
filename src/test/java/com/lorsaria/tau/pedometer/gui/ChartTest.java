/*
 * Drives the chart on today's day page with real touch events after a fresh MainActivity start.
 * ChartIndexer and ChartSelector are singletons that keep per-page state under chart 0 and the
 * page's dayKey, and they outlive activities, so each test releases its singleton first. The mode
 * test then rebuilds the pagers to show that a new fragment picks up the stored mode.
 */
package com.lorsaria.tau.pedometer.gui;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.graph.chart.PedometerChart;
import com.lorsaria.tau.pedometer.gui.chart.ChartIndexer;
import com.lorsaria.tau.pedometer.gui.chart.ChartSelector;
import com.tailai.wmjibuqiwg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chart of the main screen's pages: the figures switch its mode, a tap selects a slot.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static MainActivity start() {
        // setup() creates, starts and resumes the activity, and the idle runs the fragment work
        // the pager posts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The day pager's current page, today's. */
    private static StepsFragment currentPage(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerDay);
        // Takes the current item's fragment through the adapter; the cast holds only while today's
        // page is a StepsFragment.
        return (StepsFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static void tap(View view, float x) {
        // A down and an up at the same point with no time between make a tap. Setting y to 1 keeps
        // it just inside the top edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void tappedFigureSwitchesTheChartModeAndThePageKeepsIt() {
        ChartIndexer.getInstance().release();
        MainActivity activity = start();
        StepsFragment page = currentPage(activity);
        View upper = page.getView().findViewById(R.id.linearUpper);
        View bottom = page.getView().findViewById(R.id.linearBottom);
        View steps = page.getView().findViewById(R.id.linearSteps);

        // kcal and distance share the upper row, time and speed the bottom one
        View[] figures = {upper, upper, bottom, bottom, steps, upper};
        int[] modes = {PedometerChart.TYPE_CALORIES, PedometerChart.TYPE_DISTANCE,
                PedometerChart.TYPE_MINUTES, PedometerChart.TYPE_SPEED,
                PedometerChart.TYPE_STEPS, PedometerChart.TYPE_DISTANCE};
        for (int i = 0; i < figures.length; i++) {
            // Even taps land at x = 1 and odd taps one pixel from the right edge, so the last tap
            // on the upper row (i = 5) lands on the right and leaves distance.
            tap(figures[i], i % 2 == 0 ? 1 : figures[i].getWidth() - 1);
            assertEquals(modes[i], page.stepGraph.viewMode);
            // The mode is stored in the singleton under chart 0 and the page's dayKey, which lets
            // a rebuilt page restore it.
            assertEquals(modes[i], ChartIndexer.getInstance().getIndex(0, page.dayKey));
        }

        // refreshPagers builds new fragments, as assertNotSame checks, so distance can only come
        // back from ChartIndexer.
        activity.refreshPagers();
        shadowOf(Looper.getMainLooper()).idle();
        StepsFragment rebuilt = currentPage(activity);
        assertNotSame(page, rebuilt);
        assertEquals(PedometerChart.TYPE_DISTANCE, rebuilt.stepGraph.viewMode);
    }

    @Test
    public void tapSelectsASlotAndASecondTapClearsIt() {
        // Clears any selection left over from earlier tests, because the singleton outlives
        // activities.
        ChartSelector.getInstance().release();
        StepsFragment page = currentPage(start());
        GraphView graph = page.stepGraph;

        // a tap left of the first point selects it: it is never past today's last point
        tap(graph, 1);
        // Selected slot 0 is stored under chart 0 and the page's dayKey; a second tap on the same
        // slot clears it to -1.
        assertEquals(0, ChartSelector.getInstance().getSelected(0, page.dayKey));
        tap(graph, 1);
        assertEquals(-1, ChartSelector.getInstance().getSelected(0, page.dayKey));

        // the hit test's third answer: a slot past the last index gives -1 and selects nothing
        assertEquals(-1, graph.offsetPosition(graph.getWidth() - 1, 1, 0));
        tap(graph, 1);
        assertEquals(0, ChartSelector.getInstance().getSelected(0, page.dayKey));
    }
}
