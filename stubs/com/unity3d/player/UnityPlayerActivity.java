// Stand-in for the Unity engine's UnityPlayerActivity, which the game's Unity build provides.
// Here it is a plain Activity, so that the plug-in's activity can start without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, so lifecycle calls reach only Activity; the engine's class also hosts the Unity
 * player view and passes these events on to it.
 */
public class UnityPlayerActivity extends Activity {
}
