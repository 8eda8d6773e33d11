/*
 * Binds each CropOption to a crop_selector row, putting its icon in iv_icon and its title in
 * tv_name; rows are inflated once and then reused through convertView.
 */
package com.veltatec.circo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltatec.circo.main.R;

import java.util.ArrayList;

/**
 * Rows of the "crop with" chooser: the crop app's icon and name (layout crop_selector).
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	/**
	 * Taken once from the constructor's context so that getView does not look it up for every row.
	 */
	private LayoutInflater inflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_selector, options);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		// A recycled row already has the crop_selector shape, so only a null convertView is
		// inflated; attachToRoot false leaves adding the row to the list.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.crop_selector, group, false);
		CropOption item = getItem(position);
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
		return convertView;
	}
}
