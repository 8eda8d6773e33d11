// Stand-in for Google Play Services maps (com.google.android.gms.maps.CameraUpdate), which no
// registry serves: a camera move that GoogleMap.moveCamera/animateCamera applies to its position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLng target;
	final float zoom; // NaN keeps the map's zoom
	final LatLngBounds bounds; // when set, target and zoom come from fitting these bounds
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
