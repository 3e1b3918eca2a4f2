package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote settings as a JSON object. In passive mode, the only mode its callers use, nothing is
 * fetched: the data comes from setData, which the game calls with what its own server sent. The
 * data is kept across restarts, and readers ask for a value by key.
 */
public class RemoteConfig {

    private static final String PREFS_NAME = "com.eldatec.libs.remoteconfig";
    private static final String DATA_KEY = "data";

    private final SharedPreferences preferences;
    /**
     * Volatile, because setData may run on another thread than readers. The object is replaced,
     * never changed.
     */
    private volatile JSONObject data;
    private boolean debug;

    private RemoteConfig(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored data that no longer parses is logged and replaced by an empty object, so every
        // read gives its default.
        JSONObject stored = new JSONObject();
        try {
            stored = new JSONObject(preferences.getString(DATA_KEY, "{}"));
        } catch (JSONException e) {
            Logger.warn(this, e);
        }
        this.data = stored;
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Replaces the data; malformed JSON throws and keeps the data as it was.
     */
    public void setData(String json) throws JSONException {
        // Parsing first means bad JSON reaches neither the preferences nor the live data.
        JSONObject parsed = new JSONObject(json);
        // apply writes in the background; the new data is live in memory at once.
        preferences.edit().putString(DATA_KEY, json).apply();
        data = parsed;
        if (debug) {
            Logger.warn(this, "Remote config data set: " + json);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A missing key gives the default. org.json also reads the strings "true" and "false" as
        // booleans.
        return data.optBoolean(key, defaultValue);
    }

    public static class Builder {
        private final Context context;
        private long updateInterval;
        private boolean passiveMode;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder withUpdateInterval(long updateInterval) {
            this.updateInterval = updateInterval;
            return this;
        }

        public Builder withPassiveMode(boolean passiveMode) {
            this.passiveMode = passiveMode;
            return this;
        }

        /**
         * Passive mode fetches nothing, so it has nothing to report to analytics.
         */
        public Builder withAnalyticsManager(AnalyticsManager analyticsManager) {
            return this;
        }

        public RemoteConfig build() {
            // Either way a passive config is built; only the warning differs.
            if (!passiveMode) {
                Logger.warn(this, "Only passive mode is supported; update interval %d ignored", updateInterval);
            }
            return new RemoteConfig(context);
        }
    }
}
