/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here.
 * executeAsync is a real HTTP GET of the graph path, with the parameters and the access token,
 * against the base URL in the system property facebook.graph.url (Facebook's Graph API by
 * default); the Callback gets the answer on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored and every request goes out as a GET, unlike the SDK.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = (parameters == null ? new Bundle() : parameters);
        this.callback = callback;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final GraphResponse response = new GraphResponse(get());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }.start();
    }

    private String get() {
        try {
            StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "https://graph.facebook.com"));
            url.append('/').append(graphPath.startsWith("/") ? graphPath.substring(1) : graphPath);
            url.append("?access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            for (String key : parameters.keySet()) {
                url.append('&').append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            InputStream in = (connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int read; in != null && (read = in.read(buf)) != -1; ) {
                out.write(buf, 0, read);
            }
            connection.disconnect();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Graph request failed: " + graphPath, e);
            return null;
        }
    }
}
