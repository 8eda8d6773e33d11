/*
 * Handles incoming push broadcasts. A registration token is saved and reported to the server; any
 * other message is turned into a CircoNotification, but only once a user phone is stored, and is
 * then processed on a background AsyncTask. The task lets the notification handle itself against
 * the database and rebroadcasts the extras with the returned SNSDataId. Only while the app is not
 * in the foreground, it also restores the saved login into UserInfo, bumps the circo's unread
 * count and builds a system notification in postNotification. That method reads the circo row and
 * picks title and text by notification type and message fields. Along the way it updates
 * preferences, database flags and static fields of other pages.
 */
package com.veltatec.circo_sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.SNSData;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.LaunchPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.sns.SNSHandler;
import com.veltatec.circo.utils.ResUtil;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;

import java.util.Random;

public class SNSReceiver extends BroadcastReceiver {
    public static String SNSRECEIVERLOG = "SNSReceiverLOG";
    /**
     * Login phone, reloaded from preferences on each onReceive and compared with the
     * notification's follower in the BLE branches of postNotification.
     */
    private static String Myphone ;
    /**
     * Holds the BLE state of the last connected or disconnected message; being static, it persists
     * between broadcasts.
     */
    public static boolean notifc = false;
    /**
     * Filters in order: token messages end here, nothing happens without a stored UserPhone, and
     * only notifications passing the circo check reach the background task.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.app_preference),
                Context.MODE_PRIVATE);
        // Refreshed on every broadcast so postNotification compares against the current login
        // phone; it is empty if none is saved.
        Myphone =  prefs.getString(context.getString(R.string.app_phone), "");
        // A broadcast with no extras carries nothing to handle.
        if (intent != null && intent.getExtras() != null) {
            Log.i(SNSRECEIVERLOG, "receive message");
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                // the registration token is not written to the log
                String value = key.equals("registration_id") ? "***" : extras.getString(key);
                Log.i(SNSRECEIVERLOG, key + ": " + value);
                Log.e(SNSRECEIVERLOG, key + ": " + value);
            }
            // A message carrying registration_id is only a token update and returns before any
            // notification is built.
            if (handleRegistrationId(context, extras)) {
                return;
            }

            // do not do anything that needs user login in LaunchPage
            if (prefs.getString("UserPhone", "").equals(""))
                return;
            CircoNotification notif = new CircoNotification(extras);
            // The task runs when the notification has no target circo, does not ask for an
            // existence check, or names a circo found in the database; a message for an unknown
            // circo with checkExisted set is dropped.
            if (notif == null || notif.to == null || !notif.checkExisted
                    || CircoData.checkCircoExisted(
                    Database.getDatabase(context), notif.to)) {
                final AsyncTask<Void, Void, Void> task = getTask(context, notif,
                        extras, prefs);
                // From Honeycomb on, plain execute runs tasks one after another, so the thread
                // pool lets several push messages be processed at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    task.execute();
            }
        }
    }

    /**
     * Builds the task for one notification without starting it, so the caller chooses the
     * executor. The shared extras bundle is changed by adding SNSDataId.
     */
    public static AsyncTask<Void, Void, Void> getTask(final Context context,
                                                      final CircoNotification notif, final Bundle extras,
                                                      final SharedPreferences pref) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SQLiteDatabase db = Database.getDatabase(context);
                // The id returned here goes out with the broadcast as SNSDataId.
                long SNSDataId = notif.handleNotification(context, db, false);

                Intent local = new Intent();
                // The app-wide broadcast goes out in every case; the unread count and the system
                // notification below only happen when the app is in the background.
                local.setAction("com.veltatec.circo_sample.SNS_RECEIVE");
                extras.putLong("SNSDataId", SNSDataId);
                local.putExtras(extras);
                Log.i("SNS", "message send broadcast");
                context.sendBroadcast(local);
                if (!CircoApp.isForeground()) {
                    // The saved login values are copied into UserInfo first, so UserInfo matches
                    // the preferences before it is queried.
                    String token = pref.getString("Token", "");
                    String phone = pref.getString("UserPhone", "");
                    String imei = pref.getString("IMEI", "");
                    String gcm = pref.getString("GCMToken", "");
                    UserInfo.setMobileNo(context, phone);
                    UserInfo.setUserToken(context, token);
                    UserInfo.setDeviceId(context, imei);
                    UserInfo.setGCMToken(context, gcm);
                    UserInfo.Log(context);
                    if (!UserInfo.getUserMobileNo(context).equals("")) {
                        APIClient client = UserInfo.getAPIClient(context);
                        // The unread count is raised whenever a mobile number is set, even without
                        // an API client; only the notification needs a client.
                        addMsgCount(db, notif);
                        if (client != null) {
                            postNotification(context, db, notif);
                        }
                    }

                }
                return null;
            }
        };
    }

    /**
     * Adds one to the circo's NewMsg column for message-type notifications and follow requests.
     * NewMsg is read as text and written back as text, e.g. "3" becomes "4". If no row matches the
     * circo id, nothing is written; a NewMsg that is not a number makes Integer.valueOf throw.
     */
    private static void addMsgCount(SQLiteDatabase db, CircoNotification notif) {
        Cursor cur = db.rawQuery("SELECT * FROM `circo` where CircoId=?",
                new String[]{String.valueOf(notif.to)});
        if ((notif.showMessage() || notif.type == CircoNotification.NotificationType.CircoFollowRequest)
                && cur.moveToFirst()) {
            int count = Integer.valueOf(cur.getString(cur.getColumnIndex("NewMsg")));
            ++count;
            String sqlcmd = " UPDATE `circo` SET NewMsg=? WHERE CircoId=?";
            db.execSQL(sqlcmd, new Object[]{String.valueOf(count), notif.to});
        }
        cur.close();
    }

    /**
     * Returns the comma-separated field at index, or an empty string past the end, e.g. for
     * "a,notif_sos" index 2 gives "".
     */
    private static String msgPart(String[] msg, int index) {
        return index < msg.length ? msg[index] : "";
    }

    /**
     * Posts at most one system notification for notif, built per type. The circo row supplies the
     * id and name, and its cursor stays open through every branch until the end.
     */
    public static void postNotification(Context context, SQLiteDatabase db, CircoNotification notif) {
        String pref_name = context.getString(R.string.app_preference);
        SharedPreferences prefs = context.getSharedPreferences(pref_name,
                Context.MODE_PRIVATE);
        Cursor cur = db.rawQuery("SELECT * FROM `circo` where CircoId=?",
                new String[]{String.valueOf(notif.to)});

        Random r = new Random();
        // Fallback id from 1 to 100, used only when the circo row is missing; otherwise the row's
        // first column replaces it.
        int notifyId = r.nextInt(100) + 1;
        String name = "";
        String notifMsg = "";
        String notifTitle = "";

        if (cur.moveToFirst()) {
            notifyId = cur.getInt(0);
            name = cur.getString(cur.getColumnIndex("Name"));
        }

        // A name sent with the notification wins over the stored circo name.
        if (notif.name != null) {
            name = notif.name;
        }

        // Logout clears auto-login, phone and token in preferences and posts under the fixed
        // LogoutNotifId with an intent to LaunchPage; none of the type-specific text below runs.
        if (notif.type == CircoNotification.NotificationType.Logout) {
            prefs.edit().putBoolean(context.getString(R.string.app_auto_login), false).commit();
            prefs.edit().putString(context.getString(R.string.app_phone), "").commit();
            prefs.edit().putString(context.getString(R.string.app_token), "").commit();
            notifTitle = context.getString(R.string.notif_logout);
            notifMsg = context.getString(R.string.notif_logout_msg);
            Intent launch = new Intent(context, LaunchPage.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            SNSHandler.postNotification(context, launch, notifTitle, notifMsg,
                    CircoNotification.LogoutNotifId, 1, false, true);
        } else {
            // A VXP update only fills title and text here, and only when its circo is not
            // ChatPage's open chat room. They are shown only by the final post below, if
            // showNotification holds.
            if (notif.showMessage()
                    && notif.type == CircoNotification.NotificationType.CircoUpdateVXP
                    && !notif.to.equals(ChatPage.ChatRoomId)) {
                notifTitle = name;
                notifMsg = context.getString(R.string.notif_vxp_update);
            }
        
            // Cleared only by the unfollow branch, when the current user is the one who
            // unfollowed.
            boolean postNotif = true;
            Intent main = new Intent(context, MainPage.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A deleted circo gets a fixed title and the circo name in the template, posted at
            // once with the MainPage intent.
            if (notif.type == CircoNotification.NotificationType.CircoDelete) {
                notifTitle = context.getString(R.string.notif_delete);
                notifMsg = context.getString(R.string.notif_delete_msg).replace(
                        "{{circoName}}", name);
                SNSHandler.postNotification(context, main, notifTitle, notifMsg,
                        notifyId, 1, false, true);
            } else {
            // The first shown notification for a circo records its messageID as LastSyncId and as
            // the circo's message tag; later ones leave both alone while the preference is
            // non-empty.
            if (notif.showNotification()
                    && prefs.getString("LastSyncId" + notif.to, "").equals("")) {
                prefs.edit().putString(
                        "LastSyncId" + notif.to,
                        notif.messageID).commit();
                SNSData.setMsgTag(db, notif.to, notif.messageID);
            }

                if (notif.showNotification()) {
                    // The message is a comma list: field 0 is not read here, field 1 is a string
                    // key and later fields are arguments.
                    String msg[] = notif.message.split(",");
                    String message = "";
                    
                    Log.e("snsreceiversssssssss", "notif = " + notif);
                    Log.e("snsreceiversssssssss", "otif.message = " + notif.message);
                     // The tap intent carries the circo id, name, notification id and the
                     // needUpdate flag to MainPage.
                     Intent intent = new Intent(context, MainPage.class);
               intent.putExtra("CircoId", notif.to);
              intent.putExtra("CircoName", name);
               intent.putExtra("Notification", true);
              intent.putExtra("NotificationId", notifyId);
               intent.putExtra("NeedUpdate", CircoData.needUpdate(db, notif.to));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The template comes from ResUtil.getResString with the key in field 1, except
                    // notif_action_fail, which uses field 2 as the key; with a single field,
                    // message stays empty.
                    if (msg.length > 1) {
                        message =
                                ResUtil.getResString(context,
                                        msg[1].equals("notif_action_fail") ? msgPart(msg, 2) : msg[1]);
                    }

                    // Chat messages show the sender's contact name and the raw message string,
                    // commas included.
                    if (notif.type == CircoNotification.NotificationType.CircoMessage) {
                        notifTitle = name;
                        notifMsg = UI.getContactName(context, notif.from) + ":"
                       + notif.message;
                        
                    } else if (notif.type == CircoNotification.NotificationType.CircoWhereIsMessage) {
                        notifTitle = name;
                        
                        notifMsg = context.getString(R.string.notif_whereis).replace(
                                "{{circoName}}", name);
                    } else if (notif.type == CircoNotification.NotificationType.CircoLocation) {
                        notifTitle = name;
                        notifMsg = message;
                    } else if (notif.type == CircoNotification.NotificationType.CircoLastLocation) {
                        notifTitle = name;
                        // {{time}} is filled from field 2 through TimeUtil.timeFormat only when
                        // that field exists.
                        notifMsg = msg.length > 2 ? message.replace("{{time}}",
                                TimeUtil.timeFormat(context, msg[2])) : message;
                    } else if (notif.type == CircoNotification.NotificationType.CircoNewFollower) {
                        // Field 2 holds the new follower's number; its contact name plus a
                        // trailing space goes into the template, or nothing when it is the user's
                        // own number.
                        String follower = msgPart(msg, 2).equals(UserInfo.getUserMobileNo(context)) ? "" : (UI
                                .getContactName(context, msgPart(msg, 2)) + " ");
                        notifTitle = name;
                        notifMsg = message.replace("{{follower}}", follower);
                    } else if (notif.type == CircoNotification.NotificationType.CircoUnfollow) {
                        // notif.follower decides suppression, while the name shown comes from
                        // field 2.
                        if (notif.follower.equals(UserInfo.getUserMobileNo(context))) {
                            postNotif = false;
                        } else {
                            String unfollower = UI.getContactName(context, msgPart(msg, 2));
                            notifTitle = name;
                            notifMsg = message.replace("{{follower}}", unfollower);
                        }
                    } else if (notif.type == CircoNotification.NotificationType.CircoInfo) {
                        // CircoInfo picks the text by the key in field 1; keys not listed leave
                        // notifMsg empty while the title is still set.
                        notifTitle = name;
                        if (msgPart(msg, 1).equals("notif_safezone_enter")
                                || msgPart(msg, 1).equals("notif_safezone_leave")) {
                            // For fields 1 and 2 of notif_safezone_enter and Home, {{safezone}}
                            // becomes Home; a switch uses field 2 as the previous zone and field 3
                            // as the new one.
                            notifMsg = message.replace("{{safezone}}", msgPart(msg, 2));
                        } else if (msgPart(msg, 1).equals("notif_safezone_switch")) {
                            notifMsg = message.replace("{{prevSafezone}}", msgPart(msg, 2)).replace(
                                    "{{safezone}}", msgPart(msg, 3));
                        } else if (msgPart(msg, 1).equals("notif_battery") || msgPart(msg, 1).equals("notif_power")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_sim")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_offline")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_suspend")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_wakeup")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_sim_success")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_sim_changefail")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_timer_success")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_action_fail")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_action_timeout")) {
                            notifMsg = message;
                        } else if (msgPart(msg, 1).equals("notif_sos")) {
                            notifMsg = message;
                            // An SOS sets the circo's SOS flag to "1" and copies its target,
                            // position, check-in time and SOS id into MainPage's static fields.
                            CircoData.setSoSread(db, notif.to, "1");
                            MainPage.notifto=notif.to;
                            MainPage.notiflatitude=notif.latitude;
                            MainPage.notiflongitude=notif.longitude;
                            MainPage.notifcheckinTime=notif.checkinTime;
                            MainPage.notifsosId=notif.sosId;
                        } else if (msgPart(msg, 1).equals(
                        "notif_dismiss_sos")) {
                            String followerName = UI.getContactName(context, msgPart(msg, 2));
                            notifMsg = message.replace("{{follower}}", followerName);
                        } else if (msgPart(msg, 1).equals("notif_cheetah_ble_connected")) {
                            // Marks the BLE link as up for this circo and stores the phone it is
                            // with; the host wording is used when that phone is the user's own,
                            // otherwise the follower is named.
                            String circoName = CircoData.getName(db, notif.to);
                            notifc = true;
                            CircoData.setBLEstatus(db, notif.to, "1");
                            CircoData.setBLEuserPhone(db, notif.to, notif.follower);
                            try {

                                if (Myphone.equals(notif.follower)) {
                                    notifMsg = context.getString(R.string.follow_Connection_chat_host, circoName);

                                } else {
                                    notifMsg = context.getString(R.string.follow_Connection_chat_follow, circoName,
                                            UI
                                                    .getContactName(context, notif.follower));
                                }


                            } catch (Exception e) {
                                // If the comparison or the contact lookup throws, the host wording
                                // is used instead.
                                Log.e("devlog", "exception = "+ e);
                               notifMsg = context.getString(R.string.follow_Connection_chat_host, circoName);
                            }
                        } else if (msgPart(msg, 1).equals("notif_cheetah_ble_disconnected")) {
                            // Mirrors the connected case with status "0" and the disconnection
                            // strings.
                            CircoData.setBLEstatus(db, notif.to, "0");
                            CircoData.setBLEuserPhone(db, notif.to, notif.follower);
                            String circoName = CircoData.getName(db, notif.to);
                            notifc = false;
                            try {

                                if (Myphone.equals(notif.follower)) {
                                    notifMsg = context.getString(R.string.follow_disConnection_host, circoName);

                                } else {
                                    notifMsg = context.getString(R.string.follow_disConnection_follow, circoName,
                                            UI
                                                    .getContactName(context, notif.follower));
                                }


                            } catch (Exception e) {
                                Log.e("devlog", "exception = "+ e);
                                notifMsg = context.getString(R.string.follow_disConnection_host, circoName);
                            }
                        } else if (msgPart(msg, 1).equals("notif_recommend_safezone2")) {
                            // Both safe zone recommendation keys ignore the template and use fixed
                            // strings.
                            notifMsg = context.getString(R.string.smart_chat_confirm);
                        } else if (msgPart(msg, 1).equals("notif_recommend_safezone")) {
                            notifMsg = context.getString(R.string.smart_chat_confirm_3day);
                        } else if (msgPart(msg, 1).equals("powerOffCheetah")) {
                            Log.e("devlogs", "powerOffCheetah = "+ msg[1] );
                            // A power-off resets both CircoProfilePage static flags to 0 and
                            // stores power status "0"; the text names the contact from field 2.
                            CircoProfilePage.isPower = 0;
                            CircoProfilePage.isremind = 0;
                            CircoData.setPowerStatus(db, notif.to, "0");
                            notifMsg = context.getString(R.string.CircoProfilePage_chat_msg, UI.getContactName(context, msgPart(msg, 2)));
                        }
                    } else if (notif.type == CircoNotification.NotificationType.CircoRefreshFailed) {
                        notifTitle = name;
                        notifMsg = message;
                        // A failed refresh clears this circo's RefreshingCirco flag in
                        // preferences.
                        prefs.edit().putBoolean("RefreshingCirco" + notif.to, false)
                                .commit();
                    } else if (notif.type == CircoNotification.NotificationType.CircoFollowRequest) {
                        // Follow requests get a fixed title, with the follower's contact name and
                        // the circo name put into the template.
                        notifTitle = context.getString(R.string.notif_request);
                        notifMsg = context.getString(R.string.notif_want_follow)
                                .replace("{{follower}}",
                                        UI.getContactName(context, notif.follower))
                                .replace("{{circoName}}", name);
                    }
        
            // Every type that reached this point is posted with notifyId and notif.isSOS; types
            // with no branch above go out with whatever title and text are set, possibly empty.
            if(postNotif)
                SNSHandler.postNotification(context, intent, notifTitle, notifMsg,
                        notifyId, 0, notif.isSOS, true);
                }
        }
        }
        // Every branch falls through to here, so the cursor is closed on every path.
        cur.close();
    }

    /**
     * Saves a pushed registration token to preferences and returns true so onReceive stops, or
     * returns false when the extras carry none. The server is told through updateMsgToken only
     * when UserInfo.setGCMToken returns true and an API client exists; the callback only logs.
     */
    private boolean handleRegistrationId(final Context context, Bundle extras) {

        String pref_name = context.getString(R.string.app_preference);
        String gcm_tok = context.getString(R.string.app_gcm_token);
        SharedPreferences prefs = context.getSharedPreferences(pref_name,
                Context.MODE_PRIVATE);

        String registrationId = extras.getString("registration_id");

        if (registrationId != null) {
            prefs.edit().putString(gcm_tok, registrationId).commit();

            if (UserInfo.setGCMToken(context, registrationId)) {
                final APIClient client = UserInfo.getAPIClient(context);
                if (client != null) {
                    client.updateMsgToken(new APICallback() {
                        @Override
                        public void frontend() {
                            Log.i("GCM", "update msgToken");
                        }
                    });
                }
            }
            return true;
        }

        return false;
    }
}
