/*
 * No method checks ready, so calls made before startConnection or after endConnection still
 * answer, where Play Billing returns SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client (1.x API): a billing service that can't be had here.
 * It answers from StandInPlayStore, as an unpaid user's Play Store would: every billing flow is
 * cancelled unless a test's own call made that purchase. Callbacks come on the main thread.
 */
public class BillingClient {

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Response codes. */
    public @interface BillingResponse {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Features a client may ask about. */
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called, unlike Play Billing,
     * whose service connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * A fixed answer: OK for subscriptions and FEATURE_NOT_SUPPORTED for anything else, with no
     * store asked.
     */
    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails product : StandInPlayStore.catalog()) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                details.add(product);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Ends in USER_CANCELED, unless a test made the purchase, which is then reported as bought.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = StandInPlayStore.purchaseOf(params.getSku(), packageName);
        final boolean known = StandInPlayStore.product(params.getSku()) != null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                } else {
                    listener.onPurchasesUpdated(known ? BillingResponse.USER_CANCELED : BillingResponse.ITEM_UNAVAILABLE, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, StandInPlayStore.purchases(skuType, packageName));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int response = StandInPlayStore.consume(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(response, purchaseToken);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is not checked here; Play Billing's builder throws
         * IllegalArgumentException for it.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
