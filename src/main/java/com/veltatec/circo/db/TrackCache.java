/*
 * Caches tracked location points per CircoId in track_cache, where a row with Ending "1" marks the
 * end of a route. getTrackedRoute hands back a cursor for the points before or after an ending
 * row, and the caller must close it. removeLastData deletes points once the time passed to it is
 * far enough past the route end, or past the last point when there is no ending. Time is text, so
 * all comparisons on it are text comparisons.
 */
package com.veltatec.circo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltatec.circo.utils.TimeUtil;

public class TrackCache {
	public final static String TAG = "TrackCache";
	public final static String tableName = "track_cache";
	public final static String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
				{ "CircoId", "CHAR" },
				{ "Latitude", "CHAR" },
				{ "Longitude", "CHAR" },
				{  "Time", "CHAR" },
				{  "Ending", "CHAR" } };
	
	private String circoId;
	private String lat;
	private String lng;
	private String time;
	private String ending;

	public TrackCache(String circoId, String lat, String lng, String time, String ending) {
		
		this.circoId = circoId;
		this.time = time;
		this.lat = lat;
		this.lng = lng;
		this.ending = ending;
	}
	
	public String[][] getColumnValues() {
		
		return new String[][] {
				{ "CircoId", circoId },
				{ "Latitude", lat },
				{ "Longitude", lng },
				{ "Time", time },
				{ "Ending", ending },
				
		};
	}
	
	/**
	 * The ending row used is the last one the query returns, since it has no ORDER BY. getOld true
	 * returns rows with Time at or before that ending, and false returns the later rows. With no
	 * ending, getOld true gives null and false gives every row of circoId.
	 */
	public static Cursor getTrackedRoute(SQLiteDatabase db, String circoId, boolean getOld) {
		
		Cursor c = db.rawQuery("SELECT * FROM track_cache WHERE CircoId=? AND Ending=?", 
				new String[] {circoId, "1"} );
		
		if (c.moveToLast()) {
			String ltime = c.getString(c.getColumnIndex("Time"));
			c.close();
			String sql = "SELECT * FROM track_cache WHERE CircoId=? AND Time";
			sql += (getOld ? "<= ?" : "> ?");
			c = db.rawQuery(sql, new String[] { circoId, String.valueOf(ltime) });
			
		} else {
			c.close();
			if (getOld) {
				// Can't find old ones that are older than last ending one.
				c = null;
			} else {
				c = db.rawQuery("SELECT * FROM track_cache WHERE CircoId=?", 
						new String[] {circoId});
			}
		}
		
		return c;
	}
	
	/**
	 * Returns the number of rows deleted, or 0 when nothing is pruned. This path uses the first
	 * ending row returned, where getTrackedRoute uses the last.
	 */
	public static int removeLastData(SQLiteDatabase db, String circoId, String time) {
		
		Cursor c = db.rawQuery("SELECT * FROM track_cache WHERE CircoId=? AND Ending=?", 
				new String[] { circoId, "1" });
		int result = 0;
		if (c.moveToFirst()) {
			String ltime = c.getString(c.getColumnIndex("Time"));
			Log.d("Track", "Find End");
			long diff = TimeUtil.timeDiff(c.getString(c.getColumnIndex("Time")), time);
			Log.d("Track", "diff " + diff);
			Log.e("Track", "diff " + diff + "  time= " + time +"  lastEndTime= " + ltime);
			// The threshold is 300000, which is five minutes if timeDiff returns milliseconds.
			// Only a diff above it deletes the route up to and including its ending row.
			if (diff > 5 * 60 * 1000){
				result = db.delete(TrackCache.tableName, "CircoId=? AND Time<=?", 
						new String[] { circoId, ltime });
				Log.i(TAG, "delete track data " + circoId);
				Log.e(TAG, "5分鐘到了 delete track data " + circoId);
			}
		} else {
			c.close();
			// With no ending row, the point with the greatest Time in text order is used as the
			// reference.
			c = db.rawQuery("SELECT * FROM track_cache WHERE CircoId=? ORDER BY Time", 
				new String[] { circoId });
			if (!c.moveToLast()) {
				c.close();
				return result;
			}
			long diff = TimeUtil.timeDiff(c.getString(c.getColumnIndex("Time")), time);
			Log.e("Track", "diff " + diff + "  time= " + time);
			// Above 600000 (ten minutes in milliseconds), every row of circoId with Time at or
			// before that last point is deleted, which means all of them.
			if (diff > 10 * 60 * 1000) {
				Log.i(TAG, "delete track data " + circoId + " before " + time + " 5 mins");
				Log.e(TAG, "超過10分鐘 delete track data " + circoId + " before " + time + " 5 mins");
				result = db.delete(TrackCache.tableName, "CircoId=? AND Time<=?", 
					new String[] { circoId, c.getString(c.getColumnIndex("Time")) });
			}
		}
		// Closes whichever cursor is open here: the ending query's, or the ORDER BY query's when
		// the early return was not taken.
		c.close();
		return result;
	}

}
