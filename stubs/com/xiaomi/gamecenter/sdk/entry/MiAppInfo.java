package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for Xiaomi's app identity.
 */
public class MiAppInfo {
    private String appId;
    /**
     * Stored but never read in this stub.
     */
    private String appKey;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }
}
