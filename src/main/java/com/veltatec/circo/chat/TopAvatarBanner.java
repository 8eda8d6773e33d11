/*
 * Lets vertical drags on a bound view grow or shrink a ScrollView's height within set limits. It
 * keeps an optional list view's top padding equal to that height and scrolls the ScrollView to its
 * bottom after each change. The drag listener returns false, so the bound view still handles its
 * own touches.
 */
package com.veltatec.circo.chat;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

public class TopAvatarBanner {

	private ScrollView scroll;
	private ListView listView;
	private int minHeight;
	private int maxHeight;
	private float friction = 0;
	private float movingFactor = 1;

	public TopAvatarBanner(ScrollView scroll) {
		this.scroll = scroll;
	}

	public void bindScrollingEvent(View view) {
		view.setOnTouchListener(viewOnTouchListener);
	}

	/**
	 * Both limits start at 0, so until this is called every resize clamps the height to 0.
	 */
	public void setHeightLimit(int min, int max) {
		minHeight = min;
		maxHeight = max;
	}

	public void setMovingFactor(float factor) {
		movingFactor = factor;
	}

	public void setFriction(float friction) {
		this.friction = friction;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void disableScrollbar() {
		disableScrollbar(scroll);
	}

	public void enableScrollbar() {
		enableScrollbar(scroll);
	}

	public void disableScrolling() {
		disableScrolling(scroll);
	}

	public void enableScrolling() {
		enableScrolling(scroll);
	}

	/**
	 * Reapplies the limits and the list padding without changing the height by any offset.
	 */
	public void refresh() {
		scrollOffset(0);
	}

	private void scrollOffset(int offset) {

		ViewGroup.LayoutParams param = scroll.getLayoutParams();

		// keep the height within [minHeight, maxHeight]
		if (param.height + offset < minHeight) {
			offset = minHeight - param.height;
		}

		// Checked after the minimum, so when min exceeds max the height ends at max.
		if (param.height + offset > maxHeight) {
			offset = maxHeight - param.height;
		}

		param.height += offset;
		scroll.setLayoutParams(param);
		if (listView != null) {
			listView.setPadding(listView.getPaddingLeft(), param.height, listView.getPaddingRight(), listView.getPaddingBottom());
		}

		// Deferred with post to a later turn of the UI thread, after the new layout params have
		// been set.
		scroll.post(new Runnable() {

			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
			}

		});

	}

	private View.OnTouchListener viewOnTouchListener = new View.OnTouchListener() {

		private float lastY;
		private float sumY = 0;

		@Override
		public boolean onTouch(View view, MotionEvent ev) {

			final float y = ev.getY();
			final int ac = ev.getAction();

			switch (ac) {
				case MotionEvent.ACTION_DOWN: {
					lastY = y;
					sumY = 0;
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					final float deltaY = y - lastY;
					lastY = y;
					sumY += deltaY;

					// resize only after moving at least "friction" in one direction
					if (sumY < -friction) {
						sumY = -friction;
					}
					if (sumY > friction) {
						sumY = friction;
					}

					// With friction 10, after dragging down until sumY is 10, moving back up
					// resizes only once sumY reaches -10, which takes 20 pixels of upward drag.
					// Each step resizes by deltaY*movingFactor, truncated toward zero.
					if (Math.abs(sumY) >= friction && sumY * deltaY > 0) {
						scrollOffset((int) (deltaY * movingFactor));
					}

					break;
				}

			}

			return false;
		}

	};

	public static void disableScrollbar(ScrollView scroll) {
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setVerticalScrollBarEnabled(false);
	}

	public static void enableScrollbar(ScrollView scroll) {
		scroll.setHorizontalScrollBarEnabled(true);
		scroll.setVerticalScrollBarEnabled(true);
	}

	public static void disableScrolling(ScrollView scroll) {
		// Consumes every touch on the ScrollView. enableScrolling removes this listener, and each
		// of the two methods replaces any other touch listener set on the ScrollView.
		scroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
	}

	public static void enableScrolling(ScrollView scroll) {
		scroll.setOnTouchListener(null);
	}

}
