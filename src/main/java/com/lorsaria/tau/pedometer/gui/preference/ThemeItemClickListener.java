/*
 * Maps a picked grid position to selectedTheme, position 0 to 1 and 4 to 5. It then closes the
 * preference's own dialog, first through the preference's onClick and then through dismiss.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * A picture of the theme grid was picked. The theme setting is the position plus 1, so 1 is the
 * automatic theme, and the dialog closes as a positive choice so that onDialogClosed stores it.
 */
class ThemeItemClickListener implements AdapterView.OnItemClickListener{
	final ThemeSelectorDialogPreference preference;

	ThemeItemClickListener(ThemeSelectorDialogPreference dialogPreference){
		preference = dialogPreference;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before onClick, so the positive close stores the position just picked rather than an
		// earlier one.
		preference.selectedTheme = position + 1;
		Dialog dialog = preference.getDialog();
		preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		dialog.dismiss();
	}

}
