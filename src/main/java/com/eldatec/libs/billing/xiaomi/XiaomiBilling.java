/*
 * Implements IBilling on Xiaomi's MiCommplatform. The constructor initializes the SDK and reports
 * billing as started at once, and requestPurchase opens Xiaomi's payment with a fresh random order
 * id. A successful payment stores sku to order id in a private SharedPreferences file, the only
 * source for getPurchases and getPurchase; consumeProduct removes that entry for a consumable.
 * Subscriptions take the same purchase path, and both list updates report success without
 * contacting anything. Results reach the app through the broadcast listener and the analytics
 * calls.
 */
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.core.Logger;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.MiErrorCode;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Billing through Xiaomi's game SDK. Xiaomi keeps no list of a player's purchases, so the owned
 * products (each with the order id made for its payment) are kept here, across restarts; a
 * consumable stays owned until it is consumed. Xiaomi has no product catalog to ask either.
 */
public class XiaomiBilling implements IBilling {

    private static final String PREFS_NAME = "com.eldatec.libs.billing.xiaomi";

    /**
     * Used for the preferences file and, only when it is an Activity, for the Mi center sign-in.
     */
    private final Context context;
    private final List<String> consumables;
    private final List<String> nonConsumables;
    private final BillingAnalytics billingAnalytics;
    private final BroadcastBillingListener billingListener;
    /**
     * One entry per owned sku. Buying the same sku again replaces its order id, so a sku never
     * appears twice.
     */
    private final SharedPreferences owned;

    public XiaomiBilling(Context context, List<String> consumables, List<String> nonConsumables, String appKey,
                         String appId, BillingAnalytics analytics, BroadcastBillingListener listener, boolean debug) {
        this.context = context;
        this.consumables = consumables;
        this.nonConsumables = nonConsumables;
        this.billingAnalytics = analytics;
        this.billingListener = listener;
        this.owned = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        MiCommplatform.Init(context, appInfo);
        // Called synchronously inside the constructor, before the caller holds the object. Nothing
        // from Init is checked before reporting true.
        listener.onBillingStarted(true);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Only checks that the SDK returns an instance; it does not ask Xiaomi whether payment
        // works.
        return MiCommplatform.getInstance() != null;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(final String productId, Activity activity, String developerPayload,
                                final Map<String, String> params) {
        // A sku in neither list fails at once, without reaching Xiaomi, through the same FAILED
        // callback as a failed payment.
        if (!consumables.contains(productId) && !nonConsumables.contains(productId)) {
            billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
            billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.FAILED);
            return;
        }
        // A random id made here; it becomes both the order id and the token of the PurchaseInfo,
        // and is what getPurchase later returns.
        final String orderId = UUID.randomUUID().toString();
        MiBuyInfo buyInfo = new MiBuyInfo();
        buyInfo.setCpOrderId(orderId);
        buyInfo.setProductCode(productId);
        buyInfo.setCount(1);
        billingAnalytics.onPurchaseInitiated(productId, developerPayload, params);
        MiCommplatform.getInstance().miUniPay(activity, buyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                Logger.log(XiaomiBilling.this, "finishPayProcess; productId=%s, code=%d", productId, code);
                // Three outcomes: the success code records ownership and then notifies; the cancel
                // code maps to USER_CANCELED; any other code maps to FAILED, with the code passed
                // to analytics.
                if (code == MiErrorCode.MI_XIAOMI_PAYMENT_SUCCESS) {
                    // Stored before the listener runs, so a listener that calls getPurchase or
                    // consumeProduct already sees the product as owned.
                    owned.edit().putString(productId, orderId).apply();
                    billingAnalytics.onPurchaseSucceeded(productId, orderId, System.currentTimeMillis(), "purchased");
                    billingListener.onPurchaseFinished(new PurchaseInfo(productId, orderId, orderId), PurchaseResult.SUCCESS);
                    billingAnalytics.onPurchaseFlowCompleted(productId, orderId, params);
                } else if (code == MiErrorCode.MI_XIAOMI_PAYMENT_ERROR_PAY_CANCEL) {
                    billingAnalytics.onPurchaseFailed_UserCanceled(productId);
                    billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.USER_CANCELED);
                } else {
                    billingAnalytics.onPurchaseFailed_GeneralIssue(productId, code, "Xiaomi payment failed");
                    billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.FAILED);
                }
            }
        });
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        // The short form forwards with no payload or params.
        requestPurchase(productId, activity);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String developerPayload,
                                    Map<String, String> params, String[] oldSkus) {
        // oldSkus are ignored, so subscribing leaves any previously owned sku recorded as owned.
        requestPurchase(productId, activity, developerPayload, params);
    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {
        String productId = operation.getProductId();
        billingAnalytics.onConsumeRequested(productId);
        // Only a consumable currently recorded as owned can be consumed. After one purchase of a
        // consumable, the first consume removes its entry and succeeds; a second finds nothing and
        // fails, as does any non-consumable.
        if (!consumables.contains(productId) || !owned.contains(productId)) {
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            billingListener.onConsumeFinished(productId, false);
            return;
        }
        // Removing the entry is the whole consume; nothing is sent to Xiaomi.
        owned.edit().remove(productId).apply();
        billingAnalytics.onConsumeSucceeded(productId);
        billingListener.onConsumeFinished(productId, true);
    }

    /**
     * Signs the player in to Xiaomi's game center, which needs the game's activity.
     */
    public void logOnMiCenter() {
        // An application context fails this check, so sign-in works only when the billing was
        // built with an activity.
        if (!(context instanceof Activity)) {
            Logger.warn(this, "Signing in to the Mi center needs an activity");
            return;
        }
        MiCommplatform.getInstance().miLogin((Activity) context, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo account) {
                // On success the uid is only logged; nothing is stored.
                if (code == MiErrorCode.MI_XIAOMI_LOGIN_SUCCESS) {
                    Logger.log(XiaomiBilling.this, "Logged on Mi center; uid=%s", account.getUid());
                } else {
                    Logger.warn(XiaomiBilling.this, "Mi center sign-in failed; code=%d", code);
                }
            }
        });
    }

    @Override
    public void updateProductsList() {
        // There is no catalog to fetch, so success is reported immediately on the calling thread.
        billingListener.onProductsUpdateFinished(true);
    }

    @Override
    public void updatePurchasesList() {
        billingListener.onPurchasesUpdateFinished(true);
    }

    /**
     * Products by sku alone; the billing manager answers with the game's descriptions.
     */
    @Override
    public List<ProductInfo> getProductsList() {
        List<ProductInfo> products = new ArrayList<>();
        for (String sku : consumables) {
            products.add(getProduct(sku));
        }
        for (String sku : nonConsumables) {
            products.add(getProduct(sku));
        }
        return products;
    }

    @Override
    public ProductInfo getProduct(String id) {
        // The sku is passed as the first and fourth arguments with empty strings elsewhere; an
        // unknown sku gives null.
        return consumables.contains(id) || nonConsumables.contains(id) ? new ProductInfo(id, "", "", id, "") : null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        List<PurchaseInfo> purchases = new ArrayList<>();
        // Every key in the owned file is taken as a sku, including non-consumables and
        // subscriptions. The order follows the map and is unspecified.
        for (String sku : owned.getAll().keySet()) {
            purchases.add(getPurchase(sku));
        }
        return purchases;
    }

    @Override
    public PurchaseInfo getPurchase(String id) {
        String orderId = owned.getString(id, null);
        return orderId == null ? null : new PurchaseInfo(id, orderId, orderId);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Xiaomi's payment answers through its listener.
    }

    @Override
    public void resetSubscriptionExpirations() {
        // Xiaomi keeps no subscription expirations here.
    }

    @Override
    public void onDestroy() {
    }
}
