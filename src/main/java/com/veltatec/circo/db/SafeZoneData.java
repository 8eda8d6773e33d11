/*
 * Models one entry of a safe zone list and reads such entries from the user_safezone table.
 * getUserSafeZones turns each row into a "user" entry and shortens the name of rows with Confirm
 * 0. getSafeZones builds a display list with divider entries around the unconfirmed rows,
 * getConfirmedSafeZones keeps rows with Confirm 1, and isUniqueName checks a name against
 * getSafeZones. getLocation reuses a stored address when the coordinates are unchanged and
 * otherwise asks LocationUtil.
 */
package com.veltatec.circo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltatec.circo.utils.LocationUtil;

import java.util.ArrayList;

public class SafeZoneData {
	
	public String type;
	public String circoId;
	public String safeZoneId;
	public String name;
	public double lat;
	public double lng;
	public int range;
	public String location;
	public String icon;
	public int status = 0;
	public int confirm;
	public double ulat;
	public double ulng;
	
	/**
	 * These are the only columns getUserSafeZones fetches, so fields such as status, ulat and ulng
	 * keep their defaults on entries it builds.
	 */
	private static final String[] userSafeZoneColumns = new String[] {
		"CircoId",
		"SafeZoneId",
		"Name",
		"Latitude",
		"Longitude",
		"Range",
		"Location",
		"Icon",
		"Confirm"
	};
	
	
	
	/**
	 * This throws a NullPointerException if type was never set, but every entry built in this
	 * class sets it.
	 */
	public boolean isSmart() {
		
		return type.equals("smart");
	}
	
	public boolean isUser() {
		
		return type.equals("user");
	}
	
	public boolean isDivider() {
		
		return type.equals("divider");
	}
	


	/**
	 * c is the stored row, or null for a new zone, and cv holds the new values. Latitude and
	 * longitude are compared as text, so "25.0" and "25" count as different and trigger a fresh
	 * lookup.
	 */
	public static String getLocation(Context ctx, Cursor c, ContentValues cv) {
		
		String lat = cv.getAsString("Latitude");
		String lng = cv.getAsString("Longitude");
		
		if (c != null) {
			String dblat = c.getString(c.getColumnIndex("Latitude"));
			String dblng = c.getString(c.getColumnIndex("Longitude"));
			if (dblat.equals(lat) && dblng.equals(lng)) {
				return c.getString(c.getColumnIndex("Location"));
			}
		}
		return LocationUtil.getAddress(ctx, lat, lng, false, false);
	}
	
	public static ArrayList<SafeZoneData> getUserSafeZones(SQLiteDatabase db, String circoId) {
		
		ArrayList<SafeZoneData> szlist = new ArrayList<SafeZoneData>();
		// SQLite column names are case-insensitive, so "circoId" matches the CircoId column.
		Cursor c = db.query("user_safezone", userSafeZoneColumns, 
				"circoId = ?", new String[] { circoId }, null, null, null);
		if (c.moveToFirst()) {
			do {
				SafeZoneData szd = new SafeZoneData();
				szd.type = "user";
				szd.circoId = c.getString(c.getColumnIndex("CircoId"));
				szd.safeZoneId = c.getString(c.getColumnIndex("SafeZoneId"));
				szd.name = c.getString(c.getColumnIndex("Name"));
				szd.location = c.getString(c.getColumnIndex("Location"));
				szd.icon = c.getString(c.getColumnIndex("Icon"));
				szd.lat = c.getDouble(c.getColumnIndex("Latitude"));
				szd.lng = c.getDouble(c.getColumnIndex("Longitude"));
				szd.range = c.getInt(c.getColumnIndex("Range"));
				szd.confirm = c.getInt(c.getColumnIndex("Confirm"));
				// For an unconfirmed zone, the "recommand safezone" text is removed from the name
				// and the rest must be one date and one time separated by a space. "A-B-C d:e:f"
				// becomes "B:C d:e". Any other shape leaves the name unchanged.
				if(szd.confirm == 0){
					String tmp = szd.name.replace("recommand safezone","");
					String[] date_and_time = tmp.trim().split(" ");
					if(date_and_time.length == 2){
						String[] dates = date_and_time[0].split("-");
						String[] times = date_and_time[1].split(":");
						if(dates.length == 3 && times.length == 3){
							tmp = dates[1]+":"+dates[2]+" "+times[0]+":"+times[1];
							szd.name = tmp;
						}
					}
				}
				szlist.add(szd);
			} while (c.moveToNext());
		}
		c.close();
		return szlist;
	}
	
	public static ArrayList<SafeZoneData> getSafeZones(SQLiteDatabase db, String circoId) {
		
		ArrayList<SafeZoneData> szlist_wait = new ArrayList<SafeZoneData>();
		// The entries are split by Confirm: 0 goes to the waiting group, and any other value, not
		// only 1, goes to the main list.
		ArrayList<SafeZoneData> szlist_all = getUserSafeZones(db, circoId);
		ArrayList<SafeZoneData> szlist = new ArrayList<SafeZoneData>();
		for(int i = 0; i < szlist_all.size(); i++){
			if(szlist_all.get(i).confirm == 0){
				szlist_wait.add(szlist_all.get(i));
			}else{
				szlist.add(szlist_all.get(i));
			}
		}

		// szlist holds only rows from szlist_all, so this holds whenever any row exists. The
		// "safezone" divider therefore appears even when every zone is unconfirmed. Two confirmed
		// and one unconfirmed give [safezone, c1, c2, wait, u1], and an empty table gives an empty
		// list.
		if(szlist.size() > 0 || szlist_all.size() > 0){
			// Add divider.
			SafeZoneData szd = new SafeZoneData();
			szd.name = "safezone";
			szd.type = "divider";
			szlist.add(0, szd);
		}
		
		if(szlist_wait.size() > 0){
			// Add divider.
			SafeZoneData szd = new SafeZoneData();
			szd.name = "wait";
			szd.type = "divider";
			szlist.add(szd);
			szlist.addAll(szlist_wait);
		}
		// Clearing the local lists drops only their references, so the entries already placed in
		// szlist are kept.
		szlist_wait.clear();
		szlist_all.clear();
		return szlist;		
	}
	
	public static ArrayList<SafeZoneData> getConfirmedSafeZones(SQLiteDatabase db, String circoId) {
		
		ArrayList<SafeZoneData> list = getUserSafeZones(db, circoId);
		ArrayList<SafeZoneData> new_list = new ArrayList<SafeZoneData>();
		
		for(int i = 0; i < list.size(); i++) {
			
			SafeZoneData szd = list.get(i);
			// Only a Confirm of exactly 1 is kept, while getSafeZones puts any non-zero value in
			// its main section.
			if(szd.confirm == 1){
				new_list.add(szd);
			}
		}
		return new_list;		
	}
	
	/**
	 * Names are compared with equals, so case matters, and an unconfirmed zone is compared by its
	 * shortened name. A match on the zone whose id is sfId is ignored, so saving a zone under its
	 * own name passes. A null sfId means any match fails.
	 */
	public static boolean isUniqueName(SQLiteDatabase db, String circoId, String name, String sfId) {
		
		ArrayList<SafeZoneData> szlist = SafeZoneData.getSafeZones(db, circoId);
		for (SafeZoneData sf : szlist) {
			if (!sf.type.equals("user") && !sf.type.equals("smart")) {
				continue;
			}
			if (sf.name.equals(name)) {
				if (sfId == null || !sf.safeZoneId.equals(sfId)) {
					return false;
				}
			}
		}
		return true;
	}

}
