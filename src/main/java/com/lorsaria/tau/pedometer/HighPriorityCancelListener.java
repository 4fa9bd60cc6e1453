/*
 * Keeps the SettingActivity that owns the high_priority dialog. On a click, whatever the button
 * index, it finds that CheckBoxPreference through the activity, checks it again and then dismisses
 * the dialog, so the setting stays on.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

/**
 * Negative button of the high_priority dialog. It switches the preference back on, so the check
 * box shows it again, and closes the dialog.
 */
class HighPriorityCancelListener implements DialogInterface.OnClickListener {
	final SettingActivity ownerSettingActivity;
	HighPriorityCancelListener(SettingActivity settingActivity) {
		this.ownerSettingActivity = settingActivity;
	}

	public void onClick(DialogInterface dialog, int id) {
		// setChecked persists true, so the change listener sees it on and asks nothing.
		((CheckBoxPreference) ownerSettingActivity.findPreference("high_priority")).setChecked(true);
		dialog.dismiss();
	}
}
