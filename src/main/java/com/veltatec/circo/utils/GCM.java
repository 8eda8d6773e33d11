/*
 * Wraps Google Play services messaging for the app. register obtains a registration token in the
 * background and saves it in the app's private shared preferences. parseNotification turns the
 * "message" extra of an incoming bundle into a JSONObject, and the two check methods test whether
 * Play services are available.
 */
package com.veltatec.circo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.veltatec.circo.main.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GCM {

	public static String SNSUtilLOG = "SNSUtilLOG";

	/**
	 * Returns at once, because the blocking gcm.register call runs on an AsyncTask thread with the
	 * project number resource as sender ID. The token is stored only when registration succeeds;
	 * IO errors are just logged.
	 */
	public static void register(final Context context) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String registrationId = gcm.register(context.getString(R.string.project_number));
					SharedPreferences info = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
					// commit writes synchronously, which is acceptable because this already runs
					// off the main thread.
					info.edit().putString(context.getString(R.string.app_gcm_token), registrationId).commit();
					Log.i(SNSUtilLOG, "registrationId: " + registrationId);
				} catch (IOException e) {
					Log.i(SNSUtilLOG, "Registration Error" + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns null when the message is not valid JSON; the content is parsed twice, once in
	 * isJSONValid and again here.
	 */
	public static JSONObject parseNotification(Bundle intentBundle) {

		JSONObject jObject = null;
		String content = intentBundle.getString("message");
		Log.i("SNS", "content : " + content);
		try {
			if (isJSONValid(content)) {
				jObject = new JSONObject(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObject;
	}

	/**
	 * 
	 * @param test
	 * @return true if jsonString is valid
	 */
	public static boolean isJSONValid(String test) {
		// Validity is judged only by whether the JSONObject constructor accepts the text, so a
		// JSON array or scalar counts as invalid.
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	/**
	 * On a recoverable problem, shows Play services' error dialog with request code 9000 so the
	 * user can fix it; otherwise it finishes the activity. Both paths return false.
	 */
	public static boolean checkPlayServices(Activity activity) {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
			} else {
				Log.i("GCM", "This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Same availability test without any UI, for callers that have only a Context.
	 */
	public static boolean checkServiceRunning(Context context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
}
