/*
 * Holds one shared RemoteConfig behind static methods: Init builds it once and repeat calls only
 * warn. SetData forwards data, logging any exception, including a call made before Init.
 */
package com.eldatec.libs.remoteconfig.unity;

import android.content.Context;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

public class RemoteConfigWrapper {
    public static RemoteConfig instance;

    public static void Init(Context context) {
        if (instance != null) {
            Logger.warn(RemoteConfigWrapper.class, "Already initialized");
        } else {
            instance = RemoteConfig.init(context).withUpdateInterval(1L).withPassiveMode(true).withAnalyticsManager(AnalyticsWrapper.instance).build();
        }
    }

    public static void Init(Context context, boolean debug) {
        Init(context);
        // Runs even when Init was already done, so a repeat call still changes the debug flag.
        instance.setDebug(debug);
    }

    public static void SetData(String data) {
        try {
            instance.setData(data);
        } catch (Exception e) {
            Logger.warn(RemoteConfigWrapper.class, e);
        }
    }
}
