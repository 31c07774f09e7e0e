/*
 * Drives PjsuaManager's static API under Robolectric through a whole call (init, dial, mute, DTMF,
 * hangup, a second dial, release) and checks that a dial before init is ignored. The listen method
 * reference is the call-state listener, so each callback is recorded in order along with the
 * thread it arrived on.
 */
package org.pjsip.jni;

import static com.soltador.heroesarena.TestSupport.logs;
import static com.soltador.heroesarena.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.jni.PjsuaManager.CallState;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** SIP calls through PjsuaManager's static API, as Unity's scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class PjsuaTest {
    /**
     * Every state the listener gets, in order: the first call fills indexes 0 to 2 and the second
     * call adds two more, for 5 in total.
     */
    private final List<CallState> states = new ArrayList<CallState>();
    private final List<Boolean> onMain = new ArrayList<Boolean>();

    private void listen(CallState state) {
        states.add(state);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    @After
    public void tearDown() {
        // PjsuaManager keeps its state in static fields, so each test releases it at the end; the
        // second test relies on starting from Uninit.
        PjsuaManager.release();
    }

    @Test
    public void callHangupMuteDtmfAndRelease() throws Exception {
        PjsuaManager.initPjsua("1001", "lsk", "device", "app");
        PjsuaManager.call("555", this::listen);
        waitFor(() -> states.size() == 2);
        assertEquals(List.of(CallState.STATE_CALLING, CallState.STATE_CONFIRMED), states);
        assertEquals(PjsuaManager.PjsuaState.Calling, PjsuaManager.currentState);

        PjsuaManager.mute(true);
        assertTrue(PjsuaManager.isMute());
        PjsuaManager.mute(false);
        assertFalse(PjsuaManager.isMute());
        PjsuaManager.sendDtmf("12#");
        assertTrue(logs("pjsua").contains("dtmf 12# on call " + PjsuaManager.currentCallId));

        PjsuaManager.hangup();
        waitFor(() -> states.size() == 3);
        assertEquals(CallState.STATE_DISCONNECTED, states.get(2));
        // All three callbacks, the disconnect included, must have come on the main looper.
        assertEquals(List.of(true, true, true), onMain);
        assertEquals(PjsuaManager.PjsuaState.Init, PjsuaManager.currentState);
        PjsuaManager.call("556", this::listen);
        waitFor(() -> states.size() == 5);

        // Mute is switched on just before release so that the check below shows release clears it.
        PjsuaManager.mute(true);
        PjsuaManager.release();
        assertEquals(PjsuaManager.PjsuaState.Uninit, PjsuaManager.currentState);
        assertFalse(PjsuaManager.isMute());
        assertTrue(logs("pjsua").contains("unregister sip:1001@sip.voip-service.example"));
    }

    @Test
    public void callBeforeInitDoesNothing() {
        PjsuaManager.call("555", this::listen);
        assertEquals(PjsuaManager.PjsuaState.Uninit, PjsuaManager.currentState);
        assertTrue(PjsuaManager.callStateListener.isEmpty());
    }
}
