/*
 * Carries everything BillingManagerFactory reads to build one store. It is a plain mutable holder
 * whose setters are package-private, so only code in this package fills it, while its getters are
 * public for the store packages. Nothing is validated: a field never set stays null, or false for
 * debug.
 */
package com.eldatec.libs.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What BillingManagerFactory needs to build a store's billing; store-specific options are
 * untyped properties.
 */
public class BillingManagerSettings {

    private BillingManagerFactory.BillingManagerType type;
    private Context context;
    private List<String> products;
    private String publicKey;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    private boolean debug;
    /**
     * This holds store-specific options by name, such as skuWhiteList, receiptVerifier, appId and
     * the Xiaomi consumable lists. getProperty returns null for a name never set, and callers must
     * cast the value.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public BillingManagerFactory.BillingManagerType getType() {
        return type;
    }

    void setType(BillingManagerFactory.BillingManagerType type) {
        this.type = type;
    }

    public Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context;
    }

    public List<String> getProducts() {
        return products;
    }

    void setProducts(List<String> products) {
        this.products = products;
    }

    public String getPublicKey() {
        return publicKey;
    }

    void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public boolean isDebug() {
        return debug;
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    void setProperty(String name, Object value) {
        // Setting the same name twice keeps the last value.
        properties.put(name, value);
    }
}
