/*
 * Sends each request on its own new thread, where post writes the body and reads the whole reply,
 * or turns any exception into the local error object. The result string then goes to the callback
 * through a handler on the main looper, so callers may show dialogs from it. Callers parse the
 * text and check getLocalError before reading any server fields.
 */
package com.soltador.u3dplugin;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the payment servers off the main thread and hands the reply text back on the main
 * thread. A transport failure comes back as a JSON object that carries a local error code and
 * message, which getLocalError and getLocalErrorMessage read; 0 means none.
 */
public class URLConnectionHelper {
    private static final String TAG = "hero";
    static final String KEY_LOCAL_ERROR = "localError";
    static final String KEY_LOCAL_ERROR_MESSAGE = "localErrorMessage";
    /**
     * Any value other than 0 marks a transport failure to getLocalError.
     */
    static final int LOCAL_ERROR_TRANSPORT = -1;

    public interface URLConnectionAsynCallBack {
        void onRequestResult(String result);
    }

    public static void asnycPostHttpRequest(final String url, final String body, final URLConnectionAsynCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(url, body);
                U3DBridge.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRequestResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * HttpURLConnection's getInputStream throws for a status of 400 or more, so a server error
     * also comes back as a local error, not as a reply body.
     */
    private static String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 15 seconds to connect and 30 seconds for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The reply is read in 4 KB chunks until the end of the stream and decoded only once
            // all bytes are in, so a UTF-8 character split between chunks stays whole.
            while ((n = in.read(buf)) != -1) {
                reply.write(buf, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "post to " + url + " failed: " + e);
            // For example, a timeout gives
            // {"localError":-1,"localErrorMessage":"java.net.SocketTimeoutException: ..."}.
            JSONObject jo = new JSONObject();
            try {
                jo.put(KEY_LOCAL_ERROR, LOCAL_ERROR_TRANSPORT);
                jo.put(KEY_LOCAL_ERROR_MESSAGE, e.toString());
            } catch (JSONException ignored) {
            }
            return jo.toString();
        } finally {
            if (conn != null) {
                // Runs on both the success and the failure path.
                conn.disconnect();
            }
        }
    }

    public static int getLocalError(JSONObject jo) {
        // A server reply has no such key, so it reads 0.
        return jo.optInt(KEY_LOCAL_ERROR, 0);
    }

    public static String getLocalErrorMessage(JSONObject jo) {
        return jo.optString(KEY_LOCAL_ERROR_MESSAGE);
    }
}
