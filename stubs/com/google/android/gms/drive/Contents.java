/*
 * Stand-in for Google Drive (Google Play services), written for this project: not the real
 * library. Only the members the app calls, under the obfuscated names it calls them by. "Drive"
 * is the folder drive/ of the app's own files.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file's contents: an opened file's to read, or new ones to write.
 */
public class Contents {
	private final File file;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** file is the opened file, or null for new contents. */
	Contents(File file) {
		this.file = file;
	}

	/** The opened file's contents. */
	public InputStream c() throws IOException {
		return new FileInputStream(file);
	}

	/** Where new contents are written. */
	public ByteArrayOutputStream d() {
		// Bytes stay in memory here; the library's contents sit behind a file descriptor.
		return out;
	}
}
