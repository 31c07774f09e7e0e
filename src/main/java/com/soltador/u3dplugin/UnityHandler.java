/*
 * Any thread may post a message, and the dialog is built on the main thread because the handler is
 * bound to the main looper. The message's obj carries the dialog's texts and, for a confirm
 * dialog, its button.
 */
package com.soltador.u3dplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the dialogs that Unity's scripts ask the activity for, on the main thread: what 1 a plain
 * dialog, what 3 a confirm dialog whose button calls the given listener.
 */
public class UnityHandler extends Handler {
    private final Activity mActivity;

    public UnityHandler(Activity activity) {
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message's obj has to be a DialogMessage, since the cast comes before the switch; a
        // what other than 1 or 3 shows nothing.
        DialogMessage dm = (DialogMessage) msg.obj;
        switch (msg.what) {
            case 1:
                new AlertDialog.Builder(mActivity).setTitle(dm.title).setMessage(dm.message)
                        .setPositiveButton(android.R.string.ok, null).create().show();
                break;
            case 3:
                new AlertDialog.Builder(mActivity).setTitle(dm.title).setMessage(dm.message)
                        .setCancelable(false).setPositiveButton(dm.buttonText, dm.listener).create().show();
                break;
        }
    }

    public static class DialogMessage {
        public final String title;
        public final String message;
        public final String buttonText;
        public final DialogInterface.OnClickListener listener;

        public DialogMessage(String title, String message) {
            // A plain dialog takes its OK button from Android and needs no button text or
            // listener.
            this(title, message, null, null);
        }

        public DialogMessage(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
            this.listener = listener;
        }
    }
}
