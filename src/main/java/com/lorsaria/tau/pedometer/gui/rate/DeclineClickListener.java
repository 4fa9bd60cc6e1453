/*
 * Keeps a Context only to pass it to RateHelper.markRated. A click, whatever its button index,
 * records that and then dismisses the dialog.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Negative button of the rating dialog. Marked as rated, so the prompt never comes back.
 */
final class DeclineClickListener implements
		DialogInterface.OnClickListener {
	final Context context;
	DeclineClickListener(Context context) {
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		RateHelper.markRated(context);
		dialog.dismiss();
	}
}
