/*
 * Shares the step count and an image with another app. showShareDialog lists the packages that
 * accept image/jpeg sends in a ShareAppAdapter and hands clicks to ShareAppClickListener, which
 * gets this helper; shareContent builds the ACTION_SEND intent for one chosen package.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.MainActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ShareHelper {
	MainActivity activity;
	ShareAppAdapter adapter;

	public ShareHelper(MainActivity activity){
		this.activity = activity;
	}


	final String getShareText(long walkSteps){
		return activity.getResources().getString(R.string.shareSteps, walkSteps);
	}

	/**
	 * Sends only when a package name is given and there is text or an image; with both, the type
	 * ends as image/jpeg with the text kept as an extra.
	 */
	final void shareContent(String text, String imagePath, String packageName) {
		boolean share = false;
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (text != null && !"".equals(text)) {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			share = true;
		}
		if (imagePath != null && !"".equals(imagePath)) {
			intent.setType("image/jpeg");
			File file = new File(imagePath);
			// The file is exposed as a content URI, and read access is granted to the target
			// package by name.
			Uri uri = ShareFileProvider.getUriForFile(
					activity, "com.lorsaria.tau.pedometer.fileprovider", file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share = true;
		}
		if (packageName != null && !"".equals(packageName)) {
			intent.setPackage(packageName);
		} else {
			share = false;
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (share) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Collects package names of activities that accept an image/jpeg send; the set drops
	 * duplicates when one package has several such activities.
	 */
	private Set queryShareTargets() {
		Set packages = new HashSet();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		PackageManager pm = activity.getPackageManager();
		List apps = pm.queryIntentActivities(intent, 0);

		if (!apps.isEmpty()) {
			Iterator i = apps.iterator();
			while (i.hasNext()) {
				ResolveInfo ri = (ResolveInfo) i.next();
				packages.add(ri.activityInfo.packageName);
			}
		}
		return packages;
	}

	public void showShareDialog() {
		Set targets = queryShareTargets();
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		adapter = new ShareAppAdapter(activity, targets);
		// With no candidate apps a toast is shown instead of an empty dialog.
		if (adapter.isEmpty()) {
			String text = activity.getResources()
					.getText(R.string.noApplications).toString();
			Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
		} else {
			dialog.setAdapter(adapter, new ShareAppClickListener(this));
			dialog.show();
		}
	}
}
