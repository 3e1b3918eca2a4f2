package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which is not served here: only the calls the analytics
 * manager makes. It has no Flurry server to reach, so it logs each event it is given.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    /**
     * Only logs here; Flurry would send the event.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) {
            Log.i(TAG, "logEvent " + eventId + " " + parameters);
        }
    }

    public static final class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            Log.i(TAG, "init with key " + apiKey + " for " + context.getPackageName());
        }
    }
}
