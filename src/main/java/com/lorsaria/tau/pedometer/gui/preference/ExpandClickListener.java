/*
 * Toggles the sleep dialog's detail section on each click, hiding it when visible and showing it
 * otherwise, and sets the preference's expand icon to match; it works directly on the preference's
 * package-private view fields.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.view.View;

import com.tailai.wmjibuqiwg.R;

class ExpandClickListener implements View.OnClickListener{
	final SleepDialogPreference preference;

	ExpandClickListener(SleepDialogPreference dialogPreference){
		preference = dialogPreference;
	}
	@Override
	public void onClick(View v) {
		if(preference.detailLayout.getVisibility() == View.VISIBLE){
			// 詳細が表示されている→閉じる
			preference.detailLayout.setVisibility(View.GONE);
			preference.expandIcon.setBackgroundResource(R.drawable.ic_action_navigation_next_item);
		}else{
			preference.detailLayout.setVisibility(View.VISIBLE);
			preference.expandIcon.setBackgroundResource(R.drawable.ic_action_navigation_expand);
		}
	}

}
