/*
 * Forwards each change of the check box to SleepDialogPreference.setChildrenEnabled, with the
 * preference's detailLayout and the new checked state, so one call handles both on and off.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.widget.CompoundButton;

/**
 * The sleep check box of the sleep dialog: the details are enabled only while sleep is on.
 */
class SleepOnOffListener implements CompoundButton.OnCheckedChangeListener{
	final SleepDialogPreference preference;

	SleepOnOffListener(SleepDialogPreference dialogPreference){
		preference = dialogPreference;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		preference.setChildrenEnabled(preference.detailLayout, isChecked);
	}

}
