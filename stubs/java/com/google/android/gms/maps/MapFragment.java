// Stand-in for Google Play Services maps (com.google.android.gms.maps.MapFragment), which no
// registry serves: a framework Fragment whose view is a plain coloured frame (so a <fragment> in a
// layout inflates) and whose getMap() gives the GoogleMap stand-in that keeps what the code adds.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(205, 230, 200)); // plain land green, no tiles
		return view;
	}

	/**
	 * Never null here; the library gives null before its map is ready.
	 */
	public final GoogleMap getMap() {
		if (map == null) map = new GoogleMap(this);
		return map;
	}
}
