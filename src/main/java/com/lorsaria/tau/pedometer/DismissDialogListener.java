/*
 * Dismisses the clicked dialog; SettingActivity attaches it to the yes button of the high-priority
 * warning.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final SettingActivity ownerSettingActivity;
	DismissDialogListener(SettingActivity settingActivity) {
		this.ownerSettingActivity = settingActivity;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
