/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common.api;

/**
 * A call's result. The stand-in's calls are done when they return, so a result is also its own
 * pending result and its own status. A failure throws instead of returning a failed status.
 */
public abstract class w {

	/** The status. */
	public w b() {
		return this;
	}

	/** Whether the call succeeded. */
	public boolean e() {
		// Always true; in the library a status may report failure.
		return true;
	}

	/** Hands the result to the callback. */
	public void a(x callback) {
		callback.a(this);
	}
}
