/*
 * Unity host activity that copies build flags from string resources into static Platform fields
 * before the base onCreate runs, and passes one flag to native code. It then reads the active
 * network, registers a local broadcast receiver, and mirrors each lifecycle step into
 * Platform.hasFocus, pixel logs, Adjust and the Google payment manager. Full-screen mode is
 * reapplied after activity results, focus gain and sign-in failure, the latter two once
 * immediately and again after two seconds. Amazon builds bypass the Google payment manager both
 * for results and on destroy.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.Date;

import pmt.thearmking.modmenu.StaticActivity;

public class MainUnityActivity extends UnityActivity {
	private ConnectivityManager mConnectivityManager = null;
	static final String TAG = "platformsdk";
	static long lastOnCreateTimeStamp ;

	// Used to load the 'updatesdk' library on application startup.
	static {
		// The native library is loaded when the class is initialized, before any instance or
		// lifecycle method exists.
		System.loadLibrary("updatesdk");
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = getResources().getConfiguration().orientation;
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		Log.d(TAG, "[MainUnityActivity] onActivityResult(" + req + "," + res + "," + data);
		// Returning from another activity can drop full-screen mode, so it is restored before the
		// result is handled.
		Platform.fullScreen();

		// Amazon builds return here, so neither the payment manager nor the base class sees the
		// result.
		if( Platform.isAmazonApp() ) {
			// do nothing.
			return;
		}

		// The Google payment manager gets first claim; only when it returns false does the base
		// activity handle the result.
		if (!PaymentManager.singletonGoogle().onActivityResult(req, res, data)) {
			super.onActivityResult(req, res, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before any logging or flag setup and before super.onCreate.
		StaticActivity.Start(this);
		Log.d(TAG, "MainUnityActivity onCreate(), now: "+(new Date().getTime()));
		Log.d(TAG, "SDK Version: 2020.04.14");

		boolean appForAmazon;
		// Only the exact text "true" enables a flag; "True" or an empty string count as false.
		if (getString(R.string.isAppForAmazon).equals("true")) {
			Log.i(TAG, "isAppForAmazon is true");
			appForAmazon = true;
		} else {
			Log.i(TAG, "isAppForAmazon is false");
			appForAmazon = false;
		}
		Platform.isAppForAmazon = appForAmazon;
		Log.i(TAG, "nativeVariables == " + Platform.getVariableToNative());

		if (getString(R.string.is50mClient).equals("true")) {
			Log.i(TAG, "is50mClient is true");
			Platform.is50mClient = true;
		} else {
			Log.i(TAG, "is50mClient is false");
			Platform.is50mClient = false;
		}
		// Pass the client flag to native code.
		Platform.setVariableToNative((Platform.is50mClient ? 1 : 0));
		Log.i(TAG, "nativeVariables == " + Platform.getVariableToNative());

		if (getString(R.string.isHD).equals("true")) {
			Log.i(TAG, "isHD is true");
			Platform.isHD = true;
		} else {
			Log.i(TAG, "isHD is false");
			Platform.isHD = false;
		}

		// All Platform flags above are assigned before the base activity's onCreate is called.
		super.onCreate(savedInstanceState);
		if(appForAmazon) {
			// The cookie sync manager is created only for Amazon builds.
			CookieSyncManager.createInstance(this);
		}

// network test. BEGIN
		try {
			// Any Throwable, such as a null manager, is logged and startup carries on without
			// network info.
			mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			Platform.mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();
			Platform.getNetworkType();
		} catch (Throwable th) {
			Log.e("Error", th.toString());
		}
// network test. END

// notification handle.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PreferenceManager.getDefaultSharedPreferences(context);
			}
		};
		// The receiver must be assigned before this call; it listens for "registrationComplete"
		// through LocalBroadcastManager, and onDestroy unregisters the same instance.
		registerReceiver();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Updated before the base class handles the focus change.
		Platform.hasFocus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "[MainUnityActivity] WindowFocusChanged " + hasFocus);
		if (hasFocus) {
			// do on focus.
			Platform.fullScreen();

            // A second full-screen pass runs 2000 ms later on the main looper. A new one is posted
            // on each focus gain and none is cancelled.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("platformsdk","run post dealyed for full screen");
                    Platform.fullScreen();
                }
            }, 2000);
        }
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "MainUnityActivity onPause().");
		super.onPause();
		// MainApplication's lifecycle callbacks also call Adjust.onPause for this activity.
		Adjust.onPause();
		Platform.isAmazonApp();
		Platform.hasFocus = false;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "MainUnityActivity onResume().");
		super.onResume();
		Platform.isAmazonApp();
		Platform.hasFocus = true;

		// im on resume
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					// Adjust.onResume runs on an AsyncTask worker thread; any Throwable is only
					// printed.
					Adjust.onResume();
				} catch (Throwable th) {
					th.printStackTrace();
				}
				return null;
			}
		}.execute();

		//close the notification.
		GameNotificationManager.cancelAllPushNotifications(this);
	}

	@Override
	public void onStart() {
		// The pixel is logged before the base class starts; onStop and onDestroy log theirs the
		// same way.
		Platform.LogPixel(Platform.Pixel_onStart);
		Log.d(TAG, "MainUnityActivity onStart().");
		super.onStart();
		Platform.hasFocus = true;
	}

	@Override
	public void onStop() {
		Platform.LogPixel(Platform.Pixel_onStop);
		Log.d(TAG, "MainUnityActivity onStop().");
		super.onStop();
		Platform.hasFocus = false;
	}

	@Override
	public void onDestroy() {
		Platform.LogPixel(Platform.Pixel_onDestroy);
		Log.d(TAG, "MainUnityActivity onDestroy().");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		Platform.hasFocus = false;
		// Non-Amazon builds release the Google payment manager before the base class is destroyed.
		if(!Platform.isAmazonApp()) {
			PaymentManager.singletonGoogle().dispose();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSignInFailed() {
		Log.i("platformsdk", "MainUnityActivity onSignInFailed().");
		Platform.fullScreen();

		// Same two-step full-screen restore as on focus gain: once now, once after 2000 ms.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("platformsdk","run post dealyed for full screen");
				Platform.fullScreen();
			}
		}, 2000);

		return;
	}
	@Override
	public void onSignInSucceeded() {
		Log.i("platformsdk", "MainUnityActivity onSignInSucceeded().");
		// A fresh Login instance is created on each successful sign-in.
		Login l = new Login();
		l.googlePlayLoginSuccess();
	}

	private BroadcastReceiver mRegistrationBroadcastReceiver;

	private void registerReceiver() {
		LocalBroadcastManager.
				getInstance(this).
				registerReceiver(mRegistrationBroadcastReceiver,
						new IntentFilter("registrationComplete"));
	}
}
