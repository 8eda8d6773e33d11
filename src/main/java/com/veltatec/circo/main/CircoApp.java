/*
 * An Application subclass that, when the process starts, registers one activity-lifecycle listener
 * and gives itself to Http as its context. The listener records whether an activity is currently
 * resumed and which one it is. The static isForeground and getCurrentActivity read that shared
 * listener. One Google Analytics tracker is built the first time it is asked for and reused after
 * that.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltatec.circo.http.Http;
import com.veltatec.circo.utils.UI;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class CircoApp extends Application {
	
	private Tracker mTracker;
	
	/**
	 * Synchronized so that two threads calling at once cannot each build a tracker. The first call
	 * creates it and every later call returns the cached one.
	 */
	public synchronized Tracker getDefaultTracker()
	{
		if(mTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("UA-00000000-0");
		}
		return mTracker;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registering in onCreate, before any activity starts, lets the shared LifeCycle see every
		// resume and pause. The static queries below read that same instance.
		registerActivityLifecycleCallbacks(LifeCycle.get());
		Http.context = this;
	}
	
	public static boolean isForeground(){
		LifeCycle lc = LifeCycle.get();
		if(lc != null)
			return lc.isForeground();
		else
			return false;
	}
	
	public static Activity getCurrentActivity(){
		LifeCycle lc = LifeCycle.get();
		if(lc != null)
			return lc.getCurrentActivity();
		else
			return null;
	}
	
	private static class LifeCycle implements ActivityLifecycleCallbacks{
		
		/**
		 * Created lazily by get() and never replaced, so the callbacks and the static queries
		 * share one state.
		 */
		private static LifeCycle instance = null;
		
		public static LifeCycle get(){
			if(instance == null) instance = new LifeCycle();
			return instance;
		}

		private boolean foreground;
		private Activity currentActivity = null;
		
		public boolean isForeground(){
			return foreground;
		}
		public boolean isBackground(){
			return !foreground;
		}
		public Activity getCurrentActivity(){
			return currentActivity;
		}
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Cleared on pause. Between one activity's pause and the next one's resume,
			// getCurrentActivity returns null and isForeground returns false.
			foreground = false;
			currentActivity = null;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			foreground = true;
			currentActivity = activity;
			// Runs on every resume, so this UI step repeats each time any activity comes back to
			// the front.
			UI.showKeepedWarning(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			
		}

		@Override
		public void onActivityStarted(Activity activity) {
			
		}

		@Override
		public void onActivityStopped(Activity activity) {
			
		}
		
	}
	
}
