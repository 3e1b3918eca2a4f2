/*
 * Implements in-app purchases and subscriptions on the Play Billing library's BillingClient,
 * keeping a local view of products, owned purchases and subscription expirations for the app's
 * BillingListener and BillingAnalytics. The constructor starts a service connection, and once it
 * is set up, setupListener loads product details and current purchases; every later client call
 * goes through executeServiceRequest, which runs it on a single-thread executor or reconnects
 * first. New purchases arrive in purchaseUpdated and restored ones in queryPurchases, and both
 * feed handlePurchasesUpdate, which records purchases, keeps cancel and refund flags in
 * SharedPreferences and sends whitelisted SKUs to ReceiptVerifier, whose callbacks report the
 * final result. Failed connections, product queries and purchase queries retry on a scheduled
 * executor with a wait that doubles from 1 to 32 seconds.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.google.ReceiptVerifier.ReceiptValidatorListener;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GoogleBillingV3 implements IBilling {

    /**
     * Name of the private SharedPreferences file that holds the per-SKU cancel and refund flags
     * written by refund and cancel.
     */
    private static final String BILLING_PREFS = "com.topfreegames.billing";

    // Purchase states
    private static final int PURCHASED = 0;
    /**
     * Compared against PurchaseCompat.getPurchaseState in handlePurchasesUpdate and
     * purchaseUpdated; any other state value falls to the default branch and changes no flags.
     */
    private static final int CANCELED = 1;
    private static final int REFUNDED = 2;

    /**
     * Each retry waits the current backoff in seconds and then doubles it, capped here, so
     * successive waits run 1, 2, 4, 8, 16, 32, 32 seconds until a success or an explicit public
     * call resets it to 1.
     */
    private static final int DEFAULT_BACKOFF_WAIT = 1; // 1 second
    private static final int MAX_BACKOFF_WAIT = 32; // 32 seconds
    /**
     * Three independent backoff counters, one each for the service connection, the product details
     * query and the purchases query, so a failure in one does not lengthen the waits of the
     * others.
     */
    private int currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
    private int currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
    private int currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;

    private final BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    private final SharedPreferences sharedPreferences;
    /**
     * PurchaseInfo entries returned by getPurchases; queryPurchases replaces it with an empty list
     * before each successful refresh, and handlePurchasesUpdate and the validator callbacks refill
     * it.
     */
    private List<PurchaseInfo> purchasedProducts;
    /**
     * Replaced with a fresh list when each SUBS details response arrives, then filled with SUBS
     * and INAPP details in that order; requestPurchase and requestSubscription reject any SKU not
     * found here.
     */
    private List<ProductInfo> productsInfos;
    private List<String> productIds;
    /**
     * Copied in the constructor; null means no SKU goes through receipt validation.
     */
    private ArrayList<String> validatorSkuWhiteList;
    /**
     * Params handed to a purchase request, stored under its SKU and removed when
     * onPurchaseFlowCompleted is reported for that SKU.
     */
    private Map<String, Map<String, String>> customParamsByProductId;
    private boolean debug;
    private final ReceiptVerifier validator;
    private PayloadBuilder payloadBuilder;
    private String adId;
    /**
     * Currency code of the last SKU detail seen in addProductInfos, attached to each
     * PurchaseCompat built from a purchase.
     */
    private String currencyCode;
    /**
     * Raw purchases kept so consumeProduct can find the purchase token for a SKU; access goes
     * through synchronized methods or the synchronized purchase query.
     */
    private List<PurchaseCompat> purchasedItems;
    /**
     * Set true only in a successful setup callback and false when the service disconnects;
     * executeServiceRequest reads it to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    private BillingClient mBillingClient;
    private ExecutorService mExecutor;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Tokens already handed to consumeAsync; created on first use and never cleared, so a token is
     * sent for consumption at most once per instance, even if that attempt failed.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * SKU of the last launched flow, used to build the failure PurchaseInfo in purchaseUpdated
     * because failed responses carry no purchase.
     */
    private String currentProductId = "";
    /**
     * Runs after the first successful connection and again after each reconnect made by
     * executeServiceRequest; it reports availability and, when connected, refreshes products and
     * purchases without calling the external update listeners.
     */
    private Runnable setupListener = new Runnable() {
        @Override
        public void run() {
            billingListener.onBillingStarted(mIsServiceConnected);
            if (mIsServiceConnected) {
                updateProductsList(false);

                queryPurchases(new OnQueryPurchasesListener() {
                    @Override
                    public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                        handlePurchasesUpdate(resultCode, purchases, false);
                    }
                });
            }
        }
    };
    /**
     * Used by updatePurchasesList; passing true makes handlePurchasesUpdate report cancels,
     * refunds and onPurchasesUpdateFinished to the external listener.
     */
    private OnQueryPurchasesListener defaultQueryListener = new OnQueryPurchasesListener() {
        @Override
        public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
            handlePurchasesUpdate(resultCode, purchases, true);
        }
    };

    /**
     * Instantiates a GoogleBilling.
     *
     * @param context                Context for getting the SharedPreferences.
     * @param productIds             ProductId list.
     * @param cp                     Publisher code.
     * @param analytics              BillingAnalytics logs purchase events.
     * @param listener               Billing listener to receive the purchase events.
     * @param validatorType          type of the purchase validator.
     * @param validatorSkuWhiteList  skus that go through receipt validation.
     * @param validatorArg0          first argument for the purchase validator.
     * @param validatorArg1          second argument for the purchase validator.
     * @param validatorArg2          third argument for the purchase validator.
     * @param customPlayerIdProvider provider of the player id for the purchase validator.
     * @param debug                  whether debug mode is enabled.
     */
    public GoogleBillingV3(Context context, List<String> productIds, String cp, BillingAnalytics analytics, BillingListener listener,
                           ReceiptVerifierServer validatorType, List<String> validatorSkuWhiteList, String validatorArg0,
                           String validatorArg1, String validatorArg2, CustomPlayerIdProvider customPlayerIdProvider,
                           boolean debug) {

        // Fail if parameters are invalid
        Logger.log(this, "Creating Google billing");

        // Null productIds, cp or listener throw IllegalArgumentException before any executor,
        // preference or client is created.
        if (productIds == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }
        if (cp == null) {
            throw new IllegalArgumentException("CP cannot be null!");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        // Single-thread executor, so service requests run one at a time in the order they were
        // submitted.
        mExecutor = Executors.newSingleThreadExecutor();
        // Separate one-thread scheduler that only runs delayed retries, so a waiting retry never
        // blocks queued service requests.
        scheduledExecutor = Executors.newScheduledThreadPool(1);

        this.debug = debug;
        this.productIds = productIds;
        this.productsInfos = new LinkedList<>();
        this.billingAnalytics = analytics;
        this.billingListener = new InternalGoogleBillingListener(listener);
        // Defensive copy of the whitelist; later changes to the caller's list do not affect which
        // SKUs are validated.
        this.validatorSkuWhiteList = validatorSkuWhiteList == null ? null : new ArrayList<>(validatorSkuWhiteList);
        this.customParamsByProductId = new HashMap<>();
        this.purchasedProducts = new LinkedList<>();
        this.purchasedItems = new LinkedList<>();
        this.sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);

        this.validator = new ReceiptVerifier(context, validatorType, validatorArg0, validatorArg1, validatorArg2, customPlayerIdProvider, debug);

        // Initialised before the client exists because purchase handling and validation call
        // SubscriptionCache.getInstance.
        SubscriptionCache.Init(context, debug);

        // purchaseUpdated receives the results of every billing flow launched on this client.
        this.mBillingClient = BillingClient.newBuilder(context).setListener(purchaseUpdated).build();

        // Started last so every field used by the setup callbacks is assigned before the
        // connection can complete.
        startServiceConnection(setupListener);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Reflects only the last known connection state; a request made while it is false still
        // runs after executeServiceRequest reconnects.
        return mIsServiceConnected;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    /**
     * The SKU must already be in productsInfos, so a purchase requested before the product list
     * has loaded fails at once with onPurchaseFailed_ProductNotFound and a FAILED result.
     */
    @Override
    public void requestPurchase(final String productId, Activity activity, String developerPayload,
                                Map<String, String> params) {

        Logger.log(this, "Requesting purchase; productId=" + productId);
        final PurchaseInfo failedPurchaseInfo = new PurchaseInfo(productId, null, null);

        try {
            if (productId == null || getProduct(productId) == null) {
                this.billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
                this.billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.FAILED);
                return;
            }

            // Recorded before the flow starts so purchaseUpdated can name the product when the
            // flow fails or is cancelled.
            this.currentProductId = productId;

            BillingFlowParams productFlowParams = BillingFlowParams.newBuilder()
                    .setSku(productId).setType(BillingClient.SkuType.INAPP)
                    .build();

            // The outcome is not returned here; it arrives asynchronously in purchaseUpdated.
            mBillingClient.launchBillingFlow(activity, productFlowParams);

            // Stored after the launch call, so if launchBillingFlow throws, no params are kept for
            // this SKU.
            this.customParamsByProductId.put(productId, params);
            this.billingAnalytics.onPurchaseInitiated(productId, developerPayload, params);
        } catch (Exception e) {
            Logger.warn(this, e);
            this.billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.FAILED);
            this.billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    /**
     * Returns the first stored purchase whose SKU equals productId, or null when none matches;
     * synchronized with the other accessors of purchasedItems.
     */
    private synchronized PurchaseCompat getGooglePurchase(final String productId) {
        for (PurchaseCompat item : purchasedItems) {
            if (item.getSku().equals(productId))
                return item;
        }

        return null;
    }

    /**
     * @see IBilling#consumeProduct(ConsumeOperation)
     */
    @Override
    public void consumeProduct(ConsumeOperation operation) {
        
        // For an empty or null id, the failure is reported through both analytics and the listener
        // without touching the billing client.
        final String productId = operation.getProductId();
        this.billingAnalytics.onConsumeRequested(productId);

        Logger.log(this, "Consuming product; productId=%s", productId);

        if ( TextUtils.isEmpty(productId) ) {
            Logger.warn(this, "Consuming product failed: empty product ID given");
            this.billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            this.billingListener.onConsumeFinished(productId, false);
            return;
        }

        // Purchases are refreshed first so purchasedItems holds the current token for the SKU; the
        // consume starts only after a successful query, because a failed query retries and never
        // calls this listener.
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                handlePurchasesUpdate(resultCode, purchases, false);

                startConsumeFlow(productId);
            }
        });
    }

    /**
     * A SKU with no owned purchase after the refresh fails with "Unknown or invalid purchase" and
     * onConsumeFinished false.
     */
    private void startConsumeFlow(final String productId) {
        final PurchaseCompat purchase = getGooglePurchase(productId);

        if (purchase != null) {
            consumeAsync(purchase);
        } else {
            this.billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            this.billingListener.onConsumeFinished(productId, false);
        }
    }

    // Each purchase token is scheduled for consumption at most once.
    private synchronized void consumeAsync(final PurchaseCompat purchase) {

        // Consumption is keyed by the purchase token, not the SKU, so two purchases of the same
        // SKU have distinct entries in the set.
        final String token = purchase.getToken();
        final String productId = purchase.getSku();

        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(token)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...");
            this.billingListener.onConsumeFinished(productId, false);
            this.billingAnalytics.onConsumeFailed(productId, "Already scheduled to be consumed");
            return;
        }
        mTokensToBeConsumed.add(token);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                Logger.log(GoogleBillingV3.this, "onConsumeResponse resultCode: " + getBillingResponseString(responseCode));

                // Only an OK response removes the purchase from both local lists; any other code
                // leaves them unchanged and reports failure.
                if ( responseCode == BillingClient.BillingResponse.OK ) {
                    purchasedItems.remove(purchase);
                    // Removal builds a three-argument PurchaseInfo from SKU, order id and token,
                    // so it drops only an entry that equals that value.
                    removePurchaseInfo(purchase);
                    billingAnalytics.onConsumeSucceeded(productId);
                    billingListener.onConsumeFinished(productId, true);
                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                    billingListener.onConsumeFinished(productId, false);
                }
            }
        };

        // Routed through executeServiceRequest so a disconnected client reconnects and runs setup
        // before the consume call.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(token, onConsumeListener);
            }
        });
    }

    /**
     * Left empty because BillingClient reports flow results through purchaseUpdated rather than
     * through activity results.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Stub
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestSubscription(productId, activity, null, null, null);
    }

    /**
     * Follows the same checks and failure reporting as requestPurchase, but launches a SUBS flow.
     */
    @Override
    public void requestSubscription(String productId, Activity activity, String developerPayload,
                                    Map<String, String> params, String[] oldSkus) {

        Logger.log(this, "Requesting subscription; productId=" + productId);
        final PurchaseInfo failedPurchaseInfo = new PurchaseInfo(productId, null, null);

        try {
            if (productId == null || getProduct(productId) == null) {
                this.billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
                this.billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.FAILED);
                return;
            }

            this.currentProductId = productId;

            Logger.log(this, "Google billing launching purchase");

            BillingFlowParams.Builder productFlowParamsBuilder =
                    BillingFlowParams.newBuilder()
                    .setSku(productId).setType(BillingClient.SkuType.SUBS);

            // Only the first entry of oldSkus is passed as the subscription being replaced; any
            // further entries are ignored, and null or empty arrays replace nothing.
            if (oldSkus != null && oldSkus.length > 0) {
                productFlowParamsBuilder.setOldSku(oldSkus[0]);
            }

            BillingFlowParams productFlowParams = productFlowParamsBuilder.build();
            mBillingClient.launchBillingFlow(activity, productFlowParams);

            this.customParamsByProductId.put(productId, params);
            this.billingAnalytics.onPurchaseInitiated(productId, developerPayload, params);
        } catch (Exception e) {
            Logger.warn(this, e);
            this.billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.FAILED);
            this.billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    /**
     * Clears the validator's stored subscriptions and the cached expirations; in debug mode a
     * failure is rethrown wrapped in RuntimeException, otherwise it is only logged.
     */
    @Override
    public void resetSubscriptionExpirations() {
        try {

            this.validator.removeAllSubscriptions();
            SubscriptionCache.getInstance().resetSubscriptionExpirations();

        } catch (Exception e) {
            if (this.debug) {
                throw new RuntimeException(e);
            }
            Logger.warn(this, e);
        }
    }

    /**
     * Public refresh: resets the product backoff and asks for onProductsUpdateFinished to be
     * called once the INAPP details load.
     */
    @Override
    public void updateProductsList() {
        Logger.log(this, "Updating product list");
        currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
        updateProductsList(true);
    }

    /**
     * Queries SUBS details first, then INAPP details from inside the SUBS callback, so the list is
     * always rebuilt in that order; a SUBS error only leaves subscriptions out, while an INAPP
     * error retries the whole chain.
     */
    private void updateProductsList(final boolean shouldCallExternalListener) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> skuDetails) {
                // A new list is assigned before results are added, so readers see an empty or
                // partial list until both responses arrive.
                productsInfos = new LinkedList<>();

                Logger.log(GoogleBillingV3.this, "onSkuDetailsResponse(SUBS) resultCode: " + getBillingResponseString(responseCode));

                if (responseCode == BillingClient.BillingResponse.OK) {
                    addProductInfos(skuDetails);
                }

                querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int inAppResponseCode, List<com.android.billingclient.api.SkuDetails> inAppSkuDetails) {
                        Logger.log(GoogleBillingV3.this, "onSkuDetailsResponse(INAPP) resultCode: " + getBillingResponseString(inAppResponseCode));
                        if (inAppResponseCode == BillingClient.BillingResponse.OK) {
                            currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                            addProductInfos(inAppSkuDetails);
                            // Setup refreshes pass false, so the external listener hears only
                            // about updates it requested; on an INAPP error it gets no callback
                            // and the retry carries the same flag.
                            if (shouldCallExternalListener) {
                                GoogleBillingV3.this.billingListener.onProductsUpdateFinished(true);
                            }
                        } else {
                            retryUpdateProductsList(shouldCallExternalListener);
                        }
                    }
                });
            }
        });
    }

    /**
     * The delay is read when scheduling, and the counter doubles after the retry starts, e.g. with
     * 4 the retry runs after 4 seconds and the next would wait 8.
     */
    private void retryUpdateProductsList(final boolean shouldCallExternalListener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                updateProductsList(shouldCallExternalListener);
                currentUpdateProductsBackoff *= 2;
                currentUpdateProductsBackoff = Math.min(currentUpdateProductsBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentUpdateProductsBackoff ,TimeUnit.SECONDS);
    }

    /**
     * Each detail becomes a ProductInfo whose amount is the price in micros as a decimal string,
     * e.g. 990000 micros is stored as "990000".
     */
    private void addProductInfos(List<com.android.billingclient.api.SkuDetails> skuDetails) {
        for (com.android.billingclient.api.SkuDetails skuDetail : skuDetails) {
            ProductInfo info = new ProductInfo(skuDetail.getSku(),
                    skuDetail.getPrice(),
                    Long.toString(skuDetail.getPriceAmountMicros()),
                    skuDetail.getTitle(),
                    skuDetail.getPriceCurrencyCode());

            productsInfos.add(info);

            // Analytics currency is set from the first detail seen while none is set, whereas
            // currencyCode tracks the latest detail.
            if (!this.billingAnalytics.isCurrencySet()) {
                this.billingAnalytics.setCurrency(skuDetail.getPriceCurrencyCode());
            }

            currencyCode = skuDetail.getPriceCurrencyCode();
        }
        Logger.log(GoogleBillingV3.this, "Adding %d products, totalling %d products", skuDetails.size(), productsInfos.size());
    }

    /**
     * Public restore: resets the purchase-query backoff and uses defaultQueryListener so the
     * external listener is told the result.
     */
    @Override
    public void updatePurchasesList() {
        Logger.log(this, "Updating purchases");
        this.billingAnalytics.onRestorePurchasesRequested();
        currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
        queryPurchases(defaultQueryListener);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns the live list object, which is replaced by the next product update rather than
        // changed in place.
        return this.productsInfos;
    }

    /**
     * Searches a copy of the current list and returns the first entry with an equal SKU, or null
     * when none matches or the list is still empty.
     */
    @Override
    public ProductInfo getProduct(String id) {
        Logger.log(this, "Retrieving product; productId=" + id);
        List<ProductInfo> products = new ArrayList<>(productsInfos);

        for (ProductInfo product : products) {
            if (product.getSku().equals(id)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // Returns the live list, which queryPurchases replaces with a new one on each successful
        // refresh.
        return purchasedProducts;
    }

    /**
     * Returns the first recorded purchase with an equal SKU, or null; each entry checked is
     * logged.
     */
    @Override
    public PurchaseInfo getPurchase(String id) {
        Logger.log(this, "Getting purchase with id: " + id);

        for (PurchaseInfo product : purchasedProducts) {
            Logger.log(this, "PurchaseCompat id: " + product.getSku());

            if (product.getSku().equals(id)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Stops the validator and clears the SubscriptionCache instance; the client is ended and set
     * to null only if it is ready, which makes pending queries return early and stops further
     * reconnect attempts.
     */
    @Override
    public synchronized void onDestroy() {
        this.validator.stopVerifier();

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        SubscriptionCache.destroy();
    }

    /**
     * Requests run in submission order on mExecutor; while disconnected, a request is held until a
     * new connection succeeds, then setup runs before it.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (mIsServiceConnected) {
            mExecutor.execute(runnable);
        } else {
            // If billing service was disconnected, reconnect before running the request.
            currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
            // The reconnect resets the connection backoff, and its success callback runs
            // setupListener first so products and purchases are reloaded before the request.
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    setupListener.run();
                    mExecutor.execute(runnable);
                }
            });
        }
    }

    /**
     * Does nothing once onDestroy has cleared the client. The same success callback is kept across
     * retries and disconnects, so it runs again after every later reconnection.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if (mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    Logger.log(GoogleBillingV3.this, "onBillingSetupFinished resultCode: " + getBillingResponseString(responseCode));
                    // Any non-OK setup code schedules another attempt rather than reporting
                    // failure to the listener.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        mIsServiceConnected = true;
                        currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
                        if (executeOnSuccess != null) {
                            // The success callback is queued on mExecutor instead of run in the
                            // client callback, keeping all service work on one thread.
                            mExecutor.execute(executeOnSuccess);
                        }
                    } else {
                        retryServiceConnection(executeOnSuccess);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect after a working connection also reconnects with backoff and
                    // reruns the same callback once connected again.
                    mIsServiceConnected = false;
                    retryServiceConnection(executeOnSuccess);
                }
            });
        }
    }

    /**
     * With a backoff of 1, attempts after repeated failures run 1, 2, 4, 8, 16, then every 32
     * seconds.
     */
    private void retryServiceConnection(final Runnable executeOnSuccess) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                startServiceConnection(executeOnSuccess);
                currentServiceConnectionBackoff *= 2;
                currentServiceConnectionBackoff = Math.min(currentServiceConnectionBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentServiceConnectionBackoff, TimeUnit.SECONDS);
    }

    /**
     * Wraps a SKU details query in a service request; the response is passed through unchanged to
     * the given listener.
     */
    private void querySkuDetailsAsync(final @BillingClient.SkuType String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // After onDestroy the client is null and the query is dropped without calling
                    // the listener.
                    if (mBillingClient == null) {
                        return;
                    }
                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(itemType);
                    mBillingClient.querySkuDetailsAsync(
                            builder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode,
                                                                 List<com.android.billingclient.api.SkuDetails> skuDetails) {

                                    // TODO: Do we really need this other onSkuDetailsResponse? can we just pass listener to querySkuDetailsAsync?
                                    listener.onSkuDetailsResponse(responseCode, skuDetails);
                                }
                            });
                }
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Callback for queryPurchases; it is only invoked with OK, because failed queries are retried
     * instead of reported.
     */
    interface OnQueryPurchasesListener {
        void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases);
    }

    /**
     * Asks the connected client whether subscriptions are supported; any non-OK code is logged and
     * treated as unsupported.
     */
    private boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        Logger.log(this, "areSubscriptionsSupported resultCode: " + getBillingResponseString(responseCode));
        if  (responseCode != BillingClient.BillingResponse.OK) {
            Logger.warn(this, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * Queues a synchronous query of INAPP purchases, plus SUBS purchases when supported, and hands
     * the combined list to the listener only when the INAPP query succeeds.
     */
    private synchronized void queryPurchases(final OnQueryPurchasesListener listener) {
        Runnable queryPurchase = new Runnable() {
            @Override
            public void run() {
                // Locks the billing object so the reset and refill of the purchase lists cannot
                // interleave with the synchronized accessors of purchasedItems.
                synchronized (GoogleBillingV3.this) {
                    if (mBillingClient == null) {
                        return;
                    }

                    long startTime = System.currentTimeMillis();
                    List<PurchaseCompat> purchases = new LinkedList<>();

                    // Query item purchases.
                    Purchase.PurchasesResult successResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    Logger.log(GoogleBillingV3.this, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                    if (areSubscriptionsSupported()) {
                        // Check for purchased subscriptions.
                        Purchase.PurchasesResult subscriptionRequest = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        Logger.log(GoogleBillingV3.this, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                        Logger.log(GoogleBillingV3.this, "Querying subscriptions result code: " + getBillingResponseString(subscriptionRequest.getResponseCode())
                                + " res: " + getPurchasesList(subscriptionRequest).size());

                        // A failed SUBS query is only logged; the result still goes out with
                        // in-app purchases alone if the INAPP query succeeded.
                        if (subscriptionRequest.getResponseCode() == BillingClient.BillingResponse.OK) {
                            for (Purchase purchase : getPurchasesList(subscriptionRequest)) {
                                PurchaseCompat sub = new PurchaseCompat(BillingClient.SkuType.SUBS, purchase, currencyCode);
                                purchases.add(sub);
                            }
                        } else {
                            Logger.log(GoogleBillingV3.this, "Got an error response trying to query subscription purchases");
                        }
                    } else if (successResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        Logger.log(GoogleBillingV3.this, "Skipped subscription purchases query since they are not supported");
                    } else {
                        Logger.log(GoogleBillingV3.this, "queryPurchases() got an error response code: " + successResult.getResponseCode());
                    }

                    // An INAPP failure records a restore failure and schedules a retry with the
                    // same listener; the listener is not called and the lists keep their old
                    // contents.
                    if (successResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                        Logger.warn(GoogleBillingV3.this, "Billing client was null or result code (" + getBillingResponseString(successResult.getResponseCode()) + ") was bad - quitting");
                        billingAnalytics.onRestorePurchasesFailed(0, "No result retrieved");
                        retryQueryPurchases(listener);
                        return;
                    }
                    currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;

                    // Both lists are emptied before the listener runs, so handlePurchasesUpdate
                    // rebuilds them only from this query's results.
                    purchasedItems = new LinkedList<>();
                    purchasedProducts = new LinkedList<>();

                    // In-app purchases are appended after subscriptions, so the list passed on
                    // holds subscriptions first.
                    for (Purchase purchase : getPurchasesList(successResult)) {
                        PurchaseCompat sub = new PurchaseCompat(BillingClient.SkuType.INAPP, purchase, currencyCode);
                        purchases.add(sub);
                    }

                    Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");
                    listener.onPurchasesUpdate(BillingClient.BillingResponse.OK, purchases);
                }
            }
        };

        executeServiceRequest(queryPurchase);
    }

    /**
     * Reruns the full query with the same listener after the current backoff, then doubles the
     * wait up to 32 seconds.
     */
    private void retryQueryPurchases(final OnQueryPurchasesListener listener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                queryPurchases(listener);

                currentQueryPurchasesBackoff *= 2;
                currentQueryPurchasesBackoff = Math.min(MAX_BACKOFF_WAIT, currentQueryPurchasesBackoff);
            }
        }, currentQueryPurchasesBackoff, TimeUnit.SECONDS);
    }

    /**
     * Never returns null: a null result or null list becomes an empty list and records a restore
     * failure, code 500 for a null result, else the result's own code.
     */
    private List<Purchase> getPurchasesList(Purchase.PurchasesResult purchasesResult) {
        List<Purchase> result;

        if (purchasesResult == null) {
            result = new LinkedList<>();
            this.billingAnalytics.onRestorePurchasesFailed(500, "PurchasesResult null");
        } else {
            if (purchasesResult.getPurchasesList() == null) {
                result = new LinkedList<>();
                this.billingAnalytics.onRestorePurchasesFailed(purchasesResult.getResponseCode(), "PurchasesResult.getPurchasesList null response!");
            } else {
                result = purchasesResult.getPurchasesList();
            }
        }

        return result;
    }

    /**
     * Receives results of flows launched by requestPurchase and requestSubscription. Success
     * updates the local lists without external restore callbacks; each failure code maps to its
     * own PurchaseResult for currentProductId.
     */
    private final PurchasesUpdatedListener purchaseUpdated = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

            List<PurchaseCompat> items = new LinkedList<>();
            final PurchaseInfo failedPurchaseInfo = new PurchaseInfo(currentProductId, null, null);

            Logger.log(GoogleBillingV3.this, "onPurchasesUpdated resultCode: " + getBillingResponseString(responseCode));

            // Each returned purchase logs onPurchaseSucceeded before validation; an OK response
            // with a null list still runs handlePurchasesUpdate with an empty list.
            if (responseCode == BillingClient.BillingResponse.OK) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        items.add(new PurchaseCompat(purchase, currencyCode));

                        billingAnalytics.onPurchaseSucceeded(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(),
                                "purchased");

                    }
                }

                handlePurchasesUpdate(BillingClient.BillingResponse.OK, items, false);

                // A purchase that needs no receipt validation is finished here; a validated one
                // is reported when its receipt is checked.
                for (PurchaseCompat item : items) {
                    if (item.getPurchaseState() == PURCHASED && !isValidatable(item)) {
                        billingListener.onPurchaseFinished(new PurchaseInfo(item.getSku(), item.getOrderId(),
                                item.getToken(), item.isSubscription(), item.getSubscriptionExpireTime()), PurchaseResult.SUCCESS);
                    }
                }

            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                Logger.log(GoogleBillingV3.this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                billingAnalytics.onPurchaseFailed_UserCanceled(currentProductId);
                billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.USER_CANCELED);

            } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
                Logger.log(GoogleBillingV3.this, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.SKU_INVALID);

            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.PRODUCT_ALREADY_OWNED);

            } else {
                billingListener.onPurchaseFinished(failedPurchaseInfo, PurchaseResult.FAILED);
            }
        }
    };

    /**
     * Processes one batch of purchases. Each entry is checked by isValid first, which may start
     * receipt validation and skip the entry until its result arrives. Valid entries are recorded
     * and their cancel and refund flags updated by purchase state, with external callbacks only
     * when callAllListeners is true.
     */
    private void handlePurchasesUpdate(int resultCode, List<PurchaseCompat> purchases, final boolean callAllListeners) {
        Logger.log(this, "handlePurchasesUpdate resultCode: " + getBillingResponseString(resultCode));
        if (resultCode == BillingClient.BillingResponse.OK) {
            // Restore success is logged for every OK batch, including ones coming from a new
            // purchase or a consume refresh.
            billingAnalytics.onRestorePurchasesSucceeded();

            List<PurchaseCompat> subscriptions = new ArrayList<>();

            for (PurchaseCompat purchaseCompat : purchases) {

                // Subscriptions take their expiry from SubscriptionCache before validation, so
                // isValid and the recorded PurchaseInfo use the cached value.
                if (purchaseCompat != null && purchaseCompat.isSubscription()) {
                    // TODO: Double check this is needed, maybe it should always be set when subscribing
                    purchaseCompat.setSubscriptionExpireTime(
                            SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchaseCompat.getSku()));
                }

                if (purchaseCompat != null && isValid(purchaseCompat)) {

                    String googleId = purchaseCompat.getSku();

                    switch (purchaseCompat.getPurchaseState()) {

                        case PURCHASED:

                            // A purchased item is recorded in both lists and its flags are written
                            // false, so a later cancel or refund for the SKU is treated as new and
                            // reported once.
                            addPurchaseInfo(new PurchaseInfo(googleId, purchaseCompat.mOrderId, purchaseCompat.mToken,
                                    purchaseCompat.isSubscription(), purchaseCompat.getSubscriptionExpireTime()));
                            addPurchaseItems(purchaseCompat);
                            refund(googleId, false);
                            cancel(googleId, false);

                            break;

                        case CANCELED:

                            // The notice is sent only when the stored flag is false; both flags
                            // are then set true, so later batches with the same state stay silent.
                            // A SKU with no stored flag counts as already canceled, since the
                            // lookup defaults to true.
                            if (!isCanceled(googleId)) {

                                if (callAllListeners) {
                                    billingListener.onCancelProduct(googleId);
                                }
                                refund(googleId, true);
                                cancel(googleId, true);
                            }

                            break;

                        case REFUNDED:

                            // Handled like the canceled case but against the refund flag; both
                            // flags are set true after the first notice.
                            if (!isRefunded(googleId)) {

                                if (callAllListeners) {
                                    billingListener.onRefundProduct(googleId);
                                }
                                refund(googleId, true);
                                cancel(googleId, true);
                            }

                        default:
                            break;
                    }

                    // Runs for every non-whitelisted entry in any state, so
                    // onPurchaseFlowCompleted is reported and the stored params are removed even
                    // for canceled or refunded items.
                    if (!isValidatable(purchaseCompat)) {

                        // Purchase successful and valid, notify flow completed only, not validation.
                        billingAnalytics.onPurchaseFlowCompleted(purchaseCompat.getSku(),
                                purchaseCompat.getOrderId(),
                                customParamsByProductId.remove(googleId));

                        addPurchaseInfo(new PurchaseInfo(googleId, purchaseCompat.getOrderId(), purchaseCompat.getToken()));
                    }
                }
            }

            // The external update callback is sent once per batch, after all entries are handled,
            // and only on the restore path.
            if (callAllListeners) {
                this.billingListener.onPurchasesUpdateFinished(true);
            }
        } else {
            billingAnalytics.onRestorePurchasesFailed(resultCode, "failed");

            if (callAllListeners) {
                this.billingListener.onPurchasesUpdateFinished(false);
            }
        }
    }

    /**
     * Adds a purchase only if no equal one is already present, keeping purchasedItems free of
     * duplicates by equals.
     */
    private synchronized void addPurchaseItems(PurchaseCompat purchase) {
        if (!purchasedItems.contains(purchase)) {
            purchasedItems.add(purchase);
        }
    }

    /**
     * Writes the flag under the key SKU plus "Refund" using apply, so the write is asynchronous
     * but visible to later reads in this process.
     */
    private void refund(String id, boolean refund) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(id + "Refund", refund);
        editor.apply();
    }

    /**
     * Writes the flag under the key SKU plus "Cancel"; handlePurchasesUpdate always sets both
     * flags together.
     */
    private void cancel(String id, boolean cancel) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(id + "Cancel", cancel);
        editor.apply();
    }

    /**
     * Defaults to true, so a SKU never written counts as canceled and a first CANCELED state for
     * it sends no notice.
     */
    private boolean isCanceled(String id) {
        return sharedPreferences.getBoolean(id + "Cancel", true);
    }

    /**
     * Defaults to true, so a SKU never written counts as refunded.
     */
    private boolean isRefunded(String id) {
        return sharedPreferences.getBoolean(id + "Refund", true);
    }

    /**
     * Non-whitelisted purchases are valid at once. A whitelisted one is valid only if the
     * validator already holds a verified purchase with the same id; otherwise an asynchronous
     * verification starts and false is returned, so the caller skips it for now.
     */
    private boolean isValid(final PurchaseCompat purchase) {

        if (isValidatable(purchase)) {

            // Need to update subscription information here even if the purchase is already valid
            // or else listeners may not get notified of it (we get nice items, and use them, but
            // listeners don't).
            if (purchase.isSubscription()) {
                updateSubscriptionExpiration(purchase);
            }

            // Matching is by purchase id against the validator's verified set, so a renewed
            // purchase with a new id is validated again.
            for (PurchaseCompat verifiedPurchase : validator.getVerifiedPurchases()) {
                if (verifiedPurchase.getId().equals(purchase.getId())) {
                    return true;
                }
            }

            validatePurchase(purchase);
            return false;

        } else {
            // No receipt validators or product not in the list of valid skus, continue.
            return true;
        }
    }

    /**
     * True only when a whitelist exists and contains the purchase's SKU.
     */
    private boolean isValidatable(PurchaseCompat purchase) {
        return this.validatorSkuWhiteList != null
                && this.validatorSkuWhiteList.contains(purchase.getSku());
    }

    /**
     * Sends one receipt to the validator; the purchase's final result reaches the listener from
     * these callbacks, not from purchaseUpdated.
     */
    private void validatePurchase(final PurchaseCompat purchase) {
        this.validator.verifyReceipt(purchase, new ReceiptValidatorListener() {

            @Override
            public void onValidReceipt(PurchaseCompat validatedPurchase) {
                PurchaseInfo info = new PurchaseInfo(validatedPurchase.getSku(),
                        validatedPurchase.getOrderId(),
                        validatedPurchase.getToken(),
                        validatedPurchase.isSubscription(),
                        validatedPurchase.getSubscriptionExpireTime());

                // A verified receipt is recorded in both local lists before SUCCESS is reported,
                // so getPurchase already finds it inside the callback.
                addPurchaseInfo(info);
                addPurchaseItems(validatedPurchase);
                GoogleBillingV3.this.billingListener.onPurchaseFinished(info, PurchaseResult.SUCCESS);
                GoogleBillingV3.this.billingAnalytics.onReceiptValidationSucceeded(validatedPurchase.getSku(),
                        validatedPurchase.getOrderId());

                // Removes the stored params so they are reported with exactly one
                // onPurchaseFlowCompleted for the SKU.
                Map<String, String> customParams = GoogleBillingV3.this.customParamsByProductId.remove(validatedPurchase.getSku());

                GoogleBillingV3.this.billingAnalytics.onPurchaseFlowCompleted(validatedPurchase.getSku(),
                        validatedPurchase.getOrderId(),
                        customParams);

                if (validatedPurchase.isSubscription()) {
                    long cachedExpirationTime = SubscriptionCache.getInstance().
                            getCachedSubscriptionExpirationTime(validatedPurchase.getSku());

                    // The cache and the expiration callback change only when the validated expiry
                    // is later than the cached one, e.g. 2000 over 1500 updates, while 1500 over
                    // 2000 changes nothing.
                    if (validatedPurchase.getSubscriptionExpireTime() > cachedExpirationTime) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(
                                validatedPurchase.getSku(), validatedPurchase.getSubscriptionExpireTime());

                        GoogleBillingV3.this.billingListener.onSubscriptionExpirationUpdated(info);
                    }
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat invalidPurchase) {
                PurchaseInfo info = new PurchaseInfo(invalidPurchase.getSku(),
                        invalidPurchase.getOrderId(),
                        invalidPurchase.getToken(),
                        invalidPurchase.isSubscription(),
                        invalidPurchase.getSubscriptionExpireTime());

                // An invalid receipt is reported as RECEIPT_INVALID and is not added to either
                // local list.
                GoogleBillingV3.this.billingListener.onPurchaseFinished(info, PurchaseResult.RECEIPT_INVALID);
                GoogleBillingV3.this.billingAnalytics.onReceiptValidationDenied(invalidPurchase.getSku(),
                        invalidPurchase.getOrderId());
            }

            // Validator exceptions go to the external listener and analytics; no purchase result
            // is reported for the receipt.
            @Override
            public void onException(Exception e) {
                GoogleBillingV3.this.billingListener.onException(e);
                GoogleBillingV3.this.billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }

        });
    }

    /**
     * Skips an entry equal to one already recorded, so repeated batches do not duplicate
     * purchases.
     */
    private void addPurchaseInfo(PurchaseInfo purchaseInfo) {
        if (!this.purchasedProducts.contains(purchaseInfo)) {
            this.purchasedProducts.add(purchaseInfo);
        }
    }

    /**
     * Builds the three-argument form of PurchaseInfo so it equals the entry added for
     * non-validated purchases.
     */
    private void removePurchaseInfo(PurchaseCompat purchaseCompat) {
        PurchaseInfo purchaseInfo = new PurchaseInfo(purchaseCompat.getSku(), purchaseCompat.getOrderId(), purchaseCompat.getToken());

        this.purchasedProducts.remove(purchaseInfo);
    }

    /**
     * Re-verifies a subscription's receipt when shouldVerifySubscription allows it, updating the
     * cached expiry and the listener only when the verified expiry moves later.
     */
    private void updateSubscriptionExpiration(final PurchaseCompat subscription) {

        if (!shouldVerifySubscription(subscription.getSku(), subscription.getSubscriptionExpireTime())) {
            return;
        }

        this.validator.verifyReceipt(subscription, new ReceiptValidatorListener() {

            @Override
            public void onValidReceipt(PurchaseCompat validatedSubscription) {
                PurchaseInfo info = new PurchaseInfo(validatedSubscription.getSku(),
                        validatedSubscription.getOrderId(),
                        validatedSubscription.getToken(),
                        validatedSubscription.isSubscription(),
                        validatedSubscription.getSubscriptionExpireTime());

                if (validatedSubscription.isSubscription()) {
                    long cachedExpirationTime = SubscriptionCache.getInstance().
                            getCachedSubscriptionExpirationTime(validatedSubscription.getSku());
                    if (validatedSubscription.getSubscriptionExpireTime() > cachedExpirationTime) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(
                                validatedSubscription.getSku(),validatedSubscription.getSubscriptionExpireTime());

                        // The PurchaseInfo with the new expiry is recorded only when the expiry
                        // advanced.
                        addPurchaseInfo(info);

                        GoogleBillingV3.this.billingListener.onSubscriptionExpirationUpdated(info);
                    }

                    // The verification time is stored for both valid and invalid receipts, so
                    // either result restarts the wait before the next check; an exception stores
                    // nothing and the next batch checks again.
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(validatedSubscription.getSku());
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat invalidPurchase) {
                if (invalidPurchase.isSubscription()) {
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(invalidPurchase.getSku());
                }
            }

            @Override
            public void onException(Exception e) {
                GoogleBillingV3.this.billingListener.onException(e);
                GoogleBillingV3.this.billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }

        });
    }

    /**
     * Returns true to verify now, false to skip. Verification is forced when the cache was reset
     * or the SKU has no stored time, and any exception also leads to true.
     */
    private boolean shouldVerifySubscription(final String googleId,
                                             final long subsExpirationTime) {
        boolean result = true;

        try {
            // if cache was reset do verification right away and rebuild cache
            if ( SubscriptionCache.getInstance().resetSubscriptionCacheIfNecessary( this.payloadBuilder) ) {
                return true;
            }

            // try to retrieve the last time we verified this subscription.
            final long lastSubsVerificationTime = SubscriptionCache.getInstance().
                    getSubscriptionCache().optLong(googleId);

            // if we had a null entry do verification immediately
            if ( lastSubsVerificationTime == 0 ) {
                return true;
            }

            long now = System.currentTimeMillis();
            // More than two days before expiry the wait is 4 hours, otherwise 1 hour, e.g. three
            // days left and a check two hours ago gives false, while one day left and a check two
            // hours ago gives true.
            long timeWaitForReceiptVerification =
                    subsExpirationTime - now > TimeUnit.DAYS.toMillis(2)
                            ? TimeUnit.HOURS.toMillis(4)
                            : TimeUnit.HOURS.toMillis(1);

            // A gap equal to the wait still counts as too recent, e.g. exactly 1 hour after a
            // check with a 1-hour wait returns false.
            if ( now - lastSubsVerificationTime <=  timeWaitForReceiptVerification) {
                result = false;
            }

        } catch (Exception e) {
            Logger.warn(this, e);
        }

        return result;
    }

    /**
     * Passed to the validator and also kept here for the cache-reset check in
     * shouldVerifySubscription; null is accepted.
     */
    public void setPayloadBuilder(@Nullable PayloadBuilder payloadBuilder) {
        this.validator.setPayloadBuilder(payloadBuilder);
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider customPlayerIdProvider) {
        this.validator.setCustomPlayerIdProvider(customPlayerIdProvider);
    }

    /**
     * Stored and forwarded to the validator; it is not read elsewhere in the shown billing code.
     */
    public void setAdId(String adId) {
        this.adId = adId;
        this.validator.setAdId(this.adId);
    }

    /**
     * Maps a BillingResponse code to its constant's name for log messages; a code not listed
     * returns the default label.
     */
    private String getBillingResponseString(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                return "BillingResponse.BILLING_UNAVAILABLE";
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                return "BillingResponse.DEVELOPER_ERROR";
            case BillingClient.BillingResponse.ERROR:
                return "BillingResponse.ERROR";
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                return "BillingResponse.FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                return "BillingResponse.ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                return "BillingResponse.ITEM_NOT_OWNED";
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                return "BillingResponse.ITEM_UNAVAILABLE";
            case BillingClient.BillingResponse.OK:
                return "BillingResponse.OK";
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                return "BillingResponse.SERVICE_DISCONNECTED";
            case BillingClient.BillingResponse.SERVICE_TIMEOUT:
                return "BillingResponse.SERVICE_TIMEOUT";
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                return "BillingResponse.SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponse.USER_CANCELED:
                return "BillingResponse.USER_CANCELED";
            default:
                return "BillingResponse.UNKOWN";
        }
    }
}
