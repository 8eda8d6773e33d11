// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.BitmapDescriptor),
// which no registry serves: the image of a marker or ground overlay (a bitmap copy or a resource id).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap;
	final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
