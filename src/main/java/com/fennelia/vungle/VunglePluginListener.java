package com.fennelia.vungle;

import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.fennelia.common.UtilMap;
import com.unity3d.player.UnityPlayer;
import com.vungle.sdk.VunglePub;

public class VunglePluginListener implements VunglePub.EventListener {
	
	private final static String module = VunglePluginListener.class.getName();


	private static VunglePluginListener _instance;
	
	private VunglePluginListener() {
	}

	/**
	 * One shared instance is created on the first call and reused afterwards.
	 */
	public static VunglePluginListener getInstance() {
		if (_instance == null) {
			_instance = new VunglePluginListener();
		}
		return _instance;
	}
	

	/**
	 * Called when an ad ends; forwards the event to Unity.
	 */
	@Override
	public void onVungleAdEnd() {
		Log.i(module, "onVungleAdEnd");
		// Outside Unity the event is only logged; the message carries no payload.
		if (AppHelper.isRunningOnUnity())
			UnityPlayer.UnitySendMessage("VungleManager", "vungleAdEnd", "");
	}

	/**
	 * Called when an ad starts; forwards the event to Unity.
	 */
	@Override
	public void onVungleAdStart() {
		Log.i(module, "onVungleAdStart");
		if (AppHelper.isRunningOnUnity())
			UnityPlayer.UnitySendMessage("VungleManager", "vungleAdStart", "");
	}

	/**
	 * Forwards the view statistics of an ad to Unity.
	 * @param watched time of the ad the user watched
	 * @param length  length of the ad
	 */
	@Override
	public void onVungleView(double watched, double length) {
		Log.i(module, "onVungleView");
		// Both numbers are sent as strings, so Unity must parse them: watched 12.5 and length 30.0
		// arrive as "12.5" and "30.0".
		if (AppHelper.isRunningOnUnity())
			UnityPlayer.UnitySendMessage("VungleManager", "vungleView", Json.toJson(UtilMap.toMap("watched", watched+"", "length", length+"")).toString());
	}
	
}
