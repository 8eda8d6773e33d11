// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.Circle), which no
// registry serves: a circle kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
	private final Collection<Circle> owner;
	private LatLng center;
	private double radius;

	public Circle(Collection<Circle> owner, CircleOptions options) {
		this.owner = owner;
		center = options.center;
		radius = options.radius;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void remove() {
		owner.remove(this);
	}
}
