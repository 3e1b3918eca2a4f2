package com.google.android.gms.gcm;

import android.content.Context;

import com.eldatec.libs.core.HttpJson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging's client (not served here): only the registration the
 * notification manager asks for. It registers with the push server whose base address is the
 * setting com.google.android.gms.gcm.server, which runs and tests point at a local server, and
 * returns the token that server gives.
 */
public class GoogleCloudMessaging {

    static final String SERVER_SETTING = "com.google.android.gms.gcm.server";
    private static final String DEFAULT_SERVER = "https://android.clients.google.com/gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Blocks: call off the main thread. */
    public String register(String senderId) throws IOException {
        try {
            JSONObject request = new JSONObject().put("sender", senderId).put("app", context.getPackageName());
            return new JSONObject(post("/register", request)).getString("token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static String post(String path, JSONObject body) throws IOException {
        // Posts straight over HTTP, where real GCM registers through Google Play services.
        return HttpJson.post(System.getProperty(SERVER_SETTING, DEFAULT_SERVER) + path, null, body.toString());
    }
}
