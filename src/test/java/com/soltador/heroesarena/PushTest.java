/*
 * Starts the Firebase instance-ID service with its token event and checks that Unity gets the
 * current token. It also checks, after a launch so U3DBridge has a context, that
 * HcFirebaseInstanceIDService keeps at most one topic subscription, logged per call and stored in
 * the "FCMTopic" preferences.
 */
package com.soltador.heroesarena;

import static com.soltador.heroesarena.TestSupport.launch;
import static com.soltador.heroesarena.TestSupport.logs;
import static com.soltador.heroesarena.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.soltador.u3dplugin.HcFirebaseInstanceIDService;
import com.soltador.u3dplugin.U3DBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The push token and topic, as Firebase and Unity's scripts use them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void refreshedTokenIsSentToUnity() {
        // Starting the service with the instance-ID event forwards the current token to Unity as
        // the APNS token result.
        Robolectric.buildService(HcFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertTrue(unity().contains("KernelEvent.OnAPNSTokenResult(" + FirebaseInstanceId.getInstance().getToken() + ")"));
    }

    @Test
    public void atMostOneTopicIsKept() {
        launch();
        HcFirebaseInstanceIDService.SubscribeToTopic("a");
        HcFirebaseInstanceIDService.SubscribeToTopic("a");
        HcFirebaseInstanceIDService.SubscribeToTopic("b");
        HcFirebaseInstanceIDService.SubscribeToTopic("");
        // Asking again for the current topic does nothing, a new topic first unsubscribes the old
        // one, and an empty topic unsubscribes and stores "" as curTopic.
        assertEquals(List.of("subscribe a -> [a]", "unsubscribe a -> []", "subscribe b -> [b]", "unsubscribe b -> []"),
                logs("FirebaseMessaging"));
        assertEquals("", U3DBridge.getSharedPreferences("FCMTopic").getString("curTopic", null));
    }
}
