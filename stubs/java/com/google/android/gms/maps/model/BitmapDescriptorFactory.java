// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.BitmapDescriptorFactory),
// which no registry serves: makes BitmapDescriptors from a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		// Copied, as the library does: callers recycle their bitmap right after this call.
		return new BitmapDescriptor(image.copy(image.getConfig(), false), 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
