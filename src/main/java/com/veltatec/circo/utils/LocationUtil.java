/*
 * Location helpers: a haversine distance in metres, checks of a point against a circo's confirmed
 * safe zones read from the local SQLite database, reverse geocoding through either Android's
 * Geocoder or an HTTP geocode JSON endpoint, and a BLE-disconnect API call that refreshes the
 * stored circo on success. The safe-zone checks parse the string coordinates and feed them to
 * haversine. The HTTP lookups match address components through containsType, and getAddress2 can
 * also go through parseAddressComponents. The static client is set only by getCircoInSafeZone, so
 * that method must run before setDisBLEConnection.
 */
package com.veltatec.circo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.UserSafeZoneData;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
	
	/**
	 * Radius that scales the central angle into metres, so haversine returns metres, the same unit
	 * as the Range column that the zone checks compare against.
	 */
	private static final double EarthR = 6378000;		// earth radius (m)
	/**
	 * Assigned on each getCircoInSafeZone call and read only by setDisBLEConnection.
	 */
	private static APIClient	client;

    /**
     * Great-circle distance in metres between two coordinates given in degrees, on a sphere of
     * radius EarthR. Example: two points 0.01 degree of latitude apart on one meridian give c =
     * 0.000174533 rad, and 6378000 times that is about 1113 m.
     */
    public static double haversine(double lat1, double lng1, double lat2, double lng2)
    {
    	double dLat = Math.toRadians(lat2 - lat1);
    	double dLon = Math.toRadians(lng2 - lng1);
    	
    	// The differences above were taken in degrees and then converted; the latitudes themselves
    	// need radians only for the cosine terms.
    	lat1 = Math.toRadians(lat1);
    	lat2 = Math.toRadians(lat2);

    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
    	        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
    	// The atan2 form of 2·asin(√a), which stays well conditioned when a is near 1, for nearly
    	// antipodal points.
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
    	return EarthR * c;
    }
    
    
	/**
	 * Returns the Name of the first confirmed zone of the circo whose Range (metres) contains the
	 * point, or null if none matches or the cursor is empty.
	 */
	public static String getCircoInSafeZone( Context context, String circoId, String LatStr, String LngStr )
    {
    	SQLiteDatabase db     = Database.getDatabase( context );
		// Rows of this circo's safe zones; getCircoInSafeZone2 runs the same query.
		Cursor         cursor = UserSafeZoneData.getQueryCursor( db, circoId );
    	String         zoneName = null;
    	
    	// Side effect: caches the API client in the static field that setDisBLEConnection depends
    	// on.
    	client = UserInfo.getAPIClient( context );
		if (cursor.moveToFirst()) {
	        do {
	        	// An exception in a row, such as a null Confirm value or unparsable LatStr/LngStr,
	        	// skips only that row; if the coordinates cannot be parsed, every row is skipped
	        	// and null is returned.
	        	try {
	        		String strConfirm = cursor.getString(cursor.getColumnIndex("Confirm"));
	            	// Only zones stored with Confirm "1" take part; all other rows are passed
	            	// over.
	            	if (strConfirm.equals("1")) {
	            		double Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
	            		double Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
	            		double Range = cursor.getDouble(cursor.getColumnIndex("Range"));
	            		double Lat = Double.valueOf(LatStr);
	            		double Lng = Double.valueOf(LngStr);
	            		
	            		double distance = haversine(Latitude, Longitude, Lat, Lng);
	            		// The boundary is inclusive, so a point exactly Range metres away counts
	            		// as inside; the first matching row in cursor order wins.
	            		if (distance <= Range) {
	            			zoneName = cursor.getString(cursor.getColumnIndex("Name"));
	            			break;
	            		}
	            	}
	            } catch(Exception e) {}
	        } while (cursor.moveToNext());
	    }
    	
		// Reached on every path, because the loop has no return and exceptions inside it are
		// caught.
		cursor.close();
    	
        return zoneName;
    }

    /**
     * The same test as getCircoInSafeZone, but it reports only whether any confirmed zone contains
     * the point, and it leaves the static client untouched.
     */
    public static boolean getCircoInSafeZone2( Context context, String circoId, String LatStr, String LngStr )
    {
    	SQLiteDatabase db     = Database.getDatabase( context );
		Cursor         cursor = UserSafeZoneData.getQueryCursor( db, circoId );
    	boolean        isCheck = false;
    	
		if (cursor.moveToFirst()) {
	        do {
	        	try {
	        		String strConfirm = cursor.getString(cursor.getColumnIndex("Confirm"));
	            	if (strConfirm.equals("1")) {
	            		double Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
	            		double Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
	            		double Range = cursor.getDouble(cursor.getColumnIndex("Range"));
	            		double Lat = Double.valueOf(LatStr);
	            		double Lng = Double.valueOf(LngStr);
	            		
	            		double distance = haversine(Latitude, Longitude, Lat, Lng);
	            		if (distance <= Range) {
	            			isCheck = true;
	            			break;
	            		}
	            	}
	            } catch(Exception e) {}
	        } while (cursor.moveToNext());
	    }
    	
		cursor.close();
    	
        return isCheck;
    }
        
    /**
     * Reverse-geocodes with the platform Geocoder in Traditional Chinese, joining admin area,
     * locality, thoroughfare and feature name with no separator. Returns an empty string when no
     * Geocoder is present or the lookup throws; an empty result list also ends here, because
     * get(0) throws and is caught.
     */
    public static String getAddress(Context context, String LatStr, String LngStr) {
    	
    	String address = "";

        if (Geocoder.isPresent())
        {
            Geocoder geocoder = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
            try
            {
            	Address mainAddress = geocoder.getFromLocation(Double.valueOf(LatStr), Double.valueOf(LngStr), 1).get(0);
            	address = mainAddress.getAdminArea() + mainAddress.getLocality() + mainAddress.getThoroughfare() + mainAddress.getFeatureName();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return address;
    }
    
    /**
     * Scratch fields for the component parse, reset at the start of each lookup in getAddress and
     * getAddress2 but read only by getAddress.
     */
    private static String route;
    private static String level_3;
    private static String level_1;
    private static String country;
    private static String premise;
    
    /**
     * Reverse-geocodes through the HTTP JSON geocode service, whose base URL can be overridden
     * with the circo.geocode system property. Returns an empty string for a non-OK status and the
     * localized unknown-address text when an exception occurs or the first result lacks
     * formatted_address. Otherwise it returns the selected components joined together.
     */
    public static String getAddress(Context context, String LatStr, String LngStr, boolean getAll, boolean coarse) {
    	String address = null;
    	
    	String lan;
    	// The language parameter is the bare language code, except for Chinese, which also carries
    	// the region: en_US sends en, while zh_TW sends zh-TW, and that value selects the ordering
    	// below.
    	lan = Locale.getDefault().getLanguage();
    	if (lan.equals("zh"))
    	{
    		lan = lan + "-" + Locale.getDefault().getCountry();
    	}
    	
    	URL lookupURL;
    	InputStream lookupIS = null;
    	JSONObject jobj;
    	BufferedReader reader = null;
    	
    	try {
	    	lookupURL = new URL(System.getProperty("circo.geocode", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng="
			    		+ LatStr + ","
			    		+ LngStr
			    		+ "&language="
			    		+ lan);
    		
    		String line = "";
	    	String result = "";
	    	
	    	// This is a blocking network read, so the caller must not be on Android's main thread,
	    	// where network access is refused.
	    	lookupIS = lookupURL.openStream();
	    	
	    	reader = new BufferedReader(new InputStreamReader(lookupIS));
	    	// Lines are joined without newlines, which JSON parsing tolerates.
	    	line = reader.readLine();
	    	result = line;
	    	while ((line = reader.readLine()) != null) {
	    	    result += line;
	        }
	    	
            jobj = new JSONObject(result);
        	// A non-OK status returns an empty string at once; the finally block still closes both
        	// streams.
        	if (!jobj.getString("status").equals("OK")) {
            	address = "";
            	return address;
        	}
                
        	jobj = ((JSONArray) jobj.get("results")).getJSONObject(0);
        	JSONArray jAryComponent = jobj.getJSONArray("address_components");
        	
        	route = "";
        	level_3 = "";
        	level_1 = "";
        	country = "";
        	premise = "";
            if (jobj.has("formatted_address")) {
            	for (int j = 0; j < jAryComponent.length(); j++) {
            		jobj = jAryComponent.getJSONObject(j);
            		JSONArray jAryType = jobj.getJSONArray("types");
            		
            		// Each component is assigned to the first type in this chain that it carries,
            		// and a later component of the same type overwrites an earlier one.
            		if (containsType(jAryType, "route"))
            			route = jobj.getString("long_name");
            		else if (containsType(jAryType, "administrative_area_level_3"))
            			level_3 = jobj.getString("long_name");
            		else if (containsType(jAryType, "administrative_area_level_1"))
            			level_1 = jobj.getString("long_name");
            		else if (containsType(jAryType, "country"))
            			country = jobj.getString("long_name");
            		else if (containsType(jAryType, "premise"))
            			premise =  jobj.getString("long_name");
            	} 
            	// zh-TW reads from country down to premise, and every other language reads from
            	// premise up to country. Missing parts stay empty strings, and no separator is
            	// placed between any of the parts.
            	if (lan.equals("zh-TW")) {
            		address = country + level_1 + level_3 + route + premise;
            	} else {
            		address = premise + route + level_3 + level_1 + country;
            	}
            }
            
            Log.i("LocationUtil", address);
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			if (reader!=null)
    				reader.close();
    			if (lookupIS!=null)
					lookupIS.close();
    		} catch(IOException ioe) {
    			ioe.printStackTrace();
    		}
    	}
    	
    	// Null here means an exception occurred or formatted_address was missing; the empty string
    	// from a non-OK status returned earlier and never reaches this fallback.
    	if (address==null)
    		address = context.getString(R.string.unknown_address);
    	
    	Log.d("final",address);
    	return address;
    }
    
    /**
     * return language formated address.
     */
    public static String getAddress2(Context context, String LatStr, String LngStr, boolean getAll, boolean coarse) {
    	String address = null;	
    	
    	String lan;
    	lan = Locale.getDefault().getLanguage();
    	if (lan.equals("zh"))
    	{
    		lan = lan + "-" + Locale.getDefault().getCountry();
    	}
    	
    	URL lookupURL;
    	InputStream lookupIS = null;
    	JSONObject jobj;
    	BufferedReader reader = null;
    	
    	try {
	    	lookupURL = new URL(System.getProperty("circo.geocode", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng="
			    		+ LatStr + ","
			    		+ LngStr
			    		+ "&language="
			    		+ lan);
    		
    		String line = "";
	    	String result = "";
	    	
	    	lookupIS = lookupURL.openStream();
	    	
	    	reader = new BufferedReader(new InputStreamReader(lookupIS));
	    	line = reader.readLine();
	    	result = line;
	    	while ((line = reader.readLine()) != null) {
	    	    result += line;
	        }
	    	
            jobj = new JSONObject(result);
        	if (!jobj.getString("status").equals("OK")) {
            	address = "";
            	return address;
        	}
                
        	jobj = ((JSONArray) jobj.get("results")).getJSONObject(0);
        	JSONArray jAryComponent = jobj.getJSONArray("address_components");
        	
        	route = "";
        	level_3 = "";
        	level_1 = "";
        	country = "";
        	premise = "";
            if (jobj.has("formatted_address")) {
            	String formated_addr = jobj.getString("formatted_address");
            	Log.i("LocationUtil", jobj.getString("formatted_address"));
            	if (getAll) {
            		address = formated_addr;
            	} else {
            		address = parseAddressComponents( context, jAryComponent, formated_addr );
            	}           
            }
            Log.i("LocationUtil", address);
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			if (reader!=null)
    				reader.close();
    			if (lookupIS!=null)
					lookupIS.close();
    		} catch(IOException ioe) {
    			ioe.printStackTrace();
    		}
    	}
    	
    	if (address==null)
    		address = context.getString(R.string.unknown_address);
    	
    	Log.d("final",address);
    	return address;
    }
    
    /**
     * Builds admin level 1, admin level 3, route and street number, in that order, joined with the
     * address_separator resource. Empty values before the first non-empty one add nothing, but
     * later empties still add a separator: with level 1 empty, level 3 X, route empty and number
     * 5, the result is X, sep, sep, 5 run together.
     */
    public static String parseAddressComponents(
    		Context context, JSONArray jAryComponent, String format_addr
    	) throws JSONException {
    	String[] type = {"administrative_area_level_1", 
    					 "administrative_area_level_3", 
    					 "route", 
    					 "street_number"};
    	final String txt1 = context.getString(R.string.LocationUtil_txt1);
    	final String txt2=  context.getString(R.string.LocationUtil_txt2);
    	
    	HashMap<String, String> hashmap = new HashMap<String, String>();
    	String address = "";
    	
    	for (String t : type) {
    		hashmap.put(t, "");
    	}
    	
		// The inner loop breaks at the first component carrying the wanted type, so later
		// duplicates are ignored, whereas getAddress keeps the last one.
		for (int i=0; i<type.length; i++) {
			for (int j = 0; j < jAryComponent.length(); j++) {
	    		JSONObject jobj = jAryComponent.getJSONObject(j);
	    		JSONArray jAryType = jobj.getJSONArray("types");
	    		
	    		if (containsType(jAryType, type[i])) {
	    			hashmap.put(type[i], jobj.getString("long_name"));
	    			break;
	    		}
	    	}
		}

		String sep = context.getResources().getString(R.string.address_separator);

		for (String t : type) {
			if (!address.equals("")) 
				address += sep;
			address += hashmap.get(t);
			
			// After a non-empty street number, a suffix is copied from the formatted address: txt1
			// if the formatted address ends with it, otherwise txt2 if the formatted address or
			// its first space-separated word ends with it. Neither suffix is appended twice.
			if (t.equals("street_number")
				&& !hashmap.get(t).equals("")) 
			{
				String[] cuts = format_addr.split(" ");
				
				if (format_addr.endsWith(txt1)) {
					if (!address.endsWith(txt1)) 
						address += txt1;
				} else if ( 
						format_addr.endsWith(txt2) || 
						(cuts.length > 0 && cuts[0].endsWith(txt2))
						)
				{
					if (!address.endsWith(txt2)) 
						address += txt2;
				}
			}
		}
		
		return address;
    }
    
    /**
     * An exact, case-sensitive match against each entry of a component's types array.
     */
    private static boolean containsType(JSONArray jsonAry, String type) throws JSONException {
    	for (int i = 0 ; i < jsonAry.length(); i++) {
    		if (jsonAry.getString(i).equals(type))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Reports circo circoId's BLE connection as 0 through the static client, which only
     * getCircoInSafeZone sets. On success the callback writes the response content into the local
     * database through DBUtil; on failure nothing is stored.
     */
    public static void setDisBLEConnection( String circoId )
    {
		client.setBLEConnected(circoId, 0, new APICallback() {
			@Override
			public void frontend() 
			{
				Log();
				
			        // context and content come from APICallback, since LocationUtil declares no
			        // fields with those names.
			        if (getSucceeded()) 
			        {
			        	SQLiteDatabase db = Database.getDatabase(context);
			    		DBUtil.updateCircoToDB(context, db, content);
					}
			}
		});
    }
}
