/*
 * Takes the extra data from a tapped push notification, saves it with
 * PushNotifications.storeLastNotification, passes it on in a new intent to
 * FenneliaUnityPlayerProxyActivity, and then finishes itself. Both onCreate and onNewIntent run
 * the same handlePush path.
 */
package com.fennelia.pushnotifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;

public class FenneliaPushHandlerActivity extends Activity {
	private static String TAG = FenneliaPushHandlerActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handlePush();
	}
	
	private void handlePush() {
		onHandlePush();
		// finish() runs right after the forwarding attempt, so this activity only relays data and
		// closes whether or not the start succeeded.
		finish();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the launching intent, and the old data
		// would be stored and forwarded again.
		setIntent(intent);
		handlePush();
	}
	
	private void onHandlePush () {
		Intent intent = this.getIntent();
		// This is null when the intent carries no such extra; null is then stored and forwarded
		// unchanged.
		String AdditionalData = intent.getStringExtra(PushNotifications.PUSH_EXTRA_DATA);
		
		PushNotifications.storeLastNotification(AdditionalData);
		
		// Forward the push data to the Unity player activity
		Intent i = new Intent(this, FenneliaUnityPlayerProxyActivity.class);
		i.putExtra(PushNotifications.PUSH_EXTRA_DATA, AdditionalData);
		try
		{
			startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
			// If no activity matches, the error is only logged, and the data already stored stays
			// stored.
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
		
	}
}
