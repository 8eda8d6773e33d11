/*
 * Holds the user's mobile number, user token, device id and GCM token in static fields backed by
 * one private SharedPreferences file, and caches a shared APIClient built from them. Setters write
 * memory first and then commit to the file. Getters return the in-memory value and fall back to
 * the file when it is null or empty and a context is given. getAPIClient builds the client only
 * once the mobile number and GCM token are non-empty, and setGCMToken drops the cached client when
 * the token changes.
 */
package com.veltatec.circo.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltatec.circo.api.APIClient;

public class UserInfo {

	public static final boolean simMode = true;
	private static String mobileNo = "";
	private static String token = "";
	private static String deviceId = "";
	private static String gcm = "";
	/**
	 * Set by getNewAPIClient, cleared by setGCMToken; shared by every caller in the process.
	 */
	private static APIClient client = null;

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("com.veltatec.circo.userinfo", Context.MODE_PRIVATE);
	}

	public static void setDeviceId(Context context,String imei) {
		deviceId = imei;
		// commit writes synchronously and its success result is ignored; the in-memory value is
		// already updated either way.
		getPref(context).edit().putString("deviceId",deviceId).commit();
	}

	public static void setMobileNo(Context context,String mobile) {
		mobileNo = mobile;
		getPref(context).edit().putString("mobileNo",  mobileNo).commit();
	}

	public static void setUserToken(Context context,String tok) {
		token = tok;
		getPref(context).edit().putString("token",   token).commit();
	}

	/**
	 * Returns false when the token is unchanged, compared with the stored one when none is in
	 * memory yet (after a process restart). Otherwise it clears the cached client so the next
	 * getAPIClient builds one with the new token, and it returns whether that new token is
	 * non-null.
	 */
	public static boolean setGCMToken(Context context,String tok) {
		// A null tok skips the comparison and is always stored. If the stored token is "abc" and
		// tok is "abc", nothing is written and the cached client is kept.
		if (tok!=null && tok.equals(getGCMToken(context)))
			return false;
		gcm = tok;
		client = null;
		getPref(context).edit().putString("gcm",   gcm).commit();
		if (gcm != null)
			return true;
		else
			return false;
	}

	public static void setOfflineMode(Context context,boolean offlineMode) {
		getPref(context).edit().putBoolean("offlineMode",  offlineMode).commit();
	}

	public static boolean infoReady(Context context) {
		// Only the mobile number and GCM token are checked; an empty user token or device id still
		// counts as ready.
		return !(getUserMobileNo(context).equals("")||	getGCMToken(context).equals(""));
	}

	private static String getValue(String string,Context context,String name) {
		// The value read from the file is not copied back into the static field, so each call
		// rereads the file until the matching setter runs.
		if ((string == null||string.equals(""))&&context!=null)	string=getPref(context).getString(name,"");
		return string;
	}

	public static String getUserMobileNo(Context context) {
		return getValue(mobileNo,context,"mobileNo");
	}

	public static String getUserToken(Context context) {
		return getValue(token,context,"token");
	}

	public static String getUserDeviceId(Context context) {
		return getValue(deviceId,context,"deviceId");
	}

	public static String getGCMToken(Context context) {
		return getValue(gcm,context,"gcm");
	}

	public static boolean getOfflineMode(Context context) {
		// Read only from the file with a default of false; there is no in-memory copy.
		return getPref(context).getBoolean("offlineMode",false);
	}

	public static boolean getLogined(Context context) {
		// The key is the text of the R.string.app_token resource, not a literal; an absent or
		// empty entry means false.
		return !getPref(context).getString(context.getString(R.string.app_token),"").equals("");
	}

	public static APIClient getAPIClient(Context context) {
		// Returns the cached client, or builds one when info is ready; otherwise null.
		if (client == null&& infoReady(context))
			client=getNewAPIClient(context);
		return client;
	}

	public static APIClient getNewAPIClient(Context context) {
		// With no "is_dev" entry the flag defaults to true, so the last argument is false.
		client=new APIClient(context.getApplicationContext(),getUserMobileNo(context),getUserDeviceId(context),
				getUserToken(context),"gcm",getGCMToken(context), !getPref(context).getBoolean("is_dev",true));
		return client;
	}

	public static void Log(Context context) {
		// tokens are not written to the log
		Log.i("UserInfoLOG","mobileNo: "+getUserMobileNo(context)+"\ndeviceId: "+getUserDeviceId(context)+"\ntoken: <hidden>\ngcm token: <hidden>");
	}

	// falls back to the Android id plus the Wi-Fi MAC address when no device id is available
	public static String getIMEI(Context context) {
		TelephonyManager telmger = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a null id takes the fallback; any other value is returned as is.
		String imei = telmger.getDeviceId();
		if (imei==null) {
			Log.i("IMEI","imei is null");
			imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (imei==null) imei="";
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddr = wifiInf.getMacAddress();
			// With ANDROID_ID missing the result is just the MAC address.
			imei+=macAddr;
			Log.i("IMEI","id+addr "+imei);
		}

		return imei;
	}
}
