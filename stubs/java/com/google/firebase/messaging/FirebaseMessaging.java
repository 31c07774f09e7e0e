package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging (an outside push service): keeps the set of subscribed
 * topics in memory and logs each change under the tag "FirebaseMessaging".
 */
public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;
    private final Set<String> mTopics = new LinkedHashSet<String>();

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public synchronized void subscribeToTopic(String topic) {
        mTopics.add(topic);
        Log.i("FirebaseMessaging", "subscribe " + topic + " -> " + mTopics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribe " + topic + " -> " + mTopics);
    }
}
