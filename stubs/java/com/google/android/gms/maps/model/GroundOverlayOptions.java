// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.GroundOverlayOptions),
// which no registry serves: an image laid on the ground at a position, sized in metres.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
	BitmapDescriptor image;
	LatLng position;
	float width, height;
	float transparency;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	public GroundOverlayOptions position(LatLng location, float width, float height) {
		position = location;
		this.width = width;
		this.height = height;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		this.transparency = transparency;
		return this;
	}
}
