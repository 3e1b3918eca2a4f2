package com.localytics.android;

/**
 * Stand-in for the Localytics SDK's platform list: the store platform an app runs on, sent with
 * every analytics event.
 */
public enum SupportedPlatforms {
    ANDROID,
    AMAZON
}
