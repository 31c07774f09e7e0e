/*
 * Runs the Amazon payment manager against a local GameServer that serves key, order and delivery.
 * setUp launches the activity, then calls onCreate, init with the three URLs and onResume on the
 * singleton, in that order. One test follows a paid purchase to Unity, then a failed delivery that
 * is sent again on the next resume. The other checks that a purchase that was not approved
 * delivers nothing. State 9 is the state the tests wait for once a payment has finished.
 */
package com.soltador.u3dplugin;

import static com.soltador.heroesarena.TestSupport.launch;
import static com.soltador.heroesarena.TestSupport.deliveries;
import static com.soltador.heroesarena.TestSupport.unity;
import static com.soltador.heroesarena.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.soltador.gameserver.GameServer;
import com.soltador.heroesarena.HeroU3dMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The Amazon payment manager, as HeroU3dMainActivity drives it in the Amazon build. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPaymentTest {
    private static final String ORDER = "{\"item\":\"gem\",\"transactionType\":\"gem_pack\"}";
    private GameServer server;
    private AmazonPaymentManager am;

    @Before
    public void setUp() throws Exception {
        server = new GameServer("");
        HeroU3dMainActivity activity = launch();
        // The manager is a singleton, so tearDown disposes it and stops the server before the next
        // test.
        am = PaymentManager.singletonAmazon();
        am.onCreate();
        am.init(activity, server.url("/getkey"), server.url("/order"), server.url("/deliver"));
        am.onResume();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        am.dispose();
        server.stop();
    }

    @Test
    public void paidPurchaseIsDeliveredFulfilledAndAnUndeliveredOneComesBackOnResume() throws Exception {
        // Only the next purchase is approved; without this call, as in the unpaid test, the
        // purchase does not succeed.
        PurchasingService.approveNextPurchase();
        am.doPayment(ORDER, false);
        waitFor(() -> unity().contains("KernelEvent.OnPayResult({\"product_id\":\"gem_pack\",\"order_id\":\"order-1\"})"));
        // The delivery sent to the server carries the order's item as "sku".
        assertTrue(server.requests.get(server.requests.size() - 1).contains("\"sku\":\"gem\""));

        // A delivery reply with errorCode 5 fails, which leaves the second purchase undelivered
        // once the manager is back in state 9.
        server.replies.put("/deliver", "{\"errorCode\":5}");
        PurchasingService.approveNextPurchase();
        am.doPayment(ORDER, false);
        waitFor(() -> deliveries(server) == 2 && am.getState() == 9);
        server.replies.clear();
        // With normal replies restored, pausing and resuming sends the undelivered purchase again,
        // and Unity gets product "gem" with an empty order id.
        am.onPause();
        am.onResume();
        waitFor(() -> unity().contains("KernelEvent.OnPayResult({\"product_id\":\"gem\",\"order_id\":\"\"})"));
        // A further resume sends nothing new, so there are still three deliveries in all.
        am.onResume();
        ShadowLooper.idleMainLooper();
        assertEquals(3, deliveries(server));
        // onActivityResult returns false for this request code and result.
        assertEquals(false, am.onActivityResult(11211, -1, null));
    }

    @Test
    public void unpaidPurchaseDeliversNothing() throws Exception {
        am.doPayment(ORDER, false);
        // Only the order request reaches the server; with no approved purchase there is no
        // delivery and no pay result.
        waitFor(() -> server.requests.size() == 1 && am.getState() == 9);
        ShadowLooper.idleMainLooper();
        assertEquals(0, deliveries(server));
        assertTrue(unity().stream().noneMatch(m -> m.contains("OnPayResult")));
    }
}
