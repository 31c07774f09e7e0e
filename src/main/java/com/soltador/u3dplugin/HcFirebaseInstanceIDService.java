/*
 * Sends the Firebase messaging token to the Unity object "KernelEvent" on refresh or on demand,
 * and keeps at most one topic subscription. The current topic is persisted in the "FCMTopic"
 * preferences, so a change unsubscribes the old topic before subscribing the new one.
 */
package com.soltador.u3dplugin;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

public class HcFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCM";

    @Override
    public void onTokenRefresh() {
        SendPushToken2Server();
    }

    public static void SendPushToken2Server() {
        try {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token is only logged. Any exception is printed and swallowed.
        if (token != null && token.length() > 0) {
            Log.d(TAG, "SendPushToken2Server: " + token);
            UnityPlayer.UnitySendMessage("KernelEvent", "OnAPNSTokenResult", token);
        }
        else
            Log.d(TAG, "SendPushToken2Server failed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void SubscribeToTopic(String topic) {
        // Null is treated as empty, so passing null or "" drops the stored subscription and saves
        // an empty topic.
        if (topic == null)
            topic = "";

        SharedPreferences sp = U3DBridge.getSharedPreferences("FCMTopic");
        String INFO_TOPIC = "curTopic";
        String oldTopic = sp.getString(INFO_TOPIC, "");

        // The same topic again does nothing.
        if (!oldTopic.equals(topic)) {
            if (oldTopic.length() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(oldTopic);
                Log.d(TAG, "UnsubscribeFromTopic xx -> " + topic);
            }
            if (topic.length() > 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                Log.d(TAG, "SubscribeToTopic -> " + topic);
            }
            SharedPreferences.Editor spe = sp.edit();
            spe.putString(INFO_TOPIC, topic);
            // `commit` writes synchronously, so the stored topic is current before this method
            // returns.
            spe.commit();
        }
    }
}
