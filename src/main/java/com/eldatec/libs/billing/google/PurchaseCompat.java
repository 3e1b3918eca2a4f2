/*
 * Wraps one Google Play purchase record. The raw purchase JSON and its signature are kept as
 * given, and the common fields are read out of that JSON once, when the object is built. An
 * instance comes either from a billing library Purchase or from the compact string that toString
 * writes and buildFromString reads back, so a purchase can be stored as text and rebuilt later.
 * The item type decides isSubscription, and isSubscription in turn decides whether
 * setSubscriptionExpireTime has any effect.
 */
package com.eldatec.libs.billing.google;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseCompat {
    private static final String STRINGFIED_ITEM_TYPE = "itemType";
    private static final String STRINGFIED_ORIGINAL_JSON = "originalJson";
    private static final String STRINGFIED_SIGNATURE = "signature";
    private static final String STRINGFIED_CORRENCY_CODE = "currencyCode";
    private static final String STRINGFIED_PRODUCT_KIND = "androidpublisher#subscriptionPurchase";

    /**
     * Set only by the constructors that take a library Purchase; hashCode and equals depend on it.
     */
    private Purchase gPurchaseV3;

    private JSONObject mParsedJson;
    private static final String STRINGFIED_SUBSCRIPTION_KIND = "androidpublisher#subscriptionPurchase";

    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    String mItemType;

    // Conversion if subscription
    long mSubscriptionExpireTime;

    // Meta-Data
    String currencyCode;

    /**
     * Keeps the raw JSON and signature as they are, then reads each field with the opt getters, so
     * a missing key gives an empty string or zero instead of an exception. The expiry starts at
     * zero until a caller sets it.
     */
    public PurchaseCompat(String itemType, String jsonPurchaseInfo, String signature, String currencyCode) {
    	// Set Fields
    	mItemType = itemType;
    	mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;

        try {
            mParsedJson = new JSONObject(mOriginalJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parse Fields
        mOrderId = mParsedJson.optString("orderId");
        mPackageName = mParsedJson.optString("packageName");
        mSku = mParsedJson.optString("productId");
        mPurchaseTime = mParsedJson.optLong("purchaseTime");
        mPurchaseState = mParsedJson.optInt("purchaseState");
        mDeveloperPayload = mParsedJson.optString("developerPayload");
        // Uses a "token" key first and falls back to "purchaseToken"; if neither key is present
        // the token is the empty string.
        mToken = mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
        mSubscriptionExpireTime = 0;

        this.currencyCode = currencyCode;
    }

    /**
     * Delegates the parsing, then keeps the library Purchase so that hashCode has something to
     * hash.
     */
    public PurchaseCompat(String itemType, Purchase gPurchase, String currencyCode) {
        this(itemType, gPurchase.getOriginalJson(), gPurchase.getSignature(), currencyCode);

        gPurchaseV3 = gPurchase;
    }

    public PurchaseCompat(Purchase gPurchase, String currencyCode) {
        this("", gPurchase.getOriginalJson(), gPurchase.getSignature(), currencyCode);

        gPurchaseV3 = gPurchase;
        // Replaces the empty item type passed above: a "kind" equal to
        // androidpublisher#subscriptionPurchase gives "subs", and any other kind, including a
        // missing one, gives "inapp".
        mItemType = STRINGFIED_SUBSCRIPTION_KIND.equals(mParsedJson.optString("kind")) ? "subs" : "inapp";
    }

    /**
     * Build an {@link PurchaseCompat} instance from a serialized string.
     */
    public static PurchaseCompat buildFromString(String jsonPurchaseInfo) throws JSONException {
        // Stays null, and is returned as null, when the text is not a JSON object or lacks
        // itemType, originalJson or signature. Every exception is logged and caught here, so the
        // declared JSONException never leaves this method.
        PurchaseCompat purchase = null;

        try {
            JSONObject unpack = new JSONObject(jsonPurchaseInfo);
            String itemType = unpack.getString(STRINGFIED_ITEM_TYPE);
            String originalJson = unpack.getString(STRINGFIED_ORIGINAL_JSON);
            String signature = unpack.getString(STRINGFIED_SIGNATURE);
            // Optional: a missing key gives an empty currency code.
            String currencyCode = unpack.optString(STRINGFIED_CORRENCY_CODE);

            purchase = new PurchaseCompat(itemType, originalJson, signature, currencyCode);
        }
        catch (Exception e) {
            Log.e("TFGStoreKit", e.toString());
        }

        return purchase;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Joins the order id and the token with a slash, e.g. order "A1" and token "t9" give "A1/t9".
     */
    public String getId() {
        return mOrderId + "/" + mToken;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isSubscription() {
        // Only the exact string "subs" counts as a subscription.
        return mItemType.equals("subs");
    }

    /**
     * Has no effect on non-subscriptions, so their expiry stays zero.
     */
    public void setSubscriptionExpireTime(long mSubscriptionExpireTime) {
        if (this.isSubscription()) {
            this.mSubscriptionExpireTime = mSubscriptionExpireTime;
        }
    }

    public long getSubscriptionExpireTime() { return mSubscriptionExpireTime; }

    @Override
    public String toString() {
        // Writes only originalJson, signature and itemType, so a purchase rebuilt by
        // buildFromString gets an empty currency code, a zero expiry and fields parsed again. If
        // building the JSON fails, the empty string is returned.
        String output = "";
        try {
            JSONObject pack = new JSONObject();
            pack.accumulate(STRINGFIED_ORIGINAL_JSON, mOriginalJson);
            pack.accumulate(STRINGFIED_SIGNATURE, mSignature);
            pack.accumulate(STRINGFIED_ITEM_TYPE, mItemType);
            output = pack.toString();
        }
        catch (JSONException e) {
        }

        return output;
    }

    @Override
    public int hashCode() {
        // The hash comes from the wrapped library Purchase, not from the parsed fields.
        return gPurchaseV3.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when they have the same class and the same hash code, so
        // equality follows the wrapped Purchase's hash.
        return this.getClass() == o.getClass() && o.hashCode() == this.hashCode();
    }
}
