/*
 * Sets up process-wide services at startup. It runs the save-restore hook, initializes Firebase,
 * and builds an Adjust config from string resources, parsing the secret out of a tuple-like
 * string. It picks the log level from the environment, forwards attribution and session-success
 * callbacks to Platform, and starts Adjust. It then registers lifecycle callbacks so that every
 * activity's resume and pause reach Adjust.
 */
package com.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.google.firebase.FirebaseApp;
import com.savegame.SavesRestoringPortable;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		// Runs before the framework's Application.onCreate and before Firebase and Adjust are set
		// up.
		SavesRestoringPortable.DoSmth(this);
		super.onCreate();
		FirebaseApp.initializeApp(this);

		String appToken = getString(R.string.AdjustAppToken);
		String environment = getString(R.string.AdjustEnv);
		String appSecretParseStr = getString(R.string.AdjustAppSecret);
		
		AdjustConfig config = new AdjustConfig(this, appToken, environment);

		// set secret, given as "(id, info1, info2, info3, info4)".
		String strSecret = appSecretParseStr.replace("(","").replace(")","").replace(" ","");
		// Brackets and spaces are stripped first, so "(12, 3, 4, 5, 6)" becomes "12,3,4,5,6" and
		// splits into five parts.
		String appSecrets[] = strSecret.split(",");
		long secretId     = 0;
		long info1        = 0;
		long info2        = 0;
		long info3        = 0;
		long info4        = 0;

		// Any part count other than five skips setAppSecret entirely. A non-numeric part makes
		// Long.parseLong throw NumberFormatException, which is not caught here and aborts the rest
		// of onCreate.
		if(appSecrets.length == 5) { 
			secretId = Long.parseLong(appSecrets[0]);
			info1 = Long.parseLong(appSecrets[1]);
			info2 = Long.parseLong(appSecrets[2]);
			info3 = Long.parseLong(appSecrets[3]);
			info4 = Long.parseLong(appSecrets[4]);

			config.setAppSecret(secretId, info1, info2, info3, info4);

			// Only the id is written to the log; the four other values are masked.
			Log.i("platformsdk","MainApplication adjust appSecret set to: ("
							+secretId+",xxx,xxx,xxx,xxx)");

		} else {
			Log.e("platformsdk","MainApplication adjust appSecret parse failed, "
							+"R.string.AdjustAppSecret is malformed");

		}

		// log level.
		if (environment.equals("production")) {
			// Only the exact string "production" suppresses logging; any other value, such as
			// "sandbox", gives verbose output.
			config.setLogLevel(LogLevel.SUPRESS);
		} else {
			config.setLogLevel(LogLevel.VERBOSE);
		}

		// set listenr.
		config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
			@Override
			public void onAttributionChanged(AdjustAttribution attribution) {
				Platform.AdjustOnAttributionChanged(attribution);
			}
		});

		config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
			@Override
			public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
				Platform.AdjustOnFinishedSessionTrackingSucceeded(sessionSuccessResponseData);
			}
		});
		
		// Adjust finally.
		Adjust.onCreate(config);
		// Adjust.onCreate runs first, so the callbacks below only ever report resumes and pauses
		// to an already configured SDK.
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}

	/**
	 * Only resume and pause do work; the other callbacks are deliberately empty.
	 */
	private static final class AdjustLifecycleCallbacks
		implements ActivityLifecycleCallbacks {
			@Override
			public void onActivityResumed(Activity activity) {
				Adjust.onResume();
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Adjust.onPause();
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		}

}
