package com.eldatec.libs.core;

import android.os.Build;

public class DeviceInfoRetriever {

    /**
     * The device's model name, as the device reports it.
     */
    public static String getDeviceModel() {
        // A static system value; reading it needs no context or permission.
        return Build.MODEL;
    }
}
