// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.Marker), which no
// registry serves: a marker kept by the GoogleMap stand-in; its info window is shown through the map.
package com.google.android.gms.maps.model;

public final class Marker {
	/** What the map does for a marker: take it off, show or hide its info window. */
	public interface Host {
		void remove(Marker marker);
		void showInfoWindow(Marker marker);
		void hideInfoWindow(Marker marker);
	}

	private final Host host;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private String snippet;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		position = options.position;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public void remove() {
		host.remove(this);
	}
}
