/*
 * Drives VoiceChatManager's static API the way Unity's scripts call it. The test reads the
 * signalling messages Unity was sent through sent(), feeds incoming packets built by packet(), and
 * inspects each room's peer map through room(). The first test follows one room from start to end:
 * joining sends an offer and a candidate, an answer and a candidate are applied, and an incoming
 * offer creates a conversation and gets an answer. It then checks that rejoining replaces a
 * conversation, that a packet for another peer is ignored, and that leaving and destroying close
 * the conversations. The second test checks WebRTC setup and library loading through the logs.
 */
package com.soltaDor.voiceChat;

import static com.soltador.heroesarena.TestSupport.logs;
import static com.soltador.heroesarena.TestSupport.unity;
import static com.soltador.heroesarena.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.FastJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** Voice chat through VoiceChatManager's static API, as Unity's scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    /**
     * Each outgoing message is logged for Unity as this prefix, then a JSON object, then a closing
     * parenthesis.
     */
    private static final String PREFIX = "VoiceChatProxy.OnSendPeerMessage(";

    /** The messages Unity got of one type, parsed. */
    private static List<FastJSONObject> sent(String type) {
        // Cutting from the prefix's length up to length minus one keeps only the JSON, e.g.
        // `VoiceChatProxy.OnSendPeerMessage({"type":"offer"})` becomes `{"type":"offer"}`, which
        // is then filtered on its "type".
        return unity().stream().filter(m -> m.startsWith(PREFIX))
                .map(m -> FastJSONObject.parseObject(m.substring(PREFIX.length(), m.length() - 1)))
                .filter(o -> o.optString("type").equals(type)).collect(Collectors.toList());
    }

    private static String packet(String type, String from, String to, String payload) {
        // The payload is put in unquoted, so it must already be JSON text, and every packet is for
        // room "r".
        return "{\"type\":\"" + type + "\",\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"roomId\":\"r\",\"payload\":" + payload + "}";
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, RTCConversation> room(String roomId) {
        // The manager's _conversationList maps a room id to a map of peer id to RTCConversation,
        // hence the unchecked cast; after DestroyRoom the lookup gives null.
        return (HashMap<String, RTCConversation>) VoiceChatManager.getSingleton()._conversationList.get(roomId);
    }

    @Test
    public void joinOffersAnswerAndCandidatesReachTheConversationsAndLeaveAndDestroyCloseThem() throws Exception {
        VoiceChatManager.SetMyId("me");
        VoiceChatManager.CreateRoom("r");
        VoiceChatManager.PlayerJoinRoom("r", "p2");
        // The offer comes back off the caller's thread, so waitFor keeps pumping the main looper
        // until exactly one offer was logged.
        waitFor(() -> sent("offer").size() == 1);
        FastJSONObject offer = sent("offer").get(0);
        assertEquals("me", offer.optString("from"));
        assertEquals("p2", offer.optString("to"));
        assertEquals("r", offer.optString("roomId"));
        assertTrue(offer.optJSONObject("payload").optString("sdp").startsWith("v=0"));
        // By the time the offer is seen, exactly one local candidate has also gone out.
        assertEquals(1, sent("candidate").size());

        RTCConversation p2 = room("r").get("p2");
        VoiceChatManager.ProcessMessagePacket("r", packet("answer", "p2", "me", "{\"type\":\"answer\",\"sdp\":\"v=0 answer\"}"));
        // p2's answer becomes the remote description, which moves its peer connection to STABLE.
        assertEquals("v=0 answer", p2.conductor.pc.getRemoteDescription().description);
        assertEquals(PeerConnection.SignalingState.STABLE, p2.conductor.pc.signalingState());
        VoiceChatManager.ProcessMessagePacket("r", packet("candidate", "p2", "me",
                "{\"label\":0,\"id\":\"audio\",\"candidate\":\"candidate:2 1 udp 1 10.0.0.2 9 typ host generation 0\"}"));
        // The host candidate is counted once as received and once as a host generation, and the
        // counter of raddr errors stays at zero.
        assertEquals(1, p2.receCandidateCount);
        assertEquals(1, p2.hostGeneration);
        assertEquals(0, p2.errorRaddr);

        VoiceChatManager.ProcessMessagePacket("r", packet("offer", "p3", "me", "{\"type\":\"offer\",\"sdp\":\"v=0 offer\"}"));
        // The incoming offer's answer is sent from work queued on the main looper, so the looper
        // must run before sent("answer") is read.
        ShadowLooper.idleMainLooper();
        RTCConversation p3 = room("r").get("p3");
        assertEquals("v=0 offer", p3.conductor.pc.getRemoteDescription().description);
        assertEquals("p3", sent("answer").get(0).optString("to"));
        // Joining p3 again closes its existing conversation (its pc becomes null) and puts a new
        // object in the room, so waitFor compares by identity.
        VoiceChatManager.PlayerJoinRoom("r", "p3");
        waitFor(() -> room("r").get("p3") != p3);
        assertNull(p3.conductor.pc);
        RTCConversation rejoined = room("r").get("p3");

        // The packet is addressed to "someone-else" rather than "me", so no conversation is made
        // for p4.
        VoiceChatManager.ProcessMessagePacket("r", packet("offer", "p4", "someone-else", "{\"type\":\"offer\",\"sdp\":\"v=0\"}"));
        assertNull(room("r").get("p4"));

        // Leaving closes p2's peer connection and removes p2 from the room; destroying the room
        // then closes p3's replacement and drops the room itself.
        VoiceChatManager.PlayerLeaveRoom("r", "p2");
        assertNull(p2.conductor.pc);
        assertNull(room("r").get("p2"));
        VoiceChatManager.DestroyRoom("r");
        assertNull(rejoined.conductor.pc);
        assertNull(room("r"));
    }

    @Test
    public void webrtcInitialisesAndLoads() {
        // initWebrtc logs under the "webrtc" tag whether the Android globals were initialised.
        VoiceChatManager.getSingleton().initWebrtc(RuntimeEnvironment.getApplication());
        assertTrue(logs("webrtc").contains("initializeAndroidGlobals true"));
        assertTrue(VoiceChatManager.loadWebRTC());
        assertTrue(logs("webrtc").contains("webrtc"));
    }
}
