/*
 * Drives the Google sign-in flow under Robolectric and checks what reaches Unity on
 * Fennelia.OnGoogleStatus. FenneliaSDKGoogle.init and signIn, called against the host activity,
 * must start GoogleLoginActivity, and the helper then builds that activity from the recorded
 * intent. The tests cover three outcomes: a success that keeps a connected client, a back press
 * that cancels and keeps none, and a null client id that reports an error with a message. setUp
 * clears the client that FenneliaSDKGoogle holds statically, so each test starts without one.
 */
package com.fennelia.sdk.social.google;

import static com.fennelia.TestSupport.unityJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fennelia.common.AppHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKGoogleTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelper.setActivity(activity);
		// The client is static, so without this reset a client connected in an earlier test would
		// still be there.
		FenneliaSDKGoogle.setGoogleApiClient(null);
	}

	private GoogleLoginActivity signIn(String clientId) {
		FenneliaSDKGoogle.init(clientId);
		FenneliaSDKGoogle.signIn();
		// The shadow only records the intent and starts nothing, so the helper has to create the
		// login activity itself from that intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoogleLoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GoogleLoginActivity.class, intent).create().get();
	}

	@Test
	public void signInReportsSuccessAndHandsOnTheConnectedClient() throws Exception {
		GoogleLoginActivity login = signIn("client-id.apps.googleusercontent.com");
		// Idling the main looper runs the work the login posted, so the result is in before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(login.isFinishing());
		assertTrue(FenneliaSDKGoogle.getGoogleApiClient().isConnected());
		JSONObject status = unityJson("Fennelia.OnGoogleStatus").get(0);
		assertEquals("SIGN_IN_SUCCESS", status.getString("eventName"));
	}

	@Test
	public void backPressCancelsAndAMissingClientIdIsAnError() throws Exception {
		GoogleLoginActivity login = signIn("client-id.apps.googleusercontent.com");
		login.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertEquals(null, FenneliaSDKGoogle.getGoogleApiClient());

		// Statuses build up over the whole test, so this error follows the cancel that the first
		// sign-in sent.
		signIn(null);
		shadowOf(Looper.getMainLooper()).idle();

		List<JSONObject> statuses = unityJson("Fennelia.OnGoogleStatus");
		assertEquals("SIGN_IN_CANCEL", statuses.get(0).getString("eventName"));
		assertEquals("SIGN_IN_ERROR", statuses.get(1).getString("eventName"));
		// Exactly two statuses means the cancelled sign-in never also reported success.
		assertEquals(2, statuses.size());
		assertFalse(statuses.get(1).getString("message").isEmpty());
	}
}
