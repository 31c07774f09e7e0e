package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): a video track, which the voice chat never makes. */
public class VideoTrack {
    public void removeRenderer(VideoRenderer renderer) {
    }

    public void dispose() {
    }
}
