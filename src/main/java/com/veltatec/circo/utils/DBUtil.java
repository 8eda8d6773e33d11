/*
 * Keeps the local SQLite tables for circos, followers, requests and safe zones in step with JSON
 * sent by the server, and answers lookups from those tables. The sync methods share one pattern:
 * they upsert every id the server listed and collect it in a HashSet, then scan the local rows and
 * delete any id that is not in the set. Several status overloads of updateCircoToDB parse the
 * JSON, build a power string with CircoData, write the circo row and then call syncFollower inside
 * a transaction. LastPower is written only for certain power states, and updatePower later copies
 * it back.
 */
package com.veltatec.circo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.FollowerData;
import com.veltatec.circo.db.RequestData;
import com.veltatec.circo.db.UserSafeZoneData;
import com.veltatec.circo.main.UserInfo;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil
{
    /**
     * Log tag used by the insert, update and delete messages in this class.
     */
    public static String DBUtilLOG = "DBUtilLOG";
    
    // return number of registered circos    
    static public int syncWithDB(Context context, SQLiteDatabase db, String jsonStr)
    {
        // Collects every circo id the server listed, so the cleanup pass below can find local
        // circos the server no longer has.
        HashSet<String> hash = new HashSet<String>();
        // Counts each circo the server listed; local circos removed below were not counted.
        int count = 0;
        // If the whole string is not a JSON array, the method returns before the cleanup pass, so
        // no local circo is deleted.
        try
        {
            JSONArray circos = new JSONArray(jsonStr);
            for (int i = 0; i<circos.length(); i++)
            {
                // An item that throws is skipped and its id is not added to the set, so a local
                // circo with that id is removed in the cleanup pass.
                try
                {
                    JSONObject obj = circos.getJSONObject(i);
                    String cid = obj.getString("cheetahID");
                    String name = URLDecoder.decode(obj.getString("cheetahName"), "UTF-8");
                    String host = "";
                    // Host stays empty unless the server marks the user as owner with "1"; then it
                    // becomes this user's own mobile number.
                    if (obj.getString("isOwner").equals("1")) host =  UserInfo.getUserMobileNo(context);
                    String status = obj.getString("status");
                    Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?", new String[]{cid});
                    // If the id is new, a row is inserted with an empty InitId. If it exists, only
                    // Name and Status are refreshed, which keeps the other columns as they were.
                    if (cursor.getCount() == 0)
                        addCircoToDB(db, "", cid, name, host, status);
                    else
                        updateCircoToDB(db, cid, name, status);
                    cursor.close();
                    hash.add(cid); // for deleting local circo data
                    count++;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return count;
        }
        
        // delete local circos not in server
        Cursor c = db.rawQuery("SELECT * FROM `circo`" , null);
        // Each stale circo loses its rows in circo, follower and user_safezone. Other per-circo
        // tables are cleared only by deleteCircoAllData.
        if (c.moveToFirst())
        {
            do{
                String cid = c.getString(c.getColumnIndex("CircoId"));
                if (!hash.contains(cid))
                {
                    db.delete("circo", "CircoId=?", new String[]{cid});
                    db.delete("follower", "CircoId=?", new String[]{cid});
                    db.delete("user_safezone", "CircoId=?", new String[]{cid});
                    Log.i(DBUtilLOG, "delete "+cid+" from db");
                }
            }while(c.moveToNext());
        }
        c.close();
        
        return count;
    }
    
    /**
     * Makes the follower table for one circo match the given array exactly. An empty array removes
     * every follower of that circo. The Followers count column in circo is not touched here.
     */
    static public void syncFollower(Context context, SQLiteDatabase db, String cid, JSONArray followers)
    {
        HashSet<String> hash = new HashSet<String>();
        
        for (int i = 0; i<followers.length(); i++)
        {
            String fid = null;
            try
            {
                // Entries that cannot be read as strings are skipped. They never enter the set, so
                // a stored follower with that value is deleted below.
                fid = followers.getString(i);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                continue;
            }
            hash.add(fid);
            
            Cursor c = db.rawQuery("SELECT * FROM `follower` WHERE CircoId=? AND FollowerId=?", new String[]{cid, fid});
            // Only missing pairs are inserted, and each new follower's display name comes from the
            // phone contacts. Existing follower rows keep the name they already have.
            if (c.getCount() == 0)
            {
                String name = UI.getContactName(context, fid);
                addFollowerToDB(db, cid, fid, name);
            }
            c.close();
        }
        
        // delete follower
        Cursor c = db.rawQuery("SELECT * FROM `follower` WHERE CircoId=?", new String[]{cid});
        if (c.moveToFirst())
        {
            do{
                String f = c.getString(c.getColumnIndex("FollowerId"));
                if (!hash.contains(f))
                {
                    db.delete("follower", "CircoId=? AND FollowerId=?", new String[]{cid, f});
                    Log.i(DBUtilLOG, "delete "+f+" from circo "+cid);
                }
            }while(c.moveToNext());
        }
        c.close();
    }
    
    /**
     * CircoData supplies the column/value pairs, so the set of columns written depends on that
     * class rather than on this method.
     */
    static public void addCircoToDB(SQLiteDatabase db, String initId, String id, String name, String host, String status)
    {
        CircoData newCirco = new CircoData(initId, id, name, host, status);
        ContentValues values = new ContentValues();
        
        for (String col[] : newCirco.getColumnValues())
            values.put(col[0], col[1]);
        
        db.insert("circo", null, values);
        Log.i(DBUtilLOG, "insert "+id+","+name+" into db");
    }
    
    static public void addFollowerToDB(SQLiteDatabase db, String cid, String id, String name)
    {        
        // When no contact name was found, the follower id itself is stored as the name.
        FollowerData newFollower = new FollowerData(cid, id, name==null?id:name);
        ContentValues values = new ContentValues();
        
        for (String col[] : newFollower.getColumnValues())
            values.put(col[0], col[1]);
        
        db.insert("follower", null, values);
        Log.i(DBUtilLOG, "insert follower "+id+" into db");
    }
    
    /**
     * Bumps the stored Followers count by one, then inserts the follower row. For example, a count
     * of 3 is written back as '4'. If the circo row is missing, the follower is still inserted
     * with no count change.
     */
    static public void addFollower(SQLiteDatabase db, String cid, String id, String name)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM `circo` WHERE CircoId=?", new String[]{cid});
        if (cursor.moveToFirst())
        {
            int followers = cursor.getInt(cursor.getColumnIndex("Followers"));
            String SQL = "UPDATE `circo` SET Followers='"+Integer.toString(followers+1)+"' WHERE CircoId=?";
            db.execSQL(SQL, new Object[]{cid});
        }
        cursor.close();
        
        addFollowerToDB(db, cid, id, name);
    }
    
    /**
     * Short overload used by syncWithDB that changes only Name and Status, bound as parameters.
     */
    static public void updateCircoToDB(SQLiteDatabase db, String id, String name, String status)
    {
        String SQL = " UPDATE circo"+
                " SET Name=?,"+
                        "Status=?"+
                " WHERE CircoId=?";
        db.execSQL(SQL, new Object[]{name, status, id});
    }
    
    /**
     * Writes a location/status report for one circo, re-geocodes the address when the position
     * changed, and then re-syncs followers. Followers must be non-null, because its length is read
     * before the null check near the end.
     */
    static public void updateCircoToDB(Context context, SQLiteDatabase db, String id, String name, String lat, String lng, String range, String isSafe, String time, String power, String host, JSONArray followers, String cheetahStatus)
    {
        // With no database the call does nothing.
        if (db == null) return;
        Cursor cursor = db.rawQuery("SELECT * FROM `circo` WHERE CircoId=?", new String[]{id});
        
        // update power string
        power = CircoData.buildPowerStr(cheetahStatus, power);
        
        // The address is recomputed only when the row is missing or both latitude and longitude
        // differ from the stored values. For example, stored 25.0,121.5 and new 25.0,121.6 keep
        // the old Position because the latitudes match.
        boolean updatePos = false;
        String position = "";
        if (cursor.moveToFirst())
        {
            String oldLat = cursor.getString(cursor.getColumnIndex("Latitude"));
            String oldLng = cursor.getString(cursor.getColumnIndex("Longitude"));
            position = cursor.getString(cursor.getColumnIndex("Position"));
            if (!oldLat.equals(lat) && !oldLng.equals(lng))
                updatePos = true;
        }
        else updatePos = true;
        cursor.close();
        
        // Use the current UTC time when the status is "1"
        if (cheetahStatus.equals("1") && isSafe.equals("1"))
            time = TimeUtil.getUTC("yyyy-MM-dd HH:mm:ss");
        else if (cheetahStatus.equals("1"))
            time = TimeUtil.getUTC("yyyy-MM-dd HH:mm:ss");
        
        // The Followers column is set from the array length, so it matches the follower rows
        // written by syncFollower at the end.
        ContentValues values = new ContentValues();
        // ContentValues binds the value, so the name is stored as it is.
        values.put("Name", name);
        values.put("Host", host);
        values.put("Followers", Integer.toString(followers.length()));
        values.put("Latitude", lat);
        values.put("Longitude", lng);
        values.put("Time", time);
        values.put("Power", power);
        values.put("IsSafe", isSafe);
        values.put("Range", range);
        db.update("circo", values, "CircoId=?", new String[]{id});
        
        // Position is written in a second update only after the geocoding call returns, so the
        // main fields are already saved even when the address lookup is slow.
        if (updatePos)
        {
            position = LocationUtil.getAddress(context, lat, lng, false, true);
            ContentValues values2 = new ContentValues();
            values2.put("Position", position);
            db.update("circo", values2, "CircoId=?", new String[]{id});
        }

        Log.d(DBUtilLOG, "update "+id+", name: "+name+" lat: "+lat+" lng: "+lng+" time: "+time+" power: "+power+" posi: "+position+" range: "+range+" isSafe: "+isSafe+" host: "+host+" followers: "+followers.length());
        
        // syncFollower runs inside its own transaction. Its inserts and deletes are committed
        // together once the call returns normally.
        if (followers != null)
        {
            db.beginTransaction();
            syncFollower(context, db, id, followers);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Writes the configuration and device state of one circo from a full report and then re-syncs
     * its followers. The parameter order must match the two call sites in the JSON overload below.
     */
    static public void updateCircoToDB(Context context, SQLiteDatabase db, String initId, String id, String name, String host, JSONArray followers, String sleepFrom, String sleepTo, String timerStatus, String simStatus, String status, String powerLv, String mobileNo, String supportStatus, String charging,String sosStatus, String BLE_status, String BLE_user, String hw_type, String target)
    {
        if (db == null) return;
        
        // The power string combines the status and the power level. Its derived status decides
        // whether LastPower is also overwritten.
        String power = CircoData.buildPowerStr(status, powerLv);
        int circoStatus = CircoData.getStatusFromPowerStr(power);
        // Only when the derived status is 0 or 1 is the current power saved as LastPower.
        // updatePower later restores Power from that column.
        boolean keepLastPower = circoStatus == 0 || circoStatus == 1;
        
        // The optional LastPower clause sits before WHERE, so the bound arguments must follow the
        // same order: the 17 SET values, then LastPower if present, then the id last.
        String SQL = " UPDATE circo"+
                         " SET InitId=?,"+
                                 "Name=?,"+
                                 "Host=?,"+
                                 "Followers=?, "+
                                 "MobileNo=?, "+
                                 "SupportStatus=?, "+
                                 "SleepFrom=?, "+
                                 "SleepTo=?, "+
                                 "TimerStatus=?, "+
                                 "SimStatus=?, "+
                                 "Power=?, "+
                                 "Charging=?, "+
                                 "BLE_status=?, "+
                                 "BLE_userPhone=?, "+
                                 "cheetahtarget=?, "+
                                 "hwtype=?, "+
                                 "SOSStatus=? "+
                                 (keepLastPower ? ", LastPower=?" : "")+
                        " WHERE CircoId=?";
        
        // Collections.addAll keeps the argument order identical to the placeholders above. Target
        // fills cheetahtarget before hw_type fills hwtype.
        ArrayList<Object> args = new ArrayList<Object>();
        Collections.addAll(args, initId, name, host, Integer.toString(followers.length()), mobileNo, supportStatus, sleepFrom, sleepTo, timerStatus, simStatus, power, charging, BLE_status, BLE_user, target, hw_type, sosStatus);
        if (keepLastPower)
            args.add(power);
        args.add(id);
        
        db.execSQL(SQL, args.toArray());
        Log.d(DBUtilLOG, "update "+id+", name: "+name+" host: "+host+" followers: "+followers.length()+ "sleepFrom: "+sleepFrom+" sleepTo: "+sleepTo+" power "+power);
        Log.d(DBUtilLOG, "update "+id+", charging:"+charging);
        Log.d(DBUtilLOG, "BLE_status= "+BLE_status+", BLE_userPhone= "+BLE_user);
        Log.d(DBUtilLOG, "cheetahtarget= "+target+" hwtype= "+hw_type);
        
        db.beginTransaction();
        syncFollower(context, db, id, followers);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /**
     * Parses a full circo report and dispatches to the long overload. Any missing key other than
     * cheetah_target aborts the update, and the error is only logged.
     */
    static public void updateCircoToDB(Context context, SQLiteDatabase db, String jsonStr)
    {
        // cheetah_target is read in a separate try, so a report without it still updates the
        // circo, using the fallback target text instead.
        String target = "";
        try
        {
            JSONObject json2 = new JSONObject(jsonStr);
            target = json2.getString("cheetah_target");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e("morwen", "cheetah_target error = "+e);
            target = "{\"type\":-1}";
        }
        
        try
        {
            JSONObject json = new JSONObject(jsonStr);
            Log.d("abc",json.toString());
            // The two calls differ only in the charging value. When cheetahStatus is "3", charging
            // is forced to "0" and is_charging is never read, so a report without that key still
            // succeeds.
            if (json.getString("cheetahStatus").equals("3"))
            {
                updateCircoToDB(
                                    context, db,
                                    json.getString("cheetahInitID"),
                                    json.getString("cheetahID"),
                                    URLDecoder.decode(json.getString("cheetahName"), "UTF-8"),
                                    json.getString("host"),
                                    json.getJSONArray("follower"),
                                    json.getString("timerStart"),
                                    json.getString("timerEnd"),
                                    json.getString("timerStatus"), 
                                    json.getString("simchange_status"),
                                    json.getString("cheetahStatus"),
                                    json.getString("urgentCall"),
                                    json.getString("cheetah_phone"),
                                    json.getString("support_status"),
                                    "0",
                                    json.getString("sos_status"),
                                    json.getString("BLE_status"),
                                    json.getString("BLE_userPhone"),
                                    json.getString("hwtype"),
                                    target
                                );
            }
            else
            {
                updateCircoToDB(
                                    context, db,
                                    json.getString("cheetahInitID"),
                                    json.getString("cheetahID"),
                                    URLDecoder.decode(json.getString("cheetahName"), "UTF-8"),
                                    json.getString("host"),
                                    json.getJSONArray("follower"),
                                    json.getString("timerStart"),
                                    json.getString("timerEnd"),
                                    json.getString("timerStatus"),
                                    json.getString("simchange_status"),
                                    json.getString("cheetahStatus"),
                                    json.getString("urgentCall"),
                                    json.getString("cheetah_phone"),
                                    json.getString("support_status"),
                                    json.getString("is_charging"),
                                    json.getString("sos_status"),
                                    json.getString("BLE_status"),
                                    json.getString("BLE_userPhone"),
                                    json.getString("hwtype"),
                                    target
                                );
            }  
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            Log.e("morwen", "updateCircoToDB = "+e);
        }
    }

    /**
     * Parses a location report and forwards it to the status overload of updateCircoToDB. Here y
     * is passed as latitude and x as longitude.
     */
    static public void updateCircoStatusToDB(Context context, SQLiteDatabase db, String jsonStr)
    {
        try
        {
            JSONObject json = new JSONObject(jsonStr);
            String y = json.getString("y");
            String x = json.getString("x");
            Log.d("FUCK",json.toString());
            // When urgentCall reads as the text "null", both Range and the power value are passed
            // as "0" and the report's Range key is not read.
            if (json.getString("urgentCall").toString().equals("null"))
            {
                DBUtil.updateCircoToDB(
                                    context, db,
                                    json.getString("cheetahID"),
                                    URLDecoder.decode(json.getString("cheetahName"), "UTF-8"),
                                    y,
                                    x,
                                    "0",
                                    json.getString("is_safezone"),
                                    json.getString("checkinTime"),
                                    "0",
                                    json.getString("host"),
                                    json.getJSONArray("follower"),
                                    json.getString("cheetahStatus")
                                  );
            }
            else
            {
                DBUtil.updateCircoToDB(
                                    context, db,
                                    json.getString("cheetahID"),
                                    URLDecoder.decode(json.getString("cheetahName"), "UTF-8"),
                                    y,
                                    x,
                                    json.getString("Range"),
                                    json.getString("is_safezone"),
                                    json.getString("checkinTime"),
                                    json.getString("urgentCall"),
                                    json.getString("host"),
                                    json.getJSONArray("follower"),
                                    json.getString("cheetahStatus")
                                  );
            }  
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            Log.e("morwen", "updateCircoToDB = "+e);
        }
    }

    /**
     * Removes one circo from all nine per-circo tables using the same CircoId filter. The deletes
     * are not grouped in a transaction here, so a failure partway leaves the earlier deletes
     * applied.
     */
    static public void deleteCircoAllData(SQLiteDatabase db, String cid)
    {
        String whereClause = "CircoId=?";
        String[] whereArgs = {cid};
        
        db.delete("circo", whereClause, whereArgs);
        db.delete("follower", whereClause, whereArgs);
        db.delete("sns", whereClause, whereArgs);
        db.delete("user_safezone", whereClause, whereArgs);
        db.delete("request", whereClause, whereArgs);
        db.delete("history_cache", whereClause, whereArgs);
        db.delete("track_cache", whereClause, whereArgs);
        db.delete("redata", whereClause, whereArgs);
        db.delete("sos_path", whereClause, whereArgs);
    }
    
    /**
     * Removes one follower from a circo and decrements the stored count, never below zero. A count
     * of 0 is left unchanged, while 2 becomes '1'.
     */
    static public void deleteFollowerData(SQLiteDatabase db, String cid, String follower)
    {
        String SQL = "";
        Cursor cursor = db.rawQuery("SELECT * FROM `circo` WHERE CircoId=?", new String[]{cid});
        String whereClause = "CircoId=? AND FollowerId=?";
        String[] whereArgs = {cid, follower};
        
        if (cursor.moveToFirst())
        {
            int followers = cursor.getInt(cursor.getColumnIndex("Followers"));
            if (followers > 0)
                SQL = "UPDATE `circo` SET Followers='"+Integer.toString(followers-1)+"' WHERE CircoId=?";
        }
        cursor.close();

        // SQL stays empty when the circo row is missing or the count is already 0, and then the
        // count update is skipped.
        if (!SQL.isEmpty())
            db.execSQL(SQL, new Object[]{cid});
        db.delete("follower", whereClause, whereArgs);
        // sns rows are matched by MobileNo, so the follower id is treated as a phone number in
        // that table.
        db.delete("sns", "CircoId=? AND MobileNo=?", whereArgs);
        db.delete("request", whereClause, whereArgs);
    }
    
    /**
     * Replaces the safe zones of a circo with the server's list. Existing rows are first flagged
     * SYNCING, and after insertOrUpdate succeeds, deleteWithFlag is called with SYNCING. On any
     * failure the rows are flagged UPDATED instead.
     */
    static public void updatePOIToDB(Context context, SQLiteDatabase db, String cid, String jsonStr)
    {
        boolean isOK = true;
        
        db.beginTransaction();
        try
        {
            JSONObject jobj = new JSONObject(jsonStr);
            if (isOK)
                isOK = Database.setFlag(db, "user_safezone", cid, Database.Flag.SYNCING);
            if (isOK)
                isOK = UserSafeZoneData.insertOrUpdate(context, db, cid, jobj.getJSONArray("safeZone"));
            
        }
        catch (JSONException e)
        {
            isOK = false;
            e.printStackTrace();
        }

        if (isOK)
            Database.deleteWithFlag(db, "user_safezone", cid, Database.Flag.SYNCING);
        else
            Database.setFlag(db, "user_safezone", cid, Database.Flag.UPDATED);
        // The transaction is marked successful in both branches, so whichever flag change ran is
        // committed.
        db.setTransactionSuccessful();
        db.endTransaction();
        Database.printDB(db, "user_safezone", cid, "SafeZoneId", "Name", "Latitude", "Longitude");
    }
    
    /**
     * Inserts a request for the pair only if none exists, so repeated calls do not create
     * duplicates.
     */
    static public void addRequest(SQLiteDatabase db, String cid, String follower)
    {
        Cursor c = db.rawQuery("SELECT * FROM `request` Where CircoId=? AND FollowerId=?", new String[]{cid, follower});
        if (c.getCount() == 0)
        {
            RequestData newReq = new RequestData(cid, follower, "1");
            ContentValues values = new ContentValues();
            
            for (String col[] : newReq.getColumnValues())
                values.put(col[0], col[1]);
            
            db.insert("request", null, values);
            Log.i(DBUtilLOG, "insert request: "+cid+" "+follower);
        }
        c.close();
    }
    /**
     * Adds each mobileNo in the array as a request, then deletes stored requests for the circo
     * that were not listed.
     */
    static public void updateRequestToDB(SQLiteDatabase db, String cid, String jsonArr)
    {
        HashSet<String> hash = new HashSet<String>();
        
        try
        {
            JSONArray jarr = new JSONArray(jsonArr);
            for (int i = 0; i<jarr.length(); i++)
            {
                JSONObject jobj = jarr.getJSONObject(i);
                hash.add(jobj.getString("mobileNo"));            
                addRequest(db, cid, jobj.getString("mobileNo"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // delete requests not in the received list
        Cursor c = db.rawQuery("SELECT * FROM `request` Where CircoId=?", new String[]{cid});
        if (c.moveToFirst())
        {
            do{
                String f = c.getString(c.getColumnIndex("FollowerId"));
                if (!hash.contains(f))
                {
                    db.delete("request", "CircoId=? AND FollowerId=?", new String[]{cid, f});
                }
            }while(c.moveToNext());
        }
        c.close();
    }
    
    /**
     * Returns the follower ids of a circo plus the host in the last slot, so the array always has
     * the follower count plus one entries. The host is an empty string when the circo row is
     * missing.
     */
    static public String[] getFollowers(SQLiteDatabase db, String cid)
    {
        Cursor c = db.rawQuery("SELECT * FROM `follower` WHERE CircoId=?", new String[]{cid});
        String followers[] = new String[c.getCount()+1];
        
        int i = 0;
        if (c.moveToFirst())
            do {
                followers[i++] = c.getString(c.getColumnIndex("FollowerId"));
            }while(c.moveToNext());
        c.close();
        followers[i] = getCircoHost(db, cid);
        
        // Swap index 5 with the last entry (the host)
        if (followers.length > 6)
        {
            String tmp = followers[5];
            followers[5] = followers[followers.length-1];
            followers[followers.length-1] = tmp;
        }
        
        return followers;    
    }
    
    /**
     * Returns the members of a circo, including its host, who follow no other circo and host no
     * circo at all. The circo's own host is also placed in the exclusion set, so it is never
     * returned.
     */
    static public String[] getFollowersOnlyOneCirco(SQLiteDatabase db, String cid)
    {
        ArrayList<String> follower = new ArrayList<String>();
        HashSet<String> hash = new HashSet<String>();
        
        Cursor c = db.rawQuery("SELECT * FROM `follower` WHERE CircoId!=?", new String[]{cid});
        if (c.moveToFirst())
        {
            do{
                hash.add(c.getString(c.getColumnIndex("FollowerId")));
            }while(c.moveToNext());
        }
        c.close();
        
        c = db.rawQuery("SELECT * FROM `circo`" , null);
        if (c.moveToFirst())
        {
            do{
                hash.add(c.getString(c.getColumnIndex("Host")));
            }while(c.moveToNext());
        }
        c.close();
        
        String[] own = getFollowers(db, cid);
        for (String f : own)
        {
            if (!hash.contains(f))
                follower.add(f);
        }
        Log.i(DBUtilLOG, "followers only in circo "+follower.toString());
        
        return follower.toArray(new String[follower.size()]);
    }
    
    // Check whether contact only follow one circo
    static public boolean isFollowerOnlyOneCirco(SQLiteDatabase db, String cid, String follower)
    {
        Cursor c = db.rawQuery("SELECT * FROM `follower` WHERE CircoId!=? AND FollowerId=?", new String[]{cid, follower});
        int counter1 = c.getCount();
        c.close();
        
        c = db.rawQuery("SELECT * FROM `circo` WHERE CircoId!=? AND Host=?", new String[]{cid, follower});
        int counter2 = c.getCount();
        c.close();
        
        if (counter1+counter2 == 0) return true;
        else return false;
    }
    
    /**
     * Returns an empty string when the circo is not stored.
     */
    static public String getCircoName(SQLiteDatabase db, String cid)
    {
        String name = "";
        Cursor cursor = db.rawQuery("SELECT * FROM `circo` WHERE CircoId=?", new String[]{cid});
        if (cursor.moveToFirst())
        {
            name = cursor.getString(cursor.getColumnIndex("Name"));
        }
        cursor.close();
        
        return name;
    }
    
    static public String getCircoHost(SQLiteDatabase db, String cid)
    {
        String host = "";
        Cursor cursor = db.rawQuery("SELECT * FROM `circo` WHERE CircoId=?", new String[]{cid});
        if (cursor.moveToFirst())
            host = cursor.getString(cursor.getColumnIndex("Host"));
        cursor.close();
        
        return host;
    }
    
    /**
     * Sorting by MessageId and moving to the last row picks the highest id. With no messages, or
     * on any error, the result is an empty string.
     */
    static public String getLastMsgId(SQLiteDatabase db, String cid)
    {
        String lastId = "";
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY MessageId", new String[]{cid});
            if (cursor.moveToLast())
            { 
                lastId = cursor.getString(cursor.getColumnIndex("MessageId"));
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return lastId;
    }
    
    /**
     * Joins six columns with commas in the order Time, Latitude, Longitude, Power, IsSafe, Range.
     * For example, "t,25.0,121.5,p,1,100". A missing circo yields an empty string, and a null
     * column appears as the text "null".
     */
    static public String getCircoStatus(SQLiteDatabase db, String cid)
    {
        String status = "";
        Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?", new String[]{cid});
        if (cursor.moveToFirst())
            status = cursor.getString(cursor.getColumnIndex("Time"))+","+
                     cursor.getString(cursor.getColumnIndex("Latitude"))+","+
                     cursor.getString(cursor.getColumnIndex("Longitude"))+","+
                     cursor.getString(cursor.getColumnIndex("Power"))+","+
                     cursor.getString(cursor.getColumnIndex("IsSafe"))+","+
                     cursor.getString(cursor.getColumnIndex("Range"));               
        cursor.close();
        return status;
    }
    
    // Restore power from the stored LastPower value
    static public void updatePower(SQLiteDatabase db, String cid)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM circo WHERE CircoId=?", new String[]{cid});
        // Without a stored circo there is nothing to restore, so the cursor is closed and the
        // method returns early.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return;
        }
        
        String p = cursor.getString(cursor.getColumnIndex("LastPower"));
        CircoData.setPowerStr(db, cid, p);
        
        cursor.close();
    }
}
