package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (an outside push service): one random token for this
 * process, made on first use.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;
    private String mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
