package com.soltador.u3dplugin;

import com.unity3d.player.UnityPlayer;

/**
 * Tells Unity's scripts about a platform sign-in.
 */
public class Login {
    public void googlePlayLoginSuccess() {
        UnityPlayer.UnitySendMessage("KernelEvent", "OnGooglePlayLoginSuccess", "");
    }
}
