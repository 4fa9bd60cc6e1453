/*
 * Process-wide map, created on the first getInstance, from a category:key string to the selected
 * slot of that page. clear drops one page's entry and release drops all of them; after either,
 * getSelected gives -1.
 */
package com.lorsaria.tau.pedometer.gui.chart;

import java.util.HashMap;

/**
 * Keeps the selected chart slot of each page by category and page key.
 */
public class ChartSelector {
    private static ChartSelector instance;
    private HashMap<String, Integer> selections = new HashMap<String, Integer>();

    public static ChartSelector getInstance() {
        if (instance == null) {
            instance = new ChartSelector();
        }
        return instance;
    }

    public void select(int category, long key, int index) {
        // A later select for the same page replaces the earlier index.
        selections.put(category + ":" + key, index);
    }

    public void clear(int category, long key) {
        selections.remove(category + ":" + key);
    }

    /**
     * Returns -1 when nothing is selected on that page.
     */
    public int getSelected(int category, long key) {
        Integer index = selections.get(category + ":" + key);
        return index == null ? -1 : index;
    }

    public void release() {
        selections.clear();
    }
}
