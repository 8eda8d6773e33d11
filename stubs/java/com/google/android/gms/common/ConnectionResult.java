// Stand-in for Google Play Services common (com.google.android.gms.common.ConnectionResult), which
// no registry serves: the result code that GooglePlayServicesUtil answers.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
