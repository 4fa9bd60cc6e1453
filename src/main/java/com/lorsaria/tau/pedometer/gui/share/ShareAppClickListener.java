/*
 * Dialog click handler of the share list. which is the row position, which the helper's adapter
 * turns into a package name. The share text, a screenshot and the saved image's path then go to
 * shareContent before the dialog closes.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.util.GuiUtil;

/**
 * An app was picked from the share list: the current page's steps as text and a screenshot of the
 * page go to it.
 */
final class ShareAppClickListener implements DialogInterface.OnClickListener {
	final ShareHelper helper;

	ShareAppClickListener(ShareHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity activity = helper.activity;
		String packageName = (String) helper.adapter.getItem(which);
		String text = helper.getShareText(activity.getCurrentValues()[0]);
		// A height of 0 crops the screenshot at the top of the ad banner.
		Bitmap screenshot = activity.captureScreenshot(0);
		String imagePath = GuiUtil.saveShareImage(activity, screenshot);
		helper.shareContent(text, imagePath, packageName);
		dialog.dismiss();
	}
}
