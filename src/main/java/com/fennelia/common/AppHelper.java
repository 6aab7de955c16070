package com.fennelia.common;

import android.app.Activity;

/**
 * Holds the activity the plugins work with and tells whether they run inside a Unity player.
 */
public class AppHelper {

	/**
	 * Null until setActivity is called; every user of getActivity relies on that having happened
	 * first.
	 */
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		AppHelper.activity = activity;
	}

	/**
	 * Running on Unity means Unity's player class is there to receive messages.
	 */
	public static boolean isRunningOnUnity() {
		try {
			// Only whether the class loads matters, so nothing here needs the Unity player to be
			// present.
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
