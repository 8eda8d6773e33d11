package com.veltatec.circo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltatec.circo.main.R;

/**
 * The circo kinds (child, elder, pet, ...) as icon + title cells for HorizontalListView (layout
 * choose_row). The cell at the select index is selected; while one is selected the others show a
 * faded icon.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private Context context;
	private int[] titleIds;
	private int[] iconIds;
	/**
	 * -1 means no cell is selected, and every icon is then drawn fully opaque.
	 */
	private int selectIndex = -1;

	public HorizontalListViewAdapter(Context context, int[] titleIds, int[] iconIds) {
		this.context = context;
		this.titleIds = titleIds;
		this.iconIds = iconIds;
	}

	/**
	 * Visible cells change only when getView runs again, so the caller has to trigger a rebind.
	 */
	public void setSelectIndex(int index) {
		selectIndex = index;
	}

	@Override
	public int getCount() {
		// The count comes from iconIds; titleIds must be at least as long, or getView fails on
		// titleIds[position].
		return iconIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_row, parent, false);
		ImageView icon = (ImageView) convertView.findViewById(R.id.img_list_item);
		TextView title = (TextView) convertView.findViewById(R.id.text_list_item);
		icon.setImageResource(iconIds[position]);
		title.setText(titleIds[position]);
		convertView.setSelected(position == selectIndex);
		// With selectIndex 2, cell 2 is opaque and every other icon is drawn at alpha 0.4.
		icon.setAlpha(selectIndex < 0 || position == selectIndex ? 1f : 0.4f);
		return convertView;
	}
}
