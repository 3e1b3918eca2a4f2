/*
 * Keeps two JSON maps from sku to a millisecond time (expiry and last verification) as strings in
 * a private SharedPreferences file, along with the payload text last seen. One process-wide
 * instance is created by Init, read through getInstance and dropped by destroy; getInstance
 * returns null before Init and after destroy. Each write reads the whole map, changes one entry
 * and writes it back. All instance methods are synchronized, so these read-modify-write steps
 * don't interleave.
 */
package com.eldatec.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Per subscription sku, the expiry time and the last time its receipt was verified, both in
 * milliseconds and kept across restarts. The cache belongs to one custom payload: when the
 * payload changes (another player, say), the cache is cleared.
 */
class SubscriptionCache {

    private static final String PREFS_NAME = "com.eldatec.libs.billing.subscriptions";
    private static final String EXPIRATIONS_KEY = "expirations";
    private static final String VERIFICATIONS_KEY = "verifications";
    private static final String PAYLOAD_KEY = "payload";

    private static SubscriptionCache instance;

    private final SharedPreferences preferences;
    /**
     * When true, a stored map that fails to parse throws instead of being treated as empty.
     */
    private final boolean debug;

    private SubscriptionCache(Context context, boolean debug) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.debug = debug;
    }

    static synchronized void Init(Context context, boolean debug) {
        // Keeping the application context rather than the one passed in means the long-lived
        // static instance does not pin an activity.
        instance = new SubscriptionCache(context.getApplicationContext(), debug);
    }

    static synchronized SubscriptionCache getInstance() {
        return instance;
    }

    static synchronized void destroy() {
        instance = null;
    }

    synchronized long getCachedSubscriptionExpirationTime(String sku) {
        // optLong gives 0 for an sku with no entry, so 0 reads as no cached expiry.
        return read(EXPIRATIONS_KEY).optLong(sku);
    }

    synchronized void cacheSubscriptionExpirationTime(String sku, long expirationTime) {
        put(EXPIRATIONS_KEY, sku, expirationTime);
    }

    synchronized void updateLastSubscriptionVerificationTimestamp(String sku) {
        // Stores the wall-clock time of this call on the device, not a time sent by a server.
        put(VERIFICATIONS_KEY, sku, System.currentTimeMillis());
    }

    /**
     * The last verification time by sku.
     */
    synchronized JSONObject getSubscriptionCache() {
        return read(VERIFICATIONS_KEY);
    }

    synchronized void resetSubscriptionExpirations() {
        // Removes the same two keys that a payload change clears; the remembered payload is kept.
        preferences.edit().remove(EXPIRATIONS_KEY).remove(VERIFICATIONS_KEY).apply();
    }

    /**
     * Clears the cache and returns true when the payload differs from the one last seen; the
     * first payload seen is only remembered.
     */
    synchronized boolean resetSubscriptionCacheIfNecessary(PayloadBuilder payloadBuilder) {
        Map<String, String> payload = payloadBuilder == null ? null : payloadBuilder.onPayloadRequested();
        // A missing builder or payload is stored as the empty string so it can still be compared;
        // a payload {player=a} is stored as its JSON text.
        String current = payload == null ? "" : new JSONObject(payload).toString();
        String lastSeen = preferences.getString(PAYLOAD_KEY, null);
        if (current.equals(lastSeen)) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit().putString(PAYLOAD_KEY, current);
        // This is the first payload ever seen, so nothing cached can belong to another payload
        // yet; it is only remembered.
        if (lastSeen == null) {
            editor.apply();
            return false;
        }
        editor.remove(EXPIRATIONS_KEY).remove(VERIFICATIONS_KEY).apply();
        Logger.log(this, "Payload changed; subscription cache cleared");
        return true;
    }

    private JSONObject read(String key) {
        try {
            return new JSONObject(preferences.getString(key, "{}"));
        } catch (JSONException e) {
            if (debug) throw new RuntimeException(e);
            Logger.warn(this, e);
            return new JSONObject();
        }
    }

    private void put(String key, String sku, long value) {
        JSONObject values = read(key);
        try {
            // JSONObject.put throws for a null sku; that is turned into an unchecked exception
            // here.
            values.put(sku, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        preferences.edit().putString(key, values.toString()).apply();
    }
}
