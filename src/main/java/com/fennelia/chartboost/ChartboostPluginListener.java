package com.fennelia.chartboost;

import com.chartboost.sdk.ChartboostDelegate;
import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.fennelia.common.UtilMap;
import com.unity3d.player.UnityPlayer;

/**
 * ChartboostPluginListener for plugins
 */
public class ChartboostPluginListener implements ChartboostDelegate {

	private final static String module = ChartboostPluginListener.class.getName();

	/**
	 * Lazily created without synchronization, so the first call must not race with another thread.
	 */
	private static ChartboostPluginListener _instance;

	private ChartboostPluginListener() {
	}
	public static ChartboostPluginListener getInstance() {
		if(_instance == null) {
			_instance = new ChartboostPluginListener();
		}
		return _instance;
	}

	/**
	 * Return whether to allow the interstitial to be displayed or not. Always returns true.
	 * 
	 * @param location
	 *            The location for which we may allow the display.
	 * @return Boolean indicating whether Chartboost may display or not the interstitial.
	 */
	@Override
	public boolean shouldDisplayInterstitial(String location)
	{
		// Every "should" callback returns true, so this listener never blocks an interstitial or
		// more-apps request or display.
		return true;
	}

	/**
	 * Return whether to allow the request to be sent or not
	 * 
	 * @param location
	 *            The location for which we may allow the request
	 * @return Boolean indicating whether Chartboost may perform the request to download insterstitial.
	 */
	@Override
	public boolean shouldRequestInterstitial(String location)
	{
		return true;
	}

	/**
	 * Return whether to allow the request to be sent or not
	 * 
	 * @return Boolean indicating whether Chartboost may perform the request to download interstitial.
	 */
	@Override
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	/**
	 * Return whether to display a loading view while the moreApps page loads. Always returns true.
	 * 
	 * @return Boolean indicating whether Chartboost may display the loading view.
	 */
	@Override
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}

	/**
	 * Return whether to allow the request to be sent or not
	 * 
	 * @return Boolean indicating whether Chartboost may perform the request to download MoreApps.
	 */
	@Override
	public boolean shouldRequestMoreApps() {
		return true;
	}

	/**
	 * Return whether to allow the moreApps to be displayed or not. Always returns true.
	 * 
	 * @return Boolean indicating whether Chartboost may display or not the moreApps.
	 */
	public boolean shouldDisplayMoreApps() {
		return true;
	}

	@Override
	public void didClickInterstitial(String location) {
	}

	/**
	 * Called after an interstitial has been cached This is not called for cached more apps.
	 */
	@Override
	public void didCacheInterstitial(String location) {
		// Events are forwarded only under Unity, to the "ChartboostManager" object; the method
		// name passed is the handler that object must define.
		if (AppHelper.isRunningOnUnity()) {
			// The payload is a JSON object holding only "location", which may be null when the
			// default location was used.
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidCacheInterstitial",
					Json.toJson(UtilMap.toMap("location", location)).toString());
		}
	}

	/**
	 * Called after a more apps page has been loaded from the local cache.
	 */
	@Override
	public void didCacheMoreApps() {
		if (AppHelper.isRunningOnUnity()) {
			// More-apps events carry an empty payload because they have no location.
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidCacheMoreApps", "");
		}
	}

	@Override
	public void didClickMoreApps() {
	}

	/**
	 * Called after an interstitial has been displayed on the screen.
	 */
	@Override
	public void didShowInterstitial(String location) {
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidShowInterstitial",
					Json.toJson(UtilMap.toMap("location", location)).toString());
		}
	}

	/**
	 * Called after a moreApps page has been displayed on the screen.
	 */
	@Override
	public void didShowMoreApps() {
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidShowMoreApps", "");
		}
	}

	/**
	 * Called after an interstitial has been dismissed. Caches a new interstitial for the same location.
	 */
	@Override
	public void didDismissInterstitial(String location) {
		// Re-caching happens before the Unity message and whether or not Unity is running, so the
		// next show for this location has an ad ready.
		ChartboostPlugin.cacheInterstitial(location);
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidDismissInterstitial",
					Json.toJson(UtilMap.toMap("location", location)).toString());
		}
	}

	/**
	 * Called after a moreApps interstitial has been dismissed. Caches the more apps page again.
	 */
	@Override
	public void didDismissMoreApps() {
		// Re-caching the more-apps page here keeps it ready for the next showMoreApps call.
		ChartboostPlugin.cacheMoreApps();
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidDismissMoreApps", "");
		}
	}

	/**
	 * Called after an interstitial has been closed.
	 */
	@Override
	public void didCloseInterstitial(String location) {
	}

	/**
	 * Called after a more apps page has been closed.
	 */
	@Override
	public void didCloseMoreApps() {
	}

	/**
	 * Called after an interstitial has failed to load.
	 */
	@Override
	public void didFailToLoadInterstitial(String location) {
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidFailToLoadInterstitial",
					Json.toJson(UtilMap.toMap("location", location)).toString());
		}
	}

	/**
	 * Called after a moreApps page has failed to load.
	 */
	@Override
	public void didFailToLoadMoreApps() {
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("ChartboostManager", "chartboostDidFailToLoadMoreApps", "");
		}
	}

}
