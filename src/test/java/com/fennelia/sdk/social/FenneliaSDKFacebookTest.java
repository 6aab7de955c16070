/*
 * Checks the social SDK plugin through the static calls the game makes. Login, reauthorization and
 * dialogs each start an activity, and the test opens it with the intent that was started; results
 * come back as Unity messages. setUp sets the activity and runs init, which opens a session from a
 * token cached by an earlier login or moved over from the older preferences. Status outcomes are
 * read in order from OnFacebookStatus messages, while graph request answers arrive later, so the
 * test polls for them.
 */
package com.fennelia.sdk.social;

import static com.fennelia.TestSupport.unityJson;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fennelia.common.AppHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKFacebookTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelper.setActivity(activity);
		FenneliaSDKFacebook.init("fb-app", "suffix");
	}

	/** Opens the activity that the last plugin call started. */
	private <T extends Activity> T started(Class<T> type) {
		// Each call takes the next started intent from the host activity, so it consumes one
		// started activity.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).create().get();
	}

	private List<String> statusEvents() throws Exception {
		List<String> events = new ArrayList<String>();
		for (JSONObject status : unityJson("Fennelia.OnFacebookStatus")) {
			events.add(status.getString("eventName"));
		}
		return events;
	}

	private LoginActivity login(String type) {
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] {"email"}, type);
		return started(LoginActivity.class);
	}

	@Test
	public void initOpensTheSessionFromTheCachedTokenOfAnEarlierLogin() {
		assertFalse(FenneliaSDKFacebook.isSessionOpen());
		// After a login, a second init finds the cached token and opens the session with that same
		// token.
		login("read");
		String token = FenneliaSDKFacebook.getAccessToken();

		FenneliaSDKFacebook.init("fb-app", "suffix");
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertEquals(token, FenneliaSDKFacebook.getAccessToken());
	}

	@Test
	public void initMigratesAnSdk2TokenOnce() {
		// A token kept in the older "facebook-session" preferences is adopted by init and then
		// removed from there, so it is moved only once.
		SharedPreferences sdk2 = activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		sdk2.edit().putString("access_token", "sdk2-token").commit();

		FenneliaSDKFacebook.init("fb-app", "suffix");

		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertEquals("sdk2-token", FenneliaSDKFacebook.getAccessToken());
		assertNull(sdk2.getString("access_token", null));
	}

	@Test
	public void loginOpensForReadAndPublishAndReportsEachOutcome() throws Exception {
		// The login activity finishes as soon as it is created, whether the login opens a session,
		// finds one already open, or fails.
		assertTrue(login("read").isFinishing());
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertTrue("already open", login("read").isFinishing());
		FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
		login("publish");
		assertTrue(FenneliaSDKFacebook.isSessionOpen());

		// Closing the session object directly, not through the plugin, makes the next login fail
		// with OPEN_SESSION_ERROR.
		FenneliaSDKFacebook.session.closeAndClearTokenInformation();
		assertTrue("open error", login("read").isFinishing());
		assertFalse(FenneliaSDKFacebook.isSessionOpen());
		// A login activity built without an intent and not created still handles back by
		// finishing, and that back press reports the cancel.
		LoginActivity pending = Robolectric.buildActivity(LoginActivity.class).get();
		assertTrue(pending.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(pending.isFinishing());

		assertEquals(List.of("OPEN_SESSION_SUCCESS", "OPEN_SESSION_SUCCESS", "OPEN_SESSION_SUCCESS",
				"OPEN_SESSION_ERROR", "OPEN_SESSION_CANCEL"), statusEvents());
	}

	@Test
	public void reauthorizeSucceedsOnAnOpenSessionAndIsAnErrorOnOneNotOpen() throws Exception {
		// Reauthorizing before any login is an error, yet the login activity still starts and then
		// finishes.
		FenneliaSDKFacebook.reauthorizeSessionWithPermissions(new String[] {"publish_actions"}, "publish");
		assertTrue(started(LoginActivity.class).isFinishing());
		login("read");
		FenneliaSDKFacebook.reauthorizeSessionWithPermissions(new String[] {"user_friends"}, "read");
		assertTrue(started(LoginActivity.class).isFinishing());
		assertTrue(FenneliaSDKFacebook.isSessionOpen());

		assertEquals(List.of("REAUTHORIZE_SESSION_ERROR", "OPEN_SESSION_SUCCESS", "REAUTHORIZE_SESSION_SUCCESS"), statusEvents());
	}

	@Test
	public void loginBeforeInitFinishesAtOnce() {
		// With no session at all, the login activity finishes as soon as it is created.
		FenneliaSDKFacebook.session = null;
		assertTrue(login("read").isFinishing());
	}

	@Test
	public void closingClearsTheTokenAndLeavesAFreshSession() {
		login("read");
		assertNotNull(FenneliaSDKFacebook.getAccessToken());

		FenneliaSDKFacebook.closeSessionAndClearTokenInformation();

		assertFalse(FenneliaSDKFacebook.isSessionOpen());
		// Closing leaves a new session that is neither open nor closed, and has no token.
		assertFalse(FenneliaSDKFacebook.session.isClosed());
		assertNull(FenneliaSDKFacebook.getAccessToken());
	}

	private JSONObject awaitCallback(String method) throws Exception {
		// Polls up to 500 times at 10 ms each, about five seconds, after which get(0) fails on the
		// empty list.
		for (int i = 0; i < 500 && unityJson("Fennelia." + method).isEmpty(); i++) {
			Thread.sleep(10);
		}
		return unityJson("Fennelia." + method).get(0);
	}

	@Test
	public void graphRequestAnswersTheCallbackAndAnErrorWithoutAnOpenSession() throws Exception {
		FenneliaSDKFacebook.requestWithGraphPath("me/feed", "{\"message\":\"Hi\"}", "POST", "OnFeed");
		// Without an open session, the POST answers its callback with an error field.
		assertTrue(awaitCallback("OnFeed").has("error"));

		login("read");
		FenneliaSDKFacebook.requestWithGraphPath("me/friends", "{\"fields\":\"name\",\"limit\":5}", "GET", "OnFriends");
		JSONObject answer = awaitCallback("OnFriends");
		// The answer echoes the path, the method and the parsed parameters.
		assertEquals("me/friends", answer.getString("graphPath"));
		assertEquals("GET", answer.getString("httpMethod"));
		assertEquals("name", answer.getJSONObject("parameters").getString("fields"));
	}

	@Test
	public void dialogGetsTheParametersWithTheirTypesAndAnswersTheCallback() throws Exception {
		login("read");
		// Parameter types follow the JSON values: 3000000000 is beyond int range and becomes a
		// long, 0.5 a double and true a boolean.
		FenneliaSDKFacebook.dialog("feed", "{\"name\":\"My game\",\"big\":3000000000,\"ratio\":0.5,\"public\":true}", "OnDialog");

		// peek leaves the intent in place for started() to take below.
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		Bundle parameters = intent.getBundleExtra(DialogActivity.extraPrefix + ".parameters");
		assertEquals("My game", parameters.getString("name"));
		assertEquals(3000000000L, parameters.getLong("big"));
		assertEquals(0.5, parameters.getDouble("ratio"), 0);
		assertTrue(parameters.getBoolean("public"));

		assertTrue(started(DialogActivity.class).isFinishing());
		JSONObject answer = unityJson("Fennelia.OnDialog").get(0);
		assertEquals("My game", answer.getString("name"));
		// The dialog activity finishes at once, and the callback, carrying the parameters, is sent
		// only once.
		assertEquals(1, unityMessages().stream().filter(m -> m.startsWith("Fennelia.OnDialog")).count());
	}
}
