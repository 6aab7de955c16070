package com.fennelia.pushnotifications;

import static com.fennelia.TestSupport.finishAsyncTasks;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennelia.common.AppHelper;
import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;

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

	private static final String TOKEN = "Fennelia.SetDeviceTokenForRemoteNotifications: ";
	private static final String PUSH = "{\"alert\":\"Come back\"}";

	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelper.setActivity(activity);
		prefs = activity.getSharedPreferences("Activity", Context.MODE_PRIVATE);
	}

	@Test
	public void firstRegistrationStoresTheIdAndSendsItToUnity() throws Exception {
		PushNotifications.registerForRemoteNotifications("sender-1");
		finishAsyncTasks();

		assertEquals("com.galtevel.plugins:sender-1", prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		assertEquals(1, prefs.getInt(PushNotifications.PROPERTY_APP_VERSION, 0));
		assertEquals(Collections.singletonList(TOKEN + "com.galtevel.plugins:sender-1"), unityMessages());
	}

	@Test
	public void storedIdIsReusedUntilTheAppVersionChanges() throws Exception {
		prefs.edit().putString(PushNotifications.PROPERTY_REG_ID, "stored-id")
				.putInt(PushNotifications.PROPERTY_APP_VERSION, 1).commit();
		PushNotifications.registerForRemoteNotifications("sender-1");
		assertEquals(Collections.singletonList(TOKEN + "stored-id"), unityMessages());

		ShadowLog.clear();
		prefs.edit().putInt(PushNotifications.PROPERTY_APP_VERSION, 0).commit();
		PushNotifications.registerForRemoteNotifications("sender-1");
		finishAsyncTasks();
		assertEquals("com.galtevel.plugins:sender-1", prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		assertEquals(Collections.singletonList(TOKEN + "com.galtevel.plugins:sender-1"), unityMessages());
	}

	@Test
	public void failedRegistrationStoresNothing() throws Exception {
		PushNotifications.registerForRemoteNotifications("");
		finishAsyncTasks();

		assertNull(prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		assertEquals(Collections.emptyList(), unityMessages());
	}

	@Test
	public void tappedPushIsRelayedToThePlayerAndSentOnceOnRegistration() throws Exception {
		Intent tap = new Intent(activity, FenneliaPushHandlerActivity.class).putExtra(PushNotifications.PUSH_EXTRA_DATA, PUSH);
		FenneliaPushHandlerActivity handler = Robolectric.buildActivity(FenneliaPushHandlerActivity.class, tap).create().get();

		assertTrue(handler.isFinishing());
		Intent started = shadowOf(handler).getNextStartedActivity();
		assertEquals(FenneliaUnityPlayerProxyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(PUSH, started.getStringExtra(PushNotifications.PUSH_EXTRA_DATA));

		prefs.edit().putString(PushNotifications.PROPERTY_REG_ID, "stored-id")
				.putInt(PushNotifications.PROPERTY_APP_VERSION, 1).commit();
		PushNotifications.registerForRemoteNotifications("sender-1");
		PushNotifications.registerForRemoteNotifications("sender-1");
		assertEquals(Arrays.asList(TOKEN + "stored-id", "Fennelia.AddNotification: " + PUSH, TOKEN + "stored-id"),
				unityMessages());
	}

	@Test
	public void playerSendsThePushOnResumeAndNothingWithoutOne() {
		Intent withPush = new Intent(activity, FenneliaUnityPlayerProxyActivity.class).putExtra(PushNotifications.PUSH_EXTRA_DATA, PUSH);
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class, withPush).setup();
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class).setup();

		assertEquals(Collections.singletonList("Fennelia.AddNotification: " + PUSH), unityMessages());
	}

	@Test
	public void notificationIdsForegroundStateAndPendingNotifications() {
		PushNotifications.clearNotifications();
		assertEquals(0, PushNotifications.getNotificationId());
		assertEquals(1, PushNotifications.getNotificationId());
		PushNotifications.clearNotifications();
		assertEquals(0, PushNotifications.getNotificationId());

		PushNotifications.resume();
		assertTrue(PushNotifications.isInForeground());
		PushNotifications.pause();
		assertFalse(PushNotifications.isInForeground());

		PushNotifications.notifications.add("first");
		PushNotifications.notifications.add("second");
		assertArrayEquals(new String[] {"first", "second"}, PushNotifications.getRemoteNotifications());
		assertArrayEquals(new String[0], PushNotifications.getRemoteNotifications());
	}
}
