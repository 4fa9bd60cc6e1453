/*
 * Holds no state and writes nothing: a click, whatever its button index, only dismisses the
 * dialog.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.content.DialogInterface;

/**
 * Neutral button of the rating dialog. RateHelper already cleared the count when it showed the
 * dialog, so it comes back after the next seven walking days.
 */
final class LaterClickListener implements
		DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
