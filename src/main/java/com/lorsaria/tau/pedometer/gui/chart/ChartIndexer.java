/*
 * Process-wide map, created on the first getInstance, from a category:key string to the page's
 * chart mode; category 1 with key 42 gives "1:42". release empties it, and a page with no entry
 * falls back to TYPE_STEPS.
 */
package com.lorsaria.tau.pedometer.gui.chart;

import com.lorsaria.tau.pedometer.graph.chart.PedometerChart;

import java.util.HashMap;

/**
 * Keeps the chart mode (PedometerChart.TYPE_*) of each page by category and page key.
 */
public class ChartIndexer {
    private static ChartIndexer instance;
    private HashMap<String, Integer> modes = new HashMap<String, Integer>();

    public static ChartIndexer getInstance() {
        if (instance == null) {
            instance = new ChartIndexer();
        }
        return instance;
    }

    /**
     * Returns TYPE_STEPS for a page whose mode was never set.
     */
    public int getIndex(int category, long key) {
        Integer mode = modes.get(category + ":" + key);
        return mode == null ? PedometerChart.TYPE_STEPS : mode;
    }

    public void setIndex(int category, long key, int mode) {
        modes.put(category + ":" + key, mode);
    }

    public void release() {
        modes.clear();
    }
}
