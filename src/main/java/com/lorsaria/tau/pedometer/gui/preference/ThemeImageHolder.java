/*
 * Holds the single ImageView of one theme grid item.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.widget.ImageView;

/**
 * View holder of ThemeImageAdapter, kept in the item view's tag.
 */
class ThemeImageHolder {
	ImageView imageView;
}
