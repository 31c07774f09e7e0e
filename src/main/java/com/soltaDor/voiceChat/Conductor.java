/*
 * Owns the WebRTC peer connection for one conversation: the factory, a local audio track, the
 * media stream carrying it, and any camera tracks, capturers and renderers. `init` builds the
 * factory, the audio track, the connection configured with two TURN servers, and the local stream,
 * in that order. Local ICE candidates and newly created SDP descriptions are sent through the
 * owning `RTCConversation`. Incoming signalling is applied by that class directly to `pc`.
 * `DeletePeerConnection` releases everything in dependency order and nulls the fields, so a later
 * `init` builds a fresh connection.
 */
package com.soltaDor.voiceChat;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.FastJSONObject;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Conductor{
	PeerConnectionFactory pcf;
	PeerConnection pc;
	private static final String kAudioTrack = "audio_track";
	AudioTrack audio_track;
	VideoSource back_video_source;
	VideoSource front_video_source;
	VideoTrack back_video_track;
	VideoTrack front_video_track;
	MediaStream active_streams_;
	RTCConversation conv;
	private static final String kStreamLabel = "stream_label";
	
	/**
	 * This Handler is bound to the looper of the thread that constructs the Conductor.
	 */
	Handler mVideoHandler = new Handler();
	/**
	 * Holds the requested mute state while no audio track exists; `isMute` reports this value
	 * until `init` creates the track.
	 */
	boolean _mute = false;
	
	private class MyObserver implements PeerConnection.Observer{
		private static final String LOGTAG = "Conductor";
		public MyObserver() {
		}
		@Override
		public void	onAddStream(MediaStream stream) {
		}
		@Override
		public void	onDataChannel(DataChannel data_channel) {
		}
		@Override
		public void	onIceCandidate(IceCandidate candidate) {
			try {
				FastJSONObject kvMap = new FastJSONObject();
				kvMap.put("label", candidate.sdpMLineIndex);
				kvMap.put("id", candidate.sdpMid);
				kvMap.put("candidate", candidate.sdp);
				conv.sendPeerMessage("candidate", kvMap);
			} catch (Throwable e) {
			}
		}
		@Override
		public void	onError() {}
		@Override
		public void	onIceGatheringChange(PeerConnection.IceGatheringState new_state) {}
		@Override
		public void	onRemoveStream(MediaStream stream) {
		}
		@Override
		public void	onSignalingChange(PeerConnection.SignalingState new_state) {
		}

		@Override
		public void	onIceConnectionChange(final PeerConnection.IceConnectionState newState)
		{
			// Reads the current state from `pc` rather than using the `newState` argument.
			PeerConnection.IceConnectionState state = pc.iceConnectionState();
			
			if( state == PeerConnection.IceConnectionState.CONNECTED ||
				state == PeerConnection.IceConnectionState.COMPLETED ) {
				
			}else if( state == PeerConnection.IceConnectionState.DISCONNECTED ||
					state == PeerConnection.IceConnectionState.FAILED ||
					state == PeerConnection.IceConnectionState.CLOSED) {
			}
			else if( state == PeerConnection.IceConnectionState.NEW ||
					state == PeerConnection.IceConnectionState.CHECKING) {
			}
		}
	}
	
	private class MySdpObserver implements SdpObserver {
		@Override
		public void onCreateFailure(String error) {
		}
		@Override
		public void onCreateSuccess(SessionDescription desc) {
			try{
				FastJSONObject dict = new FastJSONObject();
				pc.setLocalDescription(DummySetSessionDescriptionObserver.Create(), desc);
				String type = null;
				if( desc.type == SessionDescription.Type.ANSWER ) type = "answer";
				else if( desc.type == SessionDescription.Type.PRANSWER) type = "pranswer";
				else if( desc.type == SessionDescription.Type.OFFER) type= "offer";
				if( type != null ){
					dict.put("type", type);
					dict.put("sdp", desc.description);
					conv.sendPeerMessage(type, dict);
				}
			}catch(Throwable e) {
				Log.e("Conductor",e.toString());
			}
		}

		@Override
		public void onSetFailure(String error) {
		}
		@Override
		public void onSetSuccess() {
		}
	};
	
	private MyObserver mMyObserver = new MyObserver();
	private MySdpObserver mMySdpObserver = new MySdpObserver();
	SdpObserver getSdpObserver(){
		return mMySdpObserver;
	}
	
	Conductor(RTCConversation conversation) {
		this.conv = conversation;
	}
	
	/**
	 * Does nothing if the factory already exists, so repeated calls return true without
	 * rebuilding. If the connection cannot be created, partial state is released and false is
	 * returned, which leaves `pcf` null so the next call tries again.
	 */
	public boolean init() {
		if(pcf == null) {
			pcf = new PeerConnectionFactory();
			audio_track = pcf.createAudioTrack("111");
			
			List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
			PeerConnection.IceServer iceServer = new PeerConnection.IceServer("turn:203.0.113.1:53","TURN_USERNAME","TURN_PASSWORD");
			PeerConnection.IceServer iceServer2 = new PeerConnection.IceServer("turn:203.0.113.2:53","TURN_USERNAME","TURN_PASSWORD");
			iceServers.add(iceServer);
			iceServers.add(iceServer2);
			
			pc = pcf.createPeerConnection(iceServers, new MediaConstraints(), mMyObserver);
			if( pc == null ) {
				DeletePeerConnection();
				return false;
			}
			AddStreams();
		}
		return true;
	}
	
	/**
	 * Teardown order: the stream is detached from the connection and emptied, renderers are
	 * removed before their tracks are disposed, then capturers and the connection are disposed.
	 * Sources are disposed only after the connection, and the factory is disposed last because
	 * every other object was created from it.
	 */
	void DeletePeerConnection(){
		
		if(active_streams_ != null) {
			pc.removeStream(active_streams_);
			if( audio_track != null ) {
				active_streams_.removeTrack(audio_track);
			}
			if( front_video_track != null ) {
				active_streams_.removeTrack(front_video_track);
				if(mFrontLocalRenderer != null){
					front_video_track.removeRenderer( mFrontLocalRenderer );
					mFrontLocalRenderer = null;
				}
				front_video_track.dispose();
			}
			if( back_video_track != null ) {
				active_streams_.removeTrack(back_video_track);
				if(mBackLocalRenderer != null){
					back_video_track.removeRenderer( mBackLocalRenderer );
					mBackLocalRenderer = null;
				}
				back_video_track.dispose();
			}
			active_streams_.dispose();
			active_streams_ = null;
		}
		if(mFrontVideoCapturer != null) {
			mFrontVideoCapturer.dispose();
			mFrontVideoCapturer = null;
		}
		if(mBackVideoCapturer != null) {
			mBackVideoCapturer.dispose();
			mBackVideoCapturer = null;
		}
		if(pc != null ) {
			pc.dispose();
			pc = null;
		}
		
		// Dispose after release peer
		if( front_video_source != null) {
			front_video_source.dispose();
			front_video_source = null;
		}
		if( back_video_source != null) {
			back_video_source.dispose();
			back_video_source = null;
		}

		// Dispose after all peer closed
		if( pcf != null) {
			pcf.dispose();
			pcf = null;
		}
	}
	void Close(){
		DeletePeerConnection();
	}
	static private final String kVideoTrack = "video_track";
	static private final String kVideoTrack_back = "video_track_back";
	/**
	 * Builds the local stream only once per connection. Only tracks already created are added,
	 * which after `init` is just the audio track. An `addStream` failure is logged, and the stream
	 * stays assigned.
	 */
	void AddStreams() {
		if (active_streams_ == null) {
			active_streams_ = pcf.createLocalMediaStream(kStreamLabel);
			if( audio_track != null) {
				active_streams_.addTrack(audio_track);
			}
			if( front_video_track != null) {
				active_streams_.addTrack(front_video_track);
			}
			if( back_video_track != null) {
				active_streams_.addTrack(back_video_track);
			}
			if (!pc.addStream(active_streams_, new MediaConstraints())) {
				Log.e("Conductor", "Adding stream to PeerConnection failed");
			}
		}
	}
    VideoRenderer mRemoteRenderer;
    VideoCapturer mFrontVideoCapturer;
    VideoRenderer mFrontLocalRenderer;
    VideoCapturer mBackVideoCapturer;
    VideoRenderer mBackLocalRenderer;
	
	boolean initPlayOutAndRecording(){
		return true;
	}
	boolean Recording(){
		return false;
	}
	/**
	 * Muting disables the audio track rather than removing it, so unmuting needs no renegotiation.
	 */
	void mute(boolean bMute){
		if( audio_track != null) {
			audio_track.setEnabled(!bMute);
		}else _mute = bMute;
	}
	boolean isMute(){
		return audio_track != null ? !audio_track.enabled() : _mute;
	}
	 /**
	  * Observer passed to `setLocalDescription` that ignores every result, so a failure to apply
	  * the local description goes unreported.
	  */
	 static class DummySetSessionDescriptionObserver implements SdpObserver {
		    @Override
		    public void onCreateSuccess(SessionDescription session_description) {}

		    @Override
		    public void onSetSuccess() {}

		    @Override
		    public void onCreateFailure(String error) {}

		    @Override
		    public void onSetFailure(String error) {}

		    private DummySetSessionDescriptionObserver() {}
		    static DummySetSessionDescriptionObserver Create() { return new DummySetSessionDescriptionObserver(); }
	 };

}
