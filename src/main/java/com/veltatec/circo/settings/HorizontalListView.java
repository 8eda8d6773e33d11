/*
 * Shows every cell of a ListAdapter in one row, each measured to an equal share of the width and
 * to its own height. setAdapter and the adapter's change notices both lead to fillCells, which
 * rebuilds the children and reuses old ones by index. onMeasure sizes the cells, and onLayout
 * places them left to right. Taps reach performItemClick with the cell's position and adapter id.
 */
package com.veltatec.circo.settings;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A one-row list: every adapter cell is shown side by side, each given an equal share of the
 * width. A tap on a cell is delivered to the OnItemClickListener with its position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;

	/**
	 * Any change or invalidation of the adapter's data rebuilds all cells; there is no partial
	 * update.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillCells();
		}

		@Override
		public void onInvalidated() {
			fillCells();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first, or its later notices would still rebuild this
		// view from the new adapter.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		fillCells();
	}

	/**
	 * Rebuilds the cells from the adapter, handing each old cell back for reuse.
	 */
	private void fillCells() {
		int count = adapter == null ? 0 : adapter.getCount();
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++)
			old[i] = getChildAt(i);
		removeAllViewsInLayout();
		for (int i = 0; i < count; i++) {
			final int position = i;
			// Old child i is offered as convertView for position i, so with 5 old cells and 3 new
			// ones, children 3 and 4 are dropped.
			View cell = adapter.getView(i, i < old.length ? old[i] : null, this);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(v, position, adapter.getItemId(position));
				}
			});
			LayoutParams lp = cell.getLayoutParams();
			addViewInLayout(cell, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		// addViewInLayout was told not to request layout for each cell, so one layout pass is
		// asked for here after all cells are added.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		int height = 0;
		for (int i = 0; i < count; i++) {
			View cell = getChildAt(i);
			// Each cell gets exactly width / count: 1000 px over 3 cells gives 333 each and leaves
			// 1 px at the right. A count of 0 skips the loop, so there is no division by zero.
			cell.measure(MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, cell.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			cell.layout(x, 0, x + cell.getMeasuredWidth(), cell.getMeasuredHeight());
			x += cell.getMeasuredWidth();
		}
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked here; a selected look comes only from what the adapter's getView
		// sets.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}
}
