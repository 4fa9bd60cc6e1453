/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The client. It connects with no sign-in and no network.
 */
public class m {
	/** The app's context, where the Drive stand-in keeps its folder and starts its screens. */
	public final Context context;
	private final o callbacks;
	private boolean connecting;
	private boolean connected;

	m(Context context, o callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** Connects. As with a real client, the callbacks hear of it later on the main looper. */
	public void b() {
		connecting = true;
		// Always succeeds; the library can report a failure to the connection-failed listener
		// instead.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connecting) {
					connecting = false;
					connected = true;
					callbacks.a(null);
				}
			}
		});
	}

	/** Disconnects. */
	public void c() {
		connecting = false;
		connected = false;
	}

	/** Whether it is connected. */
	public boolean d() {
		return connected;
	}

	/** Whether it is connecting. */
	public boolean e() {
		return connecting;
	}
}
