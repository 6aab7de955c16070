/*
 * Extends UnityPlayerProxyActivity so that on each resume, push data handed over by
 * FenneliaPushHandlerActivity is sent into Unity as an AddNotification message for the object
 * named "Fennelia".
 */
package com.fennelia.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.fennelia.pushnotifications.PushNotifications;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

public class FenneliaUnityPlayerProxyActivity extends UnityPlayerProxyActivity {
	
	private static String TAG = FenneliaUnityPlayerProxyActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
	}

	@Override
	protected void onResume() {
		// Reads the launch intent; the data is removed once sent, so a later resume doesn't send it again.
		Intent resumeIntent = getIntent();
		String pushDataAdditionalData = resumeIntent.getStringExtra(PushNotifications.PUSH_EXTRA_DATA);
		
		// A null or empty extra means no pending push, so Unity gets no message.
		if (pushDataAdditionalData!=null && pushDataAdditionalData.length()>0)
		{
			UnityPlayer.UnitySendMessage("Fennelia", "AddNotification", pushDataAdditionalData);
			resumeIntent.removeExtra(PushNotifications.PUSH_EXTRA_DATA);
		}
		
		// The message and the extra removal both happen before super.onResume is called.
		super.onResume();
	}
}
