/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Why the client failed to connect. The stand-in's client always connects, so nothing makes one.
 */
public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	/** Whether the failure has a resolution: the stand-in knows none. */
	public boolean a() {
		return false;
	}

	/** The error code. */
	public int c() {
		return errorCode;
	}

	/** Starts the resolution; there is none to start. */
	public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
