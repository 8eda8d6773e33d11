// Stand-in for Google Play Services maps (com.google.android.gms.maps.GoogleMap), which no registry
// serves. A renderer that keeps what the code adds (markers, circles, ground overlays, camera,
// settings, listeners) and draws nothing more than the plain view of its MapFragment; a shown info
// window is put into that view, and a click on it goes to the OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, circles, overlays, the camera and settings as plain fields and draws none of
 * them; markers call back through the shared host for removal and info windows, and apply() sets
 * the camera at once, using the fragment view's size when fitting bounds.
 */
public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	private final MapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<GroundOverlay> overlays = new ArrayList<GroundOverlay>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean myLocationEnabled;
	private final int[] padding = new int[4];
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private Marker infoMarker;
	private View infoWindow;

	GoogleMap(MapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * Only stored: unlike the library, neither the camera centre nor the projection is shifted by
	 * this padding.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** Nothing is drawn, so the map counts as loaded as soon as the main thread comes round. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(host, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(circles, options);
		circles.add(circle);
		return circle;
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		GroundOverlay overlay = new GroundOverlay(overlays, options);
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		host.hideInfoWindow(infoMarker);
		markers.clear();
		circles.clear();
		overlays.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		// Linear on both axes, unlike the Web Mercator projection the library uses, so latitudes
		// far from the equator map differently.
		return new Projection(camera, width(), height());
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
	}

	/** Moves at once (nothing is drawn to animate) and then calls the callback back. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		apply(update);
		if (callback != null) callback.onFinish();
	}

	private void apply(CameraUpdate update) {
		if (update.bounds == null) {
			camera = new CameraPosition(update.target,
					Float.isNaN(update.zoom) ? camera.zoom : clampZoom(update.zoom));
			return;
		}
		if (width() == 0 || height() == 0) // as the library does before layout
			throw new IllegalStateException("Map size can't be 0. Layout has not yet occurred for the map view.");
		// The widest zoom at which the bounds fit the view less padding (see Projection).
		LatLngBounds b = update.bounds;
		double lngSpan = b.northeast.longitude - b.southwest.longitude;
		if (lngSpan < 0) lngSpan += 360;
		double latSpan = b.northeast.latitude - b.southwest.latitude;
		double zx = log2((width() - 2 * update.padding) / (lngSpan * 256 / 360));
		double zy = log2((height() - 2 * update.padding) / (latSpan * 256 / 360));
		camera = new CameraPosition(b.getCenter(), clampZoom(Math.min(zx, zy)));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	private static float clampZoom(double zoom) {
		return (float) (zoom > 21 ? 21 : zoom >= 2 ? zoom : 2);
	}

	private int width() {
		View v = fragment.getView();
		return v == null ? 0 : v.getWidth();
	}

	private int height() {
		View v = fragment.getView();
		return v == null ? 0 : v.getHeight();
	}

	private final Marker.Host host = new Marker.Host() {
		@Override
		public void remove(Marker marker) {
			hideInfoWindow(marker);
			markers.remove(marker);
		}

		@Override
		public void showInfoWindow(final Marker marker) {
			ViewGroup frame = (ViewGroup) fragment.getView();
			if (frame == null) return;
			hideInfoWindow(infoMarker);
			View v = null;
			if (infoWindowAdapter != null) {
				v = infoWindowAdapter.getInfoWindow(marker);
				if (v == null) v = infoWindowAdapter.getInfoContents(marker);
			}
			if (v == null) {
				// The library's own window: title and snippet; none without a title.
				if (marker.getTitle() == null) return;
				TextView t = new TextView(frame.getContext());
				t.setText(marker.getSnippet() == null ? marker.getTitle()
						: marker.getTitle() + "\n" + marker.getSnippet());
				t.setTextColor(Color.BLACK);
				t.setBackgroundColor(Color.WHITE);
				v = t;
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onInfoWindowClickListener != null)
						onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			});
			// Centred in the map view as a live view, whereas the library draws the window as an
			// image above the marker.
			frame.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			infoMarker = marker;
			infoWindow = v;
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker == null || marker != infoMarker) return;
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
			infoMarker = null;
			infoWindow = null;
		}
	};
}
