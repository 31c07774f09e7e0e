/*
 * Unlike WebRTC, dispose only empties the track list, disposing no track.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Part of the stand-in for WebRTC (see PeerConnectionFactory): the local stream and its tracks. */
public class MediaStream {
    public final String label;
    final List<Object> tracks = new ArrayList<Object>();

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return tracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return tracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return tracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return tracks.remove(track);
    }

    public void dispose() {
        tracks.clear();
    }
}
