/*
 * Turns a push payload (a Bundle) or a stored message record (a JSONObject) into one typed
 * notification, then applies its effects to local storage. Each constructor rewrites the sendTime
 * and checkinTime values into dashed date strings, parses sendTime, and calls init(), which picks
 * a parse method from messageType. The parse methods fill the public fields and build a
 * comma-separated message string that usually starts with the type name. handleNotification must
 * run after construction: it reads type and message to update SQLite tables and shared
 * preferences, and it stores the displayable types as message rows.
 */
package com.veltatec.circo.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.SOSData;
import com.veltatec.circo.db.TrackCache;
import com.veltatec.circo.db.UserSafeZoneData;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.TrackPage;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.settings.ProfilePage;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.GCM;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the payload cannot be parsed at all, every field keeps its default and type stays
 * CircoInvalid, so handleNotification returns -1 and writes nothing.
 */
public class CircoNotification {
	
	public static int LogoutNotifId = 0;

	/**
	 * Reassigned by init() and the parse methods. handleNotification returns -1 at once while this
	 * is still CircoInvalid.
	 */
	public NotificationType type = NotificationType.CircoInvalid;

	/**
	 * Payload after NotificationFlagMapping.mapToNormal; the constructors rewrite its time keys in
	 * place before init() reads them.
	 */
	JSONObject notif = null;
	
	public String messageFirst = "";
	public String from = null;
	public String to = null;
	public String message = null;
	public String messageID = null;
	public String sendTime = null;
	public String BLEstatus = null;
	public String BLEuserPhone = null;
	public String latitude = null;
	public String longitude = null;
	public String range = null;
	/**
	 * Copied from the payload after the constructors have converted it to the dashed form, so
	 * parseTime with "yyyy-MM-dd HH:mm:ss" can read it later.
	 */
	public String checkinTime = null;
	public String isSafe = null;
	/**
	 * Either CircoData.buildPowerStr(cheetahStatus, urgentCall) or, without a status, ";" followed
	 * by urgentCall. The same string is written to the device row and embedded in location
	 * messages.
	 */
	public String power = null;
	public boolean stopTracking = false;
	public boolean newTrack = false;
	public boolean refreshTrack = false;
	public boolean isSOS = false;
	public String sosId = null;
	/**
	 * Overwritten only by the recommendSafeZone and recommendSafeZone2 branches of parseInfo. It
	 * is passed to UserSafeZoneData.insert.
	 */
	public String safezoneID = "10";
	public String name = null;
	public String follower = null;
	/**
	 * Stays -1 unless SNSHandler.saveSNSData stores a row; handleNotification returns it.
	 */
	public long dbID = -1;
	/**
	 * Set to false only for hostCheetah in parseLocation.
	 */
	public boolean checkExisted = true;

	/**
	 * Push path: GCM.parseNotification extracts the JSON from the bundle. If that or the flag
	 * mapping yields null, nothing else runs and the object stays invalid.
	 */
	public CircoNotification(Bundle bundle) {
		notif = GCM.parseNotification(bundle);
		notif = NotificationFlagMapping.mapToNormal(notif);
		if (notif != null) {
			try {
				messageID = notif.getString("messageID");
				// A value without a dash is taken as a numeric stamp and converted with
				// TimeUtil.parseStamp. A non-numeric value without a dash makes Long.valueOf throw
				// NumberFormatException, which the JSONException handler below does not catch.
				if(!notif.getString("sendTime").contains("-") ){
					notif.put("sendTime", TimeUtil.parseStamp(Long.valueOf(notif.getString("sendTime"))));
				}
				if(notif.has("checkinTime") && !notif.getString("checkinTime").contains("-")){
					
					// Both the literal text "null" and an empty string count as missing; the
					// current time is used instead.
					if(notif.getString("checkinTime").equals("null") || notif.getString("checkinTime").equals("")){
						// missing check-in time: fall back to the current time
						long currentTime = System.currentTimeMillis();
						notif.put("checkinTime", TimeUtil.parseStamp(Long.valueOf(currentTime)));
						Log.e("NotifDebug", "now time=  " + TimeUtil.parseStamp(Long.valueOf(currentTime)));
					}else{
						notif.put("checkinTime", TimeUtil.parseStamp(Long.valueOf(notif.getString("checkinTime"))));
						Log.e("NotifDebug", "checkinTime=  " + notif.getString("checkinTime"));
					}
					
				}
				// Only answerWhereLast calls the three-argument parseTime overload. Every other
				// type uses the two-argument form on the same dashed string.
				if(notif.has("messageType") && notif.getString("messageType").equals("answerWhereLast"))
					sendTime = TimeUtil.parseTime(notif.getString("sendTime"), "yyyy-MM-dd HH:mm:ss", true);
				else
					sendTime = TimeUtil.parseTime(notif.getString("sendTime"), "yyyy-MM-dd HH:mm:ss");
				
				// Runs last so that the parse methods see the converted checkinTime and can use
				// the parsed sendTime, as parseLocation does in its message.
				init();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Record path: the payload is the JSON text held under "message". The id ("msgID") and
	 * sendTime are read from the outer object, while checkinTime is read from the inner payload.
	 */
	public CircoNotification(JSONObject jobj) {
		try {
			notif = new JSONObject(jobj.getString("message"));
			notif = NotificationFlagMapping.mapToNormal(notif);
			messageID = jobj.getString("msgID");
			// Writes the converted time back into the caller's jobj, so the object passed in is
			// changed.
			if(!jobj.getString("sendTime").contains("-") ){
				jobj.put("sendTime", TimeUtil.parseStamp(Long.valueOf(jobj.getString("sendTime"))));
			}
			if(notif.has("checkinTime") && !notif.getString("checkinTime").contains("-")){
				if(notif.getString("checkinTime").equals("null") || notif.getString("checkinTime").equals("")){
					// missing check-in time: fall back to the current time
					long currentTime = System.currentTimeMillis();
					notif.put("checkinTime", TimeUtil.parseStamp(Long.valueOf(currentTime)));
					Log.e("NotifDebug", "now time=  " +TimeUtil.parseStamp(Long.valueOf(currentTime)));
				}else{
					notif.put("checkinTime", TimeUtil.parseStamp(Long.valueOf(notif.getString("checkinTime"))));
					Log.e("NotifDebug", "checkinTime=  " + notif.getString("checkinTime"));
				}
				
			}
			if(notif.has("messageType") && notif.getString("messageType").equals("answerWhereLast"))
				sendTime = TimeUtil.parseTime(jobj.getString("sendTime"), "yyyy-MM-dd HH:mm:ss", true);
			else
				sendTime = TimeUtil.parseTime(jobj.getString("sendTime"), "yyyy-MM-dd HH:mm:ss");
			
			init();
			Log.i("msg","handle msgID " + messageID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets type first, so a payload that matches no branch, or that throws before a parse method
	 * assigns a type, ends as CircoInvalid.
	 */
	private void init() {
		type = NotificationType.CircoInvalid;
		try {
			// A "message" key wins over messageType, so a payload holding both is parsed as a chat
			// message.
			if (notif.has("message"))
				parseChatMessage(notif, "");
			else if (notif.has("messageType")) {
				// Several names are passed on under a different key (setCheetahTimerSuccess
				// becomes "timerSuccess"). setPOI, dailySummary and unlisted types leave
				// CircoInvalid. loginAnotherDevice becomes Logout, which none of the show methods
				// accept, so handleNotification returns -1 for it.
				String msgType = notif.getString("messageType");
				if (msgType.equals("hostCheetah"))
					parseLocation(notif, msgType);
				else if (msgType.equals("followCheetah"))
					parseFollowerRequest(notif);
				else if (msgType.equals("hostDeleteCheetah"))
					parseResponse(notif, msgType);
				else if (msgType.equals("followerDeleteCheetah"))
					parseResponse(notif, msgType);
				else if (msgType.equals("newFollower"))
					parseResponse(notif, msgType);
				else if (msgType.equals("rejectFollower"))
					parseResponse(notif, msgType);
				else if (msgType.equals("questionWhere"))
					parseChatMessage(notif, msgType);
				else if (msgType.equals("answerQuestionWhere"))
					parseLocation(notif, msgType);
				else if (msgType.equals("answerWhereLast"))
					parseLocation(notif, msgType);
				else if (msgType.equals("getWhereFailed"))
					parseResponse(notif, msgType);
				else if (msgType.equals("outOfBattery"))
					parseInfo(notif, msgType);
				else if (msgType.equals("powerOff"))
					parseInfo(notif, msgType);
				else if (msgType.equals("simChange"))
					parseInfo(notif, msgType);
				else if (msgType.equals("entrySafeZone"))
					parseInfo(notif, msgType);
				else if (msgType.equals("leaveSafeZone"))
					parseInfo(notif, msgType);
				else if (msgType.equals("switchSafeZone"))
					parseInfo(notif, msgType);
				else if (msgType.equals("setPOI") || msgType.equals("dailySummary"))
					; // these types are ignored
				else if (msgType.equals("loginAnotherDevice"))
					type = NotificationType.Logout;
				else if (msgType.equals("offline"))
					parseInfo(notif, "offline");
				else if (msgType.equals("suspend"))
					parseInfo(notif, "suspend");
				else if (msgType.equals("wakeup"))
					parseInfo(notif, "wakeup");
				else if (msgType.equals("reportTrackingPath"))
					parseLocation(notif, msgType);
				else if (msgType.equals("simChangeConfirm"))
					parseInfo(notif, "simChangeConfirm");
				else if (msgType.equals("simChangeFail"))
					parseInfo(notif, "simChangeFail");
				else if (msgType.equals("setCheetahTimerSuccess"))
					parseInfo(notif, "timerSuccess");
				else if (msgType.equals("NotifyCheetahActionFail"))
					parseInfo(notif, msgType);
				else if (msgType.equals("cheetahVxpUpdate"))
					parseResponse(notif, msgType);
				else if (msgType.equals("vxpUpdateStart"))
					parseResponse(notif, msgType);
				else if (msgType.equals("vxpUpdateEnd"))
					parseResponse(notif, msgType);
				else if (msgType.equals("recommendSafeZone"))
					parseInfo(notif, msgType);
				else if (msgType.equals("recommendSafeZone2"))
					parseInfo(notif, msgType);
				else if (msgType.equals("NotifyCheetahActionTimeout"))
					parseInfo(notif, msgType);
				else if (msgType.equals("SOSAction"))
					parseInfo(notif, msgType);
				else if (msgType.equals("batteryStatusChange"))
					parseResponse(notif, msgType);
				else if (msgType.equals("dismissSOSAction"))
					parseInfo(notif, msgType);
				else if (msgType.equals("cheetahNeedCharge"))
					parseInfo(notif, msgType);
				else if (msgType.equals("pastSOSAction"))
					parseInfo(notif, msgType);
				else if (msgType.equals("cheetahBLEConnected"))
					parseInfo(notif, msgType);
				else if (msgType.equals("cheetahBLEDisConnected"))
					parseInfo(notif, msgType);
				else if (msgType.equals("powerOffCheetah"))
					parseInfo(notif, msgType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Catches failures such as a missing key or a failed decode inside a parse method.
			// Fields assigned before the failure, including type, keep their values.
			e.printStackTrace();
		}
	}
	
	/**
	 * The type argument is "" for real chat text and "questionWhere" for a location question. Any
	 * other value marks the notification invalid.
	 */
	private void parseChatMessage(JSONObject notif, String type) throws JSONException, UnsupportedEncodingException {
		from = notif.getString("fromMobileNo");
		to = notif.getString("cheetahID");
		if (type.equals("")) {
			// Chat text arrives URL-encoded and is decoded as UTF-8. An unsupported encoding would
			// propagate to init's handler.
			message = URLDecoder.decode(notif.getString("message"), "UTF-8");
			this.type = NotificationType.CircoMessage;
		} else if (type.equals("questionWhere")) {
			message = "";
			this.type = NotificationType.CircoWhereIsMessage;
		} else{
			this.type = NotificationType.CircoInvalid;
		}
			
	}

	/**
	 * Builds message as "CircoInfo,<key>" plus optional arguments; handleNotification later picks
	 * its action by searching that string. For example, entrySafeZone with safeZoneName "Home%20A"
	 * gives "CircoInfo,notif_safezone_enter,Home A". The safe zone names use the one-argument
	 * URLDecoder.decode, which decodes with the platform default charset.
	 */
	private void parseInfo(JSONObject notif, String type) throws JSONException, UnsupportedEncodingException {
		from = notif.getString("cheetahID");
		to = notif.getString("cheetahID");
		message = NotificationType.CircoInfo.toString() + ",";
		if (type.equals("outOfBattery"))
			message += "notif_battery";
		else if (type.equals("powerOff"))
			message += "notif_power";
		else if (type.equals("simChange"))
			message += "notif_sim";
		else if(type.equals("entrySafeZone"))
			message += "notif_safezone_enter," + URLDecoder.decode(notif.getString("safeZoneName"));
		else if (type.equals("leaveSafeZone"))
			message += "notif_safezone_leave," + URLDecoder.decode(notif.getString("safeZoneName"));
		else if (type.equals("switchSafeZone"))
			message += "notif_safezone_switch," + URLDecoder.decode(notif.getString("prevSafeZoneName")) + "," + URLDecoder.decode(notif.getString("safeZoneName"));
		else if (type.equals("offline"))
			message += "notif_offline";
		else if (type.equals("suspend"))
			message += "notif_suspend";
		else if (type.equals("wakeup"))
			message += "notif_wakeup";
		else if (type.equals("simChangeConfirm")){
			// Example: callback "0080" gives "CircoInfo,notif_sim_success,notif_change_sim_ok".
			// handleNotification matches "notif_change_sim_ok" in it and sets the SIM status to
			// "0".
			String callback = notif.getString("callback");
			String action = parseSimChangeConfirmCallback(callback);
			message += "notif_sim_success,"+ "notif_" + action;
		}else if (type.equals("simChangeFail")){
			String callback = notif.getString("callback");
			String action_fail = parseSimChangeFailCallback(callback);
			message += "notif_sim_changefail,"+ "notif_" + action_fail;
		}
		else if (type.equals("timerSuccess"))
			message += "notif_timer_success";
		else if (type.equals("NotifyCheetahActionFail")) {
			String callback = notif.getString("callback");
			String action_fail = parseActionFailCallback(callback);
			// An unknown callback code returns here, and this is the only path in parseInfo that
			// ends with a type other than CircoInfo.
			if (action_fail.equals("")) {
				this.type = NotificationType.CircoInvalid;
				return;
			}
			else {
				message += "notif_action_fail," + "notif_" + action_fail;
				// Writes static state read by CircoProfilePage. Here isremind becomes 1, whereas
				// powerOffCheetah further down sets it to 0.
				if (action_fail.equals("powerOff_fail")) {
					CircoProfilePage.isPower = 0;
					CircoProfilePage.isremind = 1;
				}
			}
		}else if (type.equals("recommendSafeZone")) {
			// Payload "y" is latitude and "x" is longitude, the same as in parseLocation.
			latitude = notif.getString("y");
			longitude = notif.getString("x");
			safezoneID = notif.getString("safeZoneID");
			message += "notif_recommend_safezone," + safezoneID +
					"," + latitude + "," + longitude;
		}else if (type.equals("recommendSafeZone2")) {
			latitude = notif.getString("y");
			longitude = notif.getString("x");
			safezoneID = notif.getString("safeZoneID");
			message += "notif_recommend_safezone2," + safezoneID +
					"," + latitude + "," + longitude;
		}else if (type.equals("NotifyCheetahActionTimeout")) {
			message += "notif_action_timeout";
		}else if (type.equals("SOSAction")) {
			// Example message: "CircoInfo,notif_sos,<parsed checkinTime>,lat,lng,<sosID>". The raw
			// dashed checkinTime stays in the field for the database writes in handleNotification.
			isSOS = true;
			latitude = notif.getString("y");
			longitude = notif.getString("x");
			checkinTime = notif.getString("checkinTime");
			sosId = notif.getString("sosID");
			message += "notif_sos," + TimeUtil.parseTime(checkinTime, "yyyy-MM-dd HH:mm:ss") + "," +
					latitude + "," + longitude + "," + sosId;
		} else if (type.equals("dismissSOSAction")) {
			message += "notif_dismiss_sos,"+notif.getString("fromMobileNo");
		}else if (type.equals("batteryStatusChange")) {
			message += "notif_battery_status_change";
		}else if (type.equals("cheetahNeedCharge")) {
			message += "notif_need_charge";
		}else if (type.equals("pastSOSAction")) {
			isSOS = true;
			latitude = notif.getString("y");
			longitude = notif.getString("x");
			checkinTime = notif.getString("checkinTime");
			message += "notif_past_sos," + TimeUtil.parseTime(checkinTime, "yyyy-MM-dd HH:mm:ss") + "," +
					latitude + "," + longitude;
		}
		else if (type.equals("cheetahBLEConnected")){
			follower = notif.getString("follower");
			message += "notif_cheetah_ble_connected,"+follower;
			// The assignment at the end of this method replaces this value, so the notification is
			// stored as CircoInfo.
			this.type = NotificationType.CircoAction;
		}
		else if (type.equals("cheetahBLEDisConnected")){
			follower = notif.getString("follower");
			message += "notif_cheetah_ble_disconnected,"+follower;
		}
		else if (type.equals("powerOffCheetah")){
			// Clears both static flags on CircoProfilePage. The sender's number is appended after
			// a plain "powerOffCheetah" key without the notif_ prefix.
			CircoProfilePage.isPower = 0;
			CircoProfilePage.isremind = 0;
			String fromMobileNo = notif.getString("fromMobileNo");
			message += "powerOffCheetah,"+fromMobileNo;
		}
		else
			this.type = NotificationType.CircoInvalid;
		// Runs after every branch, including the else above, so every call that does not return
		// early ends as CircoInfo.
		this.type = NotificationType.CircoInfo;
	}
	
	/**
	 * Does not set from, so it stays null. The request is handled in the non-message branch of
	 * handleNotification.
	 */
	private void parseFollowerRequest(JSONObject notif) throws JSONException {
		follower = notif.getString("newFollower");
		to = notif.getString("cheetahID");
		message = "";
		type = NotificationType.CircoFollowRequest;
	}
	
	/**
	 * Builds "CircoLocation,<key>,<time>,lat,lng,power,isSafe,range". For example, hostCheetah
	 * gives "CircoLocation,notif_welcome,<parsed checkinTime>,lat,lng,power,0,0".
	 */
	private void parseLocation(JSONObject notif, String type) throws JSONException {
		from = notif.getString("cheetahID");
		to = notif.getString("cheetahID");
		this.type = NotificationType.CircoLocation;

		latitude = notif.getString("y");
		longitude = notif.getString("x");
		range = "0";
		// urgentCall is required on both paths, so a payload without it throws, and init logs the
		// error.
		if (notif.has("cheetahStatus"))
			power = CircoData.buildPowerStr(notif.getString("cheetahStatus"), notif.getString("urgentCall"));
		else
			power = ";" + notif.getString("urgentCall");
		checkinTime = notif.getString("checkinTime");
		message = NotificationType.CircoLocation.toString() + ",";
		// Uses the parsed sendTime from the constructor rather than checkinTime.
		if (type.equals("answerQuestionWhere")) {
			isSafe = notif.getString("is_safezone");
			message += "notif_answer_where," + sendTime;
		} else if (type.equals("hostCheetah")) {
			isSafe = "0";
			message += "notif_welcome," + TimeUtil.parseTime(checkinTime, "yyyy-MM-dd HH:mm:ss");
			checkExisted = false;
			name = URLDecoder.decode(notif.getString("circoName"));
		} else if (type.equals("answerWhereLast")) {
			String notif_type = "notif_answer_where";
			if (notif.has("cheetahStatus")) {
				// Reads the status back from the power string just built. The codes match those
				// handleNotification writes: 0 for notif_power, 2 for suspend and 3 for offline.
				// Any other status keeps notif_answer_where.
				int status = CircoData.getStatusFromPowerStr(power);
				if(status == 2)
					notif_type = "notif_answer_suspend";
				else if(status == 3)
					notif_type = "notif_answer_offline";
				else if(status == 0)
					notif_type = "notif_answer_poweroff";
			}
			// Tracking takes priority over every status. With status 2 and cheetahTracking "1" the
			// key is notif_answer_tracking.
			if(notif.has("cheetahTracking") && notif.getString("cheetahTracking").equals("1"))
				notif_type = "notif_answer_tracking";
			isSafe = notif.getString("is_safezone");
			// Replaces the CircoLocation prefix instead of appending to it, so the message starts
			// with CircoLastLocation.
			message = NotificationType.CircoLastLocation.toString() + "," + notif_type + "," + sendTime;
			range = notif.has("checkinRange") ? notif.getString("checkinRange") : "0";
			this.type = NotificationType.CircoLastLocation;	
		} else if (type.equals("reportTrackingPath"))
		{
			// The message keeps only the "CircoLocation," prefix. CircoTracking is not accepted by
			// showMessage, so that message is never stored.
			isSafe = notif.getString("is_safezone");
			range = notif.has("checkinRange") ? notif.getString("checkinRange") : "0";
			this.type = NotificationType.CircoTracking;
			sosId = notif.has("sosID") ? notif.getString("sosID") : null;
			// trackingending is required; without it getString throws and the point is lost.
			if (notif.getString("trackingending").equals("1"))
				stopTracking = true;
		}
		else {
			// Returns before the coordinate suffix is appended, so an unexpected type leaves
			// message as just the prefix.
			this.type = NotificationType.CircoInvalid;
			return;
		}
		// Shared tail for every accepted branch; range is "0" unless checkinRange was present.
		message += "," + latitude + "," + longitude
				+ "," + power + "," + isSafe + "," + range;
	}
	
	/**
	 * Sets type and, where needed, message for device-level events. CircoReject leaves message
	 * null, and handleNotification guards for that before its SIM checks.
	 */
	private void parseResponse(JSONObject notif, String type) throws JSONException {
		from = notif.getString("cheetahID");
		to = notif.getString("cheetahID");
		if (type.equals("hostDeleteCheetah")){
			this.type = NotificationType.CircoDelete;
			message = "";
			// The name is decoded with the platform default charset.
			name = URLDecoder.decode(notif.getString("circoName"));
		}
		else if (type.equals("followerDeleteCheetah")) {
			follower = notif.getString("follower");
			message = NotificationType.CircoUnfollow.toString() + ",notif_follower_delete," + follower;
			this.type = NotificationType.CircoUnfollow;
		}
		else if (type.equals("newFollower")) {
			follower = notif.getString("newFollower");
			message = NotificationType.CircoNewFollower.toString() + ",notif_new_follower," + follower;
			this.type = NotificationType.CircoNewFollower;
		} else if (type.equals("rejectFollower")) {
			follower = notif.getString("newFollower");
			this.type = NotificationType.CircoReject;
		} else if (type.equals("getWhereFailed")) {
			this.type = NotificationType.CircoRefreshFailed;
			message = NotificationType.CircoRefreshFailed.toString() + ",notif_where_failed";
		} else if (type.equals("cheetahVxpUpdate")) {
			this.type = NotificationType.CircoUpdateVXP;
			// The VXP stage is kept as a bare word ("need", "start" or "end") that
			// handleNotification compares exactly.
			message = "need";
		} else if (type.equals("vxpUpdateStart")) {
			this.type = NotificationType.CircoUpdateVXP;
			message = "start";
		} else if (type.equals("vxpUpdateEnd")) {
			this.type = NotificationType.CircoUpdateVXP;
			message = "end";
		}else if (type.equals("batteryStatusChange")) {
			this.type = NotificationType.CircoAction;
			message = "battery_status_change";
		}else if (type.equals("cheetahBLEConnected")){
			this.type = NotificationType.CircoAction;
			message = "notif_cheetah_ble_connected";
		}
		else if (type.equals("cheetahBLEDisConnected")){
			this.type = NotificationType.CircoAction;
			message = "notif_cheetah_ble_disconnected";
		}
		else if (type.equals("powerOffCheetah")){
			this.type = NotificationType.CircoAction;
			message = "powerOffCheetah";
		}
		else
			this.type = NotificationType.CircoInvalid;
	}
	
	/**
	 * Excludes CircoInfo and CircoRefreshFailed, which showNotification and showMessage both
	 * include.
	 */
	public boolean showAtChat() {
		return (type == NotificationType.CircoMessage || 
				type == NotificationType.CircoLocation ||
				type == NotificationType.CircoLastLocation ||
				type == NotificationType.CircoFollowRequest ||
				type == NotificationType.CircoNewFollower || 
				type == NotificationType.CircoUnfollow ||
				type == NotificationType.CircoUpdateVXP ||
				type == NotificationType.CircoWhereIsMessage);
	}
	
	/**
	 * The widest set: everything in showMessage, plus follow requests and VXP updates.
	 */
	public boolean showNotification() {
		return (type == NotificationType.CircoMessage || 
				type == NotificationType.CircoLocation || 
				type == NotificationType.CircoLastLocation ||
				type == NotificationType.CircoNewFollower || 
				type == NotificationType.CircoUnfollow ||
				type == NotificationType.CircoInfo || 
				type == NotificationType.CircoRefreshFailed ||
				type == NotificationType.CircoFollowRequest ||
				type == NotificationType.CircoUpdateVXP ||
				type == NotificationType.CircoWhereIsMessage);
	}
	
	/**
	 * Decides which types handleNotification stores as message rows through
	 * SNSHandler.saveSNSData; every other type only has side effects.
	 */
	public boolean showMessage() {
		return (type == NotificationType.CircoMessage || 
				type == NotificationType.CircoLocation || 
				type == NotificationType.CircoLastLocation ||
				type == NotificationType.CircoNewFollower || 
				type == NotificationType.CircoUnfollow ||
				type == NotificationType.CircoInfo || 
				type == NotificationType.CircoRefreshFailed ||
				type == NotificationType.CircoWhereIsMessage);
	}

	/**
	 * With onlyMsg true, most database and preference side effects are skipped, but displayable
	 * types are still stored. The result is the stored row id, or -1 when nothing was stored.
	 */
	public long handleNotification(Context context, SQLiteDatabase db, boolean onlyMsg) {
		if (type == NotificationType.CircoInvalid)
			return -1;
		String msgType = "";
		if (message != null) {
			// Runs before the type branches. A NotifyCheetahActionFail message ending in
			// notif_change_sim_fail also matches here and sets the status to "1", then
			// handleCheetahActionFail sets it to "0" later in the same call.
			if (message.contains("notif_change_sim_ok") && !onlyMsg) {
				CircoData.setSimStatus(db, to, "0");
				removeSimSettingState(context);
			} else if (message.contains("notif_change_sim_fail") && !onlyMsg) {
				CircoData.setSimStatus(db, to, "1");
				removeSimSettingState(context);
			}
		}
		if (showMessage()) {
			// Uses sendTime, whereas tracking points below use checkinTime. A failure is logged,
			// and the message row is still saved.
			if (type == NotificationType.CircoLocation && !onlyMsg){
				try{
					SNSHandler.saveCircoData(context, db, to, latitude, longitude, power, isSafe, sendTime);
				}catch(Exception e){
					Log.e("NotifDebug","error= "+e);
				}
			}
			else if (type == NotificationType.CircoNewFollower && !onlyMsg) {
				// The existence check and the insert share a transaction, so a repeated
				// newFollower push adds the follower only once.
				db.beginTransaction();
				Cursor cursor = db.rawQuery("SELECT * FROM `follower` WHERE CircoId=? AND FollowerId=?",
						new String[] {to, follower});
				if (cursor.getCount() == 0)
					DBUtil.addFollower(db, to, follower, UI.getContactName(context, follower));
				db.setTransactionSuccessful();
				db.endTransaction();
				cursor.close();
			}
			else if (type == NotificationType.CircoWhereIsMessage) {
				// Runs even when onlyMsg is true, so the stored text is the localized sentence
				// with the device name filled in.
				message = context.getString(R.string.notif_whereis).replace("{{circoName}}",
						DBUtil.getCircoName(db, to));
				msgType = "WhereIs";
			} else if (type == NotificationType.CircoUnfollow && !onlyMsg) {
				// The current user being removed means this device is no longer followed, so all
				// of its local data goes.
				if (follower.equals(UserInfo.getUserMobileNo(context))) {
					// the current user was removed: drop everything about this device
					FileUtil.deleteCircoImage(context, db, to);
					DBUtil.deleteCircoAllData(db, to);
					deleteCircoOtherData(context);
					UI.clearAllBitmapPools();
					// Returns before any message row is saved, because the device's data has just
					// been deleted.
					return -1;
				} else {
					FileUtil.deleteFollowerImage(context, db, to, follower);
					DBUtil.deleteFollowerData(db, to, follower);
					UI.clearAllBitmapPools();
				}
			} else if (type == NotificationType.CircoInfo) {
				// Order matters: most checks are substring tests on the whole message, so a key that
				// contains an earlier key is caught by the earlier branch. notif_power and notif_sim
				// carry no arguments and must end the message, so keys containing them, such as
				// notif_powerOff_fail and notif_sim_success, reach the branches below.
				if (message.endsWith(",notif_power"))
					CircoData.setPowerStr(db, to, CircoData.buildPowerStr(0, 0));
				else if(message.contains("notif_offline"))
					CircoData.setPowerStr(db, to, CircoData.buildPowerStr(3, 0));
				else if(message.contains("notif_suspend"))
					CircoData.setPowerStr(db, to, CircoData.buildPowerStr(2, 0));
				else if(message.contains("notif_wakeup"))
					DBUtil.updatePower(db, to);
				else if(message.endsWith(",notif_sim"))
					CircoData.setSimStatus(db, to, "1");
				else if (message.contains("notif_sim_success") && !onlyMsg) {
					Log.e("NotifDebug", "circoNOT = " + message);
				}
				else if (message.contains("notif_sim_changefail") && !onlyMsg) {
					Log.e("NotifDebug", "circoNOT = " + message);
				}
				else if (message.contains("notif_timer_success") && !onlyMsg) {
					removeTimerSettingState(context);
				}
				else if (message.contains("notif_action_fail"))
					handleCheetahActionFail(context, db, message, onlyMsg);
				else if (message.contains("notif_recommend_safezone") && !onlyMsg) {
					UserSafeZoneData.insert(db, to, safezoneID, latitude, longitude);
				}else if (message.contains("notif_recommend_safezone2") && !onlyMsg) {
					UserSafeZoneData.insert(db, to, safezoneID, latitude, longitude);
				}
				else if (message.contains("notif_action_timeout")) {
					CircoData.setPowerStr(db, to, CircoData.buildPowerStr(1, CircoData.getPowerFromPowerStr(CircoData.getPowerStr(db, to))));
				}
				else if (message.contains("notif_sos") && !onlyMsg) {
					if(checkinTime != null && latitude!= null && longitude != null)
						if(!latitude.equals("") && !longitude.equals("")){
						CircoData.setData(db, to, "Latitude", latitude);
						CircoData.setData(db, to, "Longitude", longitude);
						CircoData.setData(db, to, "Time", checkinTime);
						CircoData.setData(db,to,"SOSStatus", "1");
					}
					CircoData.setSoSread(db, to, "1");
					SOSData.removePreviousData(db,to,sosId);

					Log.d("SOS","save first sos " + checkinTime);
					SNSHandler.saveSOSData(context, db, to, sosId, latitude, longitude,TimeUtil.parseTime(checkinTime, "yyyy-MM-dd HH:mm:ss"));
				}
				else if (message.contains("notif_dismiss_sos")) {
					CircoData.setData(db,to,"SOSStatus", "0");
				}
				else if (message.contains("notif_cheetah_ble_connected")){
					CircoData.setBLEstatus(db, to, "1");
					CircoData.setBLEuserPhone(db,to,follower);
				}
				else if (message.contains("notif_cheetah_ble_disconnected")){
					CircoData.setBLEstatus(db, to, "0");
					CircoData.setBLEuserPhone(db,to,follower);
				}
			}
			// Defaults used when the lookups throw. The current values are stored with the
			// message.
			String getBLEstatus  = "0";
			String getBLEuserPhone ="";
			try{
				getBLEstatus  = CircoData.getBLEstatus(db,to);
			}catch(Exception e){
				Log.e("NotifDebug","error= "+e);
			}
			try{
				getBLEuserPhone = CircoData.getBLEuserPhone(db,to);
			}catch(Exception e){
				Log.e("NotifDebug","error= "+e);
			}
			// First-time SIM results (the 0008 callbacks) are only logged, so dbID keeps its
			// earlier value, normally -1.
			if(message.contains("notif_sim_success_first")){
				Log.e("message","notif_sim_success_first = "+message);
			}
			else if(message.contains("notif_sim_fail_first")){
				Log.e("message","notif_sim_fail_first = "+message);
			}
			else{
				dbID = SNSHandler.saveSNSData(context, db, to, messageID, from, message, sendTime, msgType,getBLEstatus,getBLEuserPhone,"0");
			}
			return dbID;
		} else {
			// Types outside showMessage only change local state, and this branch always reaches
			// the final -1.
			if (type == NotificationType.CircoFollowRequest && !onlyMsg) {
				// Only the device host keeps pending follow requests.
				if (DBUtil.getCircoHost(db, to).equals(UserInfo.getUserMobileNo(context)))
					SNSHandler.saveRequestData(db, to, follower);
			} else if (type == NotificationType.CircoDelete && !onlyMsg) {
				FileUtil.deleteCircoImage(context, db, to);
				DBUtil.deleteCircoAllData(db, to);
				deleteCircoOtherData(context);
				UI.clearAllBitmapPools();
			} else if (type == NotificationType.CircoReject && !onlyMsg) {
				// Unlike CircoDelete, this does not remove images or clear bitmap pools.
				DBUtil.deleteCircoAllData(db, to);
				deleteCircoOtherData(context);
			} else if (type == NotificationType.CircoTracking && !onlyMsg) {
				try{
					SNSHandler.saveCircoData(context, db, to, latitude, longitude, power, isSafe, checkinTime);
				}catch(Exception e){
					Log.e("NotifDebug","error= "+e);
				}
				// Old cached points are kept only while the chat room for this device and the
				// track page are both open; otherwise they are trimmed before the new point is
				// saved.
				if (!ChatPage.ChatRoomId.equals(to) || !TrackPage.TrackPageOpen)
				{
					//remove old data
					TrackCache.removeLastData(db, to, checkinTime);
				}
				SNSHandler.saveTrackData(context, db, to, latitude, longitude, checkinTime, (stopTracking ? "1" : "0"));
				// Without an sosID the point goes to saveTrackData again. With one, it is recorded
				// against that SOS using the parsed checkinTime.
				if(sosId == null)SNSHandler.saveTrackData(context, db, to, latitude, longitude, checkinTime, (stopTracking ? "1" : "0"));
				else {
					SNSHandler.saveSOSData(context, db, to, sosId, latitude, longitude,
							TimeUtil.parseTime(checkinTime, "yyyy-MM-dd HH:mm:ss"));
				}

			} else if (type == NotificationType.CircoUpdateVXP && !onlyMsg) {
				// "start" sets status 5 and "end" sets status 1, each keeping the current power
				// value from the stored string.
				if (message.equals("need"))
					CircoData.setUpdateVXP(db, to, "1");
				else if (message.equals("start"))
					CircoData.setPowerStr(db, to, CircoData.buildPowerStr(5, CircoData.getPowerFromPowerStr(CircoData.getPowerStr(db, to))));
				else if (message.equals("end"))
					CircoData.setPowerStr(db, to, CircoData.buildPowerStr(1, CircoData.getPowerFromPowerStr(CircoData.getPowerStr(db, to))));
			}
		}
		return -1;
	}
	
	/**
	 * Maps a device callback code to the action key appended after "notif_". Any unlisted code
	 * gives "", and parseInfo then marks the notification invalid.
	 */
	private String parseActionFailCallback(String callback) {
		return callback.equals("5C00") ? "timer_fail" :
			   callback.equals("0080") ? "change_sim_fail" :
			   callback.equals("3C00") ? "track_fail" :
			   callback.equals("1C40") ? "vxp_fail" :
			   callback.equals("0010") ? "powerOff_fail" :
			   		callback.equals("0008") ? "sim_success_first" : "";
	}

	/**
	 * Codes shared with the fail mapping map to different keys here. For example, "0080" becomes
	 * change_sim_ok, which handleNotification matches to set the SIM status to "0".
	 */
	private String parseSimChangeConfirmCallback(String callback) {
		return	callback.equals("0080") ? "change_sim_ok" :
			   		callback.equals("0008") ? "sim_success_first" : "";
	}
	/**
	 * An unlisted code gives "", which leaves the message ending in "notif_sim_changefail,notif_"
	 * with no action.
	 */
	private String parseSimChangeFailCallback(String callback) {
		return	callback.equals("0080") ? "change_sim_fail" :
				callback.equals("0008") ? "sim_fail_first" : "";
	}

	/**
	 * Removes both timer keys for this device from the app preference file; each commit writes
	 * synchronously.
	 */
	private void removeTimerSettingState(Context context) {
		SharedPreferences info = context.getSharedPreferences(context.getString(R.string.app_preference),
				Context.MODE_PRIVATE);
		info.edit().remove("timer_" + to).commit();
		info.edit().remove("timer_" + to + "_set_time").commit();
	}

	/**
	 * After removing the two SIM keys, it calls CircoProfilePage.simChangeConfirm with the device
	 * id.
	 */
	private void removeSimSettingState(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_preference),
				Context.MODE_PRIVATE);
		pref.edit().remove("sim_" + to).commit();
		pref.edit().remove("sim_" + to + "_set_time").commit();
		CircoProfilePage.simChangeConfirm(to);
	}

	/**
	 * Expects the "CircoInfo,notif_action_fail,notif_<action>" layout that parseInfo builds, so
	 * the third part is the action key. Actions other than these three change nothing here.
	 */
	private void handleCheetahActionFail(Context context, SQLiteDatabase db, String message, boolean onlyMsg) {
		String callback = message.split(",")[2];
		if (callback.equals("notif_timer_fail"))
			removeTimerSettingState(context);
		else if (callback.equals("notif_change_sim_fail")) {
			CircoData.setSimStatus(db, to, "0");
			removeSimSettingState(context);
		}
		else if (callback.equals("notif_vxp_fail")) {
			CircoData.setPowerStr(db, to, CircoData.buildPowerStr(1, CircoData.getPowerFromPowerStr(CircoData.getPowerStr(db, to))));
		}
	}
	
	/**
	 * Clears this device's entries from the app preference file through ProfilePage.removePref.
	 * The delete, reject and self-unfollow paths call it after the database rows are removed.
	 */
	private void deleteCircoOtherData(Context context) {
		SharedPreferences info = context.getSharedPreferences(context.getString(R.string.app_preference),
				Context.MODE_PRIVATE);
		ProfilePage.removePref(info, to);
	}

	/**
	 * init() and the parse methods assign these values. The three show methods and
	 * handleNotification choose behaviour from them, and CircoInvalid marks a notification that is
	 * ignored.
	 */
	public enum NotificationType {
		CircoMessage, CircoWhereIsMessage, CircoLocation, CircoLastLocation, CircoFollowRequest, CircoReject, CircoNewFollower, CircoUpdateVXP, CircoDelete, CircoUnfollow, CircoInfo, CircoRefreshFailed, CircoTracking, CircoAction, Logout, CircoInvalid;
	}

}
