package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Edits the request headers of each event sent to the analytics server.
 */
public interface AnalyticsHeaderModifier {
    /**
     * Called once per Topaz event on a fresh, empty map, before the post is queued.
     */
    void editHeader(Map<String, String> headers);
}
