/*
 * Mimics Bazaar's in-app billing binder over static state shared by the whole process: tests fill
 * CATALOG and PAID, getBuyIntent settles the purchase at once, and the outcome is read from
 * purchaseScreenResult rather than coming back from a store screen.
 */
package com.farsitel.bazaar;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cafe Bazaar store app's billing service, a billing service that can't be had
 * here. Whoever plays Android binds it for the Bazaar intent. It answers as an unpaid user's store
 * would: its purchase screen (purchaseScreenResult) cancels unless a test's own call made that
 * purchase. It signs purchase data with its own key pair, whose public half the game is given as
 * a developer gets it from the store's console (publicKey).
 */
public class StandInBazaarBillingService extends Service {

    private static final KeyPair KEYS = generateKeys();
    private static final Map<String, JSONObject> CATALOG = new ConcurrentHashMap<>();
    /** Products a test paid for, until they are bought. */
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    /** Purchase data by token. */
    private static final Map<String, String> OWNED = new ConcurrentHashMap<>();
    private static volatile Intent purchaseScreenResult;

    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public static void addProduct(String type, String sku, String title, String price) throws JSONException {
        CATALOG.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("price", price));
    }

    /** A test's purchase, for the next buy of this product. */
    public static void makePurchase(String sku) {
        PAID.add(sku);
    }

    public static void reset() {
        CATALOG.clear();
        PAID.clear();
        OWNED.clear();
        purchaseScreenResult = null;
    }

    /**
     * What the purchase screen of the last buy intent returns to the game's activity: the data
     * Intent, whose resultCode extra says RESULT_OK or RESULT_CANCELED.
     */
    public static Intent purchaseScreenResult() {
        return purchaseScreenResult;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Always 0 (supported), whatever the API version or type, where the real store can
                // answer 3 when billing is unavailable.
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = CATALOG.get(sku);
                    if (product != null && type.equals(product.optString("type"))) {
                        details.add(product.toString());
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                if (!CATALOG.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", 4);
                    return answer;
                }
                Intent result = new Intent();
                // The outcome is fixed here, when the buy intent is made, and ownership is not
                // checked, so a product already owned is sold again instead of giving 7 as the
                // real store does.
                if (PAID.remove(sku)) {
                    String token = "bazaar-" + UUID.randomUUID();
                    String data = purchaseData(packageName, sku, token, developerPayload);
                    OWNED.put(token, data);
                    result.putExtra("resultCode", Activity.RESULT_OK);
                    result.putExtra("RESPONSE_CODE", 0);
                    result.putExtra("INAPP_PURCHASE_DATA", data);
                    result.putExtra("INAPP_DATA_SIGNATURE", sign(data));
                } else {
                    result.putExtra("resultCode", Activity.RESULT_CANCELED);
                    result.putExtra("RESPONSE_CODE", 1);
                }
                purchaseScreenResult = result;
                Intent screen = new Intent(StandInBazaarBillingService.this, StandInBazaarBillingService.class);
                answer.putInt("RESPONSE_CODE", 0);
                // The PendingIntent only starts this service, so no purchase screen is shown and
                // nothing reaches onActivityResult.
                answer.putParcelable("BUY_INTENT", PendingIntent.getService(StandInBazaarBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                // continuationToken is ignored, so every match comes back in one page.
                for (String purchase : OWNED.values()) {
                    String sku = productIdOf(purchase);
                    JSONObject product = CATALOG.get(sku);
                    if (product != null && type.equals(product.optString("type"))) {
                        skus.add(sku);
                        data.add(purchase);
                        signatures.add(sign(purchase));
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return purchaseToken != null && OWNED.remove(purchaseToken) != null ? 0 : 8;
            }
        };
    }

    private static String productIdOf(String data) {
        try {
            return new JSONObject(data).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String purchaseData(String packageName, String sku, String token, String payload) {
        try {
            return new JSONObject().put("orderId", "bazaar-order-" + token.substring(7, 15)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KEYS.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
