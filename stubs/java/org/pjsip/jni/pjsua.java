package org.pjsip.jni;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for pjsua, the SIP stack's SWIG API (native code that talks to a SIP server, not in
 * this repository), with the members PjsuaManager calls. It contacts no server: an added account
 * counts as registered (200), a call reports calling and then confirmed to the callback object
 * from the stack's own thread, a hangup reports disconnected, mute is kept, DTMF digits are taken
 * during a call, and unregistering reports 0. Call states are the ordinals of
 * PjsuaManager.CallState.
 */
public class pjsua {
    private static final String TAG = "pjsua";
    static final int STATE_CALLING = 1;
    static final int STATE_CONFIRMED = 5;
    static final int STATE_DISCONNECTED = 6;

    private static final ExecutorService sStackThread = Executors.newSingleThreadExecutor();
    private static PjsuaAppCallback sCallback;
    private static boolean sStarted;
    private static String sAccount;
    private static int sNextCallId = 0;
    private static int sCallId = -1;
    private static int sMute = 0;

    public static void setCallbackObject(PjsuaAppCallback callback) {
        sCallback = callback;
    }

    public static int pjsuaStart() {
        sStarted = true;
        return 0;
    }

    public static int cmd_add_account(String id, String registrar, String realm, String user, String password, int useTcp) {
        if (!sStarted) {
            return -1;
        }
        sAccount = id;
        report(new Runnable() {
            @Override
            public void run() {
                sCallback.onRegisterStateChanged(200);
            }
        });
        return 0;
    }

    public static void cmd_unreg_account() {
        Log.i(TAG, "unregister " + sAccount);
        sAccount = null;
        report(new Runnable() {
            @Override
            public void run() {
                sCallback.onRegisterStateChanged(0);
            }
        });
    }

    public static int cmd_make_single_call(String uri, String lsi, String lsk, String deviceKey1, String appType) {
        final int callId = sNextCallId++;
        sCallId = callId;
        Log.i(TAG, "call " + uri + " as " + sAccount);
        report(new Runnable() {
            @Override
            public void run() {
                sCallback.onCallStateChanged(callId, STATE_CALLING);
                sCallback.onCallStateChanged(callId, STATE_CONFIRMED);
            }
        });
        return callId;
    }

    public static void cmd_hangup_call() {
        final int callId = sCallId;
        sCallId = -1;
        if (callId >= 0) {
            report(new Runnable() {
                @Override
                public void run() {
                    sCallback.onCallStateChanged(callId, STATE_DISCONNECTED);
                }
            });
        }
    }

    public static void cmd_mute(int mute) {
        sMute = mute;
    }

    public static int cmd_is_mute() {
        return sMute;
    }

    public static void cmd_dtmf_2833(String digits) {
        if (sCallId >= 0) {
            Log.i(TAG, "dtmf " + digits + " on call " + sCallId);
        }
    }

    public static void pjsuaDestroy() {
        sStarted = false;
        sMute = 0;
        sCallId = -1;
    }

    /** As the native stack calls back, in order, from a thread of its own. */
    private static void report(Runnable callback) {
        sStackThread.execute(callback);
    }
}
