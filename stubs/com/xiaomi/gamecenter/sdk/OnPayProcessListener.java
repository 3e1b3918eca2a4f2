package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for Xiaomi's payment result listener.
 */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
