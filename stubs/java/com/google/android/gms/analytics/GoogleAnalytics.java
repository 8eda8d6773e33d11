// Stand-in for Google Analytics of Google Play Services (com.google.android.gms.analytics), which
// no registry serves: hands out Trackers that accept hits and drop them.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The tracking id is ignored here; the library's Tracker keeps it.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
