package com.fennelia.sdk.social.google;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs in to Google with the client id given to FenneliaSDKGoogle.init, hands the connected client
 * to FenneliaSDKGoogle and reports the outcome through FenneliaSDKGoogle.onStatus. A back press
 * cancels. It finishes once an outcome is known.
 */
public class GoogleLoginActivity extends Activity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = GoogleLoginActivity.class.getName();

	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FenneliaSDKGoogle.init must have supplied the client id before this activity starts.
		client = new GoogleApiClient.Builder(this).setServerClientId(FenneliaSDKGoogle.getClientId())
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		client.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The client is handed over only once it is connected.
		FenneliaSDKGoogle.setGoogleApiClient(client);
		FenneliaSDKGoogle.onStatus("SIGN_IN_SUCCESS", "OK");
		finish();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension is only logged: no outcome is reported and the activity stays open.
		Log.d(TAG, "Connection suspended: " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The error code from ConnectionResult is passed on in the message.
		FenneliaSDKGoogle.onStatus("SIGN_IN_ERROR", "Connection failed with error code " + result.getErrorCode());
		finish();
	}

	@Override
	public void onBackPressed() {
		// Disconnecting before reporting cancel stops a pending connection from later reporting
		// success as well.
		client.disconnect();
		FenneliaSDKGoogle.onStatus("SIGN_IN_CANCEL", "OK");
		finish();
	}
}
