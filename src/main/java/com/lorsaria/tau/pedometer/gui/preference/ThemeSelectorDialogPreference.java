/*
 * Dialog preference that shows the theme thumbnails in a grid and, when the dialog closes with a
 * positive result and a theme index is set, stores that index as a string under the preference's
 * key.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.tailai.wmjibuqiwg.R;

public class ThemeSelectorDialogPreference extends DialogPreference {
	/**
	 * Index into the thumbnail list; -1 means nothing chosen, which the close handler ignores.
	 */
	int selectedTheme = -1;

	public ThemeSelectorDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && selectedTheme >= 0) {
			String value = String.valueOf(selectedTheme);
			// A change listener can veto the value; notifyChanged lets the preference list redraw
			// this entry.
			if (callChangeListener(value)) {
				persistString(value);
				notifyChanged();
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View themeLayout = inflater.inflate(R.layout.theme_selector_dialog,
				null);
		GridView gridView = (GridView) themeLayout
				.findViewById(R.id.imageGridView);
		gridView.setAdapter(new ThemeImageAdapter(getContext()));
		gridView.setOnItemClickListener(new ThemeItemClickListener(this));
		builder.setMessage("");
		builder.setView(themeLayout);
		// A null label leaves the dialog without a positive button.
		builder.setPositiveButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}
