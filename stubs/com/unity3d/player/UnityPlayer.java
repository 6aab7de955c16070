// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): Unity can't run here, so each
// message sent to the game is written to the log under the tag "Unity" as
// "<gameObject>.<method>: <message>", where runs and tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + ": " + message);
	}
}
