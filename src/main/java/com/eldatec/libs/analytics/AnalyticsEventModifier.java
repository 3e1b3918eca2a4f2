package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Edits each event's parameters at send time, before the event reaches the trackers.
 */
public interface AnalyticsEventModifier {
    /**
     * Edits params in place. The map is a per-event copy, so the caller's map stays untouched.
     */
    void editParameters(String action, Map<String, String> params);
}
