// Stand-in for Google Play services' GoogleCloudMessaging: GCM can't be reached here, so register
// makes the registration id from the app's package and the sender ids, and refuses an empty or
// missing sender with an IOException, as the service does.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * This makes a new instance on each call, while the library keeps one shared instance.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		for (String senderId : senderIds) {
			if (senderId == null || senderId.length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
		}
		return context.getPackageName() + ":" + String.join(",", senderIds);
	}
}
