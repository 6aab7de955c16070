/*
 * Checks the ad plugin through its static calls and reads the messages it sent to Unity, in the
 * order they arrived, along with the lines logged under "CBAnalytics". Each test relies on setUp
 * having set the current activity and then run init and start. Caching a location and showing it
 * are paired: a show uses up the cached ad, and a dismissal by back press caches the same location
 * again. Showing a location that was never cached sends a fail-to-load message instead.
 */
package com.fennelia.chartboost;

import static com.fennelia.TestSupport.logged;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fennelia.common.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartboostPluginTest {

	@Before
	public void setUp() {
		AppHelper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// init followed by start leaves the plugin ready to cache and track; the fresh-process
		// test below checks another order, with caching between the two calls.
		ChartboostPlugin.init("app-id", "app-signature");
		ChartboostPlugin.start();
	}

	@Test
	public void interstitialIsCachedShownDismissedByBackAndCachedAgain() {
		ChartboostPlugin.cacheInterstitial("postRound");
		assertTrue(ChartboostPlugin.hasCachedInterstitial("postRound"));

		ChartboostPlugin.showInterstitial("postRound");
		assertFalse(ChartboostPlugin.hasCachedInterstitial("postRound"));
		// backPressed returns true only while an interstitial is on screen and dismisses it; the
		// dismissal caches the same location again, so the second press finds nothing to close and
		// returns false.
		assertTrue(ChartboostPlugin.backPressed());
		assertTrue(ChartboostPlugin.hasCachedInterstitial("postRound"));
		assertFalse(ChartboostPlugin.backPressed());

		String location = "{\"location\":\"postRound\"}";
		// The expected order shows the re-cache is reported before the dismissal message.
		assertEquals(Arrays.asList(
				"ChartboostManager.chartboostDidCacheInterstitial: " + location,
				"ChartboostManager.chartboostDidShowInterstitial: " + location,
				"ChartboostManager.chartboostDidCacheInterstitial: " + location,
				"ChartboostManager.chartboostDidDismissInterstitial: " + location), unityMessages());
	}

	@Test
	public void nullLocationTakesTheDefaultAndAnUncachedShowFailsToLoad() {
		// A null location still caches, shows and reports, and its JSON carries location as null
		// rather than a named location.
		ChartboostPlugin.cacheInterstitial(null);
		assertTrue(ChartboostPlugin.hasCachedInterstitial(null));
		assertFalse(ChartboostPlugin.hasCachedInterstitial("never-cached"));
		// Showing a location that was never cached sends a fail-to-load message and shows nothing,
		// so the back press below closes the null-location ad.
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
		// The first show used up the cache, so this second show fails to load; the cache is filled
		// again only when the open ad is dismissed.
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
	public void unityThreadCachesAndTracksStraightAfterInitAndStartInAFreshProcess() throws Exception {
		// Clearing the static fields "cb" and "ca" by reflection returns the plugin to the state
		// of a process where init never ran.
		for (String name : new String[] {"cb", "ca"}) {
			Field field = ChartboostPlugin.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Throwable[] failure = new Throwable[1];
		// The calls run on a thread other than main, as they would from the game, with
		// cacheInterstitial placed between init and start.
		Thread unity = new Thread(() -> {
			try {
				ChartboostPlugin.init("app-id", "app-signature");
				ChartboostPlugin.cacheInterstitial("startup");
				ChartboostPlugin.start();
				ChartboostPlugin.trackEvent("launched");
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		unity.start();
		// Idling the main looper between short joins lets work posted to the main thread run while
		// the worker is still alive; a plain join would leave that work queued until the worker
		// ended.
		while (unity.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			unity.join(5);
		}

		// Anything thrown on the worker is kept in the array, because a failure on that thread
		// would not fail the test by itself.
		assertNull(failure[0]);
		assertTrue(ChartboostPlugin.hasCachedInterstitial("startup"));
		assertEquals(Arrays.asList("launched"), logged("CBAnalytics"));
	}

	@Test
	public void eventsAreTrackedAfterStart() {
		ChartboostPlugin.trackEvent("level_up");
		ChartboostPlugin.trackEventWithValue("coins", 25.5);

		// A valued event is logged as "name = value", here with 25.5 printed as a double.
		assertEquals(Arrays.asList("level_up", "coins = 25.5"), logged("CBAnalytics"));
	}
}
