// Stand-in for Google Analytics of Google Play Services (com.google.android.gms.analytics.Tracker),
// which no registry serves: accepts settings and hits and drops them (nothing is sent anywhere).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}
}
