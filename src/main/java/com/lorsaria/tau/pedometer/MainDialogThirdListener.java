/*
 * Click handler that calls MainActivity.openSettings, then dismisses the activity's popupWindow;
 * the popup closes only after that call returns.
 */
package com.lorsaria.tau.pedometer;

import android.view.View;

/* package */ class MainDialogThirdListener implements View.OnClickListener {
	final MainActivity ownerMainActivity;

	MainDialogThirdListener(MainActivity mainActivity) {
		this.ownerMainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		ownerMainActivity.openSettings();

		ownerMainActivity.popupWindow.dismiss();
	}
}
