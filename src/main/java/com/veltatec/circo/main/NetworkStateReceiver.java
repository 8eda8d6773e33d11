/*
 * Tracks device connectivity for the app: on each connectivity broadcast it switches the app's
 * offline mode and the current activity's offline warning. The last connected state is kept in a
 * static field, so it is shared by all receiver instances and the static helpers. A separate check
 * decides whether the active network may be used for uploads: Wi-Fi always qualifies, and mobile
 * data depends on a stored preference.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.utils.UI;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static boolean prevConnected = false;
	private static boolean isAvailable = false;
	
	public static boolean showNoConnection = false;
	
	/**
	 * True when either the Wi-Fi or the mobile network is connected; other network types are not
	 * checked.
	 */
	public static boolean getConnected( Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    return (networkInfoWifi != null && networkInfoWifi.isConnected()) || (networkInfoMobile != null && networkInfoMobile.isConnected());
	}
	public static void setNetworkMode(Context context) {
		boolean isConnected = getConnected(context);
		Log.d("network","Prev:"+prevConnected+",Now:"+isConnected);
		if(isConnected)
			UserInfo.setOfflineMode(context, false);
		else
			UserInfo.setOfflineMode(context, true);
		
		// On a change from disconnected to connected with no API client available, the method
		// returns early, so prevConnected and the warning banner are left as they were.
		if(prevConnected != isConnected && isConnected) {
			context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
			APIClient apiClient = UserInfo.getAPIClient(context);
			if(apiClient == null)
				return;
		}
		prevConnected = isConnected;
		Activity activity = CircoApp.getCurrentActivity();
		Log.d("network","show///");
		// The warning is shown or hidden on whichever activity is current.
		if(isConnected) {
			UI.hideWarning(activity);
		} else {
			UI.showWarning(activity, context.getString(R.string.app_offline_mode), true);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("network","Event in");
		setNetworkMode(context);
	}
	
	/**
	 * A connected network of a type other than WIFI or MOBILE leaves isAvailable unchanged, so the
	 * result from the previous call is returned.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager 
          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		 
		SharedPreferences settings =context.getSharedPreferences("ATHEN_WIFISCANNER_SETTING", Context.MODE_PRIVATE); 

		if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
			String networkType = activeNetworkInfo.getTypeName();
			if(networkType.equalsIgnoreCase("WIFI")){ 
				isAvailable = true;
				Log.e("atws", "WIFI true ");
			}
			else if (networkType.equalsIgnoreCase("MOBILE")) {
				// Mobile uploads are allowed unless the "3g_upload" preference has been set to
				// false.
				if(settings.getBoolean("3g_upload", true)) {
					isAvailable = true;
					Log.e("atws", " MOBILE true ");
				}
				else{
					isAvailable = false; 
					Log.e("atws", " MOBILE false ");
				}
			}
		} else{
			isAvailable = false; 
		}
		
		return isAvailable;
	}
}
