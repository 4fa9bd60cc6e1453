/*
 * Stand-in for Google Drive (Google Play services), written for this project: not the real
 * library. Only the members the app calls, under the obfuscated names it calls them by. "Drive"
 * is the folder drive/ of the app's own files.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.w;

/**
 * The result of asking for contents.
 */
public class h extends w {
	private final Contents contents;

	h(Contents contents) {
		this.contents = contents;
	}

	public Contents a() {
		return contents;
	}
}
