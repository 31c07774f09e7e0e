package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): a video renderer, which the voice chat never makes. */
public class VideoRenderer {
}
