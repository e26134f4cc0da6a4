// Stand-in for the Unity engine's UnityPlayer. UnitySendMessage only logs what the game's
// object would receive, since there is no engine here.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // The tests collect these lines, logged under the tag UnityPlayer in the form
        // object.method(message), as the messages Unity got; the engine's UnitySendMessage
        // delivers the call to the named game object in the scene instead.
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
