/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Builds the client.
 */
public class n {
	private final Context context;
	private o callbacks;

	public n(Context context) {
		this.context = context;
	}

	/** Adds an API or a scope. The stand-in has only Drive, with no sign-in, and needs neither. */
	public n a(String apiOrScope) {
		return this;
	}

	public n a(o callbacks) {
		// A second call replaces this one; the library keeps every callbacks object added.
		this.callbacks = callbacks;
		return this;
	}

	/** The stand-in's client never fails to connect, so the listener is not kept. */
	public n a(p listener) {
		return this;
	}

	public m b() {
		return new m(context, callbacks);
	}
}
