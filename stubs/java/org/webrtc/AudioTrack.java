package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): the local microphone track, which can be switched off. */
public class AudioTrack {
    private boolean mEnabled = true;

    public boolean enabled() {
        return mEnabled;
    }

    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }
}
