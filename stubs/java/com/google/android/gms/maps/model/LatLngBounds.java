// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.LatLngBounds), which
// no registry serves: a south-west / north-east box; the Builder computes it from the points given.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2;
		double west = southwest.longitude, east = northeast.longitude;
		// A box crossing the 180° meridian has east < west.
		if (east < west) east += 360;
		return new LatLng(lat, (west + east) / 2);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			// Plain min/max; the library may cross 180° when that is narrower.
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (south > north) throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
