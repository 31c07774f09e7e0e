package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Google Play Games sign-in helper (an outside sign-in service). onStart asks
 * for sign-in by starting the sign-in screen for a result, as the helper does when the player is
 * not signed in yet; the answer that Play would give reaches onActivityResult: RESULT_OK signs in
 * (onSignInSucceeded), anything else fails (onSignInFailed). Once signed in, a later onStart
 * signs in again at once. onStop disconnects.
 */
public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;
    public static final int RC_RESOLVE = 9001;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private GameHelperListener mListener;
    private boolean mSignedIn;
    private boolean mConnected;

    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        mConnected = true;
        if (mSignedIn) {
            mListener.onSignInSucceeded();
        } else {
            activity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_RESOLVE);
        }
    }

    public void onStop() {
        Log.i("GameHelper", "onStop: disconnect");
        mConnected = false;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != RC_RESOLVE || !mConnected) {
            return;
        }
        mSignedIn = responseCode == Activity.RESULT_OK;
        Log.i("GameHelper", "sign-in result " + responseCode);
        if (mSignedIn) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }
}
