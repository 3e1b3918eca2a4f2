package com.eldatec.libs.gdpr.unity;

import com.eldatec.libs.gdpr.GDPRHelper;

/**
 * Static slot for the game's consent helper; nothing here assigns it.
 */
public class GDPRHelperWrapper {
    /**
     * Null while the game uses no consent helper.
     */
    public static GDPRHelper instance;
}
