// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: with() accepts the
// kits and starts nothing (the reporting services are not reached).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static Fabric singleton;

	private Fabric() {
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) singleton = new Fabric();
		return singleton;
	}
}
