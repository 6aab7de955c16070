// Stand-in for the Chartboost SDK's CBAnalytics: the ad network can't be reached here, so each
// tracked event is written to the log under the tag "CBAnalytics".
package com.chartboost.sdk.Analytics;

import android.util.Log;

public class CBAnalytics {

	public static final String TAG = "CBAnalytics";
	private static CBAnalytics shared;

	public static CBAnalytics sharedAnalytics() {
		if (shared == null) {
			shared = new CBAnalytics();
		}
		return shared;
	}

	public void trackEvent(String eventIdentifier) {
		// Only logs the event; the SDK sends it to its servers.
		Log.i(TAG, eventIdentifier);
	}

	public void trackEvent(String eventIdentifier, double value) {
		Log.i(TAG, eventIdentifier + " = " + value);
	}
}
