/*
 * Stand-in for Google Drive (Google Play services), written for this project: not the real
 * library. Only the members the app calls, under the obfuscated names it calls them by. "Drive"
 * is the folder drive/ of the app's own files.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.m;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Drive: the API, its file scope, and in h the calls.
 */
public class b {
	/** The API. */
	public static final String f = "drive";
	/** The file scope. */
	public static final String b = "drive.file";
	/** The Drive calls. */
	public static final b h = new b();

	/** The folder that stands for Drive. */
	static File folder(m client) {
		return new File(client.context.getFilesDir(), "drive");
	}

	/** Writes new contents into the folder under the metadata's title. */
	static void save(m client, q metadata, Contents contents) throws IOException {
		File folder = folder(client);
		folder.mkdirs();
		// A file of the same title is overwritten, whereas the library creates a second file
		// beside it.
		OutputStream out = new FileOutputStream(new File(folder, metadata.title));
		try {
			contents.d().writeTo(out);
		} finally {
			out.close();
		}
	}

	/** A screen: a plain intent that the host starts and whose result it delivers. */
	static IntentSender screen(m client, String action) {
		return PendingIntent.getActivity(client.context, 0, new Intent(action), 0).getIntentSender();
	}

	/** New, empty contents. */
	public h a(m client) {
		return new h(new Contents(null));
	}

	/** The builder of the open-file screen (the picker). */
	public OpenFileBuilder a() {
		return new OpenFileBuilder();
	}

	/** The builder of the create-file screen. */
	public CreateFileBuilder b() {
		return new CreateFileBuilder();
	}

	/** The root folder. */
	public Folder b(m client) {
		return new Folder();
	}

	/** The file with that id. */
	public DriveFile a(m client, DriveId id) {
		return new DriveFile(new File(folder(client), id.title));
	}

	public static class OpenFileBuilder {
		/** The MIME types to offer; the folder holds only text. */
		public OpenFileBuilder a(String[] mimeTypes) {
			return this;
		}

		/** The picker. Its result carries the picked file's DriveId as "response_drive_id". */
		public IntentSender a(m client) {
			return screen(client, "com.google.android.gms.drive.OPEN_FILE");
		}
	}

	public static class CreateFileBuilder {
		private q metadata;
		private Contents contents;

		public CreateFileBuilder a(q metadata) {
			this.metadata = metadata;
			return this;
		}

		public CreateFileBuilder a(Contents contents) {
			this.contents = contents;
			return this;
		}

		/** The create-file screen. The stand-in writes the file as it builds the screen. */
		public IntentSender a(m client) throws IOException {
			save(client, metadata, contents);
			return screen(client, "com.google.android.gms.drive.CREATE_FILE");
		}
	}

	public static class Folder {
		/** Creates a file in the folder. */
		public com.google.android.gms.drive.m a(m client, q metadata, Contents contents) throws IOException {
			save(client, metadata, contents);
			// The result holds no handle to the created file, unlike the library's.
			return new com.google.android.gms.drive.m();
		}
	}

	public static class DriveFile {
		private final File file;

		DriveFile(File file) {
			this.file = file;
		}

		/** Opens the file's contents; the stand-in reads them whatever the mode. */
		public h a(m client, int mode, Object progressListener) {
			return new h(new Contents(file));
		}
	}
}
