// Stand-in for Google Cloud Messaging of Google Play Services
// (com.google.android.gms.gcm.GoogleCloudMessaging), which no registry serves: register() gives a
// registration id made of the package, the sender id and a random UUID kept for the process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String PROCESS_ID = UUID.randomUUID().toString();
	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging(context);
		return instance;
	}

	/**
	 * Nothing reaches the network here; the library gets the id from the GCM server.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		return context.getPackageName() + ":" + senderIds[0] + ":" + PROCESS_ID;
	}
}
