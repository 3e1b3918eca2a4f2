/*
 * Static bridge that Unity calls to set up one billing manager for Google, Amazon, Xiaomi or
 * CafeBazaar and then drive it. An Init method must run first, because it sets the shared instance
 * and the main-thread handler that the other methods use, and later Init calls are ignored.
 * Purchase, consume and refresh requests are queued on the main looper. Queries run on the
 * caller's thread and return ';'-separated strings. Asynchronous outcomes go back through
 * UnityBillingListener, which sends them to a Unity GameObject with UnitySendMessage.
 */
package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Static entry points called from Unity to drive the billing manager.
 * Results are sent back to Unity through UnitySendMessage.
 */
public class BillingWrapper {
    /**
     * Set by the first successful Init call and never reset in this class; BillingActivity also
     * reads it to forward activity results.
     */
    public static BillingManager instance;
    /**
     * Read each time a payload is requested rather than captured at build time, so it may be set
     * before or after Init.
     */
    private static Map<String, String> customPayload;
    private static boolean debug;
    /**
     * Bound to the main looper so that posted billing calls run on the UI thread, whichever thread
     * Unity calls from.
     */
    private static Handler handler;

    /**
     * Stores the debug flag and creates the handler before building, so both are set on every Init
     * path; each caller adds the store-specific part of the builder.
     */
    private static BillingManager.Builder CreateBuilder(Activity activity, boolean debug) {
        BillingWrapper.debug = debug;
        BillingWrapper.handler = new Handler(Looper.getMainLooper());

        if (debug) {
            Logger.setEnabled(true);
        }

        return BillingManager.init(activity)
                .withAnalytics(AnalyticsWrapper.instance)
                .withListener(new UnityBillingListener())
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        return customPayload;
                    }
                })
                .withDebug(debug);
    }

    /**
     * Only the first Init of any store goes ahead; a second call, even for a different store, is
     * logged and skipped.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }
        return true;
    }

    public static void Init(Activity activity,
                            String base64PublicKey,
                            String[] productsKeys,
                            String[] subscriptionsKeys,
                            boolean debug) {
        if (!Validate()) {
            return;
        }

        Logger.log(activity, "Initializing Google Billing");

        instance = CreateBuilder(activity, debug)
                .withGoogle(base64PublicKey, Arrays.asList(subscriptionsKeys))
                .withProducts(Arrays.asList(productsKeys))
                .build();
    }

    public static void InitAmazon(Activity activity,
                                  String[] productsKeys,
                                  String[] subscriptionsKeys,
                                  boolean debug) {
        if (!Validate()) {
            return;
        }

        Logger.log(activity, "Initializing Amazon Billing");

        // Subscription keys are also passed to withProducts, so Amazon is given no separate
        // subscription list.
        instance = CreateBuilder(activity, debug)
                .withAmazon()
                .withProducts(Arrays.asList(productsKeys))
                .withProducts(Arrays.asList(subscriptionsKeys))
                .build();
    }

    public static void InitWithXiaomi(Activity activity,
                                      String appId,
                                      String appKey,
                                      String[] products,
                                      String[] subscriptions,
                                      boolean debug) {
        if (!Validate()) {
            return;
        }

        Logger.log(activity, "Initializing Xiaomi Billing");

        // Xiaomi items arrive as strings and are decoded first; a malformed entry throws before
        // build, so instance stays null.
        ProductInfo[] xiaomiProducts = DecodeProductsArray(products);
        ProductInfo[] xiaomiSubscriptions = DecodeProductsArray(subscriptions);

        instance = CreateBuilder(activity, debug)
                .withXiaomi(appId, appKey,
                        Arrays.asList(xiaomiProducts), Arrays.asList(xiaomiSubscriptions))
                .build();
    }

    public static void InitWithCafeBazaar(Activity activity,
                                          String base64PublicKey,
                                          String[] productsKeys,
                                          String[] subscriptionsKeys,
                                          boolean debug) {
        if (!Validate()) {
            return;
        }

        Logger.log(activity, "Initializing Cafebazaar Billing");

        instance = CreateBuilder(activity, debug)
                .withCafeBazaar(base64PublicKey, Arrays.asList(subscriptionsKeys))
                .withProducts(Arrays.asList(productsKeys))
                .build();
    }

    /**
     * These calls run directly on the caller's thread and depend on an Init call having set
     * instance.
     */
    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    public static void SetCustomPayload(Map<String, String> payload) {
        BillingWrapper.customPayload = payload;
    }

    public static void SetCustomPlayerId(String customPlayerId) {
        // Wraps the given id in a provider that returns that same string whenever the manager asks
        // for it.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        });
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    public static void BuyProduct(final Activity activity, final String sku,
                                  final String gameLocation, final Map<String, String> customTrackingParams) {
        // The request is queued on the main thread and this method returns at once, so no result
        // or failure is returned to the caller here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestPurchase(sku, activity, gameLocation, customTrackingParams);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String sku,
                                       final String gameLocation,
                                       final Map<String, String> customTrackingParams,
                                       final String[] skusToReplace) {
        Log.d("Unity wrapper", "Calling buy subscription");
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestSubscription(sku, activity, gameLocation, customTrackingParams, skusToReplace);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String sku,
                                       final String gameLocation,
                                       final Map<String, String> customTrackingParams) {
        // Overload for the case with nothing to replace; it passes null as the list of skus to
        // replace.
        BuySubscription(activity, sku, gameLocation, customTrackingParams, null);
    }

    public static void Consume(final String sku) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(sku);
            }
        });
    }

    public static String GetProduct(String sku) {
        ProductInfo info = instance.getProduct(sku);
        // An unknown sku gives null; otherwise the result is name;sku;price, for example
        // "Gems;gems_100;0.99".
        if (info == null) {
            return null;
        }
        return info.getName() + ';' + info.getSku() + ';' + info.getPrice();
    }

    // returns the GetProduct strings of all products, separated by |
    public static String GetProductsList() {
        // Joins the product strings with '|' and adds no trailing separator. Two products give
        // "n1;s1;p1|n2;s2;p2", and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        Iterator<ProductInfo> it = instance.getProductsList().iterator();
        while (it.hasNext()) {
            ProductInfo info = it.next();
            // Looks each product up again by sku through GetProduct so that both methods share one
            // string format.
            sb.append(GetProduct(info.getSku()));
            if (it.hasNext()) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    public static String GetPurchase(String sku) {
        PurchaseInfo info = instance.getPurchase(sku);
        if (info == null) {
            return null;
        }
        // The result is sku;orderId;token, or null when there is no purchase for the sku.
        return info.getSku() + ';' + info.getOrderId() + ';' + info.getToken();
    }

    public static void UpdateProducts() {
        // Refreshes are queued on the main thread just like purchases, so this call returns before
        // the update runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updatePurchasesList();
            }
        });
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    public static void logOnMiCenter() {
        instance.logOnMiCenter();
    }

    private static ProductInfo DecodeProductString(String productString) {
        // Needs at least three ';'-separated fields. For example, "a;b;c" becomes ProductInfo("b",
        // "c", "", "a", ""), and any fields after the third are ignored.
        String[] productParams = productString.split(";");
        if (productParams.length < 3) {
            // A string with fewer than three fields aborts the whole Xiaomi Init with this error.
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }
        return new ProductInfo(productParams[1], productParams[2], "", productParams[0], "");
    }

    private static ProductInfo[] DecodeProductsArray(String[] products) {
        // A null array is treated as having no items of that kind rather than as an error.
        if (products == null) {
            return new ProductInfo[0];
        }
        ProductInfo[] result = new ProductInfo[products.length];
        for (int i = 0; i < products.length; i++) {
            result[i] = DecodeProductString(products[i]);
        }
        return result;
    }

    private static class UnityBillingListener implements BillingListener {

        /**
         * Name of the Unity GameObject that receives every callback message sent below.
         */
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        @Override
        public void onBillingStarted(final boolean result) {
            Logger.log(this, "onBillingStarted; success=%b", result);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted",
                    Boolean.toString(result));
        }

        @Override
        public void onProductsUpdateFinished(final boolean result) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", result);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onProductsUpdateFinished",
                    Boolean.toString(result));
        }

        @Override
        public void onPurchasesUpdateFinished(final boolean result) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", result);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchasesUpdateFinished",
                    Boolean.toString(result));

        }

        // we cant send the purchase, so we send all fields separated by ;
        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
            // A Unity message carries a single string, so the fields are joined with ';' in this
            // order: sku, orderId, token, isSubscription, expire time and result name. The
            // receiver must split them in the same order.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchaseFinished",
                    purchaseInfo.getSku() + ";" +
                            purchaseInfo.getOrderId() + ";" +
                            purchaseInfo.getToken() + ";" +
                            purchaseInfo.isSubscription() + ";" +
                            purchaseInfo.getSubscriptionExpireTime() + ";" +
                            result.name());
        }

        @Override
        public void onConsumeFinished(String sku, boolean result) {
            Logger.log(this, "onConsumeFinished; productId=%s, success=%b", sku, result);
            // Sent as "sku;true" or "sku;false".
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished", sku + ";" + result);
        }

        @Override
        public void onCancelProduct(String sku) {
            Logger.log(this, "onCancelProduct; productId=%s", sku);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onCancelProduct", sku);
        }

        @Override
        public void onRefundProduct(String sku) {
            Logger.log(this, "onRefundProduct; productId=%s", sku);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onRefundProduct", sku);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated",
                    purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            // Same layout as a purchase message but without the subscription flag and result:
            // sku;orderId;token;expireTime.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onSubscriptionExpirationUpdated",
                    purchaseInfo.getSku() + ";" +
                            purchaseInfo.getOrderId() + ";" +
                            purchaseInfo.getToken() + ";" +
                            purchaseInfo.getSubscriptionExpireTime());
        }

        @Override
        public void onException(Exception exception) {
            // Exceptions are only logged; no message is sent to Unity for them.
            Logger.warn(this, "onException", exception);
        }
    }
}
