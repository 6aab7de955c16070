package com.fennelia.chartboost;

import static com.fennelia.TestSupport.logged;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fennelia.common.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartboostPluginTest {

	@Before
	public void setUp() {
		AppHelper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		ChartboostPlugin.init("app-id", "app-signature");
		ChartboostPlugin.start();
	}

	@Test
	public void interstitialIsCachedShownDismissedByBackAndCachedAgain() {
		ChartboostPlugin.cacheInterstitial("postRound");
		assertTrue(ChartboostPlugin.hasCachedInterstitial("postRound"));

		ChartboostPlugin.showInterstitial("postRound");
		assertFalse(ChartboostPlugin.hasCachedInterstitial("postRound"));
		assertTrue(ChartboostPlugin.backPressed());
		assertTrue(ChartboostPlugin.hasCachedInterstitial("postRound"));
		assertFalse(ChartboostPlugin.backPressed());

		String location = "{\"location\":\"postRound\"}";
		assertEquals(Arrays.asList(
				"ChartboostManager.chartboostDidCacheInterstitial: " + location,
				"ChartboostManager.chartboostDidShowInterstitial: " + location,
				"ChartboostManager.chartboostDidCacheInterstitial: " + location,
				"ChartboostManager.chartboostDidDismissInterstitial: " + location), unityMessages());
	}

	@Test
	public void nullLocationTakesTheDefaultAndAnUncachedShowFailsToLoad() {
		ChartboostPlugin.cacheInterstitial(null);
		assertTrue(ChartboostPlugin.hasCachedInterstitial(null));
		assertFalse(ChartboostPlugin.hasCachedInterstitial("never-cached"));
		ChartboostPlugin.showInterstitial("never-cached");
		ChartboostPlugin.showInterstitial(null);
		ChartboostPlugin.backPressed();

		assertEquals(Arrays.asList(
				"ChartboostManager.chartboostDidCacheInterstitial: {\"location\":null}",
				"ChartboostManager.chartboostDidFailToLoadInterstitial: {\"location\":\"never-cached\"}",
				"ChartboostManager.chartboostDidShowInterstitial: {\"location\":null}",
				"ChartboostManager.chartboostDidCacheInterstitial: {\"location\":null}",
				"ChartboostManager.chartboostDidDismissInterstitial: {\"location\":null}"), unityMessages());
	}

	@Test
	public void moreAppsAreCachedShownAndCachedAgainOnDismiss() {
		ChartboostPlugin.cacheMoreApps();
		ChartboostPlugin.showMoreApps();
		ChartboostPlugin.showMoreApps();
		assertTrue(ChartboostPlugin.backPressed());

		assertEquals(Arrays.asList(
				"ChartboostManager.chartboostDidCacheMoreApps: ",
				"ChartboostManager.chartboostDidShowMoreApps: ",
				"ChartboostManager.chartboostDidFailToLoadMoreApps: ",
				"ChartboostManager.chartboostDidCacheMoreApps: ",
				"ChartboostManager.chartboostDidDismissMoreApps: "), unityMessages());
	}

	@Test
	public void eventsAreTrackedAfterStart() {
		ChartboostPlugin.trackEvent("level_up");
		ChartboostPlugin.trackEventWithValue("coins", 25.5);

		assertEquals(Arrays.asList("level_up", "coins = 25.5"), logged("CBAnalytics"));
	}
}
