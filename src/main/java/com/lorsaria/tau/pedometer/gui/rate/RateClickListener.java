/*
 * Handles the rate button of the rating prompt: it records that the user rated, tries to open this
 * package's store page, then closes the dialog.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateClickListener implements
		DialogInterface.OnClickListener {
	final Context context;
	RateClickListener(Context context) {
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is set first, so the prompt stays off even when the link cannot be opened.
		RateHelper.markRated(context);
		try {
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(marketIntent);
		} catch (Exception e) {
			// no app can open the store link
		}
		dialog.dismiss();
	}
}
