package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for Xiaomi's result codes: those the Xiaomi store class reads.
 */
public final class MiErrorCode {
    public static final int MI_XIAOMI_LOGIN_SUCCESS = 0;
    public static final int MI_XIAOMI_PAYMENT_SUCCESS = 0;
    public static final int MI_XIAOMI_PAYMENT_ERROR_PAY_CANCEL = -18004;

    private MiErrorCode() {
    }
}
