/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common.api;

/**
 * Receives a call's result.
 */
public interface x {
	void a(w result);
}
