/*
 * Collects tracker settings and modifiers in a Builder, whose finishInit builds the manager; the
 * manager records the app version of the first run and starts Flurry when it has a key. Each
 * sendEvent copies the parameters, runs them through the event modifiers on the caller's thread,
 * then logs them to Flurry and, for the analytics server, builds the headers and JSON body at once
 * and leaves only the HTTP post to the background thread. Session counts, the first-install
 * version and the send-once flags all live as text or booleans in one preferences file.
 */
package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.eldatec.libs.core.HttpJson;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.flurry.android.FlurryAgent;
import com.localytics.android.SupportedPlatforms;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the game's events to the trackers switched on at init: Topaz, the own analytics server,
 * and Flurry. Every event goes through the event modifiers, in the order they were added, when it
 * is sent; Topaz requests carry the header map after the header modifiers. Sending runs on a
 * background thread.
 */
public class AnalyticsManager {

    /**
     * AnalyticsInfoRetriever opens the same file, reading SESSION_COUNT here for isFirstRun and
     * keeping its install id and activation date beside it, so both classes must use this one
     * name.
     */
    static final String PREFS_NAME = "com.eldatec.libs.analytics";
    /** The analytics server's base address; runs and tests point it at a local server. */
    static final String SERVER_SETTING = "com.eldatec.libs.analytics.server";
    private static final String DEFAULT_SERVER = "https://topaz.eldatec.example";
    private static final String EVENTS_PATH = "/v1/events";
    /**
     * Followed by the action name, e.g. "sent_once_LevelUp", as a boolean key in the preferences.
     */
    private static final String SENT_ONCE_PREFIX = "sent_once_";
    private static final String SCREEN_EVENT = "ScreenView";

    private final Context context;
    private final SharedPreferences preferences;
    private final boolean topaz;
    private final boolean flurry;
    private final SupportedPlatforms platform;
    private final List<AnalyticsEventModifier> eventModifiers;
    private final List<AnalyticsHeaderModifier> headerModifiers;
    /**
     * One thread, so posts leave in the order sendEvent was called, and a slow post holds back the
     * ones behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept only in memory, so each new process starts with no session open.
     */
    private boolean sessionOpen;

    private AnalyticsManager(Builder builder) {
        this.context = builder.context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.topaz = builder.topaz;
        // A null or empty key leaves Flurry off for this manager's whole life.
        this.flurry = !TextUtils.isEmpty(builder.flurryKey);
        this.platform = builder.platform;
        this.eventModifiers = builder.eventModifiers;
        this.headerModifiers = builder.headerModifiers;

        // Written only when absent, so the stored value stays that of the first run that reached
        // here.
        if (!preferences.contains(AnalyticsInfo.FIRST_INSTALL_APP_VERSION.name())) {
            preferences.edit().putString(AnalyticsInfo.FIRST_INSTALL_APP_VERSION.name(), appVersion()).apply();
        }
        if (flurry) {
            new FlurryAgent.Builder().withLogEnabled(builder.debug).build(context, builder.flurryKey);
        }
    }

    public static Builder init(Context context, GDPRHelper gdprHelper) {
        return new Builder(context);
    }

    public void sendEvent(String action, Map<String, String> params) {
        // A copy, so modifiers never change the caller's map; a null map becomes an empty one.
        Map<String, String> eventParams = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        // Each modifier sees the edits of those added before it.
        for (AnalyticsEventModifier modifier : eventModifiers) {
            modifier.editParameters(action, eventParams);
        }
        Logger.log(this, "Sending event %s %s", action, eventParams);

        if (flurry) {
            FlurryAgent.logEvent(action, eventParams);
        }
        if (topaz) {
            // Headers start empty for every event and are filled only by the header modifiers.
            Map<String, String> headers = new HashMap<>();
            for (AnalyticsHeaderModifier modifier : headerModifiers) {
                modifier.editHeader(headers);
            }
            final String address = System.getProperty(SERVER_SETTING, DEFAULT_SERVER) + EVENTS_PATH;
            final Map<String, String> requestHeaders = headers;
            // Built here, so the timestamp is the send time, not the post time, and later changes
            // to the parameters don't reach the body.
            final String body = eventJson(action, eventParams);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpJson.post(address, requestHeaders, body);
                    } catch (Exception e) {
                        Logger.warn(AnalyticsManager.this, e);
                    }
                }
            });
        }
    }

    /**
     * Sends the event only the first time this action is sent once on this install.
     */
    public void sendEventOnce(String action, Map<String, String> params) {
        String key = SENT_ONCE_PREFIX + action;
        // Checking and marking under one lock lets only one of two concurrent calls pass; the flag
        // is set before the event goes out.
        synchronized (this) {
            if (preferences.getBoolean(key, false)) {
                return;
            }
            preferences.edit().putBoolean(key, true).apply();
        }
        sendEvent(action, params);
    }

    public void trackScreen(String screenName) {
        Map<String, String> params = new HashMap<>();
        // The event then passes through the modifiers like any other.
        params.put("screen", screenName);
        sendEvent(SCREEN_EVENT, params);
    }

    public String getInfo(AnalyticsInfo info, String defaultValue) {
        return preferences.getString(info.name(), defaultValue);
    }

    /**
     * A game session starts; counts it once while it is open.
     */
    public synchronized void openSession() {
        if (!sessionOpen) {
            sessionOpen = true;
            // E.g. a stored "2" becomes "3"; a second openSession before closeSession adds
            // nothing.
            int count = Integer.parseInt(getInfo(AnalyticsInfo.SESSION_COUNT, "0")) + 1;
            preferences.edit().putString(AnalyticsInfo.SESSION_COUNT.name(), String.valueOf(count)).apply();
        }
    }

    public synchronized void closeSession() {
        sessionOpen = false;
    }

    /**
     * Gives e.g.
     * {"action":"ScreenView","params":{"screen":"Menu"},"platform":"ANDROID","timestamp":...}; a
     * JSON error comes back unchecked.
     */
    private String eventJson(String action, Map<String, String> params) {
        try {
            JSONObject event = new JSONObject();
            event.put("action", action);
            event.put("params", new JSONObject(params));
            event.put("platform", platform.name());
            event.put("timestamp", System.currentTimeMillis());
            return event.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String appVersion() {
        try {
            // The versionCode as text, or "0" when the package can't be found.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(this, e);
            return "0";
        }
    }

    public static class Builder {
        private final Context context;
        private boolean topaz;
        private String flurryKey;
        private boolean debug;
        private SupportedPlatforms platform = SupportedPlatforms.ANDROID;
        private final List<AnalyticsEventModifier> eventModifiers = new ArrayList<>();
        private final List<AnalyticsHeaderModifier> headerModifiers = new ArrayList<>();

        Builder(Context context) {
            // The application context, so the manager holds no activity.
            this.context = context.getApplicationContext();
        }

        public Builder withTopaz(boolean topaz) {
            this.topaz = topaz;
            return this;
        }

        public Builder withFlurry(String key) {
            this.flurryKey = key;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withModifier(AnalyticsEventModifier modifier) {
            eventModifiers.add(modifier);
            return this;
        }

        public Builder withModifier(AnalyticsHeaderModifier modifier) {
            headerModifiers.add(modifier);
            return this;
        }

        public Builder withPlatform(SupportedPlatforms platform) {
            this.platform = platform;
            return this;
        }

        /**
         * The manager takes the builder's modifier lists themselves, so a modifier added to this
         * builder later reaches that manager as well.
         */
        public AnalyticsManager finishInit() {
            return new AnalyticsManager(this);
        }
    }
}
