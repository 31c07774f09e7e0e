package com.soltador.u3dplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

/**
 * The bridge between the game activity, Unity's scripts and the plug-in's parts: the build flags,
 * the activity, the sign-in helper, the lifecycle pixels, and what is told to Unity's KernelEvent.
 */
public class U3DBridge {
    private static final String TAG = "hero";

    public interface U3DBridgeListener extends GameHelper.GameHelperListener {
        void showDialog(String pTitle, String pMessage);

        void showConfirmDialog(String pTitle, String pMessage, String pButtonText, DialogInterface.OnClickListener callback);

        void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength);
    }

    public static final String Pixel_onStart = "onStart";
    public static final String Pixel_onStop = "onStop";
    public static final String Pixel_onDestroy = "onDestroy";

    public static boolean isAppForAmazon = false;
    public static boolean is50mClient = false;
    public static boolean isHD = false;
    public static boolean hasFocus = false;
    public static NetworkInfo mActiveNetInfo = null;
    /** Set by Unity's scripts; empty, the pixels are only logged. */
    public static String pixelDomain = "";
    public static String appVersion = "";
    public static String obbVersion = "";

    private static Activity sActivity;
    private static U3DBridgeListener sListener;
    private static GameHelper sGameHelper;

    public static void init(Activity activity, U3DBridgeListener listener) {
        sActivity = activity;
        sListener = listener;
        // The sign-in helper belongs to the activity, so a new one starts after the next grant.
        sGameHelper = null;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = pi.versionName;
            obbVersion = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static Context getContext() {
        return sActivity;
    }

    public static boolean isAmazonApp() {
        return isAppForAmazon;
    }

    public static GameHelper gameHelper() {
        return sGameHelper;
    }

    /** "wifi" or "mobile" for the active network, "none" without one. */
    public static String getNetworkType() {
        String type = mActiveNetInfo == null ? "none"
                : mActiveNetInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        Log.d(TAG, "network type: " + type);
        return type;
    }

    /**
     * True once the game may use storage and the microphone. Otherwise the first permission
     * missing is requested (99 storage, 100 microphone) and the activity's
     * onRequestPermissionsResult goes on.
     */
    public static boolean checkPermission() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (sActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            sActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            return false;
        }
        if (sActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            sActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            return false;
        }
        return true;
    }

    /** Starts the Google Play Games sign-in, which Amazon builds go without. */
    public static void afterPermissionGranted() {
        Log.i(TAG, "permission granted");
        if (!isAmazonApp() && sGameHelper == null) {
            sGameHelper = new GameHelper(sActivity, GameHelper.CLIENT_GAMES);
            sGameHelper.setup(sListener);
            sGameHelper.onStart(sActivity);
        }
    }

    /** The confirm dialog whose button opens this app's page in Android's settings. */
    public static void popupPermissionMessage(String message, String buttonText) {
        sListener.showConfirmDialog("", message, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", sActivity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sActivity.startActivity(intent);
            }
        });
    }

    /** Hides the system bars over the game, on the main thread. */
    public static void fullScreen() {
        if (sActivity == null) {
            return;
        }
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sActivity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    public static void LogPixel(String type) {
        new NetTask().execute(type);
    }

    /** A random id for this install, made on first use and kept. */
    public static String getPixelUUID() {
        SharedPreferences sp = getSharedPreferences("pixel");
        String uuid = sp.getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return sActivity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void LogToConsole(String message) {
        Log.d(TAG, message);
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void notifyPayResult(String json) {
        UnityPlayer.UnitySendMessage("KernelEvent", "OnPayResult", json);
    }

    public static void notifySkuDetailPrice(String json) {
        UnityPlayer.UnitySendMessage("KernelEvent", "OnSkuDetailPrice", json);
    }
}
