// Stand-in for the Chartboost SDK's ChartboostDelegate: the callbacks the ad network's stand-in
// (Chartboost) makes to the app.
package com.chartboost.sdk;

public interface ChartboostDelegate {
	boolean shouldDisplayInterstitial(String location);

	boolean shouldRequestInterstitial(String location);

	boolean shouldRequestInterstitialsInFirstSession();

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldRequestMoreApps();

	boolean shouldDisplayMoreApps();

	void didClickInterstitial(String location);

	void didCacheInterstitial(String location);

	void didCacheMoreApps();

	void didClickMoreApps();

	void didShowInterstitial(String location);

	void didShowMoreApps();

	void didDismissInterstitial(String location);

	void didDismissMoreApps();

	void didCloseInterstitial(String location);

	void didCloseMoreApps();

	void didFailToLoadInterstitial(String location);

	void didFailToLoadMoreApps();
}
