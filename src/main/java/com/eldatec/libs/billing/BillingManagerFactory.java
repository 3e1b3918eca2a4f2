/*
 * Builds the billing backend for one store, chosen by the settings type. Each creator pulls its
 * store-specific options out of the settings' untyped property bag by string key and casts them,
 * then passes them to that store's constructor along with shared settings such as products,
 * listener and analytics. The Google creator returns its object at once and sets the advertising
 * ID later on a background thread.
 */
package com.eldatec.libs.billing;

import android.os.AsyncTask;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.billing.amazon.AmazonBilling;
import com.eldatec.libs.billing.cafebazaar.CafeBazaarBilling;
import com.eldatec.libs.billing.google.GoogleBillingV3;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;
import com.eldatec.libs.core.DeviceInfoRetriever;

import java.util.List;

public class BillingManagerFactory {

    enum BillingManagerType {
        GOOGLE, AMAZON, XIAOMI, CAFEBAZAAR
    }

    /**
     * Dispatches on the settings type. All four enum values have a case, and a null type throws
     * NullPointerException at the switch.
     */
    public static IBilling createBillingManager(BillingManagerSettings settings) {
        IBilling billingManager = null;
        switch (settings.getType()) {
            case GOOGLE:
                billingManager = createGoogleBillingManger(settings);
                break;
            case AMAZON:
                billingManager = createAmazonBillingManager(settings);
                break;
            case XIAOMI:
                billingManager = createXiaomiBillingManager(settings);
                break;
            case CAFEBAZAAR:
                billingManager = createCafeBazaarBillingManager(settings);
                break;
        }

        return billingManager;
    }

    private static IBilling createCafeBazaarBillingManager(final BillingManagerSettings settings) {
        // The property lookups use casts, so a value of the wrong type under "receiptVerifier",
        // "skuWhiteList" or "customPlayerIdProvider" throws ClassCastException.
        ReceiptVerifierServer receiptVerifierServer = (ReceiptVerifierServer) settings.getProperty("receiptVerifier");
        List<String> skuWhiteList = (List<String>) settings.getProperty("skuWhiteList");
        CustomPlayerIdProvider provider = (CustomPlayerIdProvider) settings.getProperty("customPlayerIdProvider");
        // The first-install ID is read from the settings context here and passed to the
        // constructor.
        String firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(settings.getContext());
        CafeBazaarBilling billing = new CafeBazaarBilling(settings.getContext(), settings.getProducts(), settings.getPublicKey(),
                settings.getBillingAnalytics(), settings.getBillingListener(), receiptVerifierServer, skuWhiteList, firstInstallId, provider, settings.isDebug());
        return billing;
    }

    private static IBilling createGoogleBillingManger(final BillingManagerSettings settings) {
        ReceiptVerifierServer receiptVerifierServer = (ReceiptVerifierServer) settings.getProperty("receiptVerifier");
        List<String> skuWhiteList = (List<String>) settings.getProperty("skuWhiteList");
        CustomPlayerIdProvider provider = (CustomPlayerIdProvider) settings.getProperty("customPlayerIdProvider");
        // Unlike the CafeBazaar case, the device model is passed as well.
        String deviceModel = DeviceInfoRetriever.getDeviceModel();
        final GoogleBillingV3 billing = new GoogleBillingV3(settings.getContext(), settings.getProducts(), settings.getPublicKey(),
                settings.getBillingAnalytics(), settings.getBillingListener(), receiptVerifierServer, skuWhiteList,
                AnalyticsInfoRetriever.getFirstInstallId(settings.getContext()), null, deviceModel, provider, settings.isDebug());
        // The advertising ID is fetched on AsyncTask's background executor, so the caller does not
        // block on it. The billing object is returned before setAdId runs, so code using it right
        // after creation may see no ad ID yet.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String adId = AnalyticsInfoRetriever.getAdvertisingId(settings.getContext());
                billing.setAdId(adId);
            }
        });
        return billing;
    }

    /**
     * Amazon takes only products, analytics and listener, with no public key or extra properties.
     */
    private static IBilling createAmazonBillingManager(final BillingManagerSettings settings) {
        AmazonBilling billing = new AmazonBilling(settings.getContext(), settings.getProducts(),
                settings.getBillingAnalytics(), settings.getBillingListener());

        return billing;
    }

    private static IBilling createXiaomiBillingManager(BillingManagerSettings settings) {
        // Xiaomi reads its product lists from two properties, "xiaomiConsumables" and
        // "xiaomiNonConsumables", instead of from settings.getProducts().
        List<String> consumables = (List<String>) settings.getProperty("xiaomiConsumables");
        List<String> nonConsumables = (List<String>) settings.getProperty("xiaomiNonConsumables");
        String appId = (String) settings.getProperty("appId");
        // The settings' listener must be a BroadcastBillingListener, or this cast throws
        // ClassCastException.
        BroadcastBillingListener listener = (BroadcastBillingListener) settings.getBillingListener();
        XiaomiBilling billing = new XiaomiBilling(settings.getContext(), consumables, nonConsumables,
                settings.getPublicKey(), appId, settings.getBillingAnalytics(), listener, settings.isDebug());
        return billing;
    }
}
