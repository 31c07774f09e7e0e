/*
 * Signalling side of one voice conversation. It owns a `Conductor` and wraps each outgoing payload
 * in an envelope that carries the type, sender, receiver and room. It then hands the envelope to
 * the `VoiceChatManager` singleton as a JSON string. Incoming offers, answers and candidates are
 * applied to the Conductor's peer connection. For candidates it also keeps running counts by
 * candidate kind.
 */
package com.soltaDor.voiceChat;

import com.alibaba.fastjson.FastJSONObject;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class RTCConversation {

	Conductor conductor;
	String toId;
	String fromId;
	String roomId;
	public RTCConversation() {
		conductor = new Conductor(this);
	}
	public void Close(){
		conductor.Close();
	}
	
	/**
	 * Requires `conductor.init()` to have succeeded first, since `pc` is null before then. The
	 * created offer reaches the peer through the Conductor's SDP observer.
	 */
	public void sendOffer(){
		conductor.pc.createOffer(conductor.getSdpObserver(), new MediaConstraints());
	}
	
	/**
	 * The "payload" key is omitted when `payload` is null. Any exception is swallowed, so a failed
	 * send is silent.
	 */
	public void sendPeerMessage(String type, FastJSONObject payload) {
		try{
			FastJSONObject dict = new FastJSONObject();
			dict.put("type", type);
			dict.put("from", fromId);
			dict.put("to", toId);
			dict.put("roomId",roomId);
			if(payload!=null) dict.put("payload", payload);
			VoiceChatManager.getSingleton().sendPeerMessage(type, dict.toString());
		}catch(Throwable e){}
	}
	
	public void handleMessage(String type, FastJSONObject payload){
		if( type.equals("offer")) {
			// An offer is accepted only in the STABLE state. It is set as the remote description
			// and an answer is created immediately, which the Conductor's SDP observer then sends
			// back.
			if( conductor.pc.signalingState() == PeerConnection.SignalingState.STABLE ) {
				String sdp = payload.optString("sdp");
				SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER,sdp);
				conductor.pc.setRemoteDescription(conductor.getSdpObserver(),sessionDescription);
		        conductor.pc.createAnswer(conductor.getSdpObserver(), new MediaConstraints());
			}
		}
		else
		if( type.equals("answer")) {
			// An answer is applied only while our own offer is pending and no remote description
			// is set yet, so a repeated answer is ignored.
			if(conductor.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER ) {
				String sdp = payload.optString("sdp");
				SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER,sdp);
				if(conductor.pc.getRemoteDescription() == null)
					conductor.pc.setRemoteDescription(conductor.getSdpObserver(),sessionDescription);
			}
		} 
		else
		if( type.equals("candidate")) {
			String sdp = payload.optString("candidate");
			String index = payload.optString("id");
			int mlineindex = payload.optInt("label");
			IceCandidate candidate = new IceCandidate(index, mlineindex, sdp);
			// Every received candidate is counted. `errorRaddr` counts those the connection
			// rejected, and the three type counters are tested in order, so each candidate adds to
			// at most one of them.
			++receCandidateCount;
			if(!conductor.pc.addIceCandidate(candidate)) ++errorRaddr;
			if( sdp.indexOf("host generation") > 0 ) {
				++hostGeneration;
			} 
			else if( sdp.indexOf("srflx raddr") > 0 ) {
				++srflxRaddr;
			} 
			else if( sdp.indexOf("relay raddr") > 0 ) {
				++relayRaddr;
			} 
		}
	}
	
	int receCandidateCount;
	int errorRaddr;
	int relayRaddr;
	int srflxRaddr;
	int hostGeneration;
	
	public boolean Recording(){ return conductor.Recording(); }
	public boolean initPlayOutAndRecording(){return true;}
}
