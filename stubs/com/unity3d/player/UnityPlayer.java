/*
 * currentActivity stays null until code assigns it, as TelemetryTest does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host that loads this plug-in and is not rebuilt here. Unity
 * sets currentActivity; UnitySendMessage, which would call a method on a Unity object, writes
 * each call to the Android log under the tag "Unity".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
