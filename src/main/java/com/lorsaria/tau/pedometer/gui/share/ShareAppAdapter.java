/*
 * Adapter for the share app list. It copies the given package names into a list so they have
 * positions, and builds each row as one TextView with the app's icon as a left compound drawable.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.MainActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * One row per app, its icon beside its label. getItem gives the package name.
 */
public class ShareAppAdapter extends BaseAdapter {
	private MainActivity activity;
	private ArrayList packages;

	public ShareAppAdapter(MainActivity activity, Set packages) {
		this.activity = activity;
		// The list follows the set's iteration order; later changes to the set are not seen.
		this.packages = new ArrayList(packages);
	}

	@Override
	public int getCount() {
		return packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 48 dp icons, with 8 dp of space around and beside them.
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				activity.getResources().getDisplayMetrics());
		// Only TextViews are built here, so a recycled view can be cast. Its gravity and padding
		// are set once, when the view is made; at density 2, for example, the 96 px icon gives 16
		// px of padding.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(iconSize / 6, iconSize / 6, iconSize / 6, iconSize / 6);
			row.setCompoundDrawablePadding(iconSize / 6);
		}
		String packageName = (String) packages.get(position);
		PackageManager pm = activity.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			Drawable icon = pm.getApplicationIcon(info);
			// setCompoundDrawables draws with the drawable's own bounds, so they must be set for
			// the icon to show at iconSize.
			icon.setBounds(0, 0, iconSize, iconSize);
			// Set on every bind, and cleared in the catch, because a recycled row still carries
			// the icon of the app it showed before.
			row.setCompoundDrawables(icon, null, null, null);
			row.setText(pm.getApplicationLabel(info));
		} catch (PackageManager.NameNotFoundException e) {
			// Removed since the query: only the package name is shown.
			row.setCompoundDrawables(null, null, null, null);
			row.setText(packageName);
		}
		return row;
	}
}
