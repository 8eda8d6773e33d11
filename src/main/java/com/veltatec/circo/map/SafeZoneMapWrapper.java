/*
 * Draws safe zones on a GoogleMap and keeps the camera confined to one zone. The constructor
 * centres the camera on the zone at zoom 16, draws its circle unless it is a smart zone, and sets
 * the marker image. Once checkRunable is posted on the static handler, it snaps the camera back
 * whenever the target leaves the zone, and it keeps reposting itself until stopHandler() removes
 * it. loadPOI needs no instance: it rebuilds caller-owned lists of zones, circles and name
 * overlays from the confirmed zones in the database.
 */
package com.veltatec.circo.map;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.ImageView;

import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.SafeZoneData;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.UI;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

//wrapper for google map
public class SafeZoneMapWrapper {
	/**
	 * Colors are ARGB. User zones get a light translucent green, and smart zones get a darker fill
	 * with a yellow outline and a thicker stroke.
	 */
	private static final int userSafeFill = Color.argb(89, 75, 170, 80);
	private static final int userSafeStroke = Color.argb(230, 45, 110, 50);
	private static final int smartSafeFill = Color.argb(115, 11, 99, 22);
	private static final int smartSafeStroke = Color.argb(230, 235, 230, 90);

	private static final int userStrokeWidth = 1;
	private static final int smartStrokeWidth = 3;

	Activity activity;

	/**
	 * Static, so every wrapper shares one handler; stopHandler() removes only this instance's
	 * runnable.
	 */
	public static Handler handler = new Handler();
	long checkRate = 100;

	GoogleMap map;
	double lat, lng;
	int range;
	CameraPosition lastPosition;
	public Marker marker;
	public Circle circle;
	boolean isSmart = false;

	public SafeZoneMapWrapper(Activity activity, GoogleMap gmap, String circoId, int iconIndex, ImageView markerView, double mlat, double mlng, int mrange, boolean isSmart) {

		this.activity = activity;

		map = gmap;

		lat = mlat;
		lng = mlng;
		range = mrange;

		// Captured before the move, so the first snap-back target is the camera the caller had,
		// until a tick finds the target in range.
		lastPosition = gmap.getCameraPosition();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
		map.getUiSettings().setZoomControlsEnabled(false);

		this.isSmart = isSmart;
		if(!isSmart)
			circle = map.addCircle(new CircleOptions()
			.center(new LatLng(lat, lng))
			.radius(range).strokeWidth(userStrokeWidth).strokeColor(userSafeStroke)
			.fillColor(userSafeFill));

		setMarkerView(activity, iconIndex, markerView);
	}

	public void stopHandler() {
		handler.removeCallbacks(checkRunable);
	}	

	public void setMarkerView(Activity activity, int index, ImageView v) {
		v.setImageBitmap(Map.getSafezoneMarker(activity, index, isSmart));

		//set bottom padding
		float scale = activity.getResources().getDisplayMetrics().density;
		// The bottom padding is 20 percent of the drawable's intrinsic height times the density; a
		// 100 px image at density 2 gets 40 px.
		int dpAsPixels = (int) (v.getDrawable().getIntrinsicHeight() * 0.2 * scale);

		v.setPadding(0, 0, 0, dpAsPixels);
	}

	public LatLng getLatLng() {
		// Returns where the camera is centred, which may differ from the lat and lng the zone was
		// opened with.
		return map.getCameraPosition().target;
	}

	public Runnable checkRunable = new Runnable() {
		public void run() {
			//check distance
			CameraPosition cp = map.getCameraPosition();
			// The distance is compared to range in whatever unit LocationUtil.haversine returns. A
			// point exactly on the boundary counts as outside here, while SafeZone.in counts it as
			// inside.
			if(LocationUtil.haversine(cp.target.latitude, cp.target.longitude, lat, lng) < range)
				lastPosition = cp;
			else map.moveCamera(CameraUpdateFactory.newCameraPosition(lastPosition));

			// Reposts on every run, in range or not, so the check repeats every checkRate ms until
			// stopHandler() is called.
			handler.postDelayed(this, checkRate);
		}
	};

	//hidden keyboard by tap
	GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
		public void onMapClick(LatLng point) {
			UI.hideKeyboard(activity);
		}
	};


	static public class SafeZone {
		public double lat, lng;
		public double radius;
		public boolean isSmart;
		public int safeZoneId;
		public SafeZone(double lat, double lng, double radius, boolean isSmart, int safeZoneId) {
			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
			this.isSmart = isSmart;
			this.safeZoneId = safeZoneId;
		}

		/**
		 * Inclusive test: a point exactly radius away counts as inside.
		 */
		public boolean in(double _lat, double _lng) {
			return LocationUtil.haversine(_lat, _lng, lat, lng) <= radius;
		}
	}

	/**
	 * Each list may be null and is then skipped. Non-null lists are emptied, and their circles and
	 * overlays are removed from the map before the reload, so calling this again replaces the
	 * drawing rather than duplicating it.
	 */
	public static void loadPOI(Context context, GoogleMap map, String circoId, ArrayList<SafeZone> safezones, ArrayList<Circle> circles, ArrayList<GroundOverlay> overlaies) {

		if(safezones != null) {
			safezones.clear();
		}
		if(circles != null) {
			for(Circle c : circles)
				c.remove();
			circles.clear();
		}
		if(overlaies != null) {
			for(GroundOverlay ol : overlaies)
				ol.remove();
			overlaies.clear();
		}

		SQLiteDatabase db = Database.getHelper(context).getReadableDatabase();
		ArrayList<SafeZoneData> sfs = SafeZoneData.getConfirmedSafeZones(db, circoId);
		for(SafeZoneData sf : sfs) {
			if(safezones != null) {
				int safeZoneId = -1;
				// A missing or empty id becomes -1. A non-numeric id makes Integer.valueOf throw
				// NumberFormatException, which ends the load part way through.
				if(sf.safeZoneId == null || sf.safeZoneId.equals(""))
					safeZoneId = -1;
				else
					safeZoneId = Integer.valueOf(sf.safeZoneId);
				// A zone counts as smart in this list only if it also has a positive id, while the
				// circle style below follows sf.isSmart() alone.
				SafeZone sz = new SafeZone(sf.lat, sf.lng, sf.range, sf.isSmart() && safeZoneId > 0, safeZoneId);
				safezones.add(sz);
			}

			LatLng latlng = new LatLng(sf.lat, sf.lng);

			//add circle
			Circle circle; 
			if(sf.isSmart()) {
				circle = map.addCircle(new CircleOptions()
				.center(latlng)
				.radius(sf.range).strokeWidth(smartStrokeWidth).strokeColor(smartSafeStroke)
				.fillColor(smartSafeFill));
			}
			else {
				circle = map.addCircle(new CircleOptions()
				.center(latlng)
				.radius(sf.range).strokeWidth(userStrokeWidth).strokeColor(userSafeStroke)
				.fillColor(userSafeFill));
			}
			if(circles != null)
				circles.add(circle);

			//add name
			Bitmap bitmap = getText(context, sf.name);
			GroundOverlay groundOverlay = map.addGroundOverlay(
					new GroundOverlayOptions()
					.image(BitmapDescriptorFactory.fromBitmap(bitmap))
					.position(latlng, (float)(sf.range * 1.3), (float)(sf.range * 1.3 * bitmap.getHeight() / bitmap.getWidth()))
					.transparency(0.3f));
			bitmap.recycle();
			if(overlaies != null)
				overlaies.add(groundOverlay);
		}
	}

	//make text image for safezone name on map
	static private Bitmap getText(Context context, String sztext) {
		Rect boundsText = new Rect();
		Paint paintText = new Paint();
		// A null name is drawn as a single space.
		if(sztext == null) sztext = " ";
		paintText.setTextSize(60 * context.getResources().getDisplayMetrics().density);
		paintText.getTextBounds(sztext, 0, sztext.length(), boundsText);
		paintText.setColor(Color.WHITE);             
		Bitmap.Config conf = Bitmap.Config.ARGB_4444;

		// Drawing at minus left and minus top moves the text's bounding box to the bitmap's
		// top-left corner.
		int width = boundsText.width() + boundsText.left, height = boundsText.height();
		// Blank text such as a single space gives empty bounds, and Bitmap.createBitmap rejects
		// zero sizes, so each side falls back to 5 px.
		if(width <= 0) width = 5;
		if(height <= 0) height = 5;
		Bitmap bmpText = Bitmap.createBitmap(width, height, conf);
		Canvas canvasText = new Canvas(bmpText);
		canvasText.drawText(sztext, -boundsText.left, -boundsText.top, paintText);

		return bmpText;
	}
}
