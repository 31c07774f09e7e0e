package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): the constraints of an offer or answer; the stand-in has none. */
public class MediaConstraints {
}
