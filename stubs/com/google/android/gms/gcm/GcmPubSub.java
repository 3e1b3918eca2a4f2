package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging's topic subscriptions (not served here): subscribes a
 * registration token to a topic on the same push server as GoogleCloudMessaging.
 */
public class GcmPubSub {

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    /** Blocks: call off the main thread. */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        try {
            // Extras are dropped, unlike GCM's, which sends them.
            GoogleCloudMessaging.post("/subscribe", new JSONObject().put("token", registrationToken).put("topic", topic));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
