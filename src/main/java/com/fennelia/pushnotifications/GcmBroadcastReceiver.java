/*
 * Turns each incoming push broadcast into either queued data or a notification. All of the
 * intent's extras are copied into a map and written as JSON text. While PushNotifications reports
 * the game in the foreground, that text is appended to its notifications collection and nothing is
 * shown. Otherwise a notification is posted with the app's label as title and the message extra as
 * text, and tapping it starts the handler activity with the JSON.
 */
package com.fennelia.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.fennelia.common.Json;
import com.fennelia.common.UtilMap;

/**
 * Receives GCM's messages. A message's payload is its data as JSON text: in the foreground it waits
 * in PushNotifications.notifications for the game, otherwise it is shown as a notification whose
 * tap starts FenneliaPushHandlerActivity.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GcmBroadcastReceiver";
	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		String payload = Json.toJson(UtilMap.fromBundle(intent.getExtras())).toString();
		Log.i(TAG, "Push received: " + payload);

		if (PushNotifications.isInForeground()) {
			PushNotifications.notifications.add(payload);
			return;
		}

		// Used both as notification id and as PendingIntent request code, so distinct ids give
		// each notification its own tap intent instead of FLAG_UPDATE_CURRENT overwriting
		// another's payload.
		int id = PushNotifications.getNotificationId();
		Intent tap = new Intent(context, FenneliaPushHandlerActivity.class)
				.putExtra(PushNotifications.PUSH_EXTRA_DATA, payload).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist from API 26; creating an existing channel again does not reset it.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra(PushNotifications.EXTRA_MESSAGE))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Posting again with an id already shown replaces that notification.
		nm.notify(id, builder.build());
	}
}
