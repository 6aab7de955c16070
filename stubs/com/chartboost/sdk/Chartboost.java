// Stand-in for the Chartboost SDK's Chartboost: the ad network can't be reached here, so it keeps
// the cached locations itself and drives the delegate: it asks should..., then calls didCache...,
// didShow..., didDismiss... (a back press while an ad shows dismisses it) or didFailToLoad... for
// a show with nothing cached. A null location is the default location.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static final String TAG = "Chartboost";
	private static Chartboost shared;

	private ChartboostDelegate delegate;
	private final Set<String> cachedInterstitials = new HashSet<String>();
	private boolean moreAppsCached;
	private boolean showing;
	private boolean showingMoreApps;
	private String shownLocation;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	public void onCreate(Context context, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
		Log.i(TAG, "created for app " + appId);
	}

	public void startSession() {
		Log.i(TAG, "session started");
	}

	public void onStart(Context context) {
		Log.i(TAG, "started");
	}

	public void onStop(Context context) {
		Log.i(TAG, "stopped");
	}

	/** A back press while an ad shows dismisses it and is consumed. */
	public boolean onBackPressed() {
		if (!showing) {
			return false;
		}
		showing = false;
		if (showingMoreApps) {
			delegate.didDismissMoreApps();
		} else {
			delegate.didDismissInterstitial(shownLocation);
		}
		return true;
	}

	public void cacheInterstitial() {
		cacheInterstitial(null);
	}

	public void cacheInterstitial(String location) {
		// Caches at once and calls back on the caller's thread; the SDK loads the ad over the
		// network first.
		if (delegate.shouldRequestInterstitial(location)) {
			cachedInterstitials.add(location);
			delegate.didCacheInterstitial(location);
		}
	}

	public void showInterstitial() {
		showInterstitial(null);
	}

	public void showInterstitial(String location) {
		if (!cachedInterstitials.contains(location)) {
			delegate.didFailToLoadInterstitial(location);
		} else if (delegate.shouldDisplayInterstitial(location)) {
			cachedInterstitials.remove(location);
			showing = true;
			showingMoreApps = false;
			shownLocation = location;
			delegate.didShowInterstitial(location);
		}
	}

	public boolean hasCachedInterstitial() {
		return hasCachedInterstitial(null);
	}

	public boolean hasCachedInterstitial(String location) {
		return cachedInterstitials.contains(location);
	}

	public void cacheMoreApps() {
		if (delegate.shouldRequestMoreApps()) {
			moreAppsCached = true;
			delegate.didCacheMoreApps();
		}
	}

	public void showMoreApps() {
		if (!moreAppsCached) {
			delegate.didFailToLoadMoreApps();
		} else if (delegate.shouldDisplayMoreApps()) {
			moreAppsCached = false;
			showing = true;
			showingMoreApps = true;
			delegate.didShowMoreApps();
		}
	}
}
