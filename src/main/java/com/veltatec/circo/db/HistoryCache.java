/*
 * Caches one block of raw text per CircoId and Date in the history_cache table, with an Old flag
 * that decides whether that text may be served again. NeedUpdate is checked first: it returns true
 * when no row exists or when the row's Old is 0, and false only for a row stored with old=true.
 * GetCache reads the text back, PutToCache writes it, and DeleteCache and RemoveOldHistory prune
 * rows. An instance only carries values for a row.
 */
package com.veltatec.circo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HistoryCache {
	
	private final static String TAG = "HistoryCache";
	public final static String tableName = "history_cache";
	/**
	 * Each entry pairs a column name with its SQL type; _id is filled in by SQLite, so no writer
	 * supplies it.
	 */
	public final static String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
				{ "CircoId", "CHAR" },
				{ "Date", "CHAR" },
				{ "RawData", "CHAR" },
				{  "Old", "INTEGER" } };
	private String circoId;
	private String date;
	private String rawData;

	public HistoryCache(String circoId, String date, String rawData) {
		this.circoId = circoId;
		this.date = date;
		this.rawData = rawData;
	}
	
	/**
	 * Only the three text columns are returned, so a row built from these pairs leaves Old and _id
	 * unset.
	 */
	public String[][] getColumnValues() {
		
		return new String[][] {
				{ "CircoId", circoId },
				{ "Date", date },
				{ "RawData", rawData },
		};
	}
	
	public static void RemoveOldHistory(SQLiteDatabase db) {
		
		Calendar cal = Calendar.getInstance();
		// The cutoff is seven days before now, as local "yyyy-MM-dd HH:mm:ss" text. Date is a CHAR
		// column, so the <= match compares text, not time.
		cal.add(Calendar.DATE, -7);
		Date d = cal.getTime();
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		Log.d(TAG, "Delete `Date` <= " + date);
		// The pattern is year first with zero-padded fields, so text order matches time order for
		// Date values written in the same pattern. Values in any other shape are compared letter
		// by letter.
		db.execSQL("DELETE FROM `history_cache` WHERE `Date` <=?", new String[] { date });
	}
	
	public static void DeleteCache(SQLiteDatabase db, String circoId, String date) {
		
		// Every row matching both values is removed, including duplicates left by repeated
		// PutToCache calls.
		db.execSQL("DELETE FROM `history_cache` WHERE `Date` =? AND `CircoId` =?", new String[] { date, circoId });
	}
	
	public static void PutToCache(SQLiteDatabase db, String circoId, String date, String rawData, boolean old) {
		
		ContentValues cv = new ContentValues(); 
		cv.put("CircoId", circoId); 
		cv.put("Date", date);
		cv.put("RawData", rawData); 
		cv.put("Old", old ? 1 : 0);
		Log.d(TAG, "Insert `CircoId` = " + circoId + "; `Date` = " + date + "; `Old` =" + (old ? 1 : 0));
		// This is a plain insert, not a replace, so a second put for the same CircoId and Date
		// adds another row, and the lookups below read whichever matching row the query returns
		// first.
		db.insert("history_cache", null, cv);
	}
	
	//check if the content in cache need to update. If there is no cache, also return true.
	public static boolean NeedUpdate(SQLiteDatabase db, String circoId, String date) {
		
		// The "LIMIT 1" text is appended to the selection, so it follows the WHERE clause and
		// limits the query to one row.
		Cursor c = db.query(HistoryCache.tableName, new String[] { "CircoId", "Date", "RawData", "Old" }, 
				"CircoId =? AND Date =? LIMIT 1", new String[] { circoId, date }, null, null, null);
		boolean ret;
		if (c.moveToFirst()) {
			// Cached row found.
			Log.d(TAG, "Get `CircoId` = " + circoId + "; `Date` = " + date);
			// Old 0 returns true, so the caller refreshes. Any other value returns false, so a row
			// put with old=true is reused as is.
			ret = (c.getInt(c.getColumnIndex("Old")) == 0) ? true : false;
			c.close();
		} else {
			// No cached row.
			Log.d(TAG, "No `CircoId` = " + circoId + "; `Date` = " + date);
			c.close();
			// No cache means need to get content from server. 
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns the RawData of the first matching row, or null when there is none.
	 */
	public static String GetCache(SQLiteDatabase db, String circoId, String date) {
		
		Cursor c = db.query(HistoryCache.tableName, new String[] { "CircoId", "Date", "RawData" }, 
				"CircoId =? AND Date =? LIMIT 1", new String[] { circoId, date }, null, null, null);
		String ret;
		if (c.moveToFirst()) {
			// Cached row found.
			Log.d(TAG, "Get `CircoId` = " + circoId + "; `Date` = " + date);
			ret = c.getString(c.getColumnIndex("RawData"));
			c.close();
		} else {
			// No cached row.
			Log.d(TAG, "No `CircoId` = " + circoId + "; `Date` = " + date);
			c.close();
			ret = null;
		}
		return ret;
	}
}
