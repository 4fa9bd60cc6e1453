/*
 * Preference screen for the pedometer that also drives Drive backup and restore. Choosing a
 * google_backup item calls runDriveAction, which builds the Drive client lazily. If the client is
 * connected the action starts at once; otherwise it is kept in pendingAction for the connection
 * callback. Drive callbacks call back into writeBackupData and the toast helpers. Launched
 * activities report back through onActivityResult by request code: 1576 for connection resolution,
 * 1577 for file creation and 1578 for the restore pick. onPause pushes preferences into
 * PedometerSettings and reschedules alarms.
 */
package com.lorsaria.tau.pedometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.m;
import com.google.android.gms.common.api.n;
import com.google.android.gms.common.api.o;
import com.google.android.gms.common.api.p;
import com.google.android.gms.drive.DriveId;
import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.service.AlarmReceiver;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, o, p {

	/**
	 * Drive client built by connectApiClient; null until the first Drive action, and the methods
	 * that use it assume it has been built.
	 */
	m apiClient;
	/**
	 * Queued action, 1 create or 2 save, waiting for a connection; 0 means none. a(Bundle) and
	 * a(int) clear it, but the connection-failure callback does not.
	 */
	private int pendingAction = 0;
	/**
	 * Set in onCreate to the app name plus "_Backup.txt"; it is the whole name for created files
	 * and the prefix for saved ones.
	 */
	String backupFileName;


	// Backup file layout:
	//	<line>		: <value>
	//		1			: Version
	//		2			: Settings
	//		3...		: SQL StepRecord CSV
	//		...			: SQL DailyStep CSV
	/* package */
	final OutputStream writeBackupData(OutputStream outfile, Context context) {
		OutputStream result = outfile;

		// Applies preferences to PedometerSettings first, as onPause does, so exportSettings works
		// from current values.
		PedometerSettings.getInstance(context).applyPreferences(this);
		String settingStr = PedometerSettings.getInstance(context).exportSettings(context);

		try {
			long today = DateUtil.toDateNumberFromCalendar(Calendar.getInstance());
			// RestoreBackupCallback rejects any file whose first line is not exactly "1";
			// settingStr gets no added newline, so it must end its own line for the reader's
			// second readLine.
			result.write("1\n".getBytes());
			result.write(settingStr.getBytes()); 
			StepRecordStore stepRecordStore = new StepRecordStore(context);
			// A false from either export returns null, which both callers treat as a failed
			// backup.
			if(!stepRecordStore.exportCsv(result)) {
				return null;
			}
			DailyStepStore dailyStepStore = new DailyStepStore(context);
			// The day export gets today's date number, and the restore side reads back one day
			// line for the current date.
			if(!dailyStepStore.exportDay(result, today)) {
				return null;
			}
		} catch (IOException ex) {
			Log.e(this.getClass().getName(), "IOException", ex);
			result = null;
		}

		return result;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apiClient = null;
		backupFileName = this.getResources().getString(R.string.app_name);
		backupFileName += "_Backup";
		backupFileName += ".txt";


		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);
		// Sets the enabled state once from the saved value, because the change listener is
		// registered only in onResume.
		updateDependentPreferences();
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Edited settings reach PedometerSettings and the alarm schedule whenever the screen is
		// left; unregistering pairs with the registration in onResume.
		PedometerSettings.getInstance(this).applyPreferences(this);
		AlarmReceiver.scheduleAlarms(this);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); 
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this); 
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {        
		// apiClient is null until a Drive action has been chosen, so there may be nothing to
		// release.
		if (apiClient != null) {
			apiClient.c();
		}

		super.onStop();
	}



	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		if ("high_priority".equals(key)) {
			// A missing value counts as true, so only an explicit switch-off shows the warning.
			boolean priority = sharedPreferences.getBoolean("high_priority", true);

			final String msg;
			if (!priority) {
				msg = this.getResources().getString(R.string.high_priority_dialog_msg);
				// Not cancelable, so the user must answer: yes only closes the dialog, and no goes
				// to HighPriorityCancelListener.
				new AlertDialog.Builder(this)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DismissDialogListener(this))
				.setNegativeButton(android.R.string.no, new HighPriorityCancelListener(this))
				.show();
			}
		} else if ("hardware_saving".equals(key)) {
			updateDependentPreferences();
		} else if ("google_backup".equals(key)) {
			// The list value is a string: "1" creates a file through the creation intent, "2"
			// saves a timestamped copy directly, and runDriveAction ignores any other number.
			runDriveAction(Integer.parseInt(sharedPreferences.getString(key, "0")));
			// The list shows the reset "0" too, so the same action can be chosen again.
			((android.preference.ListPreference) findPreference(key)).setValue("0");
		}
	}


	private void updateDependentPreferences() {
		boolean hard_saving = getPreferenceScreen().getSharedPreferences().getBoolean("hardware_saving", false);
		Preference pre_sleep = findPreference("sleep");
		Preference pre_sens  = findPreference("sensitivity");

		// hardware_saving defaults to false, so both settings stay editable until it is switched
		// on.
		pre_sleep.setEnabled(!hard_saving);
		pre_sens.setEnabled(!hard_saving);
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 1576:
			if (resultCode == RESULT_OK) {
				// After a resolved connection problem, reconnect unless already connecting or
				// connected; the queued action then runs from a(Bundle).
				if (!apiClient.e() && ! apiClient.d()) {
					apiClient.b();
				}
			} 
			
			break;
		case 1577:
			// 1577 comes from CreateBackupFileCallback; a cancelled dialog shows nothing.
			if (resultCode == RESULT_OK) {
				showStatusToast(0);
			}
			break;
		case 1578:
			// 1578 comes from the picker launched by BackupFileCreatedCallback; data carries the
			// chosen file's id.
			if (resultCode == RESULT_OK) {
				restoreFromDriveIntent(data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}


	// Builds the Drive client on first use and connects it if it is neither connecting nor connected
	private m connectApiClient() {
		if (apiClient == null) {
			apiClient = new n(this)
					.a(com.google.android.gms.drive.b.f)
					.a(com.google.android.gms.drive.b.b)
					.a((o) this)
					.a((p) this)
					.b();
			// Connecting is asynchronous, so callers check d() right after and otherwise queue the
			// action in pendingAction.
			apiClient.b();
		} else if (!apiClient.e() && !apiClient.d()) {
			apiClient.b();
		}
		return apiClient;
	}


	/*
	 * 保存処理
	 * 
	 */
	private void createBackupFile() {
		// Requests new Drive contents; CreateBackupFileCallback fills them and launches the
		// creation intent.
		com.google.android.gms.drive.b.h.a(apiClient).a(new CreateBackupFileCallback(this));
		
	}

	private void saveBackupFile() {
		// The same request as createBackupFile, but SaveBackupCallback creates a timestamped file
		// directly and then opens the restore picker.
		com.google.android.gms.drive.b.h.a(apiClient).a(new SaveBackupCallback(this));
	}




	/*
	 * 復元処理
	 * 
	 */
	private void restoreFromDriveIntent(Intent intent) {
		
		try {
			// Any exception while reading the id or opening the file ends in the type-1 restore
			// error toast.
			DriveId driveId = intent.getParcelableExtra("response_drive_id");

			com.google.android.gms.drive.b.h.a(apiClient, driveId)
							.a(apiClient, 268435456, null)
							.a(new RestoreBackupCallback(this));

		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception", e);
			showErrorToast(1);
		}
	}


	private void showErrorDialog(int errorCode) {
		// Request code 1576 lets a successful fix from this dialog reconnect in onActivityResult.
		com.google.android.gms.common.e.a(errorCode, this, 1576).show();
	}


	/* package */ 
	final void showErrorToast(int type) {
		String msgErr = "";
		// Type 0 is a backup failure; every other value shows the restore-failure text.
		if (type == 0) {
			msgErr = getResources().getString(R.string.backup_fail);
		} else {
			msgErr = getResources().getString(R.string.restore_fail);
		}
		Toast toast = Toast.makeText(this, msgErr, 
				Toast.LENGTH_SHORT);
		toast.show();
	}


	/* package */ 
	final void showStatusToast(int type) {
		String msgStatus = "";
		// 0 is backup success, 1 is restore success and 2 is the message shown before the restore
		// picker; any other type shows an empty toast.
		if (type == 0) {
			msgStatus = getResources().getString(R.string.backup_success);
		} else if (type == 1) {
			msgStatus = getResources().getString(R.string.restore_success);
		} else if (type == 2) {
			msgStatus = getResources().getString(R.string.restore_before);
		}
		Toast toast = Toast.makeText(this, msgStatus,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void a(Bundle connectionHint) {
		// Runs the action that runDriveAction queued while the client was still connecting.
		if (pendingAction == 1) {
			createBackupFile();
		} else if (pendingAction == 2) {
			saveBackupFile();
		}
		pendingAction = 0;
	}

	@Override
	public void a(int cause) {
		// Drops the queued action with an error toast: action 1 gets type 0 and action 2 gets type
		// 1.
		if (pendingAction == 1) {
			showErrorToast(0);
		} else if (pendingAction == 2) {
			showErrorToast(1);
		}
		pendingAction = 0;
	}

	@Override
	public void a(ConnectionResult result) {
		// Called whenever the API client fails to connect.
		if (!result.a()) {
			// show the localized error dialog.
			showErrorDialog(result.c());
			return;
		}
		// The failure has a resolution. Resolve it.
		try {
			result.a(this, 1576);
		} catch (IntentSender.SendIntentException ex) {
			// If the resolution cannot be started, try connecting again directly.
			apiClient.b();
		}
	}


	/**
	 * Action 1 creates a file through the creation intent, and action 2 saves a timestamped file
	 * directly. Any other value returns before the preference reset. A new queued action replaces
	 * an earlier one.
	 */
	public void runDriveAction(int actionType) {
		if (actionType == 1) {
			apiClient = connectApiClient();
			if (apiClient.d()) {
				createBackupFile();
			} else {
				pendingAction = actionType;
			}
		} else if (actionType == 2) {
			apiClient = connectApiClient();
			if (apiClient.d()) {
				saveBackupFile();
			} else {
				pendingAction = actionType;
			}
		} else {
			return;
		}
		// reset Preference
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Writing "0" fires onSharedPreferenceChanged again, where runDriveAction(0) returns at
		// once, so the reset does not loop.
		editor.putString("google_backup", "0");
		editor.commit();
	}



}
