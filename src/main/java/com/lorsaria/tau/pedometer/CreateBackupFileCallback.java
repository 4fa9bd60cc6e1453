/*
 * Receives the new Drive contents requested by SettingActivity.createBackupFile and writes the
 * backup into their output stream. It then launches an intent sender built from a plain-text
 * changeset named backupFileName, under request code 1577. Every failure path shows the type-0
 * backup error toast and returns.
 */
package com.lorsaria.tau.pedometer;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.w;
import com.google.android.gms.common.api.x;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.q;
import com.google.android.gms.drive.r;

import java.io.OutputStream;

/* package */ class CreateBackupFileCallback implements x {
	final SettingActivity ownerSettingActivity;

	CreateBackupFileCallback(SettingActivity activity) {
		this.ownerSettingActivity = activity;
	}

	@Override
	public void a(w result) {
		writeBackupToNewFile((h) result);
	}

	public void writeBackupToNewFile(h result) {
		try {
			if (!result.b().e()) {
				ownerSettingActivity.showErrorToast(0);
				return;
			}
			// 1. バックアップファイルの作成
			OutputStream outFile = result.a().d();

			// writeBackupData returns null when either store export fails or writing throws, so
			// the creation intent is not launched for a failed write.
			if (ownerSettingActivity.writeBackupData(outFile, ownerSettingActivity) == null) {
				ownerSettingActivity.showErrorToast(0);
				return;
			}

			// 2. メタデータ設定
			q changeSet =
					new r()
			.a("text/plain")
			.b(ownerSettingActivity.backupFileName).a();

			// 3.ファイル作成
			IntentSender intentSender = b.h.b()
					.a(changeSet)
					.a(result.a())
					.a(ownerSettingActivity.apiClient);


			// Request code 1577 makes onActivityResult show the backup-success toast, and only
			// when the result is RESULT_OK.
			ownerSettingActivity.startIntentSenderForResult(
					intentSender, 1577, null, 0, 0, 0);


		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception", e);
			ownerSettingActivity.showErrorToast(0);
		}
	}
}
