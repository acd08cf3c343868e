// Stand-in for the Unity engine's UnityPlayer, which a real game brings: it keeps,
// in order, each message that the plug-in sends to the game's scripts.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    /**
     * Only records the message, unlike Unity, which calls the named method on the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String received = gameObject + "." + method + "(" + message + ")";
        Log.v("Unity", "UnitySendMessage " + received);
        messages.add(received);
    }
}
