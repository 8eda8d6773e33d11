// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.CameraPosition), which
// no registry serves: where the camera of a GoogleMap looks (target) and its zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
