/*
 * Serves as the game's main Unity activity. Before base creation it copies three build flags from
 * string resources into U3DBridge, then sets up Amazon payment, network state and a local
 * broadcast receiver. Lifecycle callbacks forward to Adjust, the store's PaymentManager and
 * U3DBridge pixel logging, and payment results pass through that manager before super. Gaining
 * focus and failing sign-in both reapply full screen. The receiver registered at the end of
 * onCreate is unregistered in onDestroy, so onDestroy relies on onCreate having created it.
 */
package com.soltador.heroesarena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import com.adjust.sdk.Adjust;
import com.soltador.u3dplugin.Login;
import com.soltador.u3dplugin.PaymentManager;
import com.soltador.u3dplugin.U3DBridge;
import com.soltador.u3dplugin.UnityActivity;

import java.util.Date;

public class HeroU3dMainActivity extends UnityActivity {
    static{System.loadLibrary("hcu3dplugin");}
    static final String TAG = "hero";
	/**
	 * Assigned only in onCreate and read only there; it stays null if the getSystemService lookup
	 * throws.
	 */
	private ConnectivityManager mConnectivityManager = null;
    static long lastOnCreateTimeStamp = 0;

    /**
     * Created and registered in onCreate; onDestroy passes this field to unregisterReceiver, so it
     * must be set by then.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Full screen is reapplied on every return from another activity, before the result is
        // dispatched to any payment manager.
        U3DBridge.fullScreen();

        // The store's payment manager gets the result first; super only receives it if the manager
        // returned false.
        if(U3DBridge.isAmazonApp()){
            boolean result = PaymentManager.singletonAmazon().onActivityResult(requestCode, resultCode, data);
            if(!result){
                super.onActivityResult(requestCode, resultCode, data);
            }
        }else{
            boolean result = PaymentManager.singletonGoogle().onActivityResult(requestCode, resultCode, data);
            if(!result){
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The timestamp is only logged and is not stored anywhere.
        long nCurrentTS = new Date().getTime();
        Log.d(TAG, "HeroU3dMainActivity onCreate(), now: " + nCurrentTS);

        boolean isAppForAmazon = false;
        // Only the exact string "true" enables each flag. All three flags are set before
        // super.onCreate() so they are in place before base creation runs.
        String isForAmazon = this.getString(R.string.isAppForAmazon);
        if(isForAmazon.equals("true")){
            Log.i(TAG, "isAppForAmazon is true");
            isAppForAmazon = true;
        }else{
            Log.i(TAG, "isAppForAmazon is false");
            isAppForAmazon = false;
        }

        U3DBridge.isAppForAmazon = isAppForAmazon;

        if(this.getString(R.string.is50mClient).equals("true")){
            Log.i(TAG, "is50mClient is true");
            U3DBridge.is50mClient = true;
        }else{
            Log.i(TAG, "is50mClient is false");
            U3DBridge.is50mClient = false;
        }

        if(this.getString(R.string.isHD).equals("true")){
            Log.i(TAG, "isHD is true");
            U3DBridge.isHD = true;
        }else{
            Log.i(TAG, "isHD is false");
            U3DBridge.isHD = false;
        }

        // Base creation runs only after U3DBridge.isAppForAmazon, is50mClient and isHD hold their
        // values for this launch.
        super.onCreate(savedInstanceState);

        // This branch uses the local flag read above. CookieSyncManager.createInstance must be
        // called before the platform's CookieSyncManager.getInstance can be used.
        if(isAppForAmazon){
            PaymentManager.singletonAmazon().onCreate();
            CookieSyncManager.createInstance(this);
        }

        // A failure reading the network state is logged so that it does not abort onCreate.
        try {
            mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network info is captured once, at creation; getActiveNetworkInfo returns
            // null when no network is active, so the bridge may hold null.
            U3DBridge.mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();
            U3DBridge.getNetworkType();
        } catch (Throwable e) {
            Log.e("Error", e.toString());
        }

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,Intent intent){
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences
                        .getBoolean("sentTokenToServer", false);
            }
        };
        // This must follow the assignment above, because registerReceiver passes the
        // mRegistrationBroadcastReceiver field.
        registerReceiver();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) //当窗口焦点改变时，系统会自动调用此方法，在创建时也会调用一次
    {
        // Recorded before super so the bridge already has the new focus state.
        U3DBridge.hasFocus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "WindowFocusChanged " + hasFocus);
        if(hasFocus)
        {
            // Full screen is applied only when focus is gained; losing focus just records the flag
            // and logs.
            U3DBridge.fullScreen();

            // Full screen is applied at once and again 2000 ms later on the main thread.
            Handler handler = new Handler(this.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run post dealyed for full screen");
                    U3DBridge.fullScreen();
                }
            }, 2000);
        }
    }

    @Override
    protected void onPause(){
        Log.d(TAG, "HeroU3dMainActivity onPause().");
        super.onPause();
        // Adjust is paused on the main thread after super, whereas onResume hands Adjust.onResume
        // to a background task.
        Adjust.onPause();

        if(U3DBridge.isAmazonApp()) {
            PaymentManager.singletonAmazon().onPause();
        }
    }

    @Override
    protected void onResume(){
        Log.d(TAG, "HeroU3dMainActivity onResume().");
        super.onResume();

        if(U3DBridge.isAmazonApp()) {
            // The Amazon payment manager resumes on the main thread before the Adjust task is
            // started.
            PaymentManager.singletonAmazon().onResume();
        }

        // Adjust.onResume runs on a background thread; anything it throws is printed rather than
        // passed on.
        new AsyncTask<String, String, String>() {
            // The task takes no parameters and always returns null, so nothing is delivered back
            // to the main thread.
            @Override
            public String doInBackground(String... params) {
                try{
                    Adjust.onResume();
                }catch(Throwable e){
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onStart(){
        // The pixel is logged before super in onStart, onStop and onDestroy alike.
        U3DBridge.LogPixel(U3DBridge.Pixel_onStart);
        Log.d(TAG, "HeroU3dMainActivity onStart().");
        super.onStart();
    }

    @Override
    public void onStop(){
        U3DBridge.LogPixel(U3DBridge.Pixel_onStop);
        Log.d(TAG, "HeroU3dMainActivity onStop().");
        super.onStop();
    }
    @Override
    public void onDestroy(){
        U3DBridge.LogPixel(U3DBridge.Pixel_onDestroy);
        Log.d(TAG, "HeroU3dMainActivity onDestroy().");
        // The local receiver is removed first, then the payment manager is disposed, and
        // super.onDestroy runs last.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        // Disposes only the payment manager for the store this build targets.
        if(U3DBridge.isAmazonApp()) {
            PaymentManager.singletonAmazon().dispose();
        }else{
            PaymentManager.singletonGoogle().dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is passed straight to the base activity with no handling here.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSignInFailed(){
        Log.i(TAG, "HeroU3dMainActivity onSignInFailed().");
        U3DBridge.fullScreen();

        // As in onWindowFocusChanged, full screen is reapplied at once and again after 2000 ms.
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "run post dealyed for full screen");
                U3DBridge.fullScreen();
            }
        }, 2000);
    }

    @Override
    public void onSignInSucceeded(){
        Log.i(TAG, "HeroU3dMainActivity onSignInSucceeded().");
        // A new Login object is made for each successful sign-in, and the success is reported
        // through it.
        Login googlePlayLogin = new Login();
        googlePlayLogin.googlePlayLoginSuccess();
    }

    /**
     * Called once, from onCreate, after the receiver object has been created.
     */
    private void registerReceiver(){
        // Local broadcast, so only "registrationComplete" intents sent inside this app arrive
        // here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }
}
