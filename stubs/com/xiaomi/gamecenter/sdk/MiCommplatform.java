package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Xiaomi's game SDK (payment and game center sign-in), which can't be had here: only
 * the calls the Xiaomi store class makes. A payment is cancelled, as by an unpaid user, unless a
 * test's own call (makePurchase) paid for that product; sign-in signs in one local player.
 * Results come on the main thread.
 */
public final class MiCommplatform {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static MiCommplatform instance;

    private final MiAppInfo appInfo;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform(appInfo);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** A test's payment for the next purchase of this product. */
    public static void makePurchase(String productCode) {
        PAID.add(productCode);
    }

    public static void reset() {
        PAID.clear();
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        final int code = PAID.remove(buyInfo.getProductCode())
                ? MiErrorCode.MI_XIAOMI_PAYMENT_SUCCESS : MiErrorCode.MI_XIAOMI_PAYMENT_ERROR_PAY_CANCEL;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        // Sign-in always succeeds with no account screen, unlike Xiaomi's, which can fail or be
        // cancelled.
        final MiAccountInfo account = new MiAccountInfo("local-player-" + appInfo.getAppId());
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(MiErrorCode.MI_XIAOMI_LOGIN_SUCCESS, account);
            }
        });
    }
}
