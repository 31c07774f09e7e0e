/*
 * Each test starts HeroU3dMainActivity as Android would and exercises one job of the main screen.
 * The jobs are the permission request that leads to Google Play sign-in, the dialog sent to app
 * settings after a refusal, dialogs posted for Unity, and full-screen mode that is set at once and
 * again after a delay. The last tests cover the lifecycle pixels sent to a local GameServer, the
 * Adjust pings, the crash handler chain and the backup notice. Many steps post work to the main
 * looper, so the tests idle it before they assert. Statics on U3DBridge and LoginDataStorage are
 * shared between tests, so tests that change them reset them in finally.
 */
package com.soltador.heroesarena;

import static com.soltador.heroesarena.TestSupport.launch;
import static com.soltador.heroesarena.TestSupport.logs;
import static com.soltador.heroesarena.TestSupport.unity;
import static com.soltador.heroesarena.TestSupport.waitFor;
import static com.soltador.heroesarena.TestSupport.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.soltador.gameserver.GameServer;
import com.soltador.u3dplugin.CrashHandler;
import com.soltador.u3dplugin.LoginDataStorage;
import com.soltador.u3dplugin.U3DBridge;
import com.soltador.u3dplugin.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs, each through the activity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The two flags that make up full-screen mode; the tests mask with them so that other
     * visibility bits do not matter.
     */
    private static final int FULL = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Test
    public void grantedPermissionStartsSignInAndSuccessReachesUnity() {
        HeroU3dMainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Launch asks for permissions with request code 99, and no game helper exists until they
        // are granted.
        assertEquals(99, asked.requestCode);
        assertNull(U3DBridge.gameHelper());

        // The grant is recorded in the shadow application before the callback, so any permission
        // check the activity makes sees both permissions as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting starts the sign-in screen for a result; answering RESULT_OK makes Unity get the
        // login success event.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        assertTrue(unity().contains("KernelEvent.OnGooglePlayLoginSuccess()"));

        // onStop reaches the helper
        activity.onStop();
        assertTrue(logs("GameHelper").contains("onStop: disconnect"));
    }

    @Test
    public void deniedOrEmptyAnswerShowsDialogThatOpensSettings() {
        HeroU3dMainActivity activity = launch();
        // A denial under code 100 shows a dialog, which is posted, so the looper is idled before
        // the latest dialog is read.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        denied.dismiss();

        // An empty answer under code 99, with no permissions and no results, counts as not granted
        // and shows the same kind of dialog with a "Setting" button.
        activity.onRequestPermissionsResult(99, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        AlertDialog empty = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Setting", empty.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clears earlier starts, so the next started activity read is the one the button starts.
        shadowOf(activity).clearNextStartedActivities();
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings opens the details page of this package, and because nothing was granted the
        // game helper stays null.
        assertEquals("package:com.soltador.heroesarena", settings.getDataString());
        assertNull(U3DBridge.gameHelper());
    }

    @Test
    public void dialogsForUnityShowOnTheMainThread() {
        HeroU3dMainActivity activity = launch();
        // showDialog posts to the main thread, so the dialog only exists after the looper runs.
        activity.showDialog("Title", "Hello");
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        List<Integer> clicked = new ArrayList<Integer>();
        activity.showConfirmDialog("Title", "Sure?", "Yes", (dialog, which) -> clicked.add(which));
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
        // The positive button calls the given listener once, with the button id as `which`.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicked.size());
    }

    @Test
    public void focusAndSignInFailureApplyFullScreenNowAndAfterTwoSeconds() {
        HeroU3dMainActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        // Focus gain and sign-in failure must each behave the same, so both run through the same
        // checks, starting each time from visibility 0.
        for (Runnable trigger : new Runnable[]{() -> activity.onWindowFocusChanged(true), activity::onSignInFailed}) {
            decor.setSystemUiVisibility(0);
            trigger.run();
            ShadowLooper.idleMainLooper();
            assertEquals(FULL, decor.getSystemUiVisibility() & FULL);
            decor.setSystemUiVisibility(0);
            // After a reset to 0, idling 1900 ms leaves visibility at 0, while the next 100 ms
            // (2000 ms in all) runs the delayed call that sets full screen again.
            ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
            assertEquals(0, decor.getSystemUiVisibility());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(FULL, decor.getSystemUiVisibility() & FULL);
        }
        // Focus gain sets U3DBridge.hasFocus and focus loss clears it.
        assertTrue(U3DBridge.hasFocus);
        activity.onWindowFocusChanged(false);
        assertFalse(U3DBridge.hasFocus);
    }

    @Test
    public void lifecyclePixelsReachTheDomainAndAdjustIsPinged() throws Exception {
        // Pixels go to pixelDomain, which is pointed at the local server, and the user id set here
        // shows up as user_id in the query.
        GameServer server = new GameServer("");
        U3DBridge.pixelDomain = server.url("");
        LoginDataStorage.userId = "u7";
        try {
            ActivityController<HeroU3dMainActivity> controller = Robolectric.buildActivity(HeroU3dMainActivity.class).setup();
            // The onStart pixel is sent off the main thread, so waitFor pumps the looper until the
            // server has one request.
            waitFor(() -> server.requests.size() == 1);
            String uuid = U3DBridge.getPixelUUID();
            // The expected request line is built from the UUID the bridge reports, and its query
            // carries client, OS, flags, versions, channel, UUID and user id.
            assertEquals("GET /pixel.jpg?client=u3d&os=2&type=onStart&is50mClient=0&hd=0&version=&appVersion=1.0&obbVersion=1"
                    + "&channel=google&uuid=" + uuid + "&user_id=u7&newbie=0&f=java ", server.requests.get(0));
            waitForLog("Adjust", "onResume");

            List<String> callbacks = new ArrayList<String>();
            // A dynamic proxy that implements ActivityLifecycleCallbacks records the name of every
            // callback it gets; returning null fits because every method is void.
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                        callbacks.add(method.getName());
                        return null;
                    }));
            // Tearing down must reach onActivityDestroyed once, send Adjust an onPause, and send
            // the onStop and onDestroy pixels.
            controller.pause().stop().destroy();
            assertEquals(1, callbacks.stream().filter("onActivityDestroyed"::equals).count());
            assertTrue(logs("Adjust").contains("onPause"));
            waitFor(() -> server.requests.size() == 3);
            // The onStop and onDestroy pixels can arrive in either order, so onStop is accepted at
            // the second or third place.
            assertTrue(server.requests.toString(), server.requests.get(1).contains("type=onStop") || server.requests.get(2).contains("type=onStop"));
            assertTrue(server.requests.toString().contains("type=onDestroy&"));
            // Every pixel in the session uses the same UUID.
            assertEquals(uuid, U3DBridge.getPixelUUID());

            // With an empty domain, LogPixel only logs and sends nothing, so the count stays at 3.
            U3DBridge.pixelDomain = "";
            U3DBridge.LogPixel("test");
            waitForLog("hero", "Log Pixel domain is empty for type: test");
            assertEquals(3, server.requests.size());
        } finally {
            // Puts back the shared statics and stops the server even when an assert fails.
            U3DBridge.pixelDomain = "";
            LoginDataStorage.userId = "";
            server.stop();
        }
    }

    @Test
    public void crashIsLoggedAndHandedOnAndBackupIsNotified() {
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // The previous default handler is saved so it can be restored, and a recorder is installed
        // for the crash handler to chain to.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            launch();
            // Launching makes CrashHandler the default handler, replacing the recorder.
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("boom");
            // Calling it directly must log the thread's name and pass the same throwable on to the
            // handler that was default before launch.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            assertTrue(logs("hero").contains("uncaught exception in " + Thread.currentThread().getName()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // notifyBackup must mark the app's data as changed for BackupManager.
        UnityActivity.notifyBackup();
        assertTrue(shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());
    }
}
