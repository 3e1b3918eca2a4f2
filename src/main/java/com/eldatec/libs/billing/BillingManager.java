/*
 * Fronts one store's billing for the game. The Builder gathers the store choice, skus, listener
 * and extras into a BillingManagerSettings, and build() hands them to BillingManagerFactory, which
 * returns the IBilling that most calls here pass straight on to. Before that, the constructor
 * wraps the game's listener so that a SUCCESS purchase stores the paying-user flag in private
 * SharedPreferences before the game hears of it. Payload builders and player-id providers reach
 * only the GoogleBillingV3 and CafeBazaarBilling implementations, by type check. For Xiaomi,
 * product lookups are answered from the list the game supplied instead of from the store.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.cafebazaar.CafeBazaarBilling;
import com.eldatec.libs.billing.google.GoogleBillingV3;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game's billing: hands each call to the store chosen at init, and remembers a paying user
 * across restarts (marked by the game, or by any successful purchase).
 */
public class BillingManager {

    /**
     * The preference file and key hold the paying-user flag; renaming either makes every user read
     * as not paying again, since getBoolean then falls back to false.
     */
    private static final String PREFS_NAME = "com.eldatec.libs.billing";
    private static final String PAYING_USER_KEY = "paying_user";

    /**
     * The store implementation that BillingManagerFactory picks from the settings' type; it stays
     * the same for this manager's whole life.
     */
    private final IBilling billing;
    private final SharedPreferences preferences;
    /** Xiaomi's products as the game described them; its SDK has no catalog to ask. */
    private final List<ProductInfo> describedProducts;

    /**
     * Order matters here: the wrapped listener must be on settings before createBillingManager
     * reads them, and the payload builder can only be attached after, because it needs the created
     * instance.
     */
    private BillingManager(Builder builder) {
        this.preferences = builder.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This is null unless withXiaomi was called; null means product lookups go to the store.
        this.describedProducts = builder.describedProducts;
        BillingManagerSettings settings = builder.settings;
        // onPurchaseFinished marks the user as paying first and only then passes the call on, so a
        // game listener that reads isPayingUser() inside the callback already sees true. Other
        // callbacks are left to BroadcastBillingListener.
        settings.setBillingListener(new BroadcastBillingListener(builder.listener) {
            @Override
            public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
                if (result == PurchaseResult.SUCCESS) {
                    setPayingUser(true);
                }
                super.onPurchaseFinished(purchaseInfo, result);
            }
        });
        this.billing = BillingManagerFactory.createBillingManager(settings);
        // With no payload builder, the store keeps the one it started with. For a store type other
        // than the two checked, the builder is dropped without notice.
        if (builder.payloadBuilder != null) {
            if (billing instanceof GoogleBillingV3) {
                ((GoogleBillingV3) billing).setPayloadBuilder(builder.payloadBuilder);
            } else if (billing instanceof CafeBazaarBilling) {
                ((CafeBazaarBilling) billing).setPayloadBuilder(builder.payloadBuilder);
            }
        }
    }

    public static Builder init(Activity activity) {
        return new Builder(activity);
    }

    public boolean checkIfBillingIsAvailable() {
        return billing.checkIfBillingIsAvailable();
    }

    public boolean isPayingUser() {
        // This reads the stored flag; it is false on a fresh install, where the key has never been
        // written.
        return preferences.getBoolean(PAYING_USER_KEY, false);
    }

    public void setPayingUser(boolean payingUser) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so isPayingUser() sees the new value immediately.
        preferences.edit().putBoolean(PAYING_USER_KEY, payingUser).apply();
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider provider) {
        // Only these two store types take a player id; for any other store the provider is ignored
        // without a warning.
        if (billing instanceof GoogleBillingV3) {
            ((GoogleBillingV3) billing).setCustomPlayerIdProvider(provider);
        } else if (billing instanceof CafeBazaarBilling) {
            ((CafeBazaarBilling) billing).setCustomPlayerIdProvider(provider);
        }
    }

    public void requestPurchase(String sku, Activity activity, String gameLocation, Map<String, String> params) {
        // gameLocation reaches the store in its developerPayload position. CafeBazaarBilling sends
        // it to getBuyIntent and analytics, while AmazonBilling sends it only to analytics.
        billing.requestPurchase(sku, activity, gameLocation, params);
    }

    public void requestSubscription(String sku, Activity activity, String gameLocation, Map<String, String> params,
                                    String[] skusToReplace) {
        // skusToReplace goes through as oldSkus, which neither AmazonBilling nor CafeBazaarBilling
        // uses.
        billing.requestSubscription(sku, activity, gameLocation, params, skusToReplace);
    }

    public void consumeProduct(String sku) {
        // The outcome arrives through the listener's onConsumeFinished, not as a return value.
        billing.consumeProduct(new ConsumeOperation(sku));
    }

    public ProductInfo getProduct(String sku) {
        // With a described list (Xiaomi), the first entry whose sku equals the argument wins, and
        // null comes back when none matches. Prices there are whatever the game passed in, not
        // store data.
        if (describedProducts == null) {
            return billing.getProduct(sku);
        }
        for (ProductInfo product : describedProducts) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    public List<ProductInfo> getProductsList() {
        // The described list is returned as the same object, so changes a caller makes to it show
        // up in later getProduct calls.
        return describedProducts == null ? billing.getProductsList() : describedProducts;
    }

    public PurchaseInfo getPurchase(String sku) {
        return billing.getPurchase(sku);
    }

    public void updateProductsList() {
        billing.updateProductsList();
    }

    public void updatePurchasesList() {
        billing.updatePurchasesList();
    }

    public void resetSubscriptionExpirations() {
        billing.resetSubscriptionExpirations();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        billing.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Signs in to Xiaomi's game center; other stores have none.
     */
    public void logOnMiCenter() {
        // For any other store this only logs a warning and does nothing.
        if (billing instanceof XiaomiBilling) {
            ((XiaomiBilling) billing).logOnMiCenter();
        } else {
            Logger.warn(this, "logOnMiCenter needs Xiaomi billing");
        }
    }

    /**
     * Each store method overwrites the type and key set by an earlier one, so the last store
     * chosen wins. However, subscriptions from every withGoogle or withCafeBazaar call stay in the
     * builder's list and reach the settings' skus.
     */
    public static class Builder {
        private final Activity activity;
        private final BillingManagerSettings settings = new BillingManagerSettings();
        private final List<String> products = new ArrayList<>();
        private final List<String> subscriptions = new ArrayList<>();
        private List<ProductInfo> describedProducts;
        private BillingListener listener;
        private PayloadBuilder payloadBuilder;

        /**
         * The constructor is package-private, so init() is the way in. The activity also serves as
         * the Context every store is built with.
         */
        Builder(Activity activity) {
            this.activity = activity;
            settings.setContext(activity);
        }

        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            // The analytics manager is wrapped in the BillingAnalytics object that the stores
            // report purchase, consume and restore events to.
            settings.setBillingAnalytics(new BillingAnalytics(analyticsManager));
            return this;
        }

        public Builder withListener(BillingListener listener) {
            // The listener is held on the builder rather than put in settings, because the
            // BillingManager constructor wraps it before storing it there.
            this.listener = listener;
            return this;
        }

        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withDebug(boolean debug) {
            settings.setDebug(debug);
            return this;
        }

        /**
         * publicKey is the key purchase signatures are checked against (CafeBazaarBilling does
         * this with Security.verify). The subscriptions become both purchasable skus and the
         * verifier's white list.
         */
        public Builder withGoogle(String publicKey, List<String> subscriptions) {
            return withVerifiedStore(BillingManagerFactory.BillingManagerType.GOOGLE, publicKey, subscriptions);
        }

        public Builder withCafeBazaar(String publicKey, List<String> subscriptions) {
            return withVerifiedStore(BillingManagerFactory.BillingManagerType.CAFEBAZAAR, publicKey, subscriptions);
        }

        public Builder withAmazon() {
            settings.setType(BillingManagerFactory.BillingManagerType.AMAZON);
            return this;
        }

        /**
         * appKey goes in the public-key slot and appId in a property. Products are listed as
         * consumables and subscriptions as non-consumables, by sku. Both lists together, products
         * first, become describedProducts, which getProduct searches in that order. Neither list
         * joins the builder's products, so the skus in settings come only from withProducts.
         */
        public Builder withXiaomi(String appId, String appKey, List<ProductInfo> products, List<ProductInfo> subscriptions) {
            settings.setType(BillingManagerFactory.BillingManagerType.XIAOMI);
            settings.setPublicKey(appKey);
            settings.setProperty("appId", appId);
            settings.setProperty("xiaomiConsumables", skusOf(products));
            settings.setProperty("xiaomiNonConsumables", skusOf(subscriptions));
            describedProducts = new ArrayList<>(products);
            describedProducts.addAll(subscriptions);
            return this;
        }

        public Builder withProducts(List<String> products) {
            // This appends, so repeated calls add up and duplicates are kept.
            this.products.addAll(products);
            return this;
        }

        public BillingManager build() {
            // Subscriptions are appended after products. For example, withProducts([a, b]) then
            // withGoogle(key, [s]) gives settings the skus [a, b, s].
            List<String> all = new ArrayList<>(products);
            all.addAll(subscriptions);
            settings.setProducts(all);
            return new BillingManager(this);
        }

        /**
         * Google and Cafe Bazaar: the subscriptions join the products and are the skus whose
         * receipts are verified.
         */
        private Builder withVerifiedStore(BillingManagerFactory.BillingManagerType type, String publicKey,
                                          List<String> subscriptions) {
            settings.setType(type);
            settings.setPublicKey(publicKey);
            this.subscriptions.addAll(subscriptions);
            // The list is copied so that later changes to the caller's list don't alter which skus
            // are sent for verification.
            settings.setProperty("skuWhiteList", new ArrayList<>(subscriptions));
            // Each call creates a new verifier; CafeBazaarBilling calls it for every white-listed
            // purchase.
            settings.setProperty("receiptVerifier", new ReceiptVerifierServer());
            return this;
        }

        private static List<String> skusOf(List<ProductInfo> products) {
            // Sku order follows the given list, and an empty list gives an empty result.
            List<String> skus = new ArrayList<>();
            for (ProductInfo product : products) {
                skus.add(product.getSku());
            }
            return skus;
        }
    }
}
