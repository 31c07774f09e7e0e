/*
 * Sends a fire-and-forget tracking request off the main thread. doInBackground builds a query
 * string from static state in U3DBridge and LoginDataStorage, requests an image path on the
 * configured domain and ignores the response. Its result is an empty string on every path.
 */
package com.soltador.u3dplugin;

import android.os.AsyncTask;
import android.util.Log;

import com.soltador.heroesarena.R;

import java.net.HttpURLConnection;
import java.net.URL;

final class NetTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... types) {
        // Callers must pass at least one argument, because this line sits outside the try block.
        String type = types[0].toString();
        HttpURLConnection urlConnection = null;

        try {
            String flag = U3DBridge.getContext().getString(R.string.flag);
            String isHD = "0";
            if(U3DBridge.isHD) {
                isHD = "1";
            }
            String userId = "";
            // A null or an empty user id both send an empty user_id value.
            if(!(LoginDataStorage.userId == null || LoginDataStorage.userId.isEmpty())) {
                userId = LoginDataStorage.userId;
            }

            String extraParams = "";

            if(U3DBridge.is50mClient) {
                extraParams += "&is50mClient=1";
            } else {
                extraParams += "&is50mClient=0";
            }

            extraParams += "&hd=" + isHD;
            extraParams += "&version=";
            extraParams += "&appVersion=" + U3DBridge.appVersion;
            extraParams += "&obbVersion=" + U3DBridge.obbVersion;
            extraParams += "&channel=" + flag;
            extraParams += "&uuid=" + U3DBridge.getPixelUUID();
            extraParams += "&user_id=" + userId;
            extraParams += "&newbie=" + LoginDataStorage.isNewbie;
            extraParams += "&f=java";

            // An empty domain skips the request entirely and logs the type instead.
            if ("".equals(U3DBridge.pixelDomain)){
                Log.d("hero", "Log Pixel domain is empty for type: " + type);
                return "";
            }

            // For a type of "launch", the URL reads
            // domain/pixel.jpg?client=u3d&os=2&type=launch&is50mClient=0&hd=1 and so on.
            String urlString = U3DBridge.pixelDomain + "/pixel.jpg?client=u3d&os=2&type=" + type + extraParams;

            Log.d("hero", "Log Pixel: " + urlString);

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();
            // Reading the response code makes the request complete, while the body is never read.
            urlConnection.getResponseCode();
        } catch (Exception e) {
            // Any failure is only printed, and the task still returns an empty string.
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return "";
    }
}
