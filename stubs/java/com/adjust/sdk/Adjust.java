package com.adjust.sdk;

import android.util.Log;

/**
 * Stand-in for the Adjust attribution SDK (an outside ad-attribution service): the session pings
 * that the program makes are logged under the tag "Adjust" and sent nowhere.
 */
public class Adjust {
    public static void onResume() {
        Log.i("Adjust", "onResume");
    }

    public static void onPause() {
        Log.i("Adjust", "onPause");
    }
}
