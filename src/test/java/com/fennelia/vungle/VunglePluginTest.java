/*
 * After init with an activity set, a pause and resume still leave a video available, and
 * displayAdvert sends three messages to VungleManager in order: start, view, end. The view message
 * carries watched and length as strings.
 */
package com.fennelia.vungle;

import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fennelia.common.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VunglePluginTest {

	@Test
	public void videoIsAvailableAfterInitAndItsEventsReachUnity() {
		AppHelper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		VunglePlugin.initWithAppId("app-id");
		VunglePlugin.pause();
		VunglePlugin.resume();
		assertTrue(VunglePlugin.isVideoAvailable());

		VunglePlugin.displayAdvert();

		assertEquals(Arrays.asList(
				"VungleManager.vungleAdStart: ",
				"VungleManager.vungleView: {\"watched\":\"15.0\",\"length\":\"15.0\"}",
				"VungleManager.vungleAdEnd: "), unityMessages());
	}
}
