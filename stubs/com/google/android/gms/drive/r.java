/*
 * Stand-in for Google Drive (Google Play services), written for this project: not the real
 * library. Only the members the app calls, under the obfuscated names it calls them by. "Drive"
 * is the folder drive/ of the app's own files.
 */
package com.google.android.gms.drive;

/**
 * Builds a file's metadata.
 */
public class r {
	private String title;

	/** The MIME type; the folder keeps only a file's title and contents. */
	public r a(String mimeType) {
		return this;
	}

	public r b(String title) {
		this.title = title;
		return this;
	}

	public q a() {
		return new q(title);
	}
}
