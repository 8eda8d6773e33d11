/*
 * Stores SOS paths in sos_path as points (latitude, longitude, time) per CircoId and SosPathId.
 * removePreviousData drops all of a circo's points except the current path's, and getSOSPath reads
 * one path's points back in Time order as SOSData objects. getColumnValues supplies the name and
 * value pairs for writing a point.
 */
package com.veltatec.circo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class SOSData {
	
	public final static String tableName = "sos_path";
	/**
	 * Latitude, Longitude and Time are CHAR, so points are kept and returned as text.
	 */
	public final static String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
											{ "CircoId", "CHAR" },
											{ "SosPathId", "CHAR" },
											{ "Latitude", "CHAR" },
											{ "Longitude", "CHAR" },
											{ "Time", "CHAR" } };
	
	public String circoId;
	public String sosId;
	public String time;
	public String lat;
	public String lng;
	public final static String TAG = "SOS";
	
	public SOSData(String circoId, String sosId, String lat, String lng, String time) {
		
		this.circoId = circoId;
		this.sosId = sosId;
		this.time = time;
		this.lat = lat;
		this.lng = lng;
	}
	
	public String[][] getColumnValues() {
		
		return new String[][] {
				{ "CircoId", circoId },
				{ "SosPathId", sosId },
				{ "Latitude", lat },
				{ "Longitude", lng },
				{ "Time", time },
				
		};
	}
	
	
	
	public static void removePreviousData(SQLiteDatabase db, String circoId, String sosId) {
		
		// Deletes rows of circoId whose SosPathId differs from sosId, keeping only the given path.
		// Rows of other circos are untouched.
		db.delete(SOSData.tableName, "CircoId=? AND SosPathId<>?", 
				new String[] { circoId, sosId });
		Log.d(TAG, "delete sosid != " + sosId);
	}
	
	public static ArrayList<SOSData> getSOSPath(SQLiteDatabase db, String circoId, String sosId) {
		
		// Time is sorted as text, which gives time order only if all Time values share one
		// zero-padded layout.
		Cursor c = db.query(SOSData.tableName, null, "CircoId=? AND SosPathId=?", new String[] { circoId, sosId }, null, null, "Time");
		// This stays null when no point matches, so callers get null rather than an empty list.
		ArrayList<SOSData> path = null;
		if (c.moveToFirst()) {
			path = new ArrayList<SOSData>();
			do {
				String lat = c.getString(c.getColumnIndex("Latitude"));
				String lng = c.getString(c.getColumnIndex("Longitude"));
				String time = c.getString(c.getColumnIndex("Time"));
				Log.d(TAG, time);
				path.add(new SOSData(circoId, sosId, lat, lng, time));
			} while(c.moveToNext());
		}
		c.close();
		return path;
	}
}
