// Stand-in for the Vungle video ad SDK's VunglePub: the ad network can't be reached here, so after
// init one video is available, and displayAdvert plays it whole: start, view, end to the listener.
package com.vungle.sdk;

import android.content.Context;

public class VunglePub {

	/** Length in seconds of the stand-in's video. */
	static final double VIDEO_LENGTH = 15.0;

	public interface EventListener {
		void onVungleAdStart();

		void onVungleView(double watched, double length);

		void onVungleAdEnd();
	}

	private static boolean initialized;
	private static boolean paused;
	private static EventListener listener;

	/**
	 * Context and appId are ignored here; init only marks a video as available.
	 */
	public static void init(Context context, String appId) {
		initialized = true;
	}

	public static void setEventListener(EventListener eventListener) {
		listener = eventListener;
	}

	public static boolean isVideoAvailable() {
		return initialized && !paused;
	}

	public static void displayAdvert() {
		if (!isVideoAvailable() || listener == null) {
			return;
		}
		listener.onVungleAdStart();
		listener.onVungleView(VIDEO_LENGTH, VIDEO_LENGTH);
		listener.onVungleAdEnd();
	}

	public static void onPause() {
		paused = true;
	}

	public static void onResume() {
		paused = false;
	}
}
