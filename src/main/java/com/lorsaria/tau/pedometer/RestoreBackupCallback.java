/*
 * Restores a backup from the Drive contents opened by SettingActivity.restoreFromDriveIntent,
 * reading the layout that writeBackupData produces. The first line must be exactly "1", the second
 * is the settings line, and the rest goes to StepRecordStore.importCsv. The current settings are
 * exported first so they can be put back if the record import fails. Every failure shows the
 * type-1 restore error toast, and success shows the type-1 status toast.
 */
package com.lorsaria.tau.pedometer;

import android.util.Log;

import com.google.android.gms.common.api.w;
import com.google.android.gms.common.api.x;
import com.google.android.gms.drive.h;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

class RestoreBackupCallback implements x {
	final SettingActivity ownerSettingActivity;
	RestoreBackupCallback(SettingActivity settingActivity) {
		this.ownerSettingActivity = settingActivity;
	}

	@Override
	public void a(w result) {
		restoreBackupContents((h) result);
	}

	// Restore backup contents from file
	public void restoreBackupContents(h result) {
		try {
			if (!result.b().e()) {
				ownerSettingActivity.showErrorToast(1);
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(result.a().c()));

			// check header
			if (!"1".equals(br.readLine())) {
				ownerSettingActivity.showErrorToast(1);
				return;
			}

			// Settings Import
			String tmpSettings = br.readLine();
			// Captured before importSettings overwrites the current values, so the rollback below
			// has something to restore.
			String presentSettings = 
					PedometerSettings.getInstance(ownerSettingActivity).exportSettings(ownerSettingActivity); 

			if (!PedometerSettings.getInstance(ownerSettingActivity)
					.importSettings(1, tmpSettings, ownerSettingActivity)) {
				ownerSettingActivity.showErrorToast(1);
				return;
			}

			// Date number of the current day, passed to importCsv to select today's DailyStep
			// line.
			long today = DateUtil.toDateNumberFromCalendar(Calendar.getInstance());
			// steprecord Import; returns today's DailyStep line
			StepRecordStore stepRecordStore = new StepRecordStore(ownerSettingActivity);
			String today_daily_step = 
					stepRecordStore.importCsv(br, today);

			// Null means the record import failed; the settings snapshot is imported back, but the
			// result of that rollback import is not checked.
			if (today_daily_step == null) {
				// put the previous settings back
				PedometerSettings.getInstance(ownerSettingActivity)
				.importSettings(1, presentSettings, ownerSettingActivity);
				ownerSettingActivity.showErrorToast(1);
				return;
			}

			// Restore Today Daily Step
			DailyStepStore dailyStepStore = new DailyStepStore(ownerSettingActivity);
			// A failure here is only logged, and the success toast below is still shown.
			if (!dailyStepStore.importDayLine(today_daily_step)) {
				Log.e(this.getClass().getName(), "Error TODAY DB");
			}
			ownerSettingActivity.showStatusToast(1);
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception", e);
			ownerSettingActivity.showErrorToast(1);
		}

	}

}
