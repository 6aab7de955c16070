/*
 * Starts and stops an analytics session for the activity set in AppHelper, and checks the lines
 * logged under "FlurryAgent": the start names the activity class and the key, and the end names
 * the class only.
 */
package com.fennelia.flurry;

import static com.fennelia.TestSupport.logged;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fennelia.common.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlurryAnalyticsPluginTest {

	@Test
	public void sessionStartsAndEndsForTheCurrentActivity() {
		AppHelper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

		FlurryAnalyticsPlugin.startSession("flurry-key");
		FlurryAnalyticsPlugin.stopSession();

		assertEquals(Arrays.asList(
				"session started for android.app.Activity with key flurry-key",
				"session ended for android.app.Activity"), logged("FlurryAgent"));
	}
}
