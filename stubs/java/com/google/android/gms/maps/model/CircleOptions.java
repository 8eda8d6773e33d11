// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.CircleOptions), which
// no registry serves: what GoogleMap.addCircle makes a Circle from (centre, radius in metres, colours).
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	int fillColor, strokeColor;
	float strokeWidth;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
