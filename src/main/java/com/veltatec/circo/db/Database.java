/*
 * Opens one shared SQLite database through a lazily built helper and creates nine tables from the
 * name and column arrays that the table classes expose. genCreateSQL turns those arrays into
 * CREATE TABLE statements. Any version change drops every table and creates them again, so stored
 * rows do not survive an upgrade. The other helpers log, flag or delete rows by circoId in
 * whichever table the caller names.
 */
package com.veltatec.circo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database {

	private static final String DB_NAME = "Circo";
	/**
	 * Raising this value makes the next open run onUpgrade, which empties and rebuilds every table
	 * listed there.
	 */
	private static final int DB_VERSION = 29;

	private static SQLiteOpenHelper openHelper = null;

	public static class Flag {
		public static final String SYNCING = "syncing";
		public static final String UPDATED = "updated";
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; it is built with the
	 * first caller's context, and later contexts are ignored.
	 */
	public synchronized static SQLiteOpenHelper getHelper(Context context) {
		if (openHelper == null) {
			openHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL(genCreateSQL(CircoData.tableName, CircoData.columns));
					db.execSQL(genCreateSQL(SNSData.tableName, SNSData.columns));
					db.execSQL(genCreateSQL(FollowerData.tableName, FollowerData.columns));
					db.execSQL(genCreateSQL(UserSafeZoneData.tableName, UserSafeZoneData.columns));
					db.execSQL(genCreateSQL(RequestData.tableName, RequestData.columns));
					db.execSQL(genCreateSQL(HistoryCache.tableName, HistoryCache.columns));
					db.execSQL(genCreateSQL(TrackCache.tableName, TrackCache.columns));
					db.execSQL(genCreateSQL(SOSData.tableName, SOSData.columns));
					db.execSQL(genCreateSQL(RESNSData.tableName, RESNSData.columns));
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// These names must match each table's tableName. A table left off this list
					// would keep its old schema, because onCreate only creates tables that are
					// missing.
					db.execSQL("DROP TABLE IF EXISTS `circo`;");
					db.execSQL("DROP TABLE IF EXISTS `sns`;");
					db.execSQL("DROP TABLE IF EXISTS `follower`;");
					db.execSQL("DROP TABLE IF EXISTS `user_safezone`;");
					db.execSQL("DROP TABLE IF EXISTS `request`;");
					db.execSQL("DROP TABLE IF EXISTS `history_cache`;");
					db.execSQL("DROP TABLE IF EXISTS `track_cache`;");
					db.execSQL("DROP TABLE IF EXISTS `sos_path`;");
					db.execSQL("DROP TABLE IF EXISTS `redata`;");
					onCreate(db);
				}
			};
		}
		return openHelper;
	}
	
	/**
	 * The first call on a new or older database runs onCreate or onUpgrade before returning.
	 */
	public static SQLiteDatabase getDatabase(Context context){
		return getHelper(context).getWritableDatabase();
	}

	/**
	 * Example: the follower columns give CREATE TABLE IF NOT EXISTS `follower` (`_id` INTEGER
	 * PRIMARY KEY AUTOINCREMENT, `CircoId` CHAR, `FollowerId` CHAR, `Name` CHAR); names are
	 * backquoted and types copied as given.
	 */
	public static String genCreateSQL(String tableName, String[][] columns) {
		String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (";
		for (int i = 0; i < columns.length; ++i) {
			if (i != 0)
				sql += ", ";
			sql += "`" + columns[i][0] + "` " + columns[i][1];
		}
		return sql + ");";

	}

	public static String[] columnName(String[][] columns) {
		String[] names = new String[columns.length];
		for (int i = 0; i < columns.length; ++i)
			names[i] = columns[i][0];
		return names;
	}

	public static void printDB(SQLiteDatabase db, String tableName, String circoId, String... columns) {
		// "circoId" matches the CircoId column because SQLite column names are case-insensitive.
		// Each matching row is logged with its values joined by ", ".
		Cursor cursor = db.query(tableName, columns, "circoId = ?", new String[] { circoId }, null, null, null);
		while (cursor.moveToNext()) {
			String tmp = "";
			for (int i = 0; i < cursor.getColumnCount(); ++i) {
				if (i != 0)
					tmp += ", ";
				tmp += cursor.getString(i);
			}
			Log.d("safezone", "db [" + circoId + "] " + tmp);
		}
		cursor.close();
	}

	/**
	 * Sets _flag on every row with this circoId, so the named table needs a _flag column. update
	 * returns the number of changed rows, which means the result is true even when no row matched.
	 */
	public static boolean setFlag(SQLiteDatabase db, String tableName, String circoId, String flag) {
		ContentValues cv = new ContentValues();
		cv.put("_flag", flag);
		return db.update(tableName, cv, "circoId = ?", new String[] { circoId }) >= 0;
	}

	public static boolean deleteWithFlag(SQLiteDatabase db, String tableName, String circoId, String flag) {
		// delete also returns a row count, so this is true even when nothing was removed.
		return db.delete(tableName, "circoId = ? AND _flag = ?", new String[] { circoId, flag }) >= 0;
	}
}
