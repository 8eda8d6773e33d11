/*
 * Draws circo markers, their range circles and info windows on a GoogleMap, and builds the bitmaps
 * they use. Each marker icon is picked by safe flag, status and power, loaded from a cached file
 * when one exists, and otherwise composited from a border drawable and an avatar. The instance
 * keeps three maps in step (id to marker, id to circle, marker to row data): addMarker,
 * updateMarkerData, removeMarker and addCircoMarkers write them, and the info window adapter and
 * click listener read them. Static helpers fit the camera to markers, fetch and cache static map
 * images, overlay a marker on them and draw safe-zone icons.
 */
package com.veltatec.circo.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltatec.circo.chat.AvatarListView;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.settings.IconChooserFragment;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Map {

	public static String MapLOG = "MapLOG";
	private static String googleStaticMapAPI = System.getProperty("circo.staticmap", "http://maps.googleapis.com/maps/api/staticmap");
	
	// InfoWindow Data
	private HashMap<Marker, HashMap<String,String>> circoMarkerData;
	
	
	/**
	 * Parallel to borderNames, 14 entries each: indexes 0 to 6 are the safe (green) variants and 7
	 * to 13 the unsafe (red) ones, in the order shutdown, 25battery, 50battery, normal, sleep,
	 * offline, update. getMarkerIcon computes an index valid for both arrays.
	 */
	static final int[] borders = new int[] {
		R.drawable.icn_marker_green_shutdown,
		R.drawable.icn_marker_green_25battery,
		R.drawable.icn_marker_green_normal,
		R.drawable.icn_marker_green_normal,
		R.drawable.icn_marker_green_sleep,
		R.drawable.icn_marker_green_offline,
		R.drawable.icn_marker_green_normal,

		R.drawable.icn_marker_red_shutdown,
		R.drawable.icn_marker_red_25battery,
		R.drawable.icn_marker_red_normal,
		R.drawable.icn_marker_red_normal,
		R.drawable.icn_marker_red_sleep,
		R.drawable.icn_marker_red_offline,
		R.drawable.icn_marker_red_normal
	};
	
	/**
	 * Suffixes for cached icon files, stored as circoId + "_" + name, so renaming one orphans
	 * files already written by genAllMarkerIcons.
	 */
	static final String[] borderNames = new String[] {
		"green_shutdown",
		"green_25battery",
		"green_50battery",
		"green_normal",
		"green_sleep",
		"green_offline",
		"green_update",

		"red_shutdown",
		"red_25battery",
		"red_50battery",
		"red_normal",
		"red_sleep",
		"red_offline",
		"red_update"
	};
	
	/**
	 * Both maps are keyed by the same circo id; every add and remove path below changes them
	 * together.
	 */
	private HashMap<String, Marker> markers; // <circoId, Marker>
	private HashMap<String, Circle> circles;
	
	/**
	 * Only read by the info window adapter for the follower list, so setDB must be called before a
	 * window is shown.
	 */
	private SQLiteDatabase db;
	private GoogleMap map;
	private int scwidth;
	private int scheight;
	private int paddingBottom;
	/**
	 * Either "overview" or "full"; setPaddingBottom only reapplies padding in "overview".
	 */
	private String mode = "overview";
	private Context context;
	private TimeUtil timeUtil = new TimeUtil("yyyy-MM-dd HH:mm:ss");
	/**
	 * Key used to read the circo id out of row maps when indexing markers and circles.
	 */
	private String CircoId = CircoData.columns[1][0];
	
	/**
	 * Any missing key or unparsable number throws inside the try and yields null, which addMarker
	 * treats as "skip this circo". Anchor 0.5, 0.95 puts the point just above the bottom edge of
	 * the icon on the position.
	 */
	private MarkerOptions makeCircoMarkerOptions(HashMap<String, String> circo) {
		MarkerOptions mo = null;
		try {
			Bitmap icon = getMarkerIcon(context, circo.get("CircoId"),
				Integer.valueOf(circo.get("Status")),
				Integer.valueOf(circo.get("Power")), circo.get("IsSafe").equals("1"));			
			LatLng latlng = new LatLng(
					Double.valueOf(circo.get("Latitude")),
					Double.valueOf(circo.get("Longitude")));
			mo = new MarkerOptions()
				.position(latlng)
				.icon(BitmapDescriptorFactory.fromBitmap(icon))
				.anchor(0.5f, 0.95f);
			
			icon.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mo;
	}
	
	/**
	 * Same as the row-based builder but takes typed values and lets exceptions reach the caller.
	 */
	public static MarkerOptions makeCircoMarkerOptions(Context context,
			String circoId, double lat, double lng,
			int status, int power, boolean isSafe) {
		
		Bitmap icon = getMarkerIcon(context, circoId,
				status, power, isSafe);
		LatLng latlng = new LatLng(lat, lng);
		MarkerOptions mo = new MarkerOptions()
			.position(latlng)
			.icon(BitmapDescriptorFactory.fromBitmap(icon));
		
		icon.recycle();
		return mo;
	}
	
	/**
	 * Looks up the stored Power and IsSafe for circoId and derives status and power from the Power
	 * string. Only the first row is read, since the loop breaks at once; with no row the result is
	 * null.
	 */
	public static Bitmap getMarkerIcon(Context context, String circoId) {
		SQLiteDatabase db = Database.getHelper(context).getReadableDatabase();
		Bitmap icon = null;
		
		Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?",
				new String[]{circoId});
		while (cursor.moveToFirst()) {
			String powerStr = cursor.getString(cursor.getColumnIndex("Power"));
			boolean safe = cursor.getString(cursor.getColumnIndex("IsSafe")).equals("1");
			icon = getMarkerIcon(context, circoId,
					CircoData.getStatusFromPowerStr(powerStr),
					CircoData.getPowerFromPowerStr(powerStr),
					safe);
			break;
		}
		cursor.close();
		return icon;
	}
	
	/**
	 * Maps the flags to a border index. Safe: status 0 gives 0, 2 gives 4, 3 gives 5, 5 gives 6,
	 * otherwise power 0 or 1 gives 1, 2 gives 2, 3 or 4 gives 3. Unsafe adds 7 to each. For
	 * example unsafe, status 1, power 2 gives 9, "red_50battery". A power outside 0 to 4 with
	 * another status leaves index at 0 on either side.
	 */
	public static Bitmap getMarkerIcon(Context context, String circoId,
			int status, int power, Boolean isSafe) {
		int index = 0;
		String iconName = borderNames[3];
		
		if (isSafe) {
			if (status == 0) { //shutdown
				index = 0;
			} else if (status == 2) { //sleep
				index = 4;
			} else if (status == 3) { //offline
				index = 5;
			} else if (status == 5) { //updating
				index = 6;
			} else {
				switch (power) {
					case 0:
					case 1:
						index = 1;
						break;
					case 2:
						index = 2;
						break;
					case 3:
					case 4:
						index = 3;
						break;
				}
			}
		} else {
			if (status == 0) { //shutdown
				index = 7;
			} else if (status == 2) { //sleep
				index = 11;
			} else if (status == 3) { //offline
				index = 12;
			} else if (status == 5) { //updating
				index = 13;
			} else {
				switch (power) {
					case 0:
					case 1:
						index = 8;
						break;
					case 2:
						index = 9;
						break;
					case 3:
					case 4:
						index = 10;
						break;
				}
			}
		}
		
		
		iconName = borderNames[index];
		// check if image exists
		Log.i(MapLOG, "use icon " + iconName);
		// A cached icon written by genAllMarkerIcons wins; the fallback below uses the generic
		// setting drawable rather than the avatar and is not stored.
		Bitmap icon = FileUtil.getImage(context, circoId + "_" + iconName);
		if (icon == null) { // generate image
			Bitmap border = BitmapFactory.decodeResource(context.getResources(), borders[index]);
			Bitmap setting = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.icn_setting_circo);
			icon = markerIconGen(border, setting);
			border.recycle();
			setting.recycle();
		}
		return icon;
	}
	
	/**
	 * Scales the avatar to 7/12 of the marker height, keeping its aspect ratio, and draws it at
	 * (mw/5, mh/10) before the border so the border paints over it. Example: marker 120x144,
	 * avatar 100x100 gives sh 84, sw 84, drawn at (24, 14.4).
	 */
	private static Bitmap markerIconGen(Bitmap marker, Bitmap avatar) {
		int aw = avatar.getWidth();
		int ah = avatar.getHeight();
		int mw = marker.getWidth();
		int mh = marker.getHeight();
		
		int sw = (int)((aw * (mh * 7f)) / (ah * 12f));
		int sh = (int)((mh * 7f) / 12f);		

		Bitmap scaleAvatar = Bitmap.createScaledBitmap(avatar, sw, sh, true);
		// ARGB_4444 keeps transparency around the border at half the memory of ARGB_8888.
		Bitmap icon = Bitmap.createBitmap(mw, mh, Config.ARGB_4444);
		Canvas canvas = new Canvas(icon);
		canvas.drawBitmap(scaleAvatar, mw / 5f, mh / 10f, null);
		canvas.drawBitmap(marker, 0, 0, null);
		
		scaleAvatar.recycle();
		return icon;
	}
	
	/**
	 * Writes all 14 variants for one circo so getMarkerIcon can find any of them later. It falls
	 * back to the setting drawable when no circular avatar file exists.
	 */
	public static void genAllMarkerIcons(Context context, String circoId) {
		Bitmap avatar = FileUtil.getImage(context, circoId + "_avatar_circle");
		if (avatar == null) {
			avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_setting_circo);
		}
		for (int i = 0; i < borders.length; i++) {
			Log.i(MapLOG, "generate marker icon: " + circoId + "_" + borderNames[i]);
			Bitmap border = BitmapFactory.decodeResource(context.getResources(), borders[i]);
			Bitmap icon = markerIconGen(border, avatar);
			border.recycle();
			FileUtil.storeImage(context, icon, circoId + "_" + borderNames[i]);
			icon.recycle();
		}
		avatar.recycle();
	}
	
	/**
	 * Deletes the same 14 file names genAllMarkerIcons writes.
	 */
	public static void delAllMarkerIcons(Context context, String circoId) {
		for (int i = 0; i < borders.length; i++) {
			Log.i(MapLOG, "delete marker icon: " + circoId + "_" + borderNames[i]);
			FileUtil.deleteImage(context, circoId + "_" + borderNames[i]);
		}
	}

	/**
	 * scwidth and scheight feed the fit-to-markers zoom and the info window widths; paddingBottom
	 * is applied by overviewMode.
	 */
	public Map(Context context, GoogleMap map, int paddingBottom, int scwidth, int scheight) {
		this.context = context;
		this.map = map;
		this.scwidth = scwidth;
		this.scheight = scheight;
		this.paddingBottom = paddingBottom;
		
		try {
			this.map.setMyLocationEnabled(true);	
			// These listener fields are instance initializers, which Java runs before the
			// constructor body, so they are already set here.
			this.map.setInfoWindowAdapter(infoWindowAdapter);
			this.map.setOnInfoWindowClickListener(onInfoWindowClickListener);
			this.map.getUiSettings().setZoomControlsEnabled(false);
			// The first fit waits for map load; markers is only filled after this constructor, so
			// the callback sees whatever was added by then.
			this.map.setOnMapLoadedCallback(new OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					zoomToFitMarkers();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		// Created after the map setup so a failure there still leaves usable empty maps.
		markers = new HashMap<String, Marker>();
		circles = new HashMap<String, Circle>();
		circoMarkerData = new HashMap<Marker, HashMap<String,String>>();
		
	}
	
	public void setDB(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Adds or updates a marker for every circo in the list, then drops the markers, their info
	 * window data and the circles whose circoId is no longer listed.
	 */
	public void addCircoMarkers(ArrayList<HashMap<String, String>> circos) {
		// Ids seen in this batch; anything else currently on the map is removed below.
		Set<String> existedCircos = new HashSet<String>();
		for (HashMap<String, String> circo : circos) {
			addMarker(circo);
			existedCircos.add(circo.get(this.CircoId));
		}
		
		// Iterates over copies of the key sets because markers and circles are modified inside the
		// loops.
		List<String> list = new ArrayList<String>(markers.keySet());
		List<String> list2 = new ArrayList<String>(circles.keySet());
		for (String s : list) {
			if (existedCircos.contains(s)) {
				continue;
			}
			if (markers.containsKey(s)) {
				Marker m = markers.remove(s);
				if (m != null) {
					m.remove();
					circoMarkerData.remove(m);
				}
			}
		}
		
		for (String s : list2) {
			if (existedCircos.contains(s)) {
				continue;
			}
			if (circles.containsKey(s)) {
				Circle c = circles.remove(s);
				if(c != null){
					c.remove();
				}
			}
		}
	}
	
	public void setPadding(int left, int top, int right, int bottom) {
		this.map.setPadding(left, top, right, bottom);
	}
	
	/**
	 * Turning off the my-location button also marks overview mode for zoomToFitMarkers, which
	 * reads that flag to choose the height it fits into.
	 */
	public void overviewMode() {
		mode = "overview";
		this.map.setPadding(0, 100, 0, paddingBottom);
		this.map.getUiSettings().setMyLocationButtonEnabled(false);
		this.map.getUiSettings().setCompassEnabled(false);
	}
	
	public void fullMode() {
		mode = "full";
		this.map.setPadding(0, 0, 0, 0);
		this.map.getUiSettings().setMyLocationButtonEnabled(true);
		this.map.getUiSettings().setCompassEnabled(true);
	}
	
	/**
	 * 256 px is the width and height of the whole world at zoom 0 in the Web Mercator tiling
	 * GoogleMap uses.
	 */
	private static final int WORLD_PX_HEIGHT = 256;
	private static final int WORLD_PX_WIDTH = 256;
	private static final int ZOOM_MAX = 21;
	/**
	 * ln 2, used to turn natural logs into base-2 logs.
	 */
	private static final double LN2 = .6931471805599453;
	
	/**
	 * Takes the lower of the zoom levels that fit the bounds vertically and horizontally, capped
	 * at 21. A longitude span that crosses the antimeridian comes out negative and gets 360 added.
	 */
	public static int getBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
	    LatLng ne = bounds.northeast;
	    LatLng sw = bounds.southwest;

	    double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;

	    double lngDiff = ne.longitude - sw.longitude;
	    double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

	    double latZoom = zoom(mapHeightPx, WORLD_PX_HEIGHT, latFraction);
	    double lngZoom = zoom(mapWidthPx, WORLD_PX_WIDTH, lngFraction);

	    return Math.min(Math.min((int)latZoom, (int)lngZoom), ZOOM_MAX);
	}

	/**
	 * Converts latitude to the Mercator y value in radians, clamped to plus or minus pi/2;
	 * latitude 0 gives 0.
	 */
	private static double latRad(double lat) {
	    double sin = Math.sin(lat * Math.PI / 180);
	    double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
	    return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	/**
	 * mapPx / worldPx is integer division in Java, so 1080 px over 256 gives 4. With fraction 0.01
	 * that is 400, log2 gives 8.64, floored to 8.
	 */
	private static double zoom(int mapPx, int worldPx, double fraction) {
	    return Math.floor(Math.log(mapPx / worldPx / fraction) / LN2);
	}
	
	public static void zoomToFitMarkers(Context context, GoogleMap map,
			Collection<Marker> markers, int width, int height, boolean animated) {
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker marker : markers) {
			builder.include(marker.getPosition());
		}
		// An empty collection leaves the camera where it is.
		if (markers.size() > 0) {
			LatLngBounds bounds = builder.build();
		    try {
		        int padding = 100; // offset from edges of the map in pixels
		        
		        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		        // With one marker both fractions are 0, the division gives infinity, and the int
		        // cast yields Integer.MAX_VALUE. The cap then makes it 21, which is over 16, so
		        // the camera centres at zoom 16 instead of fitting zero-size bounds.
		        if (width > 0 && height > 0) {
		        	float zoom = getBoundsZoomLevel(bounds,width,height);
		        	if (zoom > 16) {
		        		zoom = 16;
		               cu = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),zoom);
		           }
		        }
		        if (animated) 
		        	map.animateCamera(cu, 1300, null);
		        else
		        	map.moveCamera(cu);
		        
		    } catch (Exception e) {
		    }			
		}
	}
	
	/**
	 * In overview mode only part of the screen shows the map, so the fit uses 40% of the height
	 * minus 260. Example: 1920 gives 768 - 260 = 508. The floor of 257 keeps the integer quotient
	 * in zoom at 1 or more; 1000 gives 140, raised to 257.
	 */
	public void zoomToFitMarkers() {
		int height = scheight;
		if (!this.map.getUiSettings().isMyLocationButtonEnabled()) {
			height = (height * 4 / 10) - 260;
			if (height <= 256) {
				height = 257;
			}
		}
		
		zoomToFitMarkers(this.context, this.map, this.markers.values(), scwidth, height, true);
	}
	
	// circo must contain the CircoId key
	public void addMarker(HashMap<String, String> circo) {
		// A known id updates the existing marker and circle in place instead of adding a
		// duplicate.
		Marker m = markers.get(circo.get(this.CircoId));
		if (m == null) {
			Log.i(MapLOG, "add marker " + circo.get("CircoId")
					+ " lat: " + circo.get("Latitude")
					+ " lng: " + circo.get("Longitude")
					+ " range: " + circo.get("Range"));
			MarkerOptions tmp = makeCircoMarkerOptions(circo);
			if(tmp != null){
				Marker marker = this.map.addMarker(tmp);
				circoMarkerData.put(marker, circo);
				markers.put(circo.get(this.CircoId), marker);
				
				Circle circle = this.map.addCircle(makeCircleOptions(circo.get("Latitude"),
								circo.get("Longitude"), circo.get("Range")));
				circles.put(circo.get(this.CircoId), circle);
			}
			
		} else {
			// Hidden first so an open window is not left showing the old data.
			m.hideInfoWindow();
			
			LatLng latlng = null;
			try {
				double lat = Double.valueOf(circo.get("Latitude"));
				double lng = Double.valueOf(circo.get("Longitude"));
				latlng = new LatLng(lat, lng);

			} catch (NumberFormatException e) {
				
			}
			
			// Unparsable coordinates leave the marker, data and circle unchanged. The icon is
			// reloaded from the database row, not from the values in circo.
			if (latlng != null) {
				Bitmap icon = getMarkerIcon(context, circo.get(this.CircoId));
				m.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
				icon.recycle();
				
				m.setPosition(latlng);
				
				circoMarkerData.put(m, circo);
				
				Circle circle = circles.get(circo.get(this.CircoId));
				circle.setCenter(latlng);
				circle.setRadius(Double.valueOf(circo.get("Range")));
			}
		}
	}
	
	/**
	 * An unknown id does nothing; a known id must also have a circle, as addMarker always stores
	 * both.
	 */
	public void removeMarker(String circoId) {
		Log.i(MapLOG, "contains marker " + circoId + markers.containsKey(circoId));
		Log.e(MapLOG, "contains marker " + circoId + markers.containsKey(circoId));
		if (markers.containsKey(circoId)) {
			Log.i(MapLOG, "remove marker " + circoId);
			Marker m = markers.get(circoId);
			m.remove();
			
			circoMarkerData.remove(m);
			markers.remove(circoId);
			Circle c = circles.get(circoId);
			c.remove();
			circles.remove(circoId);
		}
	}
	
	/**
	 * Coordinates that are empty or the text "null" skip the whole update, including the data map
	 * and icon. Only the listed keys are overwritten, so IsSafe and Charging keep their earlier
	 * values, and the map is the same object the info window reads.
	 */
	public void updateMarkerData(String circoId, String name,
			String lat, String lng, String range,
			String fno, int status, int power,
			String posi, String time, String isSafe,
			String count, String initId) {
		Marker marker = markers.get(circoId);
		if (marker == null) {
			Log.e("updateMarkerData", "marker is null : " + circoId);
		}
		else{
			HashMap<String, String> data = circoMarkerData.get(marker);
			if(!lat.equals("") && !lng.equals("") && !lat.equals("null") && !lng.equals("null")){
				LatLng latlng = new LatLng(Double.valueOf(lat),
					Double.valueOf(lng));
				marker.setPosition(latlng);
				
				Bitmap icon = getMarkerIcon(context, circoId,status, power,
								isSafe.equals("1"));
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
				icon.recycle();
				
				data.put("Name", name);
				data.put("Latitude", lat);
				data.put("Longitude", lng);
				data.put("Range", range);
				data.put("Followers", fno);
				data.put("Position", posi);
				data.put("Time", time);
				data.put("Status", String.valueOf(status));
				data.put("Power", String.valueOf(power));
				data.put("NewMsg", count);
				data.put("InitId", initId);
				
				Circle circle = circles.get(circoId);
				circle.setCenter(latlng);
				circle.setRadius(Double.valueOf(range));
			
			}
			
		}
	}
	

	
	/**
	 * Reads the first row for circoId and only acts when its Status column is "1". The safe flag
	 * is recomputed from the position and written back before the marker is refreshed with it.
	 */
	public void updateMarkerData(String circoId) {
		SQLiteDatabase db = Database.getHelper(context).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?",
				new String[]{circoId});
		try {
			while (cursor.moveToFirst()) {
				if (cursor.getString(cursor.getColumnIndex("Status")).equals("1")) {
					
					String powerStr = cursor.getString(cursor.getColumnIndex("Power"));
					int status = CircoData.getStatusFromPowerStr(powerStr);
					int power = CircoData.getPowerFromPowerStr(powerStr);
					
					// The safe flag is derived from the stored coordinates. The two branches
					// differ only in the "1" or "0" written to the database and passed on.
					boolean ischecks = MainPage.getCircoInSafeZone2(circoId, cursor.getString(cursor.getColumnIndex("Latitude")),cursor.getString(cursor.getColumnIndex("Longitude")));
					if(ischecks){
						CircoData.setIsSafe(db, circoId, "1");
						updateMarkerData(circoId,
								cursor.getString(cursor.getColumnIndex("Name")),
								cursor.getString(cursor.getColumnIndex("Latitude")),
								cursor.getString(cursor.getColumnIndex("Longitude")),
								cursor.getString(cursor.getColumnIndex("Range")),
								cursor.getString(cursor.getColumnIndex("Followers")),
								status, power,
								cursor.getString(cursor.getColumnIndex("Position")),
								cursor.getString(cursor.getColumnIndex("Time")),
								"1",
								cursor.getString(cursor.getColumnIndex("NewMsg")),
								cursor.getString(cursor.getColumnIndex("InitId")));
					}
					else{
						CircoData.setIsSafe(db, circoId, "0");
						updateMarkerData(circoId,
								cursor.getString(cursor.getColumnIndex("Name")),
								cursor.getString(cursor.getColumnIndex("Latitude")),
								cursor.getString(cursor.getColumnIndex("Longitude")),
								cursor.getString(cursor.getColumnIndex("Range")),
								cursor.getString(cursor.getColumnIndex("Followers")),
								status, power,
								cursor.getString(cursor.getColumnIndex("Position")),
								cursor.getString(cursor.getColumnIndex("Time")),
								"0",
								cursor.getString(cursor.getColumnIndex("NewMsg")),
								cursor.getString(cursor.getColumnIndex("InitId")));
					}
					break;
					
				}
				break;
			}
			
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * circoId must have a marker; the lookup result is used without a check.
	 */
	public void showInfoWindow(String circoId) {
		markers.get(circoId).showInfoWindow();
	}
	public void hideInfoWindow(String circoId) {
		markers.get(circoId).hideInfoWindow();
	}
	public void hideAllInfoWindow() {
		for (String k : markers.keySet()) {
			markers.get(k).hideInfoWindow();
		}
	}
	/**
	 * Animates over 1300 ms to zoom 14 on the marker; an unknown id does nothing.
	 */
	public void moveCamera(String circoId) {
		Marker marker = markers.get(circoId);
		if (marker != null) {
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					markers.get(circoId).getPosition(), 14), 1300, null);
		}
	}
	
	/**
	 * In full mode the new value is only stored and takes effect on the next overviewMode call.
	 */
	public void setPaddingBottom(int bottom) {
		paddingBottom = bottom;
		if (this.mode.equals("overview")) {
			overviewMode();
		}
	}
	
	// info window click listener
	private OnInfoWindowClickListener onInfoWindowClickListener = new OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			// Uses the CircoId, Name and InitId kept for this marker to open its chatroom.
			HashMap<String, String> circoData = circoMarkerData.get(marker);

			String circoId = circoData.get("CircoId");
			String circoName = circoData.get("Name");
			String initId = circoData.get("InitId");
			MainPage.goToChatroom(context, initId, circoId, circoName);
		}
	};
	
	// set custom Info Window
	private InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter() {
		
		@Override
		public View getInfoWindow(Marker marker) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.map_infowindow, null);
			
			HashMap<String, String> circoData = circoMarkerData.get(marker);


			RelativeLayout msgLayout = (RelativeLayout) view.findViewById(R.id.msgLayout);
			TextView name = (TextView) view.findViewById(R.id.circoName);
			TextView posi = (TextView) view.findViewById(R.id.lastPosition);
			TextView time = (TextView) view.findViewById(R.id.lastTime);
			TextView msgCount = (TextView) view.findViewById(R.id.newMsg);
			ImageView power = (ImageView) view.findViewById(R.id.imgPower);
			
			int[] resIds = {R.id.followerAvatar1,
					R.id.followerAvatar2,
					R.id.followerAvatar3,
					R.id.followerAvatar4,
					R.id.followerAvatar5,
					R.id.followerAvatar6};
			String[] followers = DBUtil.getFollowers(db, circoData.get("CircoId"));
			View v = view.findViewById(resIds[0]);
			// Follower avatars get 2/5 of the screen width and the name 3/5.
			AvatarListView alv = AvatarListView.create(context, view, resIds,
					scwidth * 2 / 5, v.getLayoutParams().width);

			name.setWidth(scwidth * 3 / 5);
			
			// Followers, NewMsg, Status and Power must be numeric text, and Time, Position and
			// Charging present, or building the window throws.
			alv.layout(Integer.valueOf(circoData.get("Followers"))+ 1);
			alv.setBitmap(followers);
			name.setText(circoData.get("Name"));
			msgCount.setText(circoData.get("NewMsg"));
			String timeStr = circoData.get("Time");
			// Time is stored as UTC text and shown in local time; "null" or empty leaves the field
			// as inflated.
			if (!timeStr.equals("null") && !timeStr.equals("")) {
				time.setText(TimeUtil.timeFormat(context,
						timeUtil.utcToLocalTime(timeStr),
						false, true, false));
			}
			
			String pos = circoData.get("Position");
			if (pos.equals("")) {

			} else {
				// A non-null result from the safe-zone lookup replaces the stored position text.
				String poi = LocationUtil.getCircoInSafeZone(context,
								circoData.get("CircoId"),
								circoData.get("Latitude"),
								circoData.get("Longitude"));
				if (poi != null) {
					pos = poi;
				}
				posi.setText(pos);
			}
			
			power.setImageResource(UI.getPowerImageId(
					Integer.valueOf(circoData.get("Status")),
					Integer.valueOf(circoData.get("Power")),
					circoData.get("Charging").equals("1")));
			
			// The new-message badge stays in the layout but is hidden when the count is 0.
			if (Integer.valueOf(circoData.get("NewMsg")) == 0) {
				msgLayout.setVisibility(View.INVISIBLE);
			} else {
				msgLayout.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
		
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};

	/**
	 * Fetches a static map at zoom 16 centered on lat,lng and caches it under "map_" + lat + "," +
	 * lng. An IOException from the connection reaches the caller; the stream and the connection
	 * are closed either way.
	 */
	public static Bitmap downloadMapImage(Context context, String circoId,
			String lat, String lng, int width, int height) throws IOException {
		// The base URL can be set with the system property circo.staticmap. Example: lat "25.03",
		// lng "121.56", 640x320 gives ?center=25.03,121.56&zoom=16&size=640x320.
		String url = googleStaticMapAPI
				+ "?center=" + lat + "," + lng
				+ "&zoom=16"
				+ "&size=" + Integer.toString(width)
				+ "x" + Integer.toString(height);
		URL mapUrl = new URL(url);
		HttpURLConnection con = (HttpURLConnection)mapUrl.openConnection();
		InputStream is = null;
		Bitmap map;
		try {
			is = con.getInputStream();
			map = ImageUtil.safeDecodeStream(is);
		} finally {
			if (is != null)
				is.close();
			con.disconnect();
		}
		
		if (map != null) {
			FileUtil.storeImage(context, map, "map_" + lat + "," + lng);
		}
		return map;
	}
	
	/**
	 * Scales the overlay to a third of the map width, keeping its aspect ratio, centres it
	 * horizontally and puts its bottom edge on the vertical centre so a marker tip points at the
	 * map centre. Example: map 600x600, overlay 120x144 gives 200x240 drawn at (200, 60). Both
	 * input bitmaps are recycled, so callers must not use them afterwards.
	 */
	public static Bitmap mapCombineBitmap(Context context, Bitmap map, Bitmap bitmap) {
		int mw = map.getWidth();
		int mh = map.getHeight();
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int sw = mw / 3;
		int sh = (int)((h / (float)w) * sw);
		Bitmap tmp = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
		bitmap.recycle();

		Bitmap result = Bitmap.createBitmap(mw, mh, Config.ARGB_4444);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(map, 0, 0, null);
		canvas.drawBitmap(tmp, mw / 2f - sw/2f, mh / 2f - sh, null);
		
		tmp.recycle();
		map.recycle();
		System.gc();
		return result;
	}
	
	/**
	 * The generated icon is handed to mapCombineBitmap, which recycles it together with map.
	 */
	public static Bitmap mapCombineMarker(Context context, Bitmap map,
			String circoId, int status, int power, String isSafe) {
		Bitmap tmp = getMarkerIcon(context, circoId,
				status, power,
				isSafe.equals("1"));
		return mapCombineBitmap(context, map, tmp);
	}
	
	/**
	 * Radius is in metres. lat, lng and range must parse as doubles or NumberFormatException is
	 * thrown. Fill alpha 38 of 255 keeps the area mostly transparent.
	 */
	public static CircleOptions makeCircleOptions(String lat, String lng, String range) {
		LatLng latlng = new LatLng(Double.valueOf(lat),
				Double.valueOf(lng));
		CircleOptions circle = new CircleOptions()
			.center(latlng)
			.radius(Double.valueOf(range))
			.fillColor(Color.argb(38, 85, 190,235))
			.strokeColor(Color.argb(230, 30, 120, 220))
			.strokeWidth(1);
		return circle;
	}
	
	/**
	 * A negative index gives the default smart-zone icon on the red background; otherwise the
	 * chosen icon goes on the green one. The icon is scaled to 70% of the background, and the 15%
	 * x offset centres it horizontally, so a 100x120 background gets a 70x84 icon at (15, 8).
	 */
	public static Bitmap getSafezoneMarker(Context context, int index, boolean smart) {
		Bitmap icon =  BitmapFactory.decodeResource(context.getResources(),
				index < 0 ? R.drawable.icn_smartsafezone_0 : IconChooserFragment.getIcon(index, smart));
		Bitmap back = BitmapFactory.decodeResource(context.getResources(),
				index < 0 ? R.drawable.icn_smartsafezone_red : R.drawable.icn_smartsafezone_green);
		Bitmap marker = Bitmap.createBitmap(back.getWidth(), back.getHeight(), back.getConfig());
		Bitmap icons = Bitmap.createScaledBitmap(icon, (int)(back.getWidth() * 0.7), (int)(back.getHeight() * 0.7), true);
		Canvas canvas = new Canvas(marker);
		canvas.drawBitmap(back, new Matrix(), null);
		canvas.drawBitmap(icons, (int)(back.getWidth() * 0.15), 8f, null);
		return marker;
	}
	
}
