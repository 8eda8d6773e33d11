// Stand-in for Google Play Services maps (com.google.android.gms.maps.UiSettings), which no
// registry serves: the on-map controls of a GoogleMap, kept as flags (the stand-in draws none).
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControls = true, compass = true, myLocationButton = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}
}
