// Stand-in for Google Play Services maps (com.google.android.gms.maps.Projection), which no
// registry serves: screen pixels <-> LatLng for one camera position, as a plain linear mapping
// (the camera target at the view's centre, 360 degrees per 256 * 2^zoom pixels on both axes).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	static double degreesPerPixel(float zoom) {
		return 360.0 / (256.0 * Math.pow(2, zoom));
	}

	/**
	 * Linear in latitude here, unlike the library's Mercator projection.
	 */
	public LatLng fromScreenLocation(Point point) {
		double d = degreesPerPixel(camera.zoom);
		return new LatLng(camera.target.latitude - (point.y - height / 2.0) * d,
				camera.target.longitude + (point.x - width / 2.0) * d);
	}
}
