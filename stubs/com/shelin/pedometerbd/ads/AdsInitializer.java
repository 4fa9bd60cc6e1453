/*
 * Stand-in for the ads initializer, written for this project: not the real code. The ads are a
 * stand-in too, so there is nothing to set up.
 */
package com.shelin.pedometerbd.ads;

import android.app.Activity;

public class AdsInitializer {

	public static void init(Activity activity) {
	}
}
