/*
 * Wraps a command id and a string result in one JSON object and sends its text through
 * UnityPlayer.UnitySendMessage to the named object and method.
 */
package com.cyvario.tools;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends results back to Unity: the game object UNITY_OBJECT receives {"cmdid":n,"data":"..."}
 * in its method UNITY_METHOD.
 */
public class ExternalCall {
    public static final String UNITY_OBJECT = "ExternalCall";
    public static final String UNITY_METHOD = "OnExternalCall";

    public static void callUnity(int cmdid, String data) {
        JSONObject message = new JSONObject();
        try {
            message.put("cmdid", cmdid);
            // A null data drops the key, as JSONObject.put removes a mapping when given null.
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message.toString());
    }
}
