// Stand-in for Splunk Mint (com.splunk.mint.Mint), a crash and event reporting service no registry
// serves: accepts the session and events and drops them.
package com.splunk.mint;

import android.content.Context;

public class Mint {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void disableNetworkMonitoring() {
	}

	public static void logEvent(String event) {
	}

	public static void flush() {
	}
}
