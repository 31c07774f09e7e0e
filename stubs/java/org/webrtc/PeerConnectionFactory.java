package org.webrtc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for WebRTC (a native media engine, not in this repository), with the members the
 * voice chat calls: enough that its signaling runs. Peer connections make offers and answers as
 * SDP text, follow the signaling states, keep the remote description, report one local host
 * candidate and take the peer's candidates; no media flows and no network is touched, so the
 * TURN servers they are given are never contacted.
 */
public class PeerConnectionFactory {
    private boolean mDisposed;

    public static boolean initializeAndroidGlobals(Context context) {
        return context != null;
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack();
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return mDisposed ? null : new PeerConnection(observer);
    }

    public void dispose() {
        mDisposed = true;
    }
}
