/*
 * Stores incoming notification data in the local SQLite database and posts system notifications
 * for it. saveCircoData updates location and power state in an existing circo row. The other save
 * methods each insert a new row for a track point, an SOS point, a chat message or a follow
 * request, copying column/value pairs from a data model into ContentValues first. The chat saver
 * also drops messages for unknown circos and repeated message ids. postNotification builds the
 * alert from the user's stored sound and vibration preferences.
 */
package com.veltatec.circo.sns;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.RequestData;
import com.veltatec.circo.db.SNSData;
import com.veltatec.circo.db.SOSData;
import com.veltatec.circo.db.TrackCache;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.LocationUtil;

import java.util.ArrayList;
import java.util.List;

public class SNSHandler {
    public static String SNSHANDLERLOG = "SNSHandlerLOG";

    /**
     * Overwrites the stored row for CircoId. Power is optional; when it is null, the Power and
     * LastPower columns are not touched.
     */
    public static void saveCircoData(Context context, SQLiteDatabase db, String CircoId, String Lat, String Lng, String Power, String isSafe, String Time) {
        // The address is looked up from the coordinates before the update and stored in the
        // Position column.
        String addr = LocationUtil.getAddress(context, Lat, Lng, false, true);
        
        int status = 0;
        if(Power != null){
            // A power string that starts with ";" carries no status, so the status parsed from the
            // stored power string is put in front; a stored status 2 with Power ";80" gives
            // "2;80".
            if(Power.startsWith(";")){
                String orgPowerStr = CircoData.getPowerStr(db,CircoId);
                int orgStatus = CircoData.getStatusFromPowerStr(orgPowerStr);
                Power = orgStatus+Power;
            }
            // Status stays 0 when Power is null, so LastPower is then never written.
            status = CircoData.getStatusFromPowerStr(Power);
        }
        
        // Optional clauses are added here and their values are added below in the same order; the
        // placeholders and args must stay in step, or values land in the wrong columns.
        String sqlCommand = " UPDATE `circo` SET Latitude=?,Longitude=?, Position=?,"
                            + ((Power != null) ? " Power=?," : "")
                            + "IsSafe=?,Time=?" + (status == 1 ? ", LastPower=?" : "") 
                            + " WHERE CircoId=?";
        List<Object> args = new ArrayList<Object>();
        // String.valueOf on a null String yields the text "null", so a missing value is stored as
        // that text rather than as SQL NULL.
        args.add(String.valueOf(Lat));
        args.add(String.valueOf(Lng));
        args.add(String.valueOf(addr));
        if (Power != null)
            args.add(Power);
        args.add(String.valueOf(isSafe));
        args.add(String.valueOf(Time));
        // Only status 1 also copies the full power string into LastPower.
        if (status == 1)
            args.add(String.valueOf(Power));
        args.add(String.valueOf(CircoId));
        db.execSQL(sqlCommand, args.toArray());
        Log.i(SNSHANDLERLOG, "update circo data: " + CircoId);
    }

    public static void saveTrackData(Context context, SQLiteDatabase db, String CircoId, String Lat, String Lng, String Time, String ending) {
        TrackCache newTrack = new TrackCache(CircoId, Lat, Lng, Time, ending);
        ContentValues values = new ContentValues();
        // Each row of CV is a column name followed by its value; the same copying is used for SOS,
        // chat and request rows.
        String[][] CV = newTrack.getColumnValues();
        for (int i = 0; i < CV.length; i++) {
            values.put(CV[i][0], CV[i][1]);
        }
        db.insert("track_cache", null, values);
        Log.i(SNSHANDLERLOG, "insert track " + CircoId + " " + Lat + " " + Lng + " " + Time);
    }

    public static void saveSOSData(Context context, SQLiteDatabase db, String CircoId, String sosID, String Lat,
            String Lng, String Time) {
        SOSData newSOS = new SOSData(CircoId, sosID, Lat, Lng, Time);
        ContentValues values = new ContentValues();
        String[][] CV = newSOS.getColumnValues();
        for (int i = 0; i < CV.length; i++) {
            values.put(CV[i][0], CV[i][1]);
        }
        db.insert("sos_path", null, values);
        Log.i("SOS", "insert sos " + CircoId + " " + sosID + " " + Lat + " " + Lng + " " + Time);
    }

    /* return row id */
    public static long saveSNSData(Context context, SQLiteDatabase db, String CircoId, String MessageId,
            String MobileNo, String Message, String Time, String Direction, String BLEStatus,String BLEuserPhone, String SyncTag ) {
        // -1 is returned for every rejected message; otherwise the result is the new row id.
        long ID = -1;
        Cursor cursor = db.rawQuery("SELECT * FROM circo WHERE CircoId=? LIMIT 1", new String[]{String.valueOf(CircoId)});
        // Messages for a CircoId with no circo row are dropped, except ones whose text contains
        // notif_welcome. Message and MessageId must not be null, since both are dereferenced.
        if (!cursor.moveToFirst() && !Message.contains("notif_welcome")) {
            cursor.close();
            return ID;
        } else {

            cursor.close();
            Log.i("SNSHandler", DatabaseUtils.sqlEscapeString(Message));
            // Matches a row from the user's own number with an empty MessageId and the same text;
            // the MobileNo argument plays no part in this match.
            String WHERE = " MobileNo=? AND MessageId='' AND Message=?";
            String[] whereArgs = new String[]{String.valueOf(UserInfo.getUserMobileNo(context)), Message};
            cursor = db.rawQuery("SELECT * FROM sns WHERE " + WHERE + " LIMIT 1", whereArgs);
            
            // When the incoming copy carries an id, the matching row without an id is deleted, so
            // the message is kept once, under its id.
            if (cursor.moveToFirst() && !MessageId.equals("")) {
                Log.i("SNSHandler", "delete " + CircoId + " " + MobileNo + " " + Message);
                // The _id value is taken from the cursor as an int, and the two placeholders reuse
                // whereArgs.
                db.execSQL("DELETE FROM sns WHERE " + WHERE + " AND _id="
                        + cursor.getInt(cursor.getColumnIndex("_id")), whereArgs);
            }
            cursor.close();
            
            // check duplicated notification id
            if(!MessageId.equals("")){
                String sql = "SELECT * FROM `sns` WHERE CircoId=? AND MessageId=? LIMIT 1";
                cursor = db.rawQuery(sql,new String[]{CircoId,MessageId});
                int read = cursor.getCount();
                if(read > 0){
                    cursor.close();
                    return -1;
                }
                cursor.close();
            }
            SNSData newSNS = new SNSData(CircoId, MessageId, MobileNo, Message, Time, Direction,BLEStatus,BLEuserPhone,SyncTag);
            ContentValues values = new ContentValues();
            String[][] CV = newSNS.getColumnValues();
            for (int i = 0; i < CV.length; i++) {
                values.put(CV[i][0], CV[i][1]);
            }
            Log.i(SNSHANDLERLOG, "inser sns: " + CircoId + " " + MobileNo + " " + Message + " " + Time);
            // SQLiteDatabase.insert returns -1 on failure, which the caller cannot tell apart from
            // a rejection.
            ID = db.insert("sns", null, values);
        }
        return ID;
    }
    public static void saveRequestData(SQLiteDatabase db, String toCircoId, String fromMobileNo) {
        RequestData newReq = new RequestData(toCircoId, fromMobileNo, "1");
        ContentValues values = new ContentValues();
        String[][] CV = newReq.getColumnValues();
        for (int i = 0; i < CV.length; i++) {
            values.put(CV[i][0], CV[i][1]);
        }
        db.insert("request", null, values);
        Log.i(SNSHANDLERLOG, "insert request: " + toCircoId + " " + fromMobileNo);
    }

    public static void postNotification(Context context, Intent intentAction, String title, String body, int notificationId, int requestCode,boolean play_sos_alert,boolean app_isRunBackground){
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ChatPage.class);
        stackBuilder.addNextIntent(intentAction);
        PendingIntent pIntent;
        // requestCode 0 opens the intent through a back stack built from ChatPage's declared
        // parents; any other value opens the activity on its own. notificationId is also the
        // PendingIntent request code, so with FLAG_UPDATE_CURRENT a later post with the same id
        // refreshes the earlier intent's extras.
        if (requestCode == 0) {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | 20);
        } else {
            pIntent = PendingIntent.getActivity(context, notificationId, intentAction, PendingIntent.FLAG_UPDATE_CURRENT | 20);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(body);
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        
        mBuilder.setSmallIcon(R.drawable.icn_notification);

        // An empty preference selects the system default notification sound; "None" leaves the
        // sound unset.
        String strRingtonePreference = pref.getString("SoundUri", "");
        Uri sound = strRingtonePreference.equals("") ? RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) :
                Uri.parse(strRingtonePreference);

        if (!strRingtonePreference.equals("None"))
            mBuilder.setSound(sound);

        // The SOS tone replaces any chosen sound, even "None", but only when both flags are true.
        if(play_sos_alert && app_isRunBackground){
            sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sos_mix_13_forcheetahsolo);
            mBuilder.setSound(sound);
        }
        
        // Vibration stays on unless the preference is explicitly false. The pattern alternates
        // wait and vibrate in milliseconds: wait 200, vibrate 500, wait 200, vibrate 500.
        if (pref.getBoolean(context.getString(R.string.app_vibration), true)){
            long[] pattern = {200,500,200,500};
            mBuilder.setVibrate(pattern);
        }
        Notification mNotification = mBuilder.build();
        // Posting with an id that is already shown replaces that notification.
        mNotifyMgr.notify(notificationId, mNotification);
    }
    
}
