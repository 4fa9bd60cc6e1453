/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * Told when the client fails to connect.
 */
public interface p {
	void a(ConnectionResult result);
}
