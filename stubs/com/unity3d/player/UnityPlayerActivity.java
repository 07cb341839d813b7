/*
 * Stand-in for the Unity engine's player activity: a plain Activity, nothing more. The real engine
 * is not rebuilt here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
