package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Stand-in for Unity's UnityPlayerActivity (the game engine, not in this repository): an activity
 * without a title that shows the plain game view of the UnityPlayer stand-in.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
