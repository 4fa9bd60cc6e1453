/*
 * Stand-in for Google Play services, written for this project: not the real library. Only the
 * members the app calls, under the obfuscated names it calls them by.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The error dialogs.
 */
public class e {

	/** A dialog that tells the connection error. */
	public static Dialog a(int errorCode, Activity activity, int requestCode) {
		// requestCode is ignored; the dialog only states the code.
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
