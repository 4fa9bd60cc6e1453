/*
 * Grid adapter that shows one fixed-size theme thumbnail per entry of a drawable list, with the
 * list position serving as the theme's identity.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tailai.wmjibuqiwg.R;

public class ThemeImageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Position in this array is the only identifier the adapter exposes, through getItemId.
	 */
	private int[] themeIds = { R.drawable.theme_time, R.drawable.theme_man1,
			R.drawable.theme_man2, R.drawable.theme_man3,
			R.drawable.theme_woman1, R.drawable.theme_woman2,
			R.drawable.theme_simple, R.drawable.theme_sunrise2,
			R.drawable.theme_sunrise1, R.drawable.theme_seiten1,
			R.drawable.theme_seiten2, R.drawable.theme_yuyake,
			R.drawable.theme_yugure, R.drawable.theme_yozora };

	public ThemeImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return themeIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeImageHolder holder = null;
		// Inflates and sizes a cell only when no recycled view is offered; a recycled view carries
		// its holder as tag, so only the image changes.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.theme_image_item, null);
			holder = new ThemeImageHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageTheme);
			int width = (int) context.getResources().getDimension(
					R.dimen.theme_image_width);
			int height = (int) context.getResources().getDimension(
					R.dimen.theme_image_height);
			// Dimension resources come back in pixels as floats and are truncated to whole pixels
			// for the layout params.
			holder.imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
			convertView.setTag(holder);
		} else {
			holder = (ThemeImageHolder) convertView.getTag();
		}
		holder.imageView.setImageResource(themeIds[position]);
		return convertView;
	}
}
