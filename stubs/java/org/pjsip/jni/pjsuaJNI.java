package org.pjsip.jni;

/**
 * Stand-in for the SWIG binding of the pjsua SIP stack (native code and a SIP server, not in this
 * repository), with the members PjsuaAppCallback calls. Each callback object gets a handle; the
 * stack's own callback implementations do nothing, as the native base class's do.
 */
public class pjsuaJNI {
    private static long sHandles = 0;

    static synchronized long new_PjsuaAppCallback() {
        return ++sHandles;
    }

    static void delete_PjsuaAppCallback(long cPtr) {
    }

    static void PjsuaAppCallback_director_connect(PjsuaAppCallback self, long cPtr, boolean memOwn, boolean weakGlobal) {
    }

    static void PjsuaAppCallback_change_ownership(PjsuaAppCallback self, long cPtr, boolean takeOrRelease) {
    }

    static void PjsuaAppCallback_onCallStateChanged(long cPtr, PjsuaAppCallback self, int callId, int callState) {
    }

    static void PjsuaAppCallback_onCallStateChangedSwigExplicitPjsuaAppCallback(long cPtr, PjsuaAppCallback self, int callId, int callState) {
    }

    static void PjsuaAppCallback_onRegisterStateChanged(long cPtr, PjsuaAppCallback self, int code) {
    }

    static void PjsuaAppCallback_onRegisterStateChangedSwigExplicitPjsuaAppCallback(long cPtr, PjsuaAppCallback self, int code) {
    }
}
