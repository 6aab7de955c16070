package com.fennelia.flurry;

import com.flurry.android.FlurryAgent;
import com.fennelia.common.AppHelper;

/**
 * Provide methods to start and stop Flurry analytics sessions.
 */
public class FlurryAnalyticsPlugin {

	/**
	 * Takes the current activity from AppHelper; every startSession should be matched by a
	 * stopSession on the same activity.
	 */
	public static void startSession(String flurry_apikey) {
		FlurryAgent.onStartSession(AppHelper.getActivity(), flurry_apikey);
	}

	public static void stopSession() {
		FlurryAgent.onEndSession(AppHelper.getActivity());
	}

}
