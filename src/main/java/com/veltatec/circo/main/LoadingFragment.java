package com.veltatec.circo.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Covers the screen with the given layout and takes every touch, so nothing under it can be used
 * while a job runs. The layout id is kept in the arguments so Android can recreate the fragment.
 */
public class LoadingFragment extends Fragment {

	/**
	 * Android needs this constructor to recreate the fragment; the layout then comes from the kept
	 * arguments.
	 */
	public LoadingFragment() {
	}

	public LoadingFragment(int layout) {
		Bundle args = new Bundle();
		args.putInt("layout", layout);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getArguments().getInt("layout"), container, false);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so none reaches the views under the cover.
				return true;
			}
		});
		return view;
	}
}
