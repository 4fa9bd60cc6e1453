/*
 * Dialog preference that edits three sleep settings: an on/off switch, a correction switch and a
 * maximum interval picked from a spinner. onPrepareDialogBuilder inflates the layout, fills the
 * spinner, loads the stored values into the widgets and collapses the detail section, which
 * ExpandClickListener later toggles through the shared detailLayout and expandIcon fields.
 * onDialogClosed writes the widget states back to the default shared preferences only when the
 * dialog is confirmed.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.tailai.wmjibuqiwg.R;

public class SleepDialogPreference extends DialogPreference {
	// 試算可能な分析スパン
	private int minInterval = 10;
	private int maxInterval = 30;

	private Context context;
	private CheckBox sleepCheckBox;
	private CheckBox correctionCheckBox;
	private Spinner maxTimeSpinner;
	/**
	 * Package-private so ExpandClickListener can toggle them; both are null until the dialog is
	 * built.
	 */
	LinearLayout detailLayout;
	ImageView expandIcon;

	public SleepDialogPreference(Context context) {
		this(context, null);
	}

	public SleepDialogPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);

	}

	public SleepDialogPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	/**
	 * Walks the view tree depth first, so nested layouts and their children all get the same
	 * enabled state; the group passed in keeps its own state.
	 */
	final void setChildrenEnabled(ViewGroup vg, boolean isEnabled) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View childView = vg.getChildAt(i);
			if (childView instanceof ViewGroup) {
				setChildrenEnabled((ViewGroup) childView, isEnabled);
			}
			childView.setEnabled(isEnabled);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			boolean sleep = sleepCheckBox.isChecked();
			boolean correction = correctionCheckBox.isChecked();
			// The adapter holds Integer items, so the selected item unboxes to the interval in the
			// same units the spinner shows.
			int maxInterval = (Integer) maxTimeSpinner.getSelectedItem();
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("sleep", sleep);
			editor.putBoolean("sleep_correction", correction);
			editor.putInt("sleep_max_interval", maxInterval);
			// commit writes the three keys together and returns only after they are stored.
			editor.commit();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.sleep_dialog, null);
		builder.setView(dialogView);
		LinearLayout linear = (LinearLayout) dialogView
				.findViewById(R.id.llSleepDetailExpand);
		linear.setOnClickListener(new ExpandClickListener(this));
		expandIcon = (ImageView) dialogView.findViewById(R.id.ivSleepDetail);
		detailLayout = (LinearLayout) dialogView
				.findViewById(R.id.llSleepDetail);
		detailLayout.setVisibility(View.GONE);
		sleepCheckBox = (CheckBox) dialogView.findViewById(R.id.cbSleepOnOff);
		correctionCheckBox = (CheckBox) dialogView
				.findViewById(R.id.cbCorrectSleep);
		sleepCheckBox.setOnCheckedChangeListener(new SleepOnOffListener(this));

		maxTimeSpinner = (Spinner) dialogView.findViewById(R.id.spinSleepMaxTime);
		Integer[] spinnerItems;
		int itemSize = (maxInterval - minInterval) / 10;
		spinnerItems = new Integer[itemSize + 1];
		for (int i = 0; i <= itemSize; i++) {
			spinnerItems[i] = minInterval + (i * 10);
		}
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context,
				android.R.layout.simple_spinner_item, spinnerItems);
		maxTimeSpinner.setAdapter(adapter);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean sleep = preferences.getBoolean("sleep", false);
		boolean correction = preferences.getBoolean("sleep_correction", true);
		// This local shadows the field, so the index below comes from the stored value (default
		// 20) while itemSize still comes from the field bounds.
		int maxInterval = preferences.getInt("sleep_max_interval", 20);
		if (sleep) {
			sleepCheckBox.setChecked(true);
		} else {
			sleepCheckBox.setChecked(false);
			setChildrenEnabled(detailLayout, false);
			// 子も無効化
		}
		if (correction) {
			correctionCheckBox.setChecked(true);
		} else {
			correctionCheckBox.setChecked(false);
		}

		// Maps the stored interval to a spinner position and clamps it: 20 gives (20-10)/10 = 1,
		// the item 20; 50 gives 4, clamped to 2; 0 gives -1, clamped to 0.
		int spinnerIndex = (maxInterval - minInterval) / 10;
		if (spinnerIndex < 0) {
			spinnerIndex = 0;
		}
		if (spinnerIndex > itemSize) {
			spinnerIndex = itemSize;
		}
		maxTimeSpinner.setSelection(spinnerIndex);
		super.onPrepareDialogBuilder(builder);
	}
}
