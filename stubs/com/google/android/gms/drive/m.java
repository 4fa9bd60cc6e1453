/*
 * Stand-in for Google Drive (Google Play services), written for this project: not the real
 * library. Only the members the app calls, under the obfuscated names it calls them by. "Drive"
 * is the folder drive/ of the app's own files.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.w;

/**
 * The result of creating a file.
 */
public class m extends w {
}
