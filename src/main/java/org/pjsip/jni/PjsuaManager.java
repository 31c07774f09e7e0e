/*
 * Static facade over the pjsua JNI calls, driven by a three-state machine: initPjsua moves Uninit
 * to Init, call moves Init to Calling, hangup or a matching disconnect moves back to Init, and
 * release returns to Uninit. Native call-state events are posted to a Handler, updated in shared
 * state there and passed to the listener stored under that call id. The listener is removed after
 * it receives the disconnected state. Each operation checks currentState first and otherwise does
 * nothing.
 */
package org.pjsip.jni;

import android.os.Handler;

import java.util.HashMap;

public class PjsuaManager {
	private static final String HOST = "sip.voip-service.example";
	private static final String PORT = "15060";
	private static final String PASSWORD = "YOUR_SIP_PASSWORD";
	
	static {
		System.loadLibrary("pjsua");
	}
	
	static PjsuaState currentState = PjsuaState.Uninit;
	static int currentCallId = -1;
	
	static HashMap<Integer, CallStateListener> callStateListener = new HashMap<Integer, PjsuaManager.CallStateListener>();
	
	/**
	 * Created when the class is initialized, so it is bound to the Looper of the thread that first
	 * loads the class, and callback work runs on that thread.
	 */
	static Handler handler = new Handler();
	
	private static String lsi;
	private static String lsk;
	private static String deviceKey1;
	private static String appType;
	private static PjsuaAppCallback callback = new PjsuaAppCallback() {
		@Override
		public void onCallStateChanged(final int callId, final int callState) {
			super.onCallStateChanged(callId, callState);
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					CallStateListener listener = callStateListener.get(callId);
					// The native state is used as an index into CallState, so native values must
					// match the enum order 0 to 6.
					CallState currentCallState = CallState.values()[callState];
					// The reset happens only when the current call disconnects while still
					// Calling; a late disconnect after hangup finds id -1 and state Init and
					// changes nothing.
					if (currentCallId == callId && CallState.STATE_DISCONNECTED == currentCallState && currentState == PjsuaState.Calling) {
						currentState = PjsuaState.Init;
						currentCallId = -1;
					}
					if (listener != null) {
						listener.onCallStateUpdate(currentCallState);
						// The listener is removed after notification, so it still receives the
						// final disconnected update.
						if (CallState.STATE_DISCONNECTED == currentCallState) {
							callStateListener.remove(callId);
						}
					}
				}
			});
		}
		
		@Override
		public void onRegisterStateChanged(int code) {
			super.onRegisterStateChanged(code);
		}
	};
	
	public static void init() {
		
	}
	
	public static void initPjsua(String lsi, String lsk, String deviceKey1, String appType) {
		// Repeated calls are ignored until release returns the state to Uninit.
		if (currentState == PjsuaState.Uninit) {
			PjsuaManager.lsi = lsi;
			PjsuaManager.lsk = lsk;
			PjsuaManager.deviceKey1 = deviceKey1;
			PjsuaManager.appType = appType;
			pjsua.setCallbackObject(callback);
			pjsua.pjsuaStart();
			// Registers an account whose user part is lsi, with the class's fixed host and
			// password.
			pjsua.cmd_add_account("sip:" + lsi + "@" + HOST, "sip:" + HOST, HOST, lsi, PASSWORD, 0);
			currentState = PjsuaState.Init;
		}
	}
	
	public static void release() {
		if (currentState != PjsuaState.Uninit) {
			callStateListener.clear();
			lsi = null;
			lsk = null;
			deviceKey1 = null;
			appType = null;
			currentCallId = -1;
			
			// The account is unregistered before the stack is destroyed.
			pjsua.cmd_unreg_account();
	
			pjsua.pjsuaDestroy();
			currentState = PjsuaState.Uninit;
		}
	}
	
	public static void call(String phoneNumber, CallStateListener listener) {
		if (currentState == PjsuaState.Init) {
			// The id returned by the native call becomes the listener key; put replaces any
			// listener already stored under the same id.
			currentCallId = pjsua.cmd_make_single_call("sip:" + phoneNumber + "@" + HOST + ":" + PORT, lsi, lsk, deviceKey1, appType);
			callStateListener.put(currentCallId, listener);
			currentState = PjsuaState.Calling;
		}
	}
	
	public static void hangup() {
		if (currentState == PjsuaState.Calling) {
			pjsua.cmd_hangup_call();
			currentCallId = -1;
			currentState = PjsuaState.Init;
		}
	}
	
	public static void mute(boolean isMute) {
		if (currentState != PjsuaState.Uninit) {
			pjsua.cmd_mute(isMute ? 1 : 0);
		}
	}
	
	public static void sendDtmf(String dtmf) {
		if (currentState != PjsuaState.Uninit) {
			pjsua.cmd_dtmf_2833(dtmf);
		}
	}
	
	public static boolean isMute() {
		// Returns false when uninitialized without calling into native code.
		return (currentState != PjsuaState.Uninit) && (pjsua.cmd_is_mute() != 0);
	}
	
	enum PjsuaState {
		Uninit,
		Init,
		Calling;
	}
	
	public interface CallStateListener {
		void onCallStateUpdate(CallState state);
	}
	
	public enum CallState {
		STATE_NULL, 
		STATE_CALLING,
		STATE_INCOMING,
		STATE_EARLY,
		STATE_CONNECTING,
		STATE_CONFIRMED,
		STATE_DISCONNECTED;
	}

}
