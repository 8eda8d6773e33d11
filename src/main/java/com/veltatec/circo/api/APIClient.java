/*
 * Client for a single JSON-over-HTTPS endpoint. Each public method picks an action name, builds a
 * JSON body and wraps it in a POST whose APIAction header names that action. The request then goes
 * to Http, either asynchronously with an APICallback or synchronously with a short-lived
 * HttpClient. Identity and connection details (context, phone, imei, token, messaging platform and
 * token, server URL, cached app version) are static, so the constructor must run before any
 * instance call, and each new construction replaces them for every caller. Most instance methods
 * first record an Answers content view and a Google Analytics event and then use the instance
 * builder, which yields null in offline mode. Login, registration and password recovery instead
 * use the static builder with an explicit device id and an empty token.
 */
package com.veltatec.circo.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.veltatec.circo.http.Http;
import com.veltatec.circo.http.SSLHelper;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.TimeUtil;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {
	public static String APILOG = "APILog"; 
	/**
	 * Stored by the constructor and read by every tracked instance call, which casts it to
	 * CircoApp; getAppversion also reads the package version through it.
	 */
	private static Context appContext = null;
	/**
	 * Reassigned from the context on every tracked call rather than kept from construction.
	 */
	private CircoApp application;
	private Tracker mTracker;

	/**
	 * Shared by every instance: phone becomes mobileNo in most bodies, and imei becomes the
	 * DeviceID header of the instance builder.
	 */
	private static String phone = null;
	private static String imei = null;
	/**
	 * Filled on first use by getAppversion; once set, even to the fallback "0.0", it is never
	 * looked up again.
	 */
	private static String APP_VERSION = null;
	/**
	 * Every request is posted to this one URL, and the server tells actions apart by the APIAction
	 * header; setMode replaces it.
	 */
	private static String serverURL = System.getProperty("circo.server", "https://server.example/api/v1/api.php");
	/**
	 * Sent as the Token header by the instance builder; being public and static, it can change
	 * without constructing a new client.
	 */
	public static String token = null;
	/**
	 * Push-messaging registration, sent at login and again by updateMsgToken.
	 */
	private static String msgPlatform = null;
	private static String msgToken = null;
	/**
	 * Each URL constant takes the circo.server system property when it is set and the built-in
	 * default otherwise.
	 */
	public static final String serverProductionURL = System.getProperty("circo.server", "https://server.example/api/v1/api.php");
	public static final String serverDevelopURL = System.getProperty("circo.server", "https://server.example/api/v1/api.php");
	private static String API_VERSION = "v1";
	private static String APP_NAME = "circo";
	private static boolean _isProduction = false;

	public static boolean isProduction() {
		return _isProduction;
	}

	public static String getURL() {
		return serverURL;
	}

	/**
	 * Both builders read serverURL when a request is built, so switching mode affects every later
	 * call of all instances and of the static methods.
	 */
	public static void setMode(boolean isProduction) {
		_isProduction = isProduction;
		if (isProduction) {
			serverURL = serverProductionURL;
		} else {
			serverURL = serverDevelopURL;
		}
	}

	/**
	 * Writes the shared static fields rather than per-instance state, so the most recently
	 * constructed client decides phone, imei, token, messaging data and server for all callers.
	 */
	public APIClient(Context context, String phone, String imei, String token, String msgPlatform, String msgToken, boolean isProduction) {	
		APIClient.appContext = context;
		APIClient.phone = phone;
		APIClient.imei = imei;
		APIClient.token = token;
		APIClient.msgPlatform = msgPlatform;
		APIClient.msgToken = msgToken;
		setMode(isProduction);		
	}

	/**
	 * Compresses to JPEG at quality 90 and Base64-encodes the bytes. NO_WRAP keeps the text on one
	 * line, since Base64.DEFAULT adds line breaks that cannot sit unescaped inside the JSON string
	 * buildJson writes.
	 */
	private static String bitmap2base64(android.graphics.Bitmap avatarBtm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		avatarBtm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		byte[] avatarByteArr = baos.toByteArray();
		return Base64.encodeToString(avatarByteArr, Base64.NO_WRAP);
	}

	/**
	 * Uses the static request builder so the device id comes from deviceId rather than the stored
	 * imei, and the Token header is sent empty because no session exists yet.
	 */
	public void login(String pwd, String deviceId, APICallback callback) {
		// Analytics come before the body is built: an Answers content view named after the method,
		// then a Google Analytics event whose label is the method name.
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("login")
		.putContentType("API")
		.putContentId("login"));
		// The cast requires the constructor's context to be the CircoApp application object; any
		// other Context type throws ClassCastException here.
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		// A screen name set on the tracker stays on it, so later hits sent through this tracker
		// also carry CircoAPI until something else changes it.
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("login").build());
		try {
			// The password is URL-encoded because buildJson inserts values verbatim between
			// quotes; encoding turns a quote into %22, a backslash into %5C and a space into +, so
			// the hand-built JSON stays well formed. Example: a"b is sent as a%22b.
			String content = buildJson("mobileNo", APIClient.phone, "pwd",	URLEncoder.encode(pwd, "UTF-8"), "msgPlatform", msgPlatform, "msgToken", msgToken);
			HttpRequest postReq = buildAPIRequest(APIClient.appContext, deviceId, "", "login", content, callback);
			// The static builder has already stamped this same action name on the callback.
			callback.Action = "login";
			// UTF-8 is a charset every Java platform must support, so the empty catch is not
			// expected to run; if it did, nothing would be sent and the callback would never be
			// called.
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void logout(APICallback callback) {
		// Unlike login, this goes through the instance builder, so it carries the stored imei and
		// token, and in offline mode the request handed to Http is null.
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("logout")
		.putContentType("API")
		.putContentId("logout"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("logout").build());
		String content = buildJson("mobileNo", APIClient.phone);
		HttpRequest postReq = buildAPIRequest("logout", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Sends action setNewPwd, one of the two actions whose bodies the instance builder keeps out
	 * of the debug log, because both passwords are in it.
	 */
	public void setNewPwd(String oldPwd, String newPwd,	APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setNewPwd")
		.putContentType("API")
		.putContentId("setNewPwd"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setNewPwd").build());
		try {
			String content = buildJson("mobileNo", APIClient.phone, "oldPwd", URLEncoder.encode(oldPwd, "UTF-8"),	"newPwd", URLEncoder.encode(newPwd, "UTF-8"));
			HttpRequest postReq = buildAPIRequest("setNewPwd", content,callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void getCheetahList(APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getCheetahList")
		.putContentType("API")
		.putContentId("getCheetahList"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getCheetahList").build());
		String content = buildJson("mobileNo", APIClient.phone);
		HttpRequest postReq = buildAPIRequest("getCheetahList", content,callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Synchronous: it blocks the calling thread until the response arrives. It returns the HTTP
	 * status code, e.g. 200, or -1 when anything throws while sending.
	 */
	public int checkinSP(String locationsJSON, String CellCountry) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("checkinSP")
		.putContentType("API")
		.putContentId("checkinSP"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("checkinSP").build());
		// locationPARAMS is embedded as raw JSON, not as a string value
		String content = "{\"mobileNo\":\""+ APIClient.phone +"\",\"checkInNow\":\"1\",\"CellCountry\":\""+ CellCountry +"\",\"locationPARAMS\":"+locationsJSON+"}";
		// No callback is passed because the result is read straight from the response below.
		HttpRequest postReq = buildAPIRequest("checkinSP", content, null);
		// Each synchronous call creates its own HttpClient from SSLHelper and shuts its connection
		// manager down in finally, so no connection outlives the call, even when it fails.
		HttpClient client = SSLHelper.getHttpClient(APIClient.appContext);
		try {
			HttpResponse res = Http.syncAction(postReq, client);
			return res.getStatusLine().getStatusCode();
		} catch (Exception e) {
			// Any exception is printed and mapped to -1, a value no HTTP status line can carry, so
			// callers can tell a failed send from a server answer.
			e.printStackTrace();
			return -1;
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	public void getMsgList(String circoId, String afterMsg, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getMsgList")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getMsgList").build());
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "afterMsg", afterMsg);
		HttpRequest postReq = buildAPIRequest("getMsgList", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void getLastLocation(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getLastLocation")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getLastLocation").build());
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("getLastLocation", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void getCurrentLocation(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getCurrentLocation")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getCurrentLocation").build());
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("getCurrentLocation", content,callback);
		Http.asyncAction(postReq, callback);
	}
	
	public void getCheetahInfo(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getCheetahInfo")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getCheetahInfo").build());
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("getCheetahInfo", content,callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Built with JSONObject instead of buildJson so callback_id stays a JSON number and
	 * confirm_shutdown a boolean, e.g. {"callback_id":7,"confirm_shutdown":true}. The action sent
	 * is confirmShutdownCheetah, not the method name.
	 */
	public void setConfirmShutdownCheetah(Integer callbackID, boolean confirm,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setConfirmShutdownCheetah")
		.putContentType("API")
		.putContentId(callbackID+""));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setConfirmShutdownCheetah").build());
		
		JSONObject jobj= new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null callbackID leaves
			// callback_id out of the body.
			jobj.put("callback_id",callbackID);
			jobj.put("confirm_shutdown",confirm);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		HttpRequest postReq = buildAPIRequest("confirmShutdownCheetah", jobj.toString(),	callback);
		Http.asyncAction(postReq, callback);
	}

	public void setShutdownCheetahBySMS(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setShutdownCheetahBySMS")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setShutdownCheetahBySMS").build());
		String content = buildJson("cheetahID", circoId, "mobileNo", APIClient.phone);
		HttpRequest postReq = buildAPIRequest("shutdownCheetahBySMS", content,callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * trackingStatus is fixed at "1" and the body has no mobileNo, so only cheetahID names the
	 * device; the BySMS variant sends the same body under another action.
	 */
	public void setCheetahTrackingMode(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahTrackingMode")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahTrackingMode").build());		
		String content = buildJson("cheetahID", circoId, "trackingStatus", "1");	
		HttpRequest postReq = buildAPIRequest("setCheetahTrackingMode", content, callback);
		Http.asyncAction(postReq, callback);
	}
	
	/**
	 * Records no analytics, unlike most calls here; bleStatus is converted to its decimal string,
	 * so 1 travels as "1" rather than a JSON number.
	 */
	public void setBLEConnected(String circoId,int bleStatus,APICallback callback) {		
		String content = buildJson( "cheetahID", circoId, "mobileNo", APIClient.phone,"status",String.valueOf(bleStatus));
	 HttpRequest postReq = buildAPIRequest("setBLEConnected", content, callback);
	 Http.asyncAction(postReq, callback);
	}

	 /**
	  * Records no analytics; the id passed as circoId goes under the key IMEI, and msgID is sent
	  * as LastSyncedMsgID.
	  */
	 public void SyncMsg(String circoId,String msgID,APICallback callback) {		 
		 String content = buildJson( "mobileNo", APIClient.phone, "IMEI", circoId,"LastSyncedMsgID",String.valueOf(msgID));
	 HttpRequest postReq = buildAPIRequest("syncMsg", content, callback);
	 Http.asyncAction(postReq, callback);
	 }
	 
	/**
	 * Uses JSONObject so msgIDs is nested as a real JSON array, e.g.
	 * {"mobileNo":"…","IMEI":"…","msgIDs":[4,5]}, which buildJson could only send as a quoted
	 * string.
	 */
	public void getMsg(String circoId,JSONArray msgID,APICallback callback) {
		JSONObject json=new JSONObject();			
		try {
			json.put("mobileNo", APIClient.phone);
			json.put("IMEI", circoId);
			json.put("msgIDs", msgID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String content =json.toString();
		HttpRequest postReq = buildAPIRequest("getMsg", content, callback);
		Http.asyncAction(postReq, callback);
	}
	
	
	public void setCheetahTrackingModeBySMS(String circoId,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahTrackingModeBySMS")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahTrackingModeBySMS").build());		
		String content = buildJson("cheetahID", circoId, "trackingStatus", "1");	
		HttpRequest postReq = buildAPIRequest("setCheetahTrackingModeBySMS", content,callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Both dates pass through TimeUtil.localToUtcTime first, so the body carries UTC text rather
	 * than device-local times; the converted pair is also written to the info log.
	 */
	public void getCheetahRoute(String circoId, Date from, Date to,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getCheetahRoute")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getCheetahRoute").build());		
		String f = TimeUtil.localToUtcTime(from);
		String t = TimeUtil.localToUtcTime(to);
		Log.i("TIME", "UTC " + f + " " + t);
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId,"dateFrom", f, "dateTo", t);
		HttpRequest postReq = buildAPIRequest("getCheetahRoute", content,callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * timerStatus goes out as its decimal string and the window as UTC strings from TimeUtil;
	 * setCheetahTimerBySMS builds the identical body for a different action.
	 */
	public void setCheetahTimer(String circoId, int timerStatus, Date from,Date to, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahTimer")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahTimer").build());		
		
		String f = TimeUtil.localToUtcTime(from);
		String t = TimeUtil.localToUtcTime(to);
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "timerStatus",
				String.valueOf(timerStatus), "timeFrom", f, "timeTo", t);
		HttpRequest postReq = buildAPIRequest("setCheetahTimer", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void setCheetahTimerBySMS(String circoId, int timerStatus, Date from,Date to, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahTimerBySMS")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahTimerBySMS").build());		
		String f = TimeUtil.localToUtcTime(from);
		String t = TimeUtil.localToUtcTime(to);
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "timerStatus",
				String.valueOf(timerStatus), "timeFrom", f, "timeTo", t);
		HttpRequest postReq = buildAPIRequest("setCheetahTimerBySMS", content,	callback);
		Http.asyncAction(postReq, callback);
	}
	
	/**
	 * Records no analytics and sends the same two fields as getLastLocation under its own action.
	 */
	public void getCheetahPushed(String circoId, APICallback callback) {
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("getCheetahPushed", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Records no analytics, unlike deleteCheetah; only the action name differs from
	 * getCheetahPushed.
	 */
	public void unpairCheetah(String circoId, APICallback callback) {
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("unpairCheetah", content, callback);
		Http.asyncAction(postReq, callback);
	}
	
	public void addCheetah(String initId, String hwType, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("addCheetah")
		.putContentType("API")
		.putContentId(initId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("addCheetah").build());
		String content = buildJson("mobileNo", APIClient.phone, "cheetahInitID", initId, "hwType", hwType);
		HttpRequest postReq = buildAPIRequest("addCheetah", content, callback);
		Http.asyncAction(postReq, callback);
	}
	
	/**
	 * pairing is sent as "1" or "0" rather than a JSON boolean, because buildJson quotes every
	 * value.
	 */
	public void setCheetahPhone(String initId, String cheetahMobileNo,	boolean pairing, String tz, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahPhone")
		.putContentType("API")
		.putContentId(initId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahPhone").build());
		String content = buildJson("mobileNo", APIClient.phone, "cheetahInitID", initId, "cheetahMobileNo",
				cheetahMobileNo, "pairing", pairing ? "1" : "0", "timezone", tz);
		HttpRequest postReq = buildAPIRequest("setCheetahPhone", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Sends action pairCheetah, and the assembled body, including both phone numbers, is written
	 * to the error log before the request is built.
	 */
	public void setPairCheetah(String initId, String cheetahMobileNo, String tz, String cheetahID, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setPairCheetah")
		.putContentType("API")
		.putContentId(initId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setPairCheetah").build());
		String content = buildJson(	"cheetahID", cheetahID, "cheetahInitID", initId, "cheetahMobileNo", cheetahMobileNo, "timezone", tz, "mobileNo", APIClient.phone);
		Log.e("setPairCheetah","content =   "+content);
		HttpRequest postReq = buildAPIRequest("pairCheetah", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * The body is only cheetahID; the VxpUpdate, VxpUpdateBySMS and VxpComplete calls differ only
	 * in their action names.
	 */
	public void setCheetahVxpUpdate(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahVxpUpdate")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahVxpUpdate").build());		
		String content = buildJson("cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("setCheetahVxpUpdate", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void setCheetahVxpUpdateBySMS(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahVxpUpdateBySMS")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahVxpUpdateBySMS").build());		
		String content = buildJson("cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("setCheetahVxpUpdateBySMS", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void setCheetahVxpComplete(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setCheetahVxpComplete")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setCheetahVxpComplete").build());		
		String content = buildJson("cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("setCheetahVxpComplete", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void approveAddCheetah(String circoId, String trackingMobileNo, boolean approved, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("approveAddCheetah")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("approveAddCheetah").build());		
		// The server receives "Y" for approval and "N" otherwise.
		String approvedStr = "N";
		if (approved) {
			approvedStr = "Y";
		}
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "trackingMobileNo",trackingMobileNo, "approved", approvedStr);
		HttpRequest postReq = buildAPIRequest("approveAddCheetah", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void deleteCheetah(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("deleteCheetah")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("deleteCheetah").build());		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID",circoId);
		HttpRequest postReq = buildAPIRequest("deleteCheetah", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void modifyCheetah(String circoId, String name,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("modifyCheetah")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("modifyCheetah").build());		
		try {
			// The name is URL-encoded so quotes or spaces cannot break the hand-built JSON; e.g.
			// My Car reaches the server as My+Car.
			String content = buildJson("mobileNo", APIClient.phone, "cheetahID",circoId, "cheetahName", URLEncoder.encode(name, "UTF-8"));
			HttpRequest postReq = buildAPIRequest("modifyCheetah", content,	callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends action modifyCheetah like the method above but builds the body with JSONObject, so
	 * cheetah_target arrives as a nested object; the name is URL-encoded the same way. The outer
	 * try serves URLEncoder, the inner one JSONObject.put.
	 */
	public void cheetahTarget(String circoId, String name, JSONObject json ,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("cheetahTarget")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("cheetahTarget").build());		
		try {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("mobileNo", APIClient.phone);
				jobj.put("cheetahID", circoId);
				jobj.put("cheetahName", URLEncoder.encode(name, "UTF-8"));
				jobj.put("cheetah_target", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequest postReq = buildAPIRequest("modifyCheetah",jobj.toString(),callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Coordinates and radius become String.valueOf text, so 25.5 goes out as "25.5" and 100 as
	 * "100.0". The name is URL-encoded, while the icon is inserted as given.
	 */
	public void addSafeZone(String circoId, String name, double x, double y,
			double z, double r, String icon, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("addSafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("addSafeZone").build());		
		try {
			String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "safeZoneName",
					URLEncoder.encode(name, "UTF-8"), "x", String.valueOf(x), "y",	String.valueOf(y), "z", String.valueOf(z),
					"r", String.valueOf(r), "safeZoneIcon", icon);
			HttpRequest postReq = buildAPIRequest("addSafeZone", content,callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Full update: every safe-zone field plus userConfirm is sent, all of them as quoted strings.
	 */
	public void modifySafeZone(String circoId, String safezoneId, String name, double x, double y, double z, double r, String icon, String confirm, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("modifySafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("modifySafeZone").build());		
		
		try {
			String content = buildJson(
					"mobileNo", APIClient.phone,
					"cheetahID", circoId,
					"safeZoneID",safezoneId,
					"safeZoneName", URLEncoder.encode(name, "UTF-8"),
					"x", String.valueOf(x),
					"y",String.valueOf(y),
					"z",String.valueOf(z),
					"r", String.valueOf(r),
					"safeZoneIcon", icon,
					"userConfirm", confirm);
			HttpRequest postReq = buildAPIRequest("modifySafeZone", content, callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Partial update with typed values: buildJson2 keeps value types, so an Integer stays a JSON
	 * number. Example: key {"r"} with value {150} yields mobileNo, cheetahID, safeZoneID and
	 * "r":150.
	 */
	public void modifySafeZone(String circoId, String safezoneId, String[] key, Object[] value, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("modifySafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("modifySafeZone").build());		
		
		ArrayList<Object> tmp = new ArrayList<Object>();
		tmp.add("mobileNo");
		tmp.add(APIClient.phone);
		tmp.add("cheetahID");
		tmp.add(circoId);
		tmp.add("safeZoneID");
		tmp.add(safezoneId);
		// The caller's pairs are appended only when both arrays have the same length; otherwise
		// only the three identifying fields are sent.
		if(key.length==value.length)
		for(int i=0;i<key.length;i++)
		{
			tmp.add(key[i]);
			tmp.add(value[i]);
		}
		String content=buildJson2(tmp.toArray()); 
		HttpRequest postReq = buildAPIRequest("modifySafeZone", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Single-field update through buildJson, so v always arrives as a quoted string, unlike the
	 * array overload.
	 */
	public void modifySafeZone(String circoId, String safezoneId, String k, String v,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("modifySafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("modifySafeZone").build());		
		
		String content = buildJson("mobileNo", APIClient.phone,
				"cheetahID", circoId, "safeZoneID", safezoneId, k, v);
		HttpRequest postReq = buildAPIRequest("modifySafeZone", content,
				callback);
		Http.asyncAction(postReq, callback);
	}
	
	public void getSafeZone(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getSafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getSafeZone").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("getSafeZone", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void deleteSafeZone(String circoId, String safeZoneId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("deleteSafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("deleteSafeZone").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "safeZoneID", safeZoneId);
		HttpRequest postReq = buildAPIRequest("deleteSafeZone", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void pushNotification(String circoId, String message, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("pushNotification")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("pushNotification").build());		
	
		// notification is itself JSON text whose quotes buildMessage has already escaped, so it
		// can sit inside buildJson's quoted value and the outer body still parses.
		String notification = buildMessage(APIClient.phone, circoId, message);
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "notification", notification);
		HttpRequest postReq = buildAPIRequest("pushNotification", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void deleteFollower(String circoId, String followerId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("deleteFollower")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("deleteFollower").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "followerID", followerId);
		HttpRequest postReq = buildAPIRequest("deleteFollower", content, callback);
		Http.asyncAction(postReq, callback);
	}
	
	public void getFollowerWaiting(String circoId,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getFollowerWaiting")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getFollowerWaiting").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("getFollowerWaiting", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Records no analytics and resends the messaging platform and token stored by the constructor.
	 */
	public void updateMsgToken(APICallback callback) {
		String content = buildJson("mobileNo", APIClient.phone, "msgPlatform", msgPlatform, "msgToken", msgToken);
		HttpRequest postReq = buildAPIRequest("updateMsgToken", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void dismissCheetahSOS(String circoId,String sosId,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("dismissCheetahSOS")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("dismissCheetahSOS").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("dismissCheetahSOS", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void getCheetahSOSPath(String circoId, String sosId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getCheetahSOSPath")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getCheetahSOSPath").build());		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "sosID", sosId);
		HttpRequest postReq = buildAPIRequest("getCheetahSOSPath", content, callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * Synchronous download. A DownloadAvatar built with true here (false in the account variant)
	 * gets the response through backend and then frontend on the calling thread and is returned.
	 * Exceptions from syncAction are not caught; they propagate after the finally block has shut
	 * the client down.
	 */
	public DownloadAvatar syncDownloadCheetahAvatar(String circoId) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("syncDownloadCheetahAvatar")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("syncDownloadCheetahAvatar").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId);
		HttpRequest postReq = buildAPIRequest("downloadAvatar", content, null);
		HttpClient client = SSLHelper.getHttpClient(APIClient.appContext);
		DownloadAvatar da = new DownloadAvatar(true);
		try {
			HttpResponse response = Http.syncAction(postReq, client);
			// Set by hand because no callback went to buildAPIRequest to carry the action name.
			da.Action = "downloadAvatar";
			da.backend(response);
			da.frontend(response);

		} finally {

			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			client.getConnectionManager().shutdown();
		}
		return da;
	}

	public DownloadAvatar syncDownloadAccountAvatar(String mobileNo) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("syncDownloadAccountAvatar")
		.putContentType("API")
		.putContentId(mobileNo));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("syncDownloadAccountAvatar").build());		
		
		// mobileNo stays the signed-in phone, while avatarMobileNo names the account whose avatar
		// is requested.
		String content = buildJson("mobileNo", APIClient.phone, "avatarMobileNo", mobileNo);
		HttpRequest postReq = buildAPIRequest("downloadAvatar", content, null);
		HttpClient client = SSLHelper.getHttpClient(APIClient.appContext);
		DownloadAvatar da = new DownloadAvatar(false);
		try {
			HttpResponse response = Http.syncAction(postReq, client);
			da.Action = "downloadAvatar";
			da.backend(response);
			da.frontend(response);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return da;
	}

	public void uploadCheetahAvatar(String circoId, String avatarBA64,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("uploadCheetahAvatar")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("uploadCheetahAvatar").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "cheetahID", circoId, "cheetahAvatar", avatarBA64);
		HttpRequest postReq = buildAPIRequest("uploadCheetahAvatar", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void uploadCheetahAvatar(String circoId, Bitmap avatar,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("uploadCheetahAvatar")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("uploadCheetahAvatar").build());		
		
		// Converts the bitmap, then delegates to the string overload, which records its own
		// analytics, so each call here produces two content views and two tracker events.
		uploadCheetahAvatar(circoId, APIClient.bitmap2base64(avatar), callback);
	}
	

	public void uploadAccountAvatar(String avatarBA64, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("uploadAccountAvatar")
		.putContentType("API")
		.putContentId("uploadAccountAvatar"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("uploadAccountAvatar").build());		
		
		String content = buildJson("mobileNo", APIClient.phone, "accountAvatar", avatarBA64);
		HttpRequest postReq = buildAPIRequest("uploadAccountAvatar", content,callback);
		Http.asyncAction(postReq, callback);
	}

	public void uploadAccountAvatar(Bitmap avatar, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("uploadAccountAvatar")
		.putContentType("API")
		.putContentId("uploadAccountAvatar"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("uploadAccountAvatar").build());		
		
		// As with the device avatar, the string overload records analytics a second time.
		uploadAccountAvatar(bitmap2base64(avatar), callback);
	}

	/**
	 * Builds the POST for every instance call. Headers carry the action, API and app versions, the
	 * stored imei as DeviceID and the stored token. The offline flag is read from UserInfo on each
	 * call; when it is set, the result is null and the callback is not touched.
	 */
	public HttpRequest buildAPIRequest(String action, String content, APICallback callback) {
		HttpRequest postReq = null;
		if (UserInfo.getOfflineMode(appContext) == true) {
			postReq = null;
			Log.d("BuildAPI", "API action(Offline and Skip) : " + action);
		} else {
			postReq = Http.buildPost(serverURL, content, "Client-Agent", "App 0.1",
					"APIAction", action, "APIVersion", API_VERSION,	"Appname", APP_NAME, "Appversion", getAppVersion(),
					"DeviceID", APIClient.imei, "Token", APIClient.token, "Client-From", "app", "Content-Type", "application/json");
			if (callback != null)
				callback.Action = action;
			Log.d("BuildAPI", "API action : " + action);
			// bodies carrying a password are not written to the log
			if (!"setNewPwd".equals(action) && !"deleteAccount".equals(action))
				Log.d("BuildAPI", "Content : " + content);
		}

		return postReq;
	}

	/**
	 * Instance-side entry to the cached static version lookup.
	 */
	private String getAppVersion() {
		return getAppversion(APIClient.appContext);
	}

	public void deleteAccount(String password, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("deleteAccount")
		.putContentType("API")
		.putContentId("deleteAccount"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("deleteAccount").build());		
		
		try {
			// The password goes under the key Pwd, URL-encoded; deleteAccount is the other action
			// whose body the instance builder keeps out of the log.
			String content = buildJson("mobileNo", APIClient.phone, "Pwd", URLEncoder.encode(password, "UTF-8"));
			HttpRequest postReq = buildAPIRequest("deleteAccount", content,	callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException e) {
		}

	}

	public void setNewPassword(String oldPwd, String newPwd, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setNewPassword")
		.putContentType("API")
		.putContentId("setNewPassword"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("setNewPassword").build());		
		
		try {
			// Sends the same action and fields as setNewPwd, so its body is likewise kept out of
			// the log.
			String content = buildJson("mobileNo", APIClient.phone, "oldPwd", URLEncoder.encode(oldPwd, "UTF8"), "newPwd", URLEncoder.encode(newPwd, "UTF8"));
			HttpRequest postReq = buildAPIRequest("setNewPwd", content, callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Synchronous lookup that returns the raw response text from Http.getContent; exceptions from
	 * syncAction propagate after the client is shut down.
	 */
	public String getFuzzyAddress(String input, String location) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getFuzzyAddress")
		.putContentType("API")
		.putContentId("getFuzzyAddress"));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getFuzzyAddress").build());		
		String resString = null;
		// The input is Base64-encoded with the platform default charset and no line breaks, so any
		// characters in it leave the hand-built JSON valid.
		String content = "{\"mobileNo\":\"" + APIClient.phone + "\", \"fuzzyAddress\":\""	+ Base64.encodeToString(input.getBytes(), Base64.NO_WRAP) + "\"";
		// location must not be null, since trim is called on it. When it is blank the key is
		// omitted; otherwise it is inserted raw, unquoted, so it has to be JSON already, such as
		// an object or array.
		if (!location.trim().equals(""))
			content += ", \"location\":" + location;
		content += "}";
		HttpRequest req = buildAPIRequest("getFuzzyAddress", content, null);
		HttpClient client = SSLHelper.getHttpClient(APIClient.appContext);
		HttpResponse res;
		try {
			res = Http.syncAction(req, client);
			resString = Http.getContent(res);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return resString;
	}
	
	public void smartSafeZoneTest(String circoId,String action, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("smartSafeZoneTest")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("smartSafeZoneTest").build());		
		// The device id goes under the key imei here, and the caller's action string is passed
		// through unchanged.
		String content = buildJson("mobileNo", APIClient.phone, "imei", circoId, "action", action);
		HttpRequest postReq = buildAPIRequest("smartSafeZoneTest", content, callback);
		Http.asyncAction(postReq, callback);
	}

	public void getSmartSafeZones(String circoId, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getSmartSafeZones")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getSmartSafeZones").build());		
		String content = buildJson("mobileNo", APIClient.phone,
				"cheetahID", circoId);
		// Sends action getSmartSafeZone with only the device id; getSmartSafeZoneInfo sends the
		// same action plus primary_no.
		HttpRequest postReq = buildAPIRequest("getSmartSafeZone", content,
				callback);
		Http.asyncAction(postReq, callback);
	}
	
	
	public void getSmartSafeZoneInfo(String circoId, String groupNo, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getSmartSafeZoneInfo")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("getSmartSafeZoneInfo").build());		
		String content = buildJson("mobileNo", APIClient.phone,
				"cheetahID", circoId, "primary_no", groupNo);
		HttpRequest postReq = buildAPIRequest("getSmartSafeZone", content,
				callback);
		Http.asyncAction(postReq, callback);
	}

	/**
	 * buildJson2 is used so primary_no and group_no go out as JSON numbers rather than strings.
	 */
	public void deleteSmartSafeZone(String circoId, String groupNo, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("deleteSmartSafeZone")
		.putContentType("API")
		.putContentId(circoId));
		application = (CircoApp) APIClient.appContext;
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoAPI");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoAPI").setAction("Auto").setLabel("deleteSmartSafeZone").build());		
		
		ArrayList<Object> tmp = new ArrayList<Object>();
		tmp.add("mobileNo");
		tmp.add(APIClient.phone);
		tmp.add("cheetahID");
		tmp.add(circoId);
		tmp.add("primary_no");
		// groupNo must be a decimal integer string, because Integer.valueOf throws
		// NumberFormatException otherwise; "12" becomes 12.
		tmp.add(Integer.valueOf(groupNo));
		tmp.add("group_no");
		// group_no is always sent as the number 3.
		tmp.add(Integer.valueOf(3));
		String content = buildJson2(tmp.toArray());
		
		HttpRequest postReq = buildAPIRequest("deleteSmartSafeZone", content,
				callback);
		Http.asyncAction(postReq, callback);		
	}

	/**
	 * Pre-login call through the static builder, with the device id from UserInfo and an empty
	 * token, so it relies only on serverURL and the version cache, not on constructor state. When
	 * mobileNo is null the analytics id falls back to the language code.
	 */
	public static void getNewPassword(Context _ctx, String mobileNo, int language, APICallback callback) {
		if(mobileNo==null)
			Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getNewPassword")
		.putContentType("API")
		.putContentId(language + ""));
		else
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("getNewPassword")
		.putContentType("API")
		.putContentId(mobileNo));
				JSONObject jobj = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null mobileNo gives a body
			// like {"Language":1}.
			jobj.put("mobileNo", mobileNo);
			jobj.put("Language", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		HttpRequest postReq = buildAPIRequest(_ctx, UserInfo.getUserDeviceId(_ctx), "", "getNewPwd", jobj.toString(),
				callback);
		Http.asyncAction(postReq, callback);
	}

	public static void register(Context _ctx, String regionCode, String mobileNo, int language, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("register")
		.putContentType("API")
		.putContentId(mobileNo));
		// JSONObject keeps Language a JSON number, while regionCode and mobileNo stay strings.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("regionCode", regionCode);
			jobj.put("mobileNo", mobileNo);
			jobj.put("Language", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequest postReq = buildAPIRequest(_ctx, UserInfo.getUserDeviceId(_ctx), "", "register", jobj.toString(), callback);
		Http.asyncAction(postReq, callback);
	}

	// API checkRegisterSMS
	public static void checkRegisterSMS(Context _ctx, String mobileNo, String SMS, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("checkRegisterSMS")
		.putContentType("API")
		.putContentId(mobileNo));
		// Pre-login check through the static builder, which performs no offline check and never
		// logs the body.
		String content = buildJson("mobileNo", mobileNo, "SMS", SMS);
		HttpRequest postReq = buildAPIRequest(_ctx, UserInfo.getUserDeviceId(_ctx), "", "checkRegisterSMS", content, callback);
		Http.asyncAction(postReq, callback);
	}

	// API setPwd
	public static void setPwd(Context _ctx, String mobileNo, String SMS, String Pwd, APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("setPwd")
		.putContentType("API")
		.putContentId(mobileNo));
		try {
			// The password is URL-encoded like login's so it survives the hand-built JSON; the
			// static builder never writes the body to the log.
			String content = buildJson("mobileNo", mobileNo, "SMS", SMS, "pwd", URLEncoder.encode(Pwd, "UTF8"));
			HttpRequest postReq = buildAPIRequest(_ctx, UserInfo.getUserDeviceId(_ctx), "", "setPwd", content, callback);
			Http.asyncAction(postReq, callback);
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Hand-builds a flat JSON object whose values are all quoted strings. Values are inserted
	 * verbatim with no escaping, which is why callers URL- or Base64-encode free text first, and a
	 * null value becomes the quoted text "null". Example: ("a","1","b","x") gives {"a" : "1","b" :
	 * "x"}. Arguments are key/value pairs, and the length check only writes a log line.
	 */
	public static String buildJson(String... args) {
		if (args.length % 2 != 0)
			Log.d("HTTP", "Wrong length of args.");

		String tmp = "{";
		for (int i = 0; i < args.length; i += 2) {
			// A comma goes before every pair but the first, so a call with no arguments returns
			// {}.
			if (i != 0)
				tmp += ",";

			tmp += "\"" + args[i] + "\" : \"" + args[i + 1] + "\"";
		}

		tmp += "}";
		return tmp;
	}
	
	/**
	 * Typed counterpart of buildJson. Keys come from toString of the even slots and values are put
	 * as objects, so JSONObject escapes strings and keeps numbers, booleans and nested JSON. A
	 * null value drops its key, and a JSONException makes the result null.
	 */
	public static String buildJson2(Object[] args) {
		if (args.length % 2 != 0)
			Log.d("HTTP", "Wrong length of args.");

		JSONObject jobj= new JSONObject();
		String s = null;
		try {
			for (int i = 0; i < args.length; i += 2) {
					jobj.put(args[i].toString(), args[i+1]);
			}
			s = jobj.toString(0);
		} catch (JSONException e) {
			
		}
		
		return s;
	}
	
	// builds a JSON string whose quotes are already escaped for embedding in another JSON value
	public static String buildMessage(String from, String to, String message) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("buildMessage")
		.putContentType("API")
		.putContentId("buildMessage"));
		String s = "";
		try {
			// Every quote is written as backslash-quote, so once embedded in buildJson's quotes
			// and the outer body is parsed, the value reads as JSON text. Example: ("A","B","hi
			// there") gives {\"fromMobileNo\":\"A\",\"cheetahID\":\"B\",\"message\":\"hi+there\"}.
			String tmp = "{\\\"fromMobileNo\\\":\\\"" + from + "\\\",";
			tmp += "\\\"cheetahID\\\":\\\"" + to + "\\\",";
			// The message is URL-encoded so its own quotes or backslashes cannot disturb the
			// escaping; spaces become +.
			tmp += "\\\"message\\\":\\\"" + URLEncoder.encode(message, "UTF-8")	+ "\\\"";
			s = tmp + "}";
		} catch (Exception ex) {
		}
		// Any exception leaves the empty string, so the caller still sends a notification field,
		// just an empty one.
		return s;
	}

	
	/**
	 * Static builder for calls where the caller supplies the device id and token. It always builds
	 * a request, with no offline check and no content logging. It sends a different Client-Agent
	 * from the instance builder and adds a Platform header, while reading serverURL and
	 * API_VERSION from shared state and the app version through the given context.
	 */
	public static HttpRequest buildAPIRequest(Context context,String deviceId, String tokenID, String action, String content,APICallback callback) {
		Answers.getInstance().logContentView(new ContentViewEvent()
		.putContentName("buildAPIRequest")
		.putContentType("API")
		.putContentId("buildAPIRequest"));
		HttpRequest postReq = Http.buildPost(serverURL, content, "Client-Agent", "Circo(Android)", "APIAction", action,"APIVersion", API_VERSION,
				"Appname", APP_NAME, "Appversion", getAppversion(context),"DeviceID", deviceId, "Token",tokenID,
				"Client-From", "app", "Content-Type", "application/json", "Platform", "android");
		// Stamps the callback with the action name, as the instance builder does.
		if (callback != null)
			callback.Action = action;

		return postReq;
	}

	/**
	 * The first call fixes APP_VERSION to the cleaned package version name, or "0.0" when the
	 * context is null or the lookup fails. Every later call returns that cached value, even when
	 * given a different context.
	 */
	private static String getAppversion(Context context) {
		if (APP_VERSION != null)
			return APP_VERSION;

		APP_VERSION = "0.0";
		if (context != null) {
			String vn = getAppVersionFromPackage(context);
			if (vn != null)
				APP_VERSION = vn;
		}
		return APP_VERSION;
	}

	private static String getAppVersionFromPackage(Context context) {
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Removes every v, c and q character wherever it occurs, e.g. "v1.4.2c" becomes
			// "1.4.2".
			String appVersion = pInfo.versionName.replace("v", "").replace("c", "").replace("q", "");
			Log.i("version", appVersion);
			return appVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
