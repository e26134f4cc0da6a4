/*
 * Bridges messages between Java and Unity. Outgoing calls go through UnitySendMessage to one fixed
 * game object, carrying a JSON string. Incoming JSON strings are parsed and handed to the listener
 * registered under their msgName. getInstance creates the single instance lazily, and that
 * instance holds the listener map, so registration and delivery must go through the same instance.
 */
package com.zennenor.onepunchman;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SDKMessageCenter {
    private static SDKMessageCenter instance;
    public final String logTag = "SDKMessageCenter";

    /**
     * The Unity game object that receives every message sent from here.
     */
    public static final String UNITY_RECEIVER = "SDKMessageReceiver";

    public interface MessageListener {
        void onMessage(JSONObject json);
    }

    /**
     * Keyed by msgName, holding one listener per name.
     */
    private final Map<String, MessageListener> listeners = new HashMap<String, MessageListener>();

    public static SDKMessageCenter getInstance() {
        if (instance == null)
            instance = new SDKMessageCenter();
        return instance;
    }

    /**
     * A later listener for the same name replaces the earlier one.
     */
    public void registerListener(String msgName, MessageListener listener) {
        listeners.put(msgName, listener);
    }

    public void sendMessageToUnity(String methodName, JSONObject json) {
        // The JSON object travels as its string form, so the Unity side receives JSON text as the
        // single argument of methodName.
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, methodName, json.toString());
    }

    public void onReceiveMessageFromUnity(String message) {
        try {
            // The message is a JSON object whose "msgName" picks the listener.
            JSONObject json = new JSONObject(message);
            // optString does not throw on a missing msgName, so such a message goes on to the
            // lookup rather than to the catch.
            String msgName = json.optString("msgName");
            MessageListener listener = listeners.get(msgName);
            if (listener == null) {
                Log.w(logTag, "no listener for message: " + msgName);
                return;
            }
            // An exception thrown by the listener is caught below and only logged, as is a message
            // that is not valid JSON; the caller never sees either one.
            listener.onMessage(json);
        }
        catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }
    }
}
