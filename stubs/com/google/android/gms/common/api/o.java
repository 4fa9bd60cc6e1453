/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

/**
 * The client's connection callbacks.
 */
public interface o {
	/** The client is connected. */
	void a(Bundle connectionHint);

	/** The connection was suspended. */
	void a(int cause);
}
