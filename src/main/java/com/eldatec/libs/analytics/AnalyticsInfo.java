package com.eldatec.libs.analytics;

/**
 * Values the analytics manager keeps for this install, as text.
 */
public enum AnalyticsInfo {
    /**
     * Values are stored under name(), so renaming a constant loses its saved value.
     */
    SESSION_COUNT,
    FIRST_INSTALL_APP_VERSION
}
