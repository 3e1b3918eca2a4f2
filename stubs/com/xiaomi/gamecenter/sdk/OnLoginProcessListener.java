package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/**
 * Stand-in for Xiaomi's sign-in result listener.
 */
public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo account);
}
