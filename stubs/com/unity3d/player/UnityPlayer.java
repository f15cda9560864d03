// Stand-in for Unity's UnityPlayer, which the game's Unity engine provides: it only logs each
// message (tag "Unity"), where tests and the example read it back.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Only logs; Unity's version delivers the message to the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
