/*
 * Receives new Drive contents requested by SettingActivity.saveBackupFile and writes the backup
 * into them. It then creates the file through the Drive API under a timestamped plain-text name,
 * with no intent launched here. BackupFileCreatedCallback handles the creation result. Every
 * failure shows the type-1 error toast.
 */
package com.lorsaria.tau.pedometer;

import android.util.Log;

import com.google.android.gms.common.api.w;
import com.google.android.gms.common.api.x;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.q;
import com.google.android.gms.drive.r;
import com.lorsaria.tau.pedometer.util.DateUtil;

import java.io.OutputStream;
import java.util.Calendar;

/* package */ class SaveBackupCallback implements x {
	final SettingActivity ownerSettingActivity;

	SaveBackupCallback(SettingActivity activity) {
		this.ownerSettingActivity = activity;
	}

	@Override
	public void a(w result) {
		saveBackupToFile((h) result);
	}

	public void saveBackupToFile(h result) {
		try {
			if (!result.b().e()) {
				ownerSettingActivity.showErrorToast(1);
				return;
			}

			// 1. ファイル名の作成(日時)
			String fileName = ownerSettingActivity.backupFileName;
			String nowTime = DateUtil.toDateTimeKey(Calendar.getInstance());
			// backupFileName already ends in ".txt" from onCreate, so for app name A the result is
			// A_Backup.txt_<key>.txt.
			fileName = fileName + "_" + nowTime + ".txt";

			// 2.changeSetの設定
			q changeSet =
					new r()
			.a("text/plain")
			.b(fileName).a();

			// 3. CreateFile
			OutputStream outFile = result.a().d();


			// The changeset is built earlier, but it is used only after this write succeeds, so a
			// failed write creates no file.
			if (ownerSettingActivity.writeBackupData(outFile, ownerSettingActivity) == null) {
				ownerSettingActivity.showErrorToast(1);
				return;
			}

			// create the file
			com.google.android.gms.drive.b.h.b(ownerSettingActivity.apiClient)
			.a(ownerSettingActivity.apiClient, changeSet, result.a())
			.a(new BackupFileCreatedCallback(this)); 

		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception", e);
			ownerSettingActivity.showErrorToast(1);
		}
	}
}
