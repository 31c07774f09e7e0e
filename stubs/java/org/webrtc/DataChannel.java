package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): a data channel, which the voice chat never opens. */
public class DataChannel {
}
