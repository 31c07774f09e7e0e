package org.webrtc;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): an offer or answer and its SDP text. */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
