package com.eldatec.libs.monitoring;

import android.content.Context;

import com.eldatec.libs.core.HttpJson;
import com.eldatec.libs.core.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends monitoring events to the monitoring server, each through a named, versioned sender.
 * Set up once per process.
 */
public class Monitoring {

    /** The monitoring server's base address; runs and tests point it at a local server. */
    static final String SERVER_SETTING = "com.eldatec.libs.monitoring.server";
    private static final String DEFAULT_SERVER = "https://monitoring.eldatec.example";
    private static final String EVENTS_PATH = "/v1/events";

    private static Monitoring instance;

    /**
     * One thread runs every post in turn, so the caller never blocks and requests go out in the
     * order they were posted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Monitoring() {
    }

    public static synchronized boolean hasBeenInitialized() {
        return instance != null;
    }

    public static Builder init(Context context) {
        return new Builder();
    }

    public static synchronized Monitoring getInstance() {
        return instance;
    }

    /**
     * A sender whose events carry its name and version, and the default parameters, if any.
     */
    public MonitoringEventSender createSender(String name, String version, Map<String, String> defaultParams) {
        return new MonitoringEventSender(this, name, version, defaultParams);
    }

    void post(final String body) {
        // The address is read when the event is posted, so a changed setting applies only to later
        // events.
        final String address = System.getProperty(SERVER_SETTING, DEFAULT_SERVER) + EVENTS_PATH;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpJson.post(address, null, body);
                } catch (Exception e) {
                    // A failed post is logged and dropped; it is not retried.
                    Logger.warn(Monitoring.this, e);
                }
            }
        });
    }

    public static class Builder {
        public Monitoring build() {
            synchronized (Monitoring.class) {
                // Each build replaces the instance; senders made earlier keep posting through the
                // old one.
                instance = new Monitoring();
                return instance;
            }
        }
    }
}
