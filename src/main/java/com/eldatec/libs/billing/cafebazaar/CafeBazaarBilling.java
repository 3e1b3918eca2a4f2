/*
 * Binds to the store app's billing service; once connected, the single worker thread checks
 * support and loads the catalog and owned purchases. A purchase request gets a buy intent from the
 * service and starts it. The result returns through handleActivityResult, whose data the worker
 * passes to acceptPurchase, the same check that purchase queries run on each owned item. products
 * and purchases are written on the worker and read from the caller's thread, and service is set by
 * the connection callbacks.
 */
package com.eldatec.libs.billing.cafebazaar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.google.InternalGoogleBillingListener;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.Security;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Billing through the billing service of the Cafe Bazaar store app, bound at start. A purchase
 * flow returns through the activity result with REQUEST_CODE. Each purchase must carry the store's
 * signature under the game's public key; a white-listed sku (a subscription) is also verified by
 * the receipt verifier, which gives its expiry.
 */
public class CafeBazaarBilling implements IBilling {

    /**
     * handleActivityResult acts only on this request code. If the game does not pass the result on
     * through BillingManager.handleActivityResult, the purchase is only picked up silently by a
     * later purchase query.
     */
    public static final int REQUEST_CODE = 5621;
    private static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    private static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    private static final String VERIFIER_ADDRESS = "https://receipts-verifier-1.billing-a.example/v4/bazaar_receipt";
    private static final int API_VERSION = 3;
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    /**
     * These are the item types sent to the service; product and purchase queries each run over
     * both.
     */
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    private final Context context;
    private final List<String> productIds;
    private final String publicKey;
    private final BillingAnalytics billingAnalytics;
    private final BillingListener billingListener;
    private final ReceiptVerifierServer verifier;
    private final List<String> skuWhiteList;
    /**
     * This is sent to the receipt verifier under the fiu key.
     */
    private final String firstInstallId;
    /**
     * A single thread, so service queries, consumes and purchase checks run one at a time in
     * submission order, off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, ProductInfo> products = new ConcurrentHashMap<>();
    /** Owned purchases by sku, with their tokens. */
    private final Map<String, PurchaseInfo> purchases = new ConcurrentHashMap<>();
    private volatile IInAppBillingService service;
    /**
     * The setters turn null into the EMPTY objects, so verificationRequest calls these without
     * null checks.
     */
    private PayloadBuilder payloadBuilder = PayloadBuilder.EMPTY;
    private CustomPlayerIdProvider customPlayerIdProvider;
    /**
     * The sku of the last buy intent launched. handleActivityResult uses it only to name failed or
     * canceled results; a success takes its sku from the purchase data.
     */
    private String currentProductId;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // This work is moved to the executor because isBillingSupported and the queries are
            // blocking service calls, and onServiceConnected arrives on the main thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    service = IInAppBillingService.Stub.asInterface(binder);
                    // Support is checked for in-app items only; subscriptions are not checked
                    // separately.
                    boolean supported = service != null
                            && service.isBillingSupported(API_VERSION, context.getPackageName(), INAPP) == RESPONSE_OK;
                    billingListener.onBillingStarted(supported);
                    if (supported) {
                        // Passing false means the start-up queries fill the maps without product
                        // or purchase update callbacks; onBillingStarted is the only signal the
                        // game gets.
                        queryProducts(false);
                        queryPurchases(false);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing service makes the requests fail at once until onServiceConnected runs
            // again.
            service = null;
        }
    };

    public CafeBazaarBilling(Context context, List<String> productIds, String publicKey, BillingAnalytics analytics,
                             BillingListener listener, ReceiptVerifierServer verifier, List<String> skuWhiteList,
                             String firstInstallId, CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        this.context = context;
        this.productIds = productIds;
        this.publicKey = publicKey;
        this.billingAnalytics = analytics;
        // Every listener call in this class goes through this InternalGoogleBillingListener
        // wrapper around the game's listener.
        this.billingListener = new InternalGoogleBillingListener(listener);
        this.verifier = verifier;
        // A null white list means no sku is sent to the receipt verifier.
        this.skuWhiteList = skuWhiteList == null ? new ArrayList<String>() : skuWhiteList;
        this.firstInstallId = firstInstallId;
        // This goes through the setter so that null becomes EMPTY.
        setCustomPlayerIdProvider(customPlayerIdProvider);

        Intent intent = new Intent(BIND_ACTION).setPackage(BAZAAR_PACKAGE);
        // If bindService returns false, the store app's service could not be bound, so billing is
        // reported as not started right away.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.warn(this, "Cafe Bazaar's billing service is not available");
            billingListener.onBillingStarted(false);
        }
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        this.payloadBuilder = payloadBuilder == null ? PayloadBuilder.EMPTY : payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider provider) {
        this.customPlayerIdProvider = provider == null ? CustomPlayerIdProvider.EMPTY : provider;
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // This is true as soon as the service is bound, whatever isBillingSupported answered.
        return service != null;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String developerPayload, Map<String, String> params) {
        launchPurchase(productId, INAPP, activity, developerPayload, params);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String developerPayload,
                                    Map<String, String> params, String[] oldSkus) {
        // oldSkus is not passed on for this store.
        launchPurchase(productId, SUBS, activity, developerPayload, params);
    }

    private void launchPurchase(String productId, String type, Activity activity, String developerPayload,
                                Map<String, String> params) {
        PurchaseInfo failed = new PurchaseInfo(productId, null, null);
        // The request fails before any service call when the service is unbound, the sku is null,
        // or the sku is not yet in the fetched catalog. So a purchase asked for before the
        // start-up product query finishes fails.
        if (service == null || productId == null || getProduct(productId) == null) {
            billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
            billingListener.onPurchaseFinished(failed, PurchaseResult.FAILED);
            return;
        }
        try {
            // This service call runs on the caller's thread, unlike the others. The buy intent is
            // then started from the given activity with REQUEST_CODE, and the flow ends in
            // handleActivityResult.
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, type, developerPayload);
            int response = answer.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                billingAnalytics.onPurchaseFailed_GeneralIssue(productId, response, "getBuyIntent failed");
                // RESPONSE_ITEM_ALREADY_OWNED maps to PRODUCT_ALREADY_OWNED; any other non-OK code
                // maps to FAILED.
                billingListener.onPurchaseFinished(failed, response == RESPONSE_ITEM_ALREADY_OWNED
                        ? PurchaseResult.PRODUCT_ALREADY_OWNED : PurchaseResult.FAILED);
                return;
            }
            // This is recorded only after the service accepts the request.
            currentProductId = productId;
            billingAnalytics.onPurchaseInitiated(productId, developerPayload, params);
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Logger.warn(this, e);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
            billingListener.onPurchaseFinished(failed, PurchaseResult.FAILED);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes belong to the game and are ignored.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String productId = currentProductId;
        // Missing result data counts as a user cancel, while a missing RESPONSE_CODE extra counts
        // as OK. For example, RESULT_OK with null data gives a response of RESPONSE_USER_CANCELED,
        // so the game gets USER_CANCELED.
        int response = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            // A result counts as canceled if either the activity or the service says so. RESULT_OK
            // with any other non-OK code becomes FAILED.
            boolean canceled = resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED;
            if (canceled) {
                billingAnalytics.onPurchaseFailed_UserCanceled(productId);
            } else {
                billingAnalytics.onPurchaseFailed_GeneralIssue(productId, response, "Purchase failed");
            }
            billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null),
                    canceled ? PurchaseResult.USER_CANCELED : PurchaseResult.FAILED);
            return;
        }
        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Checking the purchase may call the receipt verifier over the network, so it runs on the
        // executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptPurchase(purchaseData, signature, true);
            }
        });
    }

    /**
     * Keeps a purchase whose signature is the store's; a white-listed one only once the receipt
     * verifier finds it valid. Reports to the listener when the purchase was just made.
     */
    private void acceptPurchase(String purchaseData, String signature, boolean justBought) {
        try {
            // productId and purchaseToken are required; without either, a JSONException sends the
            // purchase to the catch block, which calls onException instead of onPurchaseFinished.
            // A missing orderId gives an empty string.
            JSONObject json = new JSONObject(purchaseData);
            String sku = json.getString("productId");
            String orderId = json.optString("orderId");
            String token = json.getString("purchaseToken");
            PurchaseInfo info = new PurchaseInfo(sku, orderId, token);
            // The signature is checked against the game's public key before anything else. A
            // mismatch reports RECEIPT_INVALID for a fresh purchase, and only an analytics event
            // for a queried one.
            if (!Security.verify(Security.generatePublicKey(publicKey), purchaseData, signature)) {
                Logger.warn(this, "Purchase signature does not verify; sku=%s", sku);
                reportInvalid(info, justBought);
                return;
            }
            if (skuWhiteList.contains(sku)) {
                // This is a blocking network call, which is why acceptPurchase runs only on the
                // worker.
                ReceiptVerifierServer.Result result = verifier.verify(VERIFIER_ADDRESS, verificationRequest(json, signature));
                if (result.code == ReceiptVerifierServer.Code.FAILURE) {
                    reportInvalid(info, justBought);
                    return;
                }
                if (result.code == ReceiptVerifierServer.Code.KEEP_TRYING) {
                    // KEEP_TRYING is turned into an exception so it lands in the catch below: the
                    // purchase is not stored, and the listener gets onException rather than a
                    // purchase result.
                    throw new IllegalStateException("Receipt verifier asked to try again later");
                }
                // The expiry in seconds is multiplied by 1000 to get milliseconds, for example
                // 1234 becomes 1234000; the 1000L keeps the product in long arithmetic.
                info = new PurchaseInfo(sku, orderId, token, true, result.subscriptionExpireTimestampSec * 1000L);
                billingListener.onSubscriptionExpirationUpdated(info);
            }
            // Purchases are stored per sku, so a newer purchase of the same sku replaces the older
            // entry.
            purchases.put(sku, info);
            // justBought separates a purchase flow from a query; queried purchases are stored
            // without purchase callbacks.
            if (justBought) {
                billingAnalytics.onPurchaseSucceeded(sku, orderId, json.optLong("purchaseTime"), "purchased");
                billingListener.onPurchaseFinished(info, PurchaseResult.SUCCESS);
                billingAnalytics.onPurchaseFlowCompleted(sku, orderId, null);
            }
        } catch (Exception e) {
            // Parse errors, the KEEP_TRYING case and any other failure while checking end here.
            // For a fresh purchase, the game then gets onException and no onPurchaseFinished.
            Logger.warn(this, e);
            billingAnalytics.onReceiptValidationFailed(e.getMessage());
            billingListener.onException(e);
        }
    }

    private void reportInvalid(PurchaseInfo info, boolean justBought) {
        // The analytics event is sent for every rejected purchase; the listener hears of it only
        // for a fresh one.
        billingAnalytics.onReceiptValidationDenied(info.getSku(), info.getOrderId());
        if (justBought) {
            billingListener.onPurchaseFinished(info, PurchaseResult.RECEIPT_INVALID);
        }
    }

    private JSONObject verificationRequest(JSONObject purchase, String signature) throws JSONException {
        // Builds the verifier's JSON body from the purchase fields, the purchase JSON, the
        // signature and the first-install id. payload and player_id are added only when present,
        // so an empty payload map is left out.
        JSONObject request = new JSONObject();
        request.put("sku", purchase.getString("productId"));
        request.put("token", purchase.getString("purchaseToken"));
        request.put("orderId", purchase.optString("orderId"));
        request.put("originalJson", purchase.toString());
        request.put("signature", signature);
        request.put("fiu", firstInstallId);
        Map<String, String> payload = payloadBuilder.onPayloadRequested();
        if (payload != null && !payload.isEmpty()) {
            request.put("payload", new JSONObject(payload));
        }
        String playerId = customPlayerIdProvider.onCustomPlayerIdRequested();
        if (playerId != null) {
            request.put("player_id", playerId);
        }
        return request;
    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {
        final String productId = operation.getProductId();
        billingAnalytics.onConsumeRequested(productId);
        // A null sku never matches a stored purchase.
        final PurchaseInfo purchase = productId == null ? null : purchases.get(productId);
        // This is checked on the caller's thread, so a known purchase still fails at once while
        // the service is unbound.
        if (purchase == null || service == null) {
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            billingListener.onConsumeFinished(productId, false);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The purchase token tells the service which purchase to consume.
                boolean consumed = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()) == RESPONSE_OK;
                if (consumed) {
                    // The purchase is removed only after the service confirms, so a failed consume
                    // can be retried with the same stored token.
                    purchases.remove(productId);
                    billingAnalytics.onConsumeSucceeded(productId);
                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                }
                billingListener.onConsumeFinished(productId, consumed);
            }
        });
    }

    @Override
    public void updateProductsList() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                queryProducts(true);
            }
        });
    }

    @Override
    public void updatePurchasesList() {
        billingAnalytics.onRestorePurchasesRequested();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                queryPurchases(true);
            }
        });
    }

    /**
     * Runs on the executor. The same id list is asked for under both types; a sku answered under
     * both ends up with its subs entry, since that type is asked second. A JSON error on one entry
     * marks the update as failed but keeps the other entries. Entries are only added or replaced
     * here, never removed.
     */
    private void queryProducts(boolean callListener) {
        boolean success = service != null;
        if (success) {
            Bundle skus = new Bundle();
            skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds));
            for (String type : new String[]{INAPP, SUBS}) {
                Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), type, skus);
                for (String details : answer.getStringArrayList("DETAILS_LIST")) {
                    try {
                        JSONObject product = new JSONObject(details);
                        String sku = product.getString("productId");
                        products.put(sku, new ProductInfo(sku, product.optString("price"), "", product.optString("title"), ""));
                    } catch (JSONException e) {
                        Logger.warn(this, e);
                        success = false;
                    }
                }
            }
        }
        if (callListener) {
            billingListener.onProductsUpdateFinished(success);
        }
    }

    private void queryPurchases(boolean callListener) {
        boolean success = service != null;
        if (success) {
            // Clearing first means purchases the store no longer reports disappear. While the
            // worker refills the map, readers on other threads may see it partly empty.
            purchases.clear();
            for (String type : new String[]{INAPP, SUBS}) {
                Bundle answer = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
                List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are paired by index. Each item goes through
                // acceptPurchase with justBought false, so only analytics and subscription-expiry
                // callbacks fire.
                for (int i = 0; i < data.size(); i++) {
                    acceptPurchase(data.get(i), signatures.get(i), false);
                }
            }
            // The restore is reported as successful to analytics even when some items failed their
            // checks.
            billingAnalytics.onRestorePurchasesSucceeded();
        }
        if (callListener) {
            billingListener.onPurchasesUpdateFinished(success);
        }
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // A copy is returned, so callers cannot change the concurrent map.
        return new ArrayList<>(products.values());
    }

    @Override
    public ProductInfo getProduct(String id) {
        return id == null ? null : products.get(id);
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    @Override
    public PurchaseInfo getPurchase(String id) {
        return id == null ? null : purchases.get(id);
    }

    @Override
    public void resetSubscriptionExpirations() {
        // Expirations come from the receipt verifier with each purchase query; none are cached.
    }

    @Override
    public void onDestroy() {
        // service is cleared after unbinding, so a second onDestroy does not unbind again.
        if (service != null) {
            context.unbindService(connection);
            service = null;
        }
    }
}
