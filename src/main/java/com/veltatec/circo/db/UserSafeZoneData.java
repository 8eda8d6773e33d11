/*
 * Stores a user's safe zones, as received in server JSON, in the user_safezone SQLite table, with
 * each row keyed by the pair CircoId and SafeZoneId. The JSON upsert queries for that pair first,
 * then updates the row or inserts a new one, flagging it UPDATED and filling Location through
 * SafeZoneData.getLocation. Other methods insert a placeholder row, return a cursor, delete a row
 * and check the Confirm value.
 */
package com.veltatec.circo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltatec.circo.utils.TimeUtil;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSafeZoneData {
    public static final String tableName = "user_safezone";
    /**
     * Each pair is a column name and its SQL type; coordinates, range and confirm are all kept as
     * text.
     */
    public static final String[][] columns = {
    		{ "_id",      "INTEGER PRIMARY KEY AUTOINCREMENT" },
    		{ "_flag",    "CHAR" },
    		{ "CircoId",  "CHAR" },
    		{ "SafeZoneId",  "CHAR" },    		
    		{ "Name",  "CHAR" },
    		{ "Latitude",  "CHAR" },
    		{ "Longitude",  "CHAR" },
    		{ "Location",  "CHAR" },
    		{ "Range",  "CHAR" },
    		{ "Icon",  "CHAR" },
    		{ "Confirm",  "CHAR" }
    };
    private static final String TAG = "UserSafeZone";
    /*
     * get data from JSONobject 
     */	
	
	public static boolean insertOrUpdate(Context context, SQLiteDatabase db, String circoId, JSONObject jobj) {
		
    	Cursor cursor  = null;
    	try {    		
    		// getString throws JSONException when a key is missing; the catch below then returns
    		// false and nothing is written.
    		String safezoneId = jobj.getString("safeZoneID");
    		ContentValues cv = new ContentValues();
    		// The name is URL-decoded; note that "y" is stored as Latitude and "x" as Longitude.
    		cv.put("Name", URLDecoder.decode(jobj.getString("safeZoneName"),"UTF8"));
    		cv.put("Latitude", jobj.getString("y"));
    		cv.put("Longitude", jobj.getString("x"));
    		cv.put("Range", jobj.getString("r"));
    		cv.put("Confirm", jobj.getString("userConfirm"));
    		cv.put("Icon", jobj.getString("safeZoneIcon"));
    		cv.put("_flag", Database.Flag.UPDATED);
    		
    		cursor = db.query(tableName, null, "CircoId = ? AND SafeZoneId = ?",
    				new String[] {circoId, safezoneId}, null, null, null);
    		if (cursor.moveToNext()) {
    			// The matched row's cursor is passed so getLocation can see the stored values; cv
    			// must already hold the new coordinates at this point.
    			cv.put("Location", SafeZoneData.getLocation(context, cursor, cv));
    			// CircoId and SafeZoneId are only put in cv for new rows, so an update leaves the
    			// key columns as they are.
    			db.update(tableName, cv, "circoId = ? AND SafeZoneId = ?",
        				new String[] {circoId, safezoneId});
    		} else {
    			cv.put("Location", SafeZoneData.getLocation(context, null, cv));
    			cv.put("SafeZoneId", safezoneId);
    			cv.put("CircoId", circoId);
        		db.insert(tableName, null, cv);
    		}
    		
    		return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
    }
	
	
	/**
	 * Returns true only if every element is stored; an empty array returns true.
	 */
	public static boolean insertOrUpdate(Context context, SQLiteDatabase db, String circoId, JSONArray jarr) {
		
    	
		boolean isOK = true;	
		for (int i = 0; i < jarr.length() ; i++) {			
	    	try {			
	    		// The call comes before isOK, so later elements are still written after a failure:
	    		// for [ok, fail, ok], elements 0 and 2 are stored and the result is false.
	    		if (insertOrUpdate(context,db, circoId, jarr.getJSONObject(i))  && isOK) {
	    			isOK = true;
	    		} else {
	    			isOK = false;
	    		}

				Log.d(TAG, "insert "+circoId);
				
			} catch (JSONException e) {				
				// getJSONObject throws when an element is not an object; the loop still goes on to
				// the next index.
				isOK = false;
				e.printStackTrace();
			}
		}
		
		return isOK;
	}

	/**
	 * Adds a placeholder zone named with the current time, with Range, Icon and Confirm set to "0"
	 * and an empty Location.
	 */
	public static void insert(SQLiteDatabase db, String circoId, String safezoneId, String lat, String lng) {
		ContentValues cv = new ContentValues();
		cv.put("CircoId", circoId);
		cv.put("SafeZoneId", safezoneId);
		cv.put("Name", TimeUtil.getNowTimeString());
		cv.put("Latitude", lat);
		cv.put("Longitude", lng);
		cv.put("Range", "0");
		cv.put("Icon", "0");
		cv.put("Confirm", "0");
		cv.put("Location", "");
		// only insert when no row with this safe zone id exists yet
		Cursor cursor = db.query(tableName, null, "SafeZoneId=?", new String[] {safezoneId}, null, null, null);
		// The existence check matches SafeZoneId alone, so a row under any CircoId blocks the
		// insert.
		if(cursor.getCount()<=0){
			long rowid = db.insert(tableName, null, cv);
			Log.d("Safezone", "insert safezone " + circoId + " " +safezoneId+" "+rowid);
		}
		cursor.close();
	}
	
	
	
    /*
     * get data from db
     */ 
	public static Cursor getQueryCursor(SQLiteDatabase db, String circoId) {
		// The caller owns the returned cursor and must close it.
		return db.query(tableName, null, "CircoId = ?",
				new String[] {circoId}, null, null, null);
	}
	
	
    /*
     * delete
     */    	
	public static void delete(SQLiteDatabase db, String circoId, String poiId) {
		// poiId is matched against SafeZoneId; if no row matches, nothing is deleted.
		db.delete(tableName, "CircoId = ? AND SafeZoneId = ?", new String[] {circoId, poiId});
		Log.d(TAG, "delete "+circoId+" "+poiId);
	}

	/**
	 * True only when the row exists and Confirm is exactly "1"; a missing row gives false.
	 */
	public static boolean isConfirmed(SQLiteDatabase db, String circoId, String safezoneId) {
		boolean confirmed = false;
		final Cursor c = db.query(tableName, null, "CircoId = ? AND SafeZoneId =?",
				new String[] { circoId, safezoneId }, null, null, null);		

		if (c.moveToFirst()) {

			final String confirm = c.getString(c.getColumnIndex("Confirm"));
			confirmed = confirm.equals("1");
			c.close();
		} else {
			c.close();
		}
		
		return confirmed;
	}
	
}
