/*
 * Builds each event as one JSON body holding the sender's name and version, the event name, the
 * merged parameters and the current time in milliseconds, and hands it to Monitoring.post, which
 * sends it on that Monitoring's single background thread. Because the enable flag is volatile, a
 * setEnable call on one thread is seen by send on any other.
 */
package com.eldatec.libs.monitoring;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts events to the monitoring server while enabled; a disabled sender drops them.
 */
public class MonitoringEventSender {

    private final Monitoring monitoring;
    private final String name;
    private final String version;
    private final Map<String, String> defaultParams;
    private volatile boolean enable = true;

    MonitoringEventSender(Monitoring monitoring, String name, String version, Map<String, String> defaultParams) {
        this.monitoring = monitoring;
        this.name = name;
        this.version = version;
        this.defaultParams = defaultParams;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void send(String event) {
        send(event, null);
    }

    public void send(String event, Map<String, String> params) {
        if (!enable) {
            return;
        }
        // A fresh map is built for each event, so defaultParams itself is never changed. Defaults
        // go in first so that a call's own params overwrite any default with the same key:
        // defaults {a=1, b=2} and params {b=3} give {a=1, b=3}.
        Map<String, String> eventParams = new HashMap<>();
        if (defaultParams != null) {
            eventParams.putAll(defaultParams);
        }
        if (params != null) {
            eventParams.putAll(params);
        }
        try {
            JSONObject body = new JSONObject();
            body.put("sender", name);
            body.put("version", version);
            body.put("event", event);
            body.put("params", new JSONObject(eventParams));
            body.put("timestamp", System.currentTimeMillis());
            monitoring.post(body.toString());
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of send need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }
}
