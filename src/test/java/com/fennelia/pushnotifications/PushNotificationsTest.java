/*
 * Checks push registration, how the registration id is stored, and how received and tapped
 * messages reach Unity. Registration keeps the id and app version in the activity's "Activity"
 * preferences. A stored id with a matching version is sent at once; otherwise a background task
 * registers and stores a new id. A message arriving while the app is resumed is queued for the
 * game, and one arriving while it is paused is shown as a notification. A tap goes through the
 * handler activity to the player activity, which sends the push to Unity once.
 */
package com.fennelia.pushnotifications;

import static com.fennelia.TestSupport.finishAsyncTasks;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fennelia.common.AppHelper;
import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;
import com.galtevel.plugins.R;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * Prefix of the message that hands the registration id to Unity.
	 */
	private static final String TOKEN = "Fennelia.SetDeviceTokenForRemoteNotifications: ";
	private static final String PUSH = "{\"alert\":\"Come back\"}";

	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelper.setActivity(activity);
		// The same preferences file the plugin reads and writes, so tests can seed it and inspect
		// it.
		prefs = activity.getSharedPreferences("Activity", Context.MODE_PRIVATE);
	}

	@Test
	public void firstRegistrationStoresTheIdAndSendsItToUnity() throws Exception {
		PushNotifications.registerForRemoteNotifications("sender-1");
		// Registration runs in an AsyncTask; waiting for it and then idling the main thread lets
		// its result be stored and sent.
		finishAsyncTasks();

		assertEquals("com.galtevel.plugins:sender-1", prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		// The id is stored together with app version 1, and that version later decides whether the
		// id can be reused.
		assertEquals(1, prefs.getInt(PushNotifications.PROPERTY_APP_VERSION, 0));
		assertEquals(Collections.singletonList(TOKEN + "com.galtevel.plugins:sender-1"), unityMessages());
	}

	@Test
	public void storedIdIsReusedUntilTheAppVersionChanges() throws Exception {
		prefs.edit().putString(PushNotifications.PROPERTY_REG_ID, "stored-id")
				.putInt(PushNotifications.PROPERTY_APP_VERSION, 1).commit();
		PushNotifications.registerForRemoteNotifications("sender-1");
		// With a stored id and a matching version, the id is sent synchronously, with no task to
		// wait for.
		assertEquals(Collections.singletonList(TOKEN + "stored-id"), unityMessages());

		ShadowLog.clear();
		// Changing the stored version to 0 makes the stored id stale, so registration runs again
		// and replaces it.
		prefs.edit().putInt(PushNotifications.PROPERTY_APP_VERSION, 0).commit();
		PushNotifications.registerForRemoteNotifications("sender-1");
		finishAsyncTasks();
		assertEquals("com.galtevel.plugins:sender-1", prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		assertEquals(Collections.singletonList(TOKEN + "com.galtevel.plugins:sender-1"), unityMessages());
	}

	@Test
	public void failedRegistrationStoresNothing() throws Exception {
		// An empty sender id makes registration fail: nothing is stored and no token message is
		// sent.
		PushNotifications.registerForRemoteNotifications("");
		finishAsyncTasks();

		assertNull(prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		assertEquals(Collections.emptyList(), unityMessages());
	}

	@Test
	public void tappedPushIsRelayedToThePlayerAndSentOnceOnRegistration() throws Exception {
		Intent tap = new Intent(activity, FenneliaPushHandlerActivity.class).putExtra(PushNotifications.PUSH_EXTRA_DATA, PUSH);
		FenneliaPushHandlerActivity handler = Robolectric.buildActivity(FenneliaPushHandlerActivity.class, tap).create().get();

		// The handler finishes at once after starting the player activity with the same push data.
		assertTrue(handler.isFinishing());
		Intent started = shadowOf(handler).getNextStartedActivity();
		assertEquals(FenneliaUnityPlayerProxyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(PUSH, started.getStringExtra(PushNotifications.PUSH_EXTRA_DATA));

		prefs.edit().putString(PushNotifications.PROPERTY_REG_ID, "stored-id")
				.putInt(PushNotifications.PROPERTY_APP_VERSION, 1).commit();
		// The tapped push is sent right after the first token message and only once, so the second
		// registration sends the token alone.
		PushNotifications.registerForRemoteNotifications("sender-1");
		PushNotifications.registerForRemoteNotifications("sender-1");
		assertEquals(Arrays.asList(TOKEN + "stored-id", "Fennelia.AddNotification: " + PUSH, TOKEN + "stored-id"),
				unityMessages());
	}

	@Test
	public void playerSendsThePushOnceOnResumeAndNothingWithoutOne() {
		Intent withPush = new Intent(activity, FenneliaUnityPlayerProxyActivity.class).putExtra(PushNotifications.PUSH_EXTRA_DATA, PUSH);
		// Pausing and resuming the same activity still sends the push only once, and a player
		// started without push data sends nothing.
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class, withPush).setup().pause().resume();
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class).setup();

		assertEquals(Collections.singletonList("Fennelia.AddNotification: " + PUSH), unityMessages());
	}

	/** Delivers a message as GCM does, to the receiver the manifest registers. */
	private void receive() {
		// The broadcast carries the app's package as its category plus a message extra, and idling
		// the main looper lets the receiver run.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
				.putExtra(PushNotifications.EXTRA_MESSAGE, "Come back").putExtra("from", "sender-1"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageInTheForegroundWaitsOnceForTheGame() throws Exception {
		// resume puts the app in the foreground, so the message is queued instead of shown.
		PushNotifications.resume();
		receive();

		// Each queued payload comes back as JSON with the message and the sender, and the queue is
		// then emptied, so a second call returns none.
		String[] received = PushNotifications.getRemoteNotifications();
		assertEquals(1, received.length);
		JSONObject payload = new JSONObject(received[0]);
		assertEquals("Come back", payload.getString(PushNotifications.EXTRA_MESSAGE));
		assertEquals("sender-1", payload.getString("from"));
		assertArrayEquals(new String[0], PushNotifications.getRemoteNotifications());
		assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void messageInTheBackgroundIsShownAndItsTapReachesUnityUntilCleared() {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// Clearing first resets the id counter to 0, so the first notification gets id 1.
		PushNotifications.clearNotifications();
		assertEquals(0, PushNotifications.getNotificationId());
		PushNotifications.pause();
		receive();

		// Its title is the app name and its text is the message.
		Notification shown = shadowOf(manager).getNotification(1);
		assertEquals(activity.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		FenneliaPushHandlerActivity handler = Robolectric.buildActivity(FenneliaPushHandlerActivity.class, tap).create().get();
		// The tap is followed through the handler into the player activity, which sends the
		// payload to Unity; the same payload is not also queued for getRemoteNotifications.
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class, shadowOf(handler).getNextStartedActivity()).setup();
		assertEquals(Collections.singletonList("Fennelia.AddNotification: " + tap.getStringExtra(PushNotifications.PUSH_EXTRA_DATA)),
				unityMessages());
		assertArrayEquals(new String[0], PushNotifications.getRemoteNotifications());

		// Clearing cancels the shown notification and resets the id counter.
		PushNotifications.clearNotifications();
		assertEquals(0, shadowOf(manager).size());
		assertEquals(0, PushNotifications.getNotificationId());
	}
}
