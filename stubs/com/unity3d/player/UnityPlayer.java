/*
 * Stand-in for the Unity engine's player: UnitySendMessage only logs the message under the tag
 * "Unity", so a run shows what the game received.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
