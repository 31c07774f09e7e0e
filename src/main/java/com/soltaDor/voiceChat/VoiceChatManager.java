/*
 * Tracks WebRTC voice-chat rooms, each a map from a remote user id to the RTCConversation with
 * that user, in one shared instance that the static methods forward to. Joins are queued in
 * _joinUser and handled together when a SimpleTimer fires: the local player then builds a
 * conversation and sends an offer to each queued user. Incoming signalling packets are routed by
 * room and sender, and only those addressed to _playerId are handled. Outgoing signalling goes to
 * Unity through sendPeerMessage. loadWebRTC loads the native library and initWebrtc initialises
 * the peer connection factory.
 */
package com.soltaDor.voiceChat;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.FastJSONObject;
import com.soltaDor.utils.LibInstallCheck;
import com.soltaDor.utils.SimpleTimer;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.webrtc.PeerConnectionFactory;

public class VoiceChatManager {
    /**
     * Created on the first getSingleton call and never reset here, so all static entry points
     * share one set of rooms and pending joins.
     */
    private static VoiceChatManager m_singleton = null;
    public static VoiceChatManager getSingleton() {
        if (m_singleton == null) {
            m_singleton = new VoiceChatManager();
        }
        return m_singleton;
    }

    public void webrtcLog(int level, String content) {}

    /**
     * mIsInit becomes true only when initializeAndroidGlobals reports success; mIsSupport is
     * cleared when it throws, after which initWebrtc does nothing.
     */
    private boolean mIsInit = false;
    private boolean mIsSupport = true;

    /**
     * Local player id, used as fromId for every conversation and compared with each packet's "to"
     * field; while it is null, every packet fails that comparison and is ignored.
     */
    String _playerId;
    SimpleTimer _timer;
    /**
     * Room id to a HashMap<String, RTCConversation> keyed by remote user id; the value type is
     * Object, so every read casts it back.
     */
    HashMap<String, Object> _conversationList = new HashMap<String, Object>();
    /**
     * Pending joins, user id to room id; a user who joins twice before the timer fires keeps only
     * the last room.
     */
    HashMap<String, String> _joinUser = new HashMap<String, String>();

    public static void SetMyId(String playerId) {
        getSingleton()._SetMyId(playerId);
    }
    public void _SetMyId(String playerId) {
        _playerId = playerId;
    }

    public static void CreateRoom(String roomId) {
        getSingleton()._CreateRoom(roomId);
    }
    /**
     * Calling this again for an existing room keeps that room and its conversations.
     */
    public void _CreateRoom(String roomId) {
        Object room = _conversationList.get(roomId);
        if (room == null) {
            HashMap<String, RTCConversation> newRoom = new HashMap<String, RTCConversation>();
            _conversationList.put(roomId ,newRoom);
        }
    }

    public static void DestroyRoom(String roomId) {
        getSingleton()._DestroyRoom(roomId);
    }
    /**
     * Every conversation is closed before the room's map is cleared and removed, so no open
     * conversation is left unreachable.
     */
    public void _DestroyRoom(String roomId) {
        Object room = _conversationList.get(roomId);
        if (room != null) {
            HashMap<String, RTCConversation> hash = (HashMap<String, RTCConversation>)room;
            for (String user : hash.keySet()) {
                RTCConversation con = hash.get(user);
                con.Close();
            }
            hash.clear();
            _conversationList.remove(roomId);
        }
    }

    public static void GetRoomInfo(String roomId) {
        getSingleton()._GetRoomInfo(roomId);
    }
    public String _GetRoomInfo(String roomId) {
        return null;

    }

    public static void GetAllRoomInfo() {
        getSingleton()._GetAllRoomInfo();
    }
    public String _GetAllRoomInfo() {
        return null;
    }

    public static void PlayerJoinRoom(String roomId, String userId) {
        getSingleton()._PlayerJoinRoom(roomId, userId);
    }
    /**
     * Only the first join after an idle period creates the timer; later joins just add to
     * _joinUser and are handled by the same callback, e.g. users A and B joining r1 in a row get
     * one timer and two offers.
     */
    public void _PlayerJoinRoom(String roomId, String userId) {
        _joinUser.put(userId, roomId);
        if (_timer == null) {
            _timer = new SimpleTimer() {
                @Override
                public void onTimer() {
                    for (String user : _joinUser.keySet()) {
                        String room = _joinUser.get(user);
                        HashMap<String, RTCConversation> roomHash = (HashMap<String, RTCConversation>)_conversationList.get(room);
                        // A user whose room does not exist gets no offer and is still dropped by
                        // the clear below.
                        if (roomHash != null) {
                            // A conversation left from an earlier offer or join is closed before it is replaced.
                            RTCConversation old = roomHash.get(user);
                            if (old != null) old.Close();
                            RTCConversation conv = new RTCConversation();
                            conv.roomId = room;
                            conv.fromId = _playerId;
                            conv.toId = user;
                            conv.conductor.init();
                            conv.sendOffer();
                            roomHash.put(user, conv);
                        }
                    }
                    // Clearing _timer lets the next join schedule a new timer, and clearing
                    // _joinUser stops users from being offered twice.
                    _timer = null;
                    _joinUser.clear();
                }
            };
            _timer.schedule(0, 10000);
        }
    }

    public static void PlayerLeaveRoom(String roomId, String userId) {
        getSingleton()._PlayerLeaveRoom(roomId, userId);
    }
    /**
     * Does nothing when the room or the user's conversation is missing.
     */
    public void _PlayerLeaveRoom(String roomId, String userId) {
        Object room = _conversationList.get(roomId);
        if (room != null) {
            HashMap<String, RTCConversation> hash = (HashMap<String, RTCConversation>)room;
            RTCConversation conv = hash.get(userId);
            if (conv != null) {
                conv.Close();
                hash.remove(userId);
            }
        }
    }

    public void sendPeerMessage(String type, String message) {
        Log.d("webrtc", "sendPeerMessage " + type);
        // The type is only logged; the message alone goes to the Unity object "VoiceChatProxy",
        // method "OnSendPeerMessage".
        UnityPlayer.UnitySendMessage("VoiceChatProxy", "OnSendPeerMessage", message);
    }

    public static void ProcessMessagePacket(String roomId, String packet) {
        getSingleton()._ProcessMessagePacket(roomId, packet);
    }
    public void _ProcessMessagePacket(String roomId, String packet) {
        FastJSONObject packetObj = FastJSONObject.parseObject(packet);
        String type = packetObj.optString("type");
        String from = packetObj.optString("from");
        String to = packetObj.optString("to");
        FastJSONObject payload = packetObj.optJSONObject("payload");
        Log.d("webrtc", "ProcessMessagePacket " + type);
        // Packets addressed to another player are ignored, whatever their type.
        if (to.equals(_playerId)) {
            // An offer may come from a user with no conversation yet, so one is created as the
            // receiving side, keyed by the sender; unlike a join, no offer is sent from here.
            if (type.equals("offer")) {
                HashMap<String, RTCConversation> roomHash = (HashMap<String, RTCConversation>)_conversationList.get(roomId);
                if (roomHash != null) {
                    RTCConversation conv = roomHash.get(from);
                    if (conv == null) {
                        conv = new RTCConversation();
                        conv.roomId = roomId;
                        conv.fromId = _playerId;
                        conv.toId = from;
                        conv.conductor.init();
                        roomHash.put(from, conv);
                    }
                    conv.handleMessage(type, payload);
                    Log.d("webrtc", "handleMessage " + type);
                }
            }
            else {
                // An answer only reaches an existing conversation, the one whose offer it replies
                // to; otherwise it is dropped.
                if (type.equals("answer")) {
                    HashMap<String, RTCConversation> roomHash = (HashMap<String, RTCConversation>)_conversationList.get(roomId);
                    if (roomHash != null) {
                        RTCConversation conv = roomHash.get(from);
                        if (conv != null) {
                            conv.handleMessage(type, payload);
                            Log.d("webrtc", "handleMessage " + type);
                        }
                    }
                }
                else {
                    // Any other type goes to the sender's existing conversation, without logging.
                    HashMap<String, RTCConversation> roomHash = (HashMap<String, RTCConversation>)_conversationList.get(roomId);
                    if (roomHash != null) {
                        RTCConversation conv = roomHash.get(from);
                        if (conv != null) {
                            conv.handleMessage(type, payload);
                        }
                    }
                }
            }
        }
    }

    /**
     * A false result leaves mIsInit false so a later call retries, while a thrown error clears
     * mIsSupport and stops all retries.
     */
    public void initWebrtc(Context activity) {
        // Required initialization
        if (mIsSupport && !mIsInit) {
            try {
                if (PeerConnectionFactory.initializeAndroidGlobals(activity)) {
                    Log.d("webrtc", "initializeAndroidGlobals true");
                    mIsInit = true;
                }
                else {
                    Log.d("webrtc", "initializeAndroidGlobals false");
                }
            }
            catch (Throwable e) {
                Log.d("webrtc", "initializeAndroidGlobals exception");
                Log.d("webrtc", e.toString());
                mIsSupport = false;
            }
            if (!mIsInit){
                Log.d("webrtc", "Failed to initializeAndroidGlobals");
            }
        }
    }

    /**
     * API levels 14 and 15 load "webrtc_omx" and all others load "webrtc"; any Throwable from
     * loading makes this return false.
     */
    public static boolean loadWebRTC() {
        boolean isLoaded = true;
        try {
            if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
                Log.d("webrtc", "webrtc_omx");
                LibInstallCheck.loadLibrary("webrtc_omx");
            } else {
                Log.d("webrtc", "webrtc");
                LibInstallCheck.loadLibrary("webrtc");
            }
        }
        catch(Throwable e) {
            Log.d("webrtc", e.toString());
            e.printStackTrace();
            isLoaded = false;
        }
        return isLoaded;
    }

}
