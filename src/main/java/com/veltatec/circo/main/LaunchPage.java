/*
 * A splash activity that runs at launch and then moves on to another screen. It starts crash
 * reporting and analytics, and on the first run it saves a device id. It reloads stored values
 * into UserInfo, records whether the app version changed and asks for push registration when Play
 * services allow it. If the service check passes, the auto-login flag either opens LoginPage at
 * once or schedules the tutorial after three seconds. Otherwise a dialog closes the activity.
 * Persistent values live in one private SharedPreferences file whose keys come from string
 * resources.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.veltatec.circo.db.Database;
import com.veltatec.circo.utils.GCM;
import com.veltatec.circo.utils.SyncUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import io.fabric.sdk.android.Fabric;

public class LaunchPage extends Activity {

	/**
	 * A private preferences file holding the first-run flag, device id, push token, auto-login
	 * flag, phone, token and the last seen version name.
	 */
	private SharedPreferences info;
	/**
	 * Created while the activity is built on the main thread. It only posts and cancels the
	 * delayed tutorial task.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by checkUpdate during onCreate. autoLogin reads it to decide whether to load user data
	 * before opening MainPage.
	 */
	private boolean appUpdated = false;
	private CircoApp application;
	private Tracker mTracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Crashlytics
		Fabric.with(this, new Crashlytics());
		//Answer
		Fabric.with(this, new Answers());
		
        //Use application instance to get Tracker
		application = (CircoApp) getApplication();
        // CircoApp caches the tracker, so this screen and the others share one instance.
        mTracker = application.getDefaultTracker();
        
        // Use SplunkMint.
        Mint.initAndStartSession(this,"YOUR_MINT_API_KEY");
        Mint.disableNetworkMonitoring();
        
		UI.hideActionBar(this);
		setContentView(R.layout.launch_page);
        
		info = getSharedPreferences(getString(R.string.app_preference),MODE_PRIVATE);

		// GoogleAnalytics.
        mTracker.setScreenName("LaunchPage");
        // The same screen-view and settings block is repeated in the auto-login branch and in
        // goToLogin. Each path sends its own screen hit plus an event with a different action or
        // label.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        

        //-----Google Analytics------
        mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("LaunchPage")
        .setAction("enter")
        .setLabel("welcome")
        .build());
       
        // If it's first time to run the app on the device, store it's IMEI.
		String appFirstTimeStr = getString(R.string.app_first_time);
		// Defaults to true, so a fresh install or cleared app data counts as a first run.
		boolean appFirstTime = info.getBoolean(appFirstTimeStr, true);
		if(appFirstTime) {
			// Get IMEI and store
			String IMEI = UserInfo.getIMEI(this);
			// Two synchronous commits. The IMEI is saved before the flag is cleared, so if the
			// process dies between them, the next launch simply repeats the first-run step.
			info.edit().putString(getString(R.string.app_imei), IMEI).commit();
			info.edit().putBoolean(appFirstTimeStr, false).commit();
		}
		
		// Read app data
		String IMEI = info.getString(getString(R.string.app_imei), "");
		// Empty strings are the defaults when no id or token has been stored yet, and they are
		// passed to UserInfo as they are.
		String gcmToken = info.getString(getString(R.string.app_gcm_token), "");
		UserInfo.setDeviceId(this, IMEI);
		UserInfo.setGCMToken(this, gcmToken);
		
		// Check if App is updated.
		appUpdated = checkUpdate();
		
		//Network state.
		NetworkStateReceiver.setNetworkMode(this);
		
		// Start register GCM if the version of google play service is new enough.
		if(GCM.checkPlayServices(this)) {
			GCM.register(getBaseContext());
		}
		
		// Check whether Google Play Services is running.
		boolean serviceRunning = GCM.checkServiceRunning(this);
		if(serviceRunning) {
			// Defaults to false, so with no stored choice the tutorial is scheduled.
			boolean autoLogin = info.getBoolean(getString(R.string.app_auto_login), false);
			if(autoLogin) {
				// If auto login is set to true, do login.
				// Answers login event.
				Answers.getInstance().logLogin(new LoginEvent()
						.putMethod("AutoLogin")
						.putSuccess(true));
				
				// GoogleAnalytics.
		        mTracker.setScreenName("LaunchPage");
		        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		        mTracker.enableAutoActivityTracking(false);
		        mTracker.enableAdvertisingIdCollection(true);
		        mTracker.enableExceptionReporting(true);
		        
		      //-----Google Analytics------
		        mTracker.send(new HitBuilders.EventBuilder()
		        .setCategory("LaunchPage")
		        .setAction("auto")
		        .setLabel("AutoLogin")
		        .build());
		        
				// Opens LoginPage and finishes this activity. The stored phone and token are not
				// read on this path.
				autoLogin2();
			} else {
				// If auto login is set to false, go to login page.
				handler.postDelayed(goToLoginTask, 3000);
			}
		} else {
			// No navigation is scheduled on this path. The dialog's Close button finishes the
			// activity.
			noServiceDialog();
		}
		
		// Offline mode.
				boolean networkOnline = NetworkStateReceiver.getConnected(this);
				Log.d("network", networkOnline + "");
				// Runs after navigation has been requested but still inside onCreate. The offline
				// flag is therefore set before the next activity's onCreate can run.
				if(networkOnline){
					UserInfo.setOfflineMode(this, false);
				}else{
					UserInfo.setOfflineMode(this, true);
				}
				Log.d("network", "start:" + UserInfo.getOfflineMode(this));
	}

	/**
	 * Compares the saved versionName with the installed one, then saves the installed one. Saved
	 * "1.2" and installed "1.3" returns true and stores "1.3", and the next launch returns false.
	 * A very first launch also returns true, because the saved default is empty.
	 */
	private boolean checkUpdate() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String oldVersion = info.getString("version", "");
			String newVersion = pInfo.versionName;
			info.edit().putString("version", newVersion).commit();
			if(oldVersion.equals(newVersion))
				return false;
			else
				return true;
		} catch (Exception e) { }
		// A failed package lookup is treated as an update, and no version is saved.
		return true;
	}

	private void noServiceDialog() {
		AlertDialog.Builder serviceDialog = new AlertDialog.Builder(this);
		serviceDialog.setMessage("Please for sure it's running.");
		serviceDialog.setTitle("Play Service is not running.");
		serviceDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		serviceDialog.create().show();
	}

	/**
	 * Posted with a 3000 ms delay and removed in onDestroy, so it can only fire while this
	 * activity still exists.
	 */
	private Runnable goToLoginTask = new Runnable() {
		public void run() {
			goToLogin();
		}
	};

	private void goToLogin() {
		// Clears the auto-login flag before leaving, so later launches take the tutorial path
		// unless the flag is set elsewhere.
		info.edit().putBoolean(getString(R.string.app_auto_login), false).commit();
		
		// Answers level start event.
		Answers.getInstance().logLevelStart(new LevelStartEvent()
				.putLevelName("Tutorial"));
		// GoogleAnalytics.
        mTracker.setScreenName("LaunchPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        
      //-----Google Analytics------
        mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("LaunchPage")
        .setAction("auto")
        .setLabel("Tutorial")
        .build());
		
		Intent newActivity = new Intent(getApplication(), TutorialActivity.class);
		startActivity(newActivity);
		// Calling finish after startActivity removes the splash from the back stack, so Back from
		// the tutorial does not return here.
		finish();
	}

	/**
	 * Loads the saved phone and token into UserInfo. If either is empty, it falls back to
	 * goToLogin. Otherwise it opens MainPage, first loading user data through SyncUtil when the
	 * app was just updated and is not offline.
	 */
	private void autoLogin() {
		String phone = info.getString(getString(R.string.app_phone), "");
		String token = info.getString(getString(R.string.app_token), "");

		// Set phone, token to UserInfo.
		UserInfo.setMobileNo(this, phone);
		UserInfo.setUserToken(this, token);
		UserInfo.Log(this);
		
		// Check token and phone number
		if(token.equals("") || phone.equals("")) {
			goToLogin();
			return;
		}

		// If App is just updated, load newest data.
		if(appUpdated && !UserInfo.getOfflineMode(this)) {
			// Open database.
			Database.getDatabase(this);
			// Load user data.
			SyncUtil.loadUserData(this, MainPage.class);
		} else {
			// In the update branch this activity is not finished here. SyncUtil is given MainPage
			// as its target class instead.
			Intent newActivity = new Intent(getApplication(), MainPage.class);
			startActivity(newActivity);
			finish();
		}
	}

	private void autoLogin2() {
		// Opens LoginPage directly, and any login checks are left to that screen.
		Intent newActivity = new Intent(getApplication(), LoginPage.class);
		startActivity(newActivity);
		finish();
		
	}

	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the delay ends must not open the tutorial.
		handler.removeCallbacks(goToLoginTask);
		super.onDestroy();
	}

}
