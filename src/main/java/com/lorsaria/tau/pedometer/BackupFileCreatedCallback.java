/*
 * Handles the result of the Drive request that SaveBackupCallback starts after writing a backup.
 * On success it shows the type-2 status toast and launches a Drive intent sender filtered to
 * text/plain under request code 1578, which SettingActivity.onActivityResult hands to
 * restoreFromDriveIntent.
 */
package com.lorsaria.tau.pedometer;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.w;
import com.google.android.gms.common.api.x;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.m;

class BackupFileCreatedCallback implements x {
	final SaveBackupCallback saveCallback;
	BackupFileCreatedCallback(SaveBackupCallback callback) {
		this.saveCallback = callback;
	}

	@Override
	public void a(w result) {
		onBackupFileCreated((m) result);
	}

	public void onBackupFileCreated(m result) {
		try{
			// A false status and any thrown exception both end in the same type-1 error toast.
			if (result.b().e()) {
				saveCallback.ownerSettingActivity.showStatusToast(2);

				IntentSender intentSender = b.h.a()
						.a(new String[] {"text/plain"}) 
						.a(saveCallback.ownerSettingActivity.apiClient); 

				saveCallback.ownerSettingActivity.startIntentSenderForResult(
						intentSender, 1578, null, 0, 0, 0);
			} else {
				saveCallback.ownerSettingActivity.showErrorToast(1);   
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception", e);
			saveCallback.ownerSettingActivity.showErrorToast(1);
		}
	}

}
