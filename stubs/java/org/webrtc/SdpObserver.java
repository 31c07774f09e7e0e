package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): what a description's creation or setting came to. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
