/*
 * Maps the circo table. The columns array gives the schema that Database turns into a CREATE TABLE
 * statement, an instance holds one row's values with defaults set by the constructor, and
 * getColumnValues pairs each field with its column name for writing. The static helpers read or
 * change one column of the row whose CircoId matches, using parameterized queries on a database
 * that the caller supplies and keeps open. Several values travel as text, including a status;power
 * pair that the PowerStr helpers build and parse. When no row matches, the getters fall back to
 * different defaults, often the circoId itself.
 */
package com.veltatec.circo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CircoData {
	public static final String tableName = "circo";
	/**
	 * Each entry is {column name, SQL type}, and the order here sets the column order of the
	 * created table; _id is the only column not typed CHAR. A column added here reaches an
	 * existing database only after DB_VERSION in Database is raised, because CREATE TABLE IF NOT
	 * EXISTS leaves an existing table unchanged.
	 */
	public static final String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" }, { "CircoId", "CHAR" }, { "Name", "CHAR" }, 
		{ "Host", "CHAR" }, { "Followers", "CHAR" }, { "Latitude", "CHAR" }, { "Longitude", "CHAR" }, { "Position", "CHAR" }, { "Time", "CHAR" }, 
		{ "Power", "CHAR" }, { "NewMsg", "CHAR" }, { "IsSafe", "CHAR"}, { "HasMarker", "CHAR" }, { "Status", "CHAR"}, { "InitId", "CHAR" },
		{ "SleepFrom", "CHAR" }, { "SleepTo", "CHAR" }, { "TimerStatus", "CHAR" }, { "SimStatus", "CHAR" }, { "SOSStatus", "CHAR" }, { "LastPower", "CHAR" }
		, { "MobileNo", "CHAR" }, { "SupportStatus", "CHAR" }, { "NeedUpdate", "CHAR" }, { "Range", "CHAR" }, { "ListOrder", "CHAR" }, { "Charging", "CHAR" }
	    , {  "BLE_status", "CHAR" }, {  "BLE_userPhone", "CHAR" }, {  "BLE_isSafeZone", "CHAR" }, {  "BLEpair", "CHAR" }, {  "PowerStatus", "CHAR" }
		, {  "SoSread", "CHAR" }, { "hwtype", "CHAR" }, { "cheetahtarget", "CHAR" } };

	private String init;
	private String circoId;
	private String name;
	private String host;
	private String lat;
	private String lng;
	private String posi;
	private String time;
	private String power;
	/**
	 * Count written to NewMsg as text by getColumnValues; resetMsg sets it back to 0.
	 */
	private int msg;
	private int followers;
	private int hasMarker;
	private String isSafe;
	private String status;
	private String sfrom;
	private String sto;
	private int timerStatus;
	private int simStatus;
	private int range;
	private int order;
	private String sosStatus;
	/**
	 * Written as "1" or "0" to the Charging column.
	 */
	private boolean charging;
	private String BLEstatus;
	private String BLEuserPhone;
	private String BLEisSafeZone;
	private String BLEpair;
	private String PowerStatus;
	private String SoSread;
	private String hwtype;
	private String cheetahtarget;

	/**
	 * Only these five values come from the caller. Every other field starts at a default: empty
	 * text, "0", 0 or false, except power "3" and followers 1. This means no other field is null
	 * until a later call passes null in.
	 */
	public CircoData(String initId, String circoId, String name, String host, String status) {
		this.init = initId;
		this.circoId = circoId;
		this.name = name;
		this.host = host;
		this.lat = "";
		this.lng = "";
		this.posi = "";
		this.time = "";
		this.power = "3";
		this.followers = 1;
		this.hasMarker = 0;
		this.msg = 0;
		this.isSafe = "0";
		this.status = status;
		this.sfrom = "";
		this.sto = "";
		this.timerStatus = 0;
		this.simStatus = 0;
		this.range = 0;
		this.order = 0;
		this.sosStatus = "0";
		this.charging = false;
		this.BLEstatus = "0";
		this.BLEuserPhone = "";
		this.BLEisSafeZone = "0";
		this.BLEpair = "0";
		this.PowerStatus = "";
		this.SoSread = "";
		this.hwtype = "";
		this.cheetahtarget = "";
	}

	public void resetMsg()
	{
		msg = 0;
	}
	
	public void setMsg(int msg)
	{
		this.msg = msg;
	}
	
	public int msgCount()
	{
		return msg;
	}
	
	/**
	 * Changes only the in-memory fields; the database row is not touched here.
	 */
	public void updateGPS(String lat, String lng, String time)
	{
		this.lat = lat;
		this.lng = lng;
		this.time = time;
	}
	
	public void updatePosition(String posi)
	{
		this.posi = posi;
	}
	
	/**
	 * Returns {column, value} pairs for every column except _id, MobileNo and SupportStatus, so a
	 * write built from it does not set those three. Power fills both Power and LastPower, and
	 * NeedUpdate is always "0". Numbers become decimal text: for example, followers 1 gives "1"
	 * and charging false gives "0".
	 */
	public String[][] getColumnValues()
	{
		return new String[][] { { "CircoId", circoId }, { "Name", name }, { "Host", host }, { "Followers", String.valueOf(followers) }, { "Latitude", lat },
			{ "Longitude", lng }, { "Position", posi }, { "Time", time }, { "Power", power }, { "NewMsg", String.valueOf(msg) }, { "HasMarker", String.valueOf(hasMarker) }
			, { "IsSafe", isSafe }, { "Status", status }, { "InitId", init }, { "SleepFrom", sfrom }, { "SleepTo", sto }, { "TimerStatus", String.valueOf(timerStatus) }
			, { "SimStatus", String.valueOf(simStatus) }, { "LastPower", power }, { "NeedUpdate", "0" }, { "Range", String.valueOf(range) }, { "ListOrder", String.valueOf(order) }
			, { "SOSStatus", sosStatus }, { "Charging", (charging ? "1" : "0") }, { "BLE_status", BLEstatus }, { "BLE_userPhone", BLEuserPhone }
			, { "BLE_isSafeZone", BLEisSafeZone }, { "BLEpair", BLEpair }, { "PowerStatus", PowerStatus }, { "SoSread", SoSread }, { "hwtype", hwtype }
			, { "cheetahtarget", cheetahtarget } };
	}

	/**
	 * Overwrites TimerStatus, SleepFrom and SleepTo of the matching row in one update, after
	 * logging "from;to". No row is created when circoId is absent.
	 */
	public static void SetTimerData(SQLiteDatabase db, String circoId, int timerStatus, String from, String to)
	{
		ContentValues cv = new ContentValues();
		cv.put("TimerStatus", String.valueOf(timerStatus));
		cv.put("SleepFrom", from);
		cv.put("SleepTo", to);
		Log.d("AA", from +";" + to);
		
		db.update(tableName, cv, "CircoId =?", new String[]{circoId });
	}
	
	/**
	 * True when at least one row has this CircoId, and duplicates also give true. The cursor is
	 * closed in finally whichever way the method returns.
	 */
	public static boolean checkCircoExisted(SQLiteDatabase db, String circoId){
		Cursor cursor = null;
		try {
			cursor = db.query("circo", new String[] { "CircoId" },
					"CircoId=?", new String[] { circoId }, null, null, null);
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the MobileNo of the first matching row, or null when none matches; getColumnValues
	 * does not fill this column.
	 */
	public static String getCircoMobileNo(SQLiteDatabase db, String circoId) {
		Cursor cursor = null;
		try {
			cursor = db.query("circo", new String[] { "MobileNo" },
					"CircoId=?", new String[] { circoId }, null, null, null);
			if (cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndex("MobileNo"));
			else
				return null;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Reads SupportStatus as an int and defaults to 0 when no row matches; each branch closes the
	 * cursor before the value is returned.
	 */
	public static int getSupportStatus(SQLiteDatabase db, String circoId) {
		int supportStatus = 0;
		Cursor cursor = db.query("circo", new String[] { "SupportStatus" },
				"CircoId=?", new String[] { circoId }, null, null, null);
		if (cursor.moveToFirst()) {
			supportStatus = cursor.getInt(cursor
					.getColumnIndex("SupportStatus"));
			cursor.close();
		} else
			cursor.close();

		return supportStatus;
	}
	
	/**
	 * Joins the parts as "status;power", so ("1","55") gives "1;55"; the two parsers below split
	 * this form back apart.
	 */
	public static String buildPowerStr(String status , String power){
		return status+";"+power;
	}
	
	/**
	 * Same format built from ints: (0, 100) gives "0;100".
	 */
	public static String buildPowerStr(int status , int power){
		return status+";"+power;
	}
	
	/**
	 * Returns 1 unless the text splits into exactly two parts with a non-empty first part. "2;80"
	 * gives 2, while ";80" and "2;" both give 1; "2;" gives 1 because split drops trailing empty
	 * parts. A non-numeric first part throws NumberFormatException.
	 */
	public static int getStatusFromPowerStr(String powerStr){
		String[] tmp = powerStr.split(";");
		if(tmp.length == 2 && !tmp[0].equals("")){
			return Integer.valueOf(tmp[0]);
		}else {
			return 1;
		}
	}
	
	/**
	 * Returns the second part as an int, or 0 when there are not exactly two parts or that part is
	 * the word null. "1;55" gives 55 and "1;null" gives 0. The constructor's plain "3" also gives
	 * 0, because it has no separator.
	 */
	public static int getPowerFromPowerStr(String powerStr){
		String[] tmp = powerStr.split(";");
		if(tmp.length == 2){
			int power;
			
			if(tmp[1].equals("null")){
				power = 0;
			}else {
				power = Integer.valueOf(tmp[1]);
			}
			
			return power;
		}else {
			return 0;
		}
	}
	
	/**
	 * needUpdate treats only "1" as true. String.valueOf turns a null argument into the text
	 * "null" rather than SQL NULL, and the other setters here do the same.
	 */
	public static void setUpdateVXP(SQLiteDatabase db, String circoId, String needUpdate){
		String sql = "UPDATE circo SET NeedUpdate=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(needUpdate), String.valueOf(circoId) });
	}
	
	/**
	 * Expects the status;power form from buildPowerStr. Like every setter here, it changes an
	 * existing row only and inserts nothing.
	 */
	public static void setPowerStr(SQLiteDatabase db, String circoId, String  powerStr){
		String sql = "UPDATE circo SET Power=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(powerStr), String.valueOf(circoId) });
	}
		
	/**
	 * Falls back to "0;0" when no row matches, which the parsers read as status 0 and power 0.
	 */
	public static String getPowerStr(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Power FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Power"));
			}else {
				return "0;0";
			}
		} finally {
			c.close();
		}		
	}
	
	/**
	 * True only when the stored text is exactly "1"; false when no row matches.
	 */
	public static boolean needUpdate(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT NeedUpdate FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("NeedUpdate")).equals("1");
			}else {
				return false;
			}
		} finally {
			c.close();
		}	
	}
	
	/**
	 * Reads the same Power column as getPowerStr but falls back to "0", which
	 * getStatusFromPowerStr would read as status 1 because it has no separator.
	 */
	public static String getPower(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Power FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Power"));
			}else {
				return "0";
			}
		} finally {
			c.close();
		}		
	}
	
	/**
	 * Returns "" when no row matches, unlike most getters here.
	 */
	public static String getSimStatus(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT SimStatus FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("SimStatus"));
			}else {
				return "";
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setSimStatus(SQLiteDatabase db, String circoId, String status){
		String sql = "UPDATE circo SET SimStatus=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(status), String.valueOf(circoId) });
	}
	
	/**
	 * Falls back to circoId itself when no row matches, as most of the getters below also do.
	 */
	public static String getName(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Name FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Name"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setPowerStatus(SQLiteDatabase db, String circoId, String PowerStatus){
		String sql = "UPDATE circo SET PowerStatus=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(PowerStatus), String.valueOf(circoId) });
	}
	
	public static String getSoSread(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT SoSread FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("SoSread"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setSoSread(SQLiteDatabase db, String circoId, String SoSread){
		String sql = "UPDATE circo SET SoSread=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(SoSread), String.valueOf(circoId) });
	}
	

	public static String getPowerStatus(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT PowerStatus FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("PowerStatus"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	/**
	 * Reads the general Status column and returns "" when no row matches.
	 */
	public static String getCheetahStatus(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Status FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Status"));
			}else {
				return "";
			}
		} finally {
			c.close();
		}		
	}
	
	public static String getLatitude(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Latitude FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Latitude"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static String getLongitude(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Longitude FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Longitude"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setBLEisSafeZone(SQLiteDatabase db, String circoId, String BLEisSafeZone){
		String sql = "UPDATE circo SET BLE_isSafeZone=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(BLEisSafeZone), String.valueOf(circoId) });
	}
	
	public static String getBLEisSafeZone(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT BLE_isSafeZone FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("BLE_isSafeZone"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static String getCheetahTarget(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT cheetahtarget FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("cheetahtarget"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setCheetahTarget(SQLiteDatabase db, String circoId, String cheetahtarget){
		String sql = "UPDATE circo SET cheetahtarget=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(cheetahtarget), String.valueOf(circoId) });
	}
	
	public static String gethwtype(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT hwtype FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("hwtype"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static String getBLEuserPhone(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT BLE_userPhone FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("BLE_userPhone"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static String getBLEstatus(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT BLE_status FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("BLE_status"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	/**
	 * Returns the raw Charging text, while getCharging reduces the same column to a boolean.
	 */
	public static String getChargings(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Charging FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Charging"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setBLEstatus(SQLiteDatabase db, String circoId, String BLEstatus){
		String sql = "UPDATE circo SET BLE_status=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(BLEstatus), String.valueOf(circoId) });
	}
	
	public static void setBLEpair(SQLiteDatabase db, String circoId, String BLEpair){
		String sql = "UPDATE circo SET BLEpair=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(BLEpair), String.valueOf(circoId) });
	}
	
	public static String getBLEpair(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT BLEpair FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("BLEpair"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setBLEuserPhone(SQLiteDatabase db, String circoId, String BLEuserPhone){
		String sql = "UPDATE circo SET BLE_userPhone=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(BLEuserPhone), String.valueOf(circoId) });
	}

	/**
	 * Maps a CircoId to its InitId; getCircoId does the reverse lookup.
	 */
	public static String getInitId(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT InitId FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("InitId"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
		
	/**
	 * Returns the CircoId of the first row with this InitId. With no match it returns initId
	 * unchanged, so an equal result can mean either a miss or two equal ids.
	 */
	public static String getCircoId(SQLiteDatabase db, String initId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM circo WHERE InitId=?", new String[] { String.valueOf(initId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("CircoId"));
			}else {
				return initId;
			}
		} finally {
			c.close();
		}		
	}
	
	public static void setIsSafe(SQLiteDatabase db, String circoId, String IsSafe){
		String sql = "UPDATE circo SET IsSafe=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(IsSafe), String.valueOf(circoId) });
	}
	
	public static String getIsSafe(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT IsSafe FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("IsSafe"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}
	
	/**
	 * col is placed into the SQL text and also used to find the result column, so it must be the
	 * exact name of a circo column. Returns "" when no row matches.
	 */
	public static String getData(SQLiteDatabase db, String circoId, String col){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT "+col+" FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex(col));
			}else {
				return "";
			}
		} finally {
			c.close();
		}		
	}

	public static void updateOrder(SQLiteDatabase db, String circoId, int order)
	{
		String sql = "UPDATE circo SET ListOrder=? WHERE CircoId=?";
		db.execSQL(sql, new Object[] { String.valueOf(order), String.valueOf(circoId) });
	}
	
	/**
	 * The returned cursor is open and covers all columns of matching rows; the caller must close
	 * it.
	 */
	public static Cursor getCursor(SQLiteDatabase db, String circoId){
		return db.rawQuery("SELECT * FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
	}
	
	/**
	 * col goes into the SQL text directly and must name a circo column, while val is passed as a
	 * bound argument.
	 */
	public static void setData(SQLiteDatabase db, String circoId, String col,String val){
		db.execSQL("UPDATE circo SET "+col+"=? WHERE CircoId=?", new Object[] { String.valueOf(val), String.valueOf(circoId) });
	}

	/**
	 * True only when Charging is exactly "1". A missing row counts as "0", and a NULL column value
	 * is caught by the null check.
	 */
	public static boolean getCharging(SQLiteDatabase db, String circoId) {
		Cursor cursor = null;
		String charging;
		try {
			cursor = db.query("circo", new String[] { "Charging" },
					"CircoId=?", new String[] { circoId }, null, null, null);
			if (cursor.moveToFirst())
				charging = cursor.getString(cursor.getColumnIndex("Charging"));
			else
				charging = "0";
		} finally {
			cursor.close();
		}

		return charging != null && charging.equals("1");
	}
	
	/**
	 * Returns the Time text (the value updateGPS sets), or circoId when no row matches.
	 */
	public static String getTimes(SQLiteDatabase db, String circoId){
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Time FROM circo WHERE CircoId=?", new String[] { String.valueOf(circoId) });
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex("Time"));
			}else {
				return circoId;
			}
		} finally {
			c.close();
		}		
	}

}
