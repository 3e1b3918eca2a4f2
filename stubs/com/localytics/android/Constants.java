package com.localytics.android;

/**
 * Stand-in for the Localytics SDK's settings: only the logging switch the analytics wrapper sets.
 */
public class Constants {
    public static boolean IS_LOGGABLE = false;
}
