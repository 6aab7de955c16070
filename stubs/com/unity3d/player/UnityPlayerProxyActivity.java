// Stand-in for Unity's UnityPlayerProxyActivity: a plain Activity, since the Unity player can't run here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
