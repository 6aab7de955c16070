/*
 * Holds static state for Google sign-in inside a Unity Android app: a client id stored by init and
 * a GoogleApiClient stored through a setter for other code to share. signIn opens
 * GoogleLoginActivity from the activity that AppHelper returns. onStatus packs an event name and
 * message into JSON and sends it to Unity.
 */
package com.fennelia.sdk.social.google;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class FenneliaSDKGoogle
{
	private static String TAG = FenneliaSDKGoogle.class.getName();	
	static private String clientId = null;
	
	static private GoogleApiClient mGoogleApiClient;
	
	static public String getClientId()
	{
		return clientId;
	}
	
	static public void init(String clientId)
	{
		// Until init runs, getClientId returns null.
		FenneliaSDKGoogle.clientId = clientId;
	}
	
	static public void signIn()
	{
		Log.d(TAG, "Sign In!!!");
	
		Intent intent = new Intent(AppHelper.getActivity(), GoogleLoginActivity.class);

		Bundle bundle = new Bundle();

		// The bundle is empty, so the launched activity receives no extras from this call.
		intent.putExtras(bundle);

		AppHelper.getActivity().startActivity(intent);
	}

	/**
	 * Unity receives a JSON object with "eventName" and "message" on the "Fennelia" object's
	 * OnGoogleStatus, so both names must match the Unity scene.
	 */
	public static void onStatus(String eventName, String message)
	{
		Map<String, String> hash = new HashMap<String, String>();
		hash.put("eventName", eventName);
		hash.put("message", message);
		UnityPlayer.UnitySendMessage("Fennelia", "OnGoogleStatus", Json.toJson(hash).toString());
	}

	static public GoogleApiClient getGoogleApiClient()
	{
		return mGoogleApiClient;
	}

	/**
	 * The stored client is shared through getGoogleApiClient and stays null until it is set here.
	 */
	static public void setGoogleApiClient(GoogleApiClient gApiClient)
	{
		mGoogleApiClient = gApiClient;
	}
}
