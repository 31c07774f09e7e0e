/*
 * Drives Google Play billing through GooglePaymentManager on a real HeroU3dMainActivity, with a
 * local GameServer for key, order and delivery. installPlay registers a billing service for the
 * bind intent, and payOnPlay answers Play's buy screen with purchase data signed by a private key
 * whose public half the server holds. Each test waits for the manager's state 9 or for Unity
 * messages, dialogs and delivery counts. The tests cover a full payment, an order queued behind a
 * failed setup, SKU prices, the unsupported and busy dialogs, order and transport errors, delivery
 * retries, and an owned item found again in the inventory.
 */
package com.soltador.u3dplugin;

import static com.soltador.heroesarena.TestSupport.deliveries;
import static com.soltador.heroesarena.TestSupport.unity;
import static com.soltador.heroesarena.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.soltador.billing.IabHelper;
import com.soltador.billing.SkuDetails;
import com.soltador.gameserver.GameServer;
import com.soltador.heroesarena.HeroU3dMainActivity;
import com.soltador.heroesarena.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/** Google Play payment through HeroU3dMainActivity, with the URLs given as Unity gives them. */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentTest {
    private static final String ORDER = "{\"item\":\"gem\",\"transactionType\":\"gem_pack\"}";
    private static final String PAID = "KernelEvent.OnPayResult({\"product_id\":\"gem_pack\",\"order_id\":\"order-1\"})";
    /**
     * One RSA pair is generated on first use and reused by every test; its public key is handed to
     * each GameServer in base64.
     */
    private static KeyPair keys;
    /**
     * Gives each answered purchase its own order id: GPA.1, GPA.2 and so on across tests.
     */
    private static final AtomicInteger playOrders = new AtomicInteger();
    private GameServer server;
    private ActivityController<HeroU3dMainActivity> controller;
    private HeroU3dMainActivity activity;
    private GooglePaymentManager pm;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        server = new GameServer(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        controller = Robolectric.buildActivity(HeroU3dMainActivity.class).setup();
        activity = controller.get();
        // Play's catalogue gets "gem" at $0.99, and owned items are cleared so none is left from
        // an earlier test.
        IabHelper.CATALOGUE.put("gem", new SkuDetails("inapp", "{\"productId\":\"gem\",\"price\":\"$0.99\"}"));
        IabHelper.OWNED.clear();
        pm = PaymentManager.singletonGoogle();
    }

    @After
    public void tearDown() {
        // Destroys the activity, which may have been replaced during the test, and stops the
        // server.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Google Play's billing service on this device. */
    private void installPlay() {
        // Without this service entry the bind intent resolves to nothing; a payment then shows
        // "not supported" even though the manager reaches state 9.
        ResolveInfo play = new ResolveInfo();
        play.serviceInfo = new ServiceInfo();
        play.serviceInfo.packageName = "com.android.vending";
        play.serviceInfo.name = "InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(IabHelper.ACTION_BIND).setPackage("com.android.vending"), play);
    }

    private void initReady() throws Exception {
        installPlay();
        pm.init(activity, server.url("/getkey"), server.url("/order"), server.url("/deliver"));
        // State 9 is the ready state that doPayment needs.
        waitFor(() -> pm.getState() == 9);
    }

    /** Waits for Play's purchase screen and answers it as Play would, paid. */
    private void payOnPlay() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivityForResult consumes what it returns, so the last intent seen is
        // kept until a buy intent shows up.
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            started[0] = next == null ? started[0] : next.intent;
            return started[0] != null && IabHelper.ACTION_BUY.equals(started[0].getAction());
        });
        Intent buy = started[0];
        // The purchase data echoes the SKU and developer payload from the buy intent and is signed
        // with SHA1withRSA, so it checks out against the server's public key.
        String data = new JSONObject().put("orderId", "GPA." + playOrders.incrementAndGet())
                .put("productId", buy.getStringExtra("sku"))
                .put("developerPayload", buy.getStringExtra("developerPayload")).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        Intent result = new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signer.sign()));
        // Returns RESULT_OK with response code 0 to the activity, as Play's screen would.
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, result);
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no dialog exists, so conditions can compare text without a null check.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void payPathOrdersBuysDeliversConsumesAndTellsUnity() throws Exception {
        initReady();
        pm.doPayment(ORDER, false);
        payOnPlay();
        // Done means Unity got the result, the purchase was consumed (OWNED is empty) and the
        // manager is back in state 9.
        waitFor(() -> unity().contains(PAID) && IabHelper.OWNED.isEmpty() && pm.getState() == 9);
        assertEquals(activity.getString(R.string.paymet_done_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, deliveries(server));
    }

    @Test
    public void orderAfterAFailedSetupIsQueuedAndReplayedOnceSetUp() throws Exception {
        installPlay();
        // A getkey reply with errorCode 3 fails setup, so the manager stays in state 0 after one
        // request.
        server.replies.put("/getkey", "{\"errorCode\":3}");
        pm.init(activity, server.url("/getkey"), server.url("/order"), server.url("/deliver"));
        waitFor(() -> server.requests.size() == 1 && pm.getState() == 0);
        server.replies.clear();
        pm.doPayment(ORDER, false);
        payOnPlay();
        waitFor(() -> unity().contains(PAID) && IabHelper.OWNED.isEmpty());
        // The queued order first retries setup, so the second request is a new POST to /getkey.
        assertEquals("POST /getkey", server.requests.get(1).substring(0, 12));
    }

    @Test
    public void skuDetailSendsPricesToUnity() throws Exception {
        initReady();
        // The unknown SKU is left out of the price map sent to Unity.
        pm.getSkuDetail(new java.util.ArrayList<String>(Arrays.asList("gem", "unknown")));
        waitFor(() -> unity().contains("KernelEvent.OnSkuDetailPrice({\"gem\":\"$0.99\"})"));
    }

    @Test
    public void busyOutsideStateNineAndUnsupportedAfterFailedSetup() throws Exception {
        // With no Play service installed, setup still reaches state 9, but a payment shows the
        // "not supported" dialog.
        pm.init(activity, server.url("/getkey"), server.url("/order"), server.url("/deliver"));
        waitFor(() -> pm.getState() == 9);
        pm.doPayment(ORDER, false);
        assertEquals(activity.getString(R.string.payment_not_support), dialogMessage());

        // A fresh activity with Play installed: the second payment, made while the first is
        // running, shows the "busy" dialog.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HeroU3dMainActivity.class).setup();
        activity = controller.get();
        initReady();
        pm.doPayment(ORDER, false);
        pm.doPayment(ORDER, false);
        assertEquals(activity.getString(R.string.payment_busy), dialogMessage());
    }

    @Test
    public void orderReplyWithoutOrderIdAndTransportFailureAreShown() throws Exception {
        initReady();
        // An order reply with errorCode 0 but no orderId shows that message in a dialog.
        server.replies.put("/order", "{\"errorCode\":0,\"item\":\"gem\"}");
        pm.doPayment(ORDER, false);
        waitFor(() -> dialogMessage().equals("Order: no orderId"));

        // With the server stopped, the connection error's class name is shown, and nothing is
        // bought.
        server.stop();
        pm.doPayment(ORDER, false);
        waitFor(() -> dialogMessage().contains("ConnectException"));
        assertTrue(IabHelper.OWNED.isEmpty());
    }

    @Test
    public void failedDeliveryOffersRetryAndTheSeventhGivesUp() throws Exception {
        initReady();
        // Each delivery fails, and clicking the retry dialog's positive button sends it again;
        // attempt n waits for n deliveries, e.g. 1 through 6.
        server.replies.put("/deliver", "{\"errorCode\":5,\"errorMessage\":\"down\"}");
        pm.doPayment(ORDER, false);
        payOnPlay();
        String failed = activity.getString(R.string.payment_deliver_failed);
        for (int attempt = 1; attempt <= 6; attempt++) {
            // A final copy of the loop counter is needed for the lambda to capture it.
            final long expected = attempt;
            waitFor(() -> deliveries(server) == expected && failed.equals(dialogMessage()) && pm.getState() == 9);
            AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // After the sixth retry click, "retry too much" is shown without a seventh delivery, and
        // Unity gets no pay result.
        waitFor(() -> dialogMessage().equals(activity.getString(R.string.payment_retry_too_much)));
        assertEquals(6, deliveries(server));
        assertTrue(unity().stream().noneMatch(m -> m.contains("OnPayResult")));
    }

    @Test
    public void ownedItemAnswerRequeriesInventoryAndDeliversIt() throws Exception {
        initReady();
        // A reply that is not JSON leaves the purchase unconsumed, so OWNED still holds it.
        server.replies.put("/deliver", "not json");
        pm.doPayment(ORDER, false);
        payOnPlay();
        waitFor(() -> deliveries(server) == 1 && pm.getState() == 9);
        assertEquals(1, IabHelper.OWNED.size());

        server.replies.clear();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The next payment finds the owned item in the inventory and delivers it, so Unity is
        // paid, OWNED empties and the deliveries total two.
        pm.doPayment(ORDER, false);
        waitFor(() -> unity().contains(PAID) && IabHelper.OWNED.isEmpty());
        assertEquals(2, deliveries(server));
    }
}
