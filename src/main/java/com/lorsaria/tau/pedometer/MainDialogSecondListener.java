/*
 * Click handler that calls MainActivity's share action, then dismisses the activity's popupWindow
 * once that call returns.
 */
package com.lorsaria.tau.pedometer;

import android.view.View;

class MainDialogSecondListener implements View.OnClickListener {
	final MainActivity ownerMainActivity;

	MainDialogSecondListener(MainActivity mainActivity) {
		this.ownerMainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		ownerMainActivity.share();

		ownerMainActivity.popupWindow.dismiss();
	}
}
