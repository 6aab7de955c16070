package com.fennelia.chartboost;

import android.util.Log;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.fennelia.common.AppHelper;

import java.util.concurrent.CountDownLatch;

/**
 * Provide methods to access to Chartboost adds system. Also store the Chartboost object to call this methods.
 */
public class ChartboostPlugin {

	private final static String module = ChartboostPlugin.class.getName();

	/**
	 * Set on the UI thread inside init, which returns only once that has happened, so every other
	 * method assumes init has run.
	 */
	private static Chartboost cb;

	/**
	 * Assigned in start, not init, so trackEvent and trackEventWithValue need start to have run
	 * first. Like init, start returns only once it is assigned.
	 */
	private static CBAnalytics ca;

	/**
	 * Initialize ChartboostPlugin. Get a Chartboost object, create it with the application id and signature (application
	 * secret) and start a session.
	 * 
	 * @param appId
	 *            The Chartboost app id
	 * @param appSignature
	 *            The chartboost app signature
	 */
	public static void init(final String appId, final String appSignature) {
		Log.i(module, "Initialize ChartboostPlugin");
		// The SDK calls run on the UI thread; init waits for them, so a method called straight
		// after init from another thread finds cb assigned.
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				cb = Chartboost.sharedChartboost();
				cb.onCreate(AppHelper.getActivity(), appId, appSignature, ChartboostPluginListener.getInstance());
				cb.startSession();
			}
		});
	}

	/**
	 * If ChartboostPlugin is running, put it on start.
	 */
	public static void start() {
		Log.i(module, "Start ChartboostPlugin");
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				// Relies on init having run first, so cb is set by the time this runs.
				cb.onStart(AppHelper.getActivity());
				ca = CBAnalytics.sharedAnalytics();
			}
		});
	}

	/**
	 * Runs the task on the UI thread and returns once it has run, also when called from Unity's
	 * own thread.
	 */
	private static void runOnUiThreadAndWait(final Runnable task) {
		final CountDownLatch done = new CountDownLatch(1);
		AppHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * If ChartboostPlugin is running, put it on stop.
	 */
	public static void stop() {
		Log.i(module, "Stop ChartboostPlugin");
		AppHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				cb.onStop(AppHelper.getActivity());
			}
		});
	}

	/**
	 * Call it when the app handel a event of back pressed.
	 * 
	 * @return Boolean indicating if the event has or not be handle.
	 */
	public static boolean backPressed() {
		// Runs on the calling thread rather than being posted, because the caller needs the
		// boolean result right away.
		return cb.onBackPressed();
	}

	/**
	 * Make Chartboost cache an insterstitial.
	 */
	public static void cacheInterstitial(String location) {
		// A null location uses the SDK's overload without a location, not a location named null.
		if (location == null) {
			cb.cacheInterstitial();
		} else {
			cb.cacheInterstitial(location);
		}
	}

	/**
	 * Make Chartboost show an interstitial cached.
	 */
	public static void showInterstitial(String location) {
		Log.i(module, "Show interstitial ChartboostPlugin");
		if (location == null) {
			cb.showInterstitial();
		} else {
			cb.showInterstitial(location);
		}
	}

	/**
	 * Check if it is one interstitial cached.
	 * 
	 * @param location
	 *            location on where to which map the interstitial
	 * @return True if contain an interstitial cached.
	 */
	public static boolean hasCachedInterstitial(String location) {
		if (location == null) {
			return cb.hasCachedInterstitial();
		}
		return cb.hasCachedInterstitial(location);
	}

	/**
	 * Make Chartboost cache more apps.
	 */
	public static void cacheMoreApps() {
		cb.cacheMoreApps();
	}

	/**
	 * Make Chartboost show more apps.
	 */
	public static void showMoreApps() {
		cb.showMoreApps();
	}

	/**
	 * Register event
	 */
	public static void trackEvent(String eventIdentifier) {
		// Throws if start has not run yet, because ca is null until then.
		ca.trackEvent(eventIdentifier);
	}

	/**
	 * Register event with value
	 */
	public static void trackEventWithValue(String eventIdentifier, double value) {
		ca.trackEvent(eventIdentifier, value);
	}
}
