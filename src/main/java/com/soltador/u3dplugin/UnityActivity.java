/*
 * Abstract Unity player activity that connects the Unity player lifecycle to U3DBridge. onCreate
 * stores a static context, creates the UnityHandler and BackupManager, initializes the bridge and
 * the crash handler, then runs the bridge's post-permission setup either at once or later from
 * onRequestPermissionsResult. Stop and activity-result events are forwarded to the bridge's game
 * helper when one exists. Dialog requests from the bridge are packed into Messages for
 * UnityHandler. The static getContext and notifyBackup give code without an activity reference
 * access to the last created instance's context and backup manager.
 */
package com.soltador.u3dplugin;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

@SuppressLint("NewApi")
public abstract class UnityActivity extends UnityPlayerActivity implements U3DBridge.U3DBridgeListener {
	private static final String TAG = "hero";
	/**
	 * Set on each onCreate and returned by getContext; null until the first onCreate runs.
	 */
	private static Context sContext = null;
	/**
	 * Static so that notifyBackup can be called without an instance; it stays null, and
	 * notifyBackup does nothing, until onCreate has created it.
	 */
	private static BackupManager mBackupManager;
	private UnityHandler mHandler;
	/**
	 * Set only after U3DBridge.init, so onStop leaves the game helper alone if creation did not
	 * reach that point.
	 */
	public boolean isInited = false;

    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "UnityActivity onCreate()");
    	super.onCreate(savedInstanceState);
    	// Assigned before the bridge and crash handler are initialized, so code they run can
    	// already use getContext.
    	sContext = this;
    	mHandler = new UnityHandler(this);
    	mBackupManager = new BackupManager(this);
    	U3DBridge.init(this, this);
    	isInited = true;
    	CrashHandler.getInstance().init(this);

    	// If the check passes now, setup continues immediately; otherwise it continues from the
    	// permission result callback below.
    	if(U3DBridge.checkPermission()) {
      		U3DBridge.afterPermissionGranted();
       	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    		@NonNull int[] grantResults) {
        // request codes 99 and 100 are the two permission requests issued by U3DBridge
        switch (requestCode) {
            case 99: {
            	// Only the first result is examined; an empty array, as when the request is
            	// cancelled, falls to the settings prompt.
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// The check runs again before continuing, so setup waits if another required
                	// permission is still missing.
                	if(U3DBridge.checkPermission()) {
                   		U3DBridge.afterPermissionGranted();
                    }
               } else {
               		U3DBridge.popupPermissionMessage("必须授权才可以使用, 请到应用设置里打开授权", "Setting");
               }
            	break;
            }
            case 100: {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		if(U3DBridge.checkPermission()) {
                   		U3DBridge.afterPermissionGranted();
                   	}
                } else {
                   	U3DBridge.popupPermissionMessage("必须授权才可以使用, 请到应用设置里打开授权", "Setting");
                }
            	break;
            }
        }
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "onKeyDown key " + keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isInited) return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isInited) return;
	}

	@Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Runs on every start, so the full-screen mode is applied again when the activity returns
    	// from the background.
    	U3DBridge.fullScreen();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// The game helper is reached only after initialization, and only when the bridge's
    	// app-type check is false and a helper exists.
    	if (isInited && !U3DBridge.isAmazonApp()) {
    		if (U3DBridge.gameHelper()!= null) {
    			U3DBridge.gameHelper().onStop();
    		}
    	} 
    }
    
    @Override
   	public void onConfigurationChanged(Configuration newConfig) {
   		super.onConfigurationChanged(newConfig);
   	}

    @Override
   	public void onWindowFocusChanged(boolean hasFocus) {
   		super.onWindowFocusChanged(hasFocus);
   	}
    
    @Override
   	public boolean dispatchKeyEvent(KeyEvent event) {
   		return super.dispatchKeyEvent(event);
   	}
    
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        // Unlike onStop, there is no isInited check here; only the app-type check and the null
        // check guard the call.
        if (!U3DBridge.isAmazonApp() && U3DBridge.gameHelper()!= null) {
        	U3DBridge.gameHelper().onActivityResult(request, response, data);
        }
    }
    
    @Override
    public void showDialog(String pTitle, String pMessage) {
        Message msg = new Message();
        // UnityHandler picks the dialog kind from the what code: 1 carries a title and message,
        // and 3 also carries a button label and click callback.
        msg.what = 1;
        msg.obj = new UnityHandler.DialogMessage(pTitle, pMessage);

        mHandler.sendMessage(msg);
    }

    @Override
    public void showConfirmDialog(String pTitle, String pMessage, String pButtonText, DialogInterface.OnClickListener callback) {
    	Log.i(TAG, "unityActivity.java showConfirmDialog(), pMessage: " + pMessage);
        Message msg = new Message();
        msg.what = 3;
        msg.obj = new UnityHandler.DialogMessage(pTitle, pMessage, pButtonText, callback);

        mHandler.sendMessage(msg);
    }

    @Override
    public void showEditTextDialog(String pTitle, String pMessage, int pInputMode,
    		int pInputFlag, int pReturnType, int pMaxLength) {}

    public static Context getContext() {
    	return sContext;
    }

    /**
     * Static entry point that asks the backup service to schedule a backup; it is a no-op before
     * any onCreate.
     */
    public static void notifyBackup() { 
    	if (mBackupManager != null) {
    		Log.d(TAG, "mBackupManager.dataChanged ");
    		mBackupManager.dataChanged(); 
    	}
    }
}
