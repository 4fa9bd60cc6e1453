/*
 * Click handler that asks MainActivity to show its date picker, then dismisses the activity's
 * popupWindow once that call returns.
 */
package com.lorsaria.tau.pedometer;

import android.view.View;

class MainDialogFirstListener implements View.OnClickListener {
	final MainActivity ownerMainActivity;

	MainDialogFirstListener(MainActivity mainActivity) {
		this.ownerMainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		ownerMainActivity.showDatePicker();

		ownerMainActivity.popupWindow.dismiss();
	}
}
