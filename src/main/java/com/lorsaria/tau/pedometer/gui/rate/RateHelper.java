/*
 * Decides when to ask for a rating and keeps its state in default shared preferences: a finished
 * flag, the last counted date and a day counter. maybePromptRate counts each new date with at
 * least 1000 steps. After seven counted dates it resets the counter and shows a three-button
 * dialog. markRated sets the flag that ends all later prompts.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tailai.wmjibuqiwg.R;

public class RateHelper {

	public static final void maybePromptRate(Context context, long date, long myTodaySteps) {
		// only ask once the user has walked enough today
		if(myTodaySteps < 1000){ 
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs.getBoolean("finish_rate", false)){
			return ;
		}
		// Repeated calls on the same date are ignored. Trace: the count goes from 0 to 7 over
		// seven dates, and on the eighth it is already 7, so both keys reset and the dialog opens.
		// After that reset a further call on the same date counts again as day 1.
		if ( prefs.getLong("last_date_rate", 0l) != date ) {
			SharedPreferences.Editor editor = prefs.edit();
			// count the days and show the dialog after seven of them
			long disp_count_rate = prefs.getLong("disp_count_rate", 0l);
			if (disp_count_rate < 7) {
				editor.putLong("last_date_rate", date);
				editor.putLong("disp_count_rate", ++disp_count_rate);
				editor.commit();
			} else{
				editor.putLong("last_date_rate", 0l);
				editor.putLong("disp_count_rate", 0l);
				editor.commit();

				RateHelper.showRateDialog(context);
			}
		}

	}

	/**
	 * Show the rating dialog.
	 */
	private static final void showRateDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.recommend_rate_title);
		builder.setMessage(R.string.recommend_rate_msg);

		builder.setPositiveButton(R.string.rate_it,new RateClickListener(context));
		builder.setNeutralButton(R.string.remind_later,new LaterClickListener());
		builder.setNegativeButton(R.string.no_thanks, new DeclineClickListener(context));
		builder.show();
	}

	/**
	 * Mark as rated so we don't prompt the user again.
	 */
	static void markRated(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("finish_rate", true);
		editor.commit();
	}

}
