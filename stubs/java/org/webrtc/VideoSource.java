package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): a video part, which the voice chat never makes. */
public class VideoSource {
    public void dispose() {
    }
}
