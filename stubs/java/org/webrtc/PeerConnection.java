/*
 * Moves through the signaling states on each offer or answer and posts every result or failure to
 * the main thread, so callers see it only after the call returns.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for WebRTC (see PeerConnectionFactory): one peer's signaling. Results come
 * back on the main thread, as the engine's signaling thread would hand them on.
 */
public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onError();

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private static int sSessions = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Observer mObserver;
    private final List<MediaStream> mStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> mRemoteCandidates = new ArrayList<IceCandidate>();
    private SignalingState mState = SignalingState.STABLE;
    private SessionDescription mRemote;

    PeerConnection(Observer observer) {
        mObserver = observer;
    }

    public SignalingState signalingState() {
        return mState;
    }

    public IceConnectionState iceConnectionState() {
        // Unlike the real engine, ICE never gets past NEW, as no connectivity checks run; only a
        // disposed connection reports CLOSED.
        return mState == SignalingState.CLOSED ? IceConnectionState.CLOSED : IceConnectionState.NEW;
    }

    public SessionDescription getRemoteDescription() {
        return mRemote;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return mState != SignalingState.CLOSED && mStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        mStreams.remove(stream);
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        create(observer, SessionDescription.Type.OFFER, mState == SignalingState.STABLE);
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        create(observer, SessionDescription.Type.ANSWER, mState == SignalingState.HAVE_REMOTE_OFFER);
    }

    public void setLocalDescription(final SdpObserver observer, SessionDescription sdp) {
        final boolean offer = sdp.type == SessionDescription.Type.OFFER;
        if (!offer && mState != SignalingState.HAVE_REMOTE_OFFER) {
            fail(observer, "no remote offer to answer", false);
            return;
        }
        changeState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onSetSuccess();
                mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
                // One fixed loopback host candidate stands in for gathering, where the real engine
                // probes network interfaces.
                mObserver.onIceCandidate(new IceCandidate("audio", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
                mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(final SdpObserver observer, SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        if (offer ? mState != SignalingState.STABLE : mState != SignalingState.HAVE_LOCAL_OFFER) {
            fail(observer, "remote " + sdp.type + " in state " + mState, false);
            return;
        }
        // The SDP text is kept unparsed, so malformed text succeeds here, where the real engine
        // fails the set.
        mRemote = sdp;
        changeState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onSetSuccess();
            }
        });
    }

    /** False until the peer's description is known, as the engine answers. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return mRemote != null && mRemoteCandidates.add(candidate);
    }

    public void dispose() {
        mStreams.clear();
        changeState(SignalingState.CLOSED);
    }

    private void create(final SdpObserver observer, final SessionDescription.Type type, boolean allowed) {
        if (!allowed) {
            fail(observer, "can't create " + type + " in state " + mState, true);
            return;
        }
        // Fixed text without ICE credentials or fingerprint, unlike the engine's SDP.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(++sSessions)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append(type == SessionDescription.Type.OFFER ? "a=setup:actpass\r\n" : "a=setup:active\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n");
        for (MediaStream stream : mStreams) {
            sdp.append("a=msid-semantic: WMS ").append(stream.label).append("\r\n");
        }
        final SessionDescription desc = new SessionDescription(type, sdp.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onCreateSuccess(desc);
            }
        });
    }

    private void fail(final SdpObserver observer, final String error, final boolean creating) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (creating) {
                    observer.onCreateFailure(error);
                } else {
                    observer.onSetFailure(error);
                }
            }
        });
    }

    private void changeState(SignalingState state) {
        if (mState != state) {
            mState = state;
            mObserver.onSignalingChange(state);
        }
    }
}
