/*
 * Static bridge to the Vungle SDK: initWithAppId sets it up with the current activity and
 * registers the listener singleton, and the other calls pass straight through.
 */
package com.fennelia.vungle;

import com.fennelia.common.AppHelper;
import com.vungle.sdk.VunglePub;

public class VunglePlugin {
	
	private final static String module = VunglePlugin.class.getName();
	
	public static void initWithAppId(String appId) {
		VunglePub.init( AppHelper.getActivity(), appId );
		VunglePub.setEventListener(VunglePluginListener.getInstance());
	}

	public static boolean isVideoAvailable() {
		return VunglePub.isVideoAvailable();
	}
	
	public static void displayAdvert() {
		VunglePub.displayAdvert();
	}
	
	public static void pause() {
		VunglePub.onPause();
	}
	
	public static void resume() {
		VunglePub.onResume();
	}
}
