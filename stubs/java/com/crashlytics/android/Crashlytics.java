// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash reporting service no
// registry serves: a Fabric kit whose user details are accepted and dropped.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	/**
	 * This stub keeps nothing, while Crashlytics attaches these details to later crash reports.
	 */
	public static void setUserIdentifier(String identifier) {
	}

	public static void setUserEmail(String email) {
	}

	public static void setUserName(String name) {
	}
}
