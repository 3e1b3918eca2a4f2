/*
 * Robolectric tests of GoogleBillingV3 against StandInPlayStore, which holds the catalog and any
 * purchases, and against a StandInServer that answers receipt checks. RecordingListener turns each
 * BillingListener callback into a line of text such as "onPurchaseFinished gems SUCCESS". Tests
 * wait for those lines through Await.until instead of checking them at once. The start helper
 * builds the billing and returns only after it has started and loaded both products. The last
 * tests check SubscriptionCache and Security on their own.
 */
package com.eldatec.libs.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInPlayStore;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.testing.Await;
import com.eldatec.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test {

    private static final String RECEIPTS = "/receipts/v4/google_receipt";

    /**
     * A copy-on-write list lets callbacks add lines while the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointLibrariesHere();
        // The store is reset first so that purchases from an earlier test do not carry over. The
        // catalog then has one in-app product and one subscription, each with its price given in
        // micros, as in 990000 for $0.99.
        StandInPlayStore.reset();
        StandInPlayStore.addProduct(BillingClient.SkuType.INAPP, "gems", "Gems", "$0.99", 990000, "USD");
        StandInPlayStore.addProduct(BillingClient.SkuType.SUBS, "vip", "VIP", "$4.99", 4990000, "USD");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void billingStartsWithTheCatalogsProducts() {
        GoogleBillingV3 billing = start(null);

        assertEquals("Gems", billing.getProduct("gems").getName());
        assertEquals("$0.99", billing.getProduct("gems").getPrice());
        assertEquals("VIP", billing.getProduct("vip").getName());
        assertTrue(billing.checkIfBillingIsAvailable());
    }

    @Test
    public void unpaidPurchaseIsCanceledAndUnknownSkuFails() {
        GoogleBillingV3 billing = start(null);

        // Nothing was bought through makePurchase, so the test expects this request to end as
        // USER_CANCELED.
        billing.requestPurchase("gems", activity, "shop", null);
        awaitEvent("onPurchaseFinished gems USER_CANCELED");

        // A SKU missing from the catalog fails. This call uses the two-argument overload.
        billing.requestPurchase("unknown", activity);
        awaitEvent("onPurchaseFinished unknown FAILED");
    }

    @Test
    public void purchaseMadeByTheTestIsReportedThenConsumed() {
        GoogleBillingV3 billing = start(null);
        // makePurchase before the request is what lets the request end in SUCCESS.
        StandInPlayStore.makePurchase("gems");

        billing.requestPurchase("gems", activity, "shop", null);
        awaitEvent("onPurchaseFinished gems SUCCESS");
        assertEquals("gems", billing.getPurchase("gems").getSku());

        // Consuming removes the purchase, so getPurchase then gives null.
        billing.consumeProduct(new ConsumeOperation("gems"));
        awaitEvent("onConsumeFinished gems true");
        assertNull(billing.getPurchase("gems"));

        billing.consumeProduct(new ConsumeOperation(""));
        // An empty SKU reports false. The double space in the expected line is the empty SKU
        // between the two words.
        awaitEvent("onConsumeFinished  false");
    }

    @Test
    public void whiteListedPurchaseIsVerifiedWithPayloadAndPlayerIdAndFoundInvalid() throws Exception {
        // With gems white-listed, the purchase is sent for receipt verification, and the test
        // expects it to end as RECEIPT_INVALID and never as SUCCESS.
        GoogleBillingV3 billing = start(Collections.singletonList("gems"));
        billing.setPayloadBuilder(() -> Map.of("campaign", "spring"));
        billing.setCustomPlayerIdProvider(() -> "player-9");
        StandInPlayStore.makePurchase("gems");

        billing.requestPurchase("gems", activity, "shop", null);
        awaitEvent("onPurchaseFinished gems RECEIPT_INVALID");

        // The receipt request carries the payload builder's map, the custom player id and the SKU.
        JSONObject request = new JSONObject(server.await(RECEIPTS, 1, 5000).get(0).body);
        assertEquals("spring", request.getJSONObject("payload").getString("campaign"));
        assertEquals("player-9", request.getString("player_id"));
        assertEquals("gems", request.getString("sku"));
        assertFalse(events.contains("onPurchaseFinished gems SUCCESS"));
    }

    @Test
    public void keepTryingFromEveryVerifierSchedulesARetry() throws Exception {
        // Every verifier answers KEEP_TRYING until the code is changed below.
        server.receiptCode = "KEEP_TRYING";
        GoogleBillingV3 billing = start(Collections.singletonList("gems"));
        StandInPlayStore.makePurchase("gems");

        billing.requestPurchase("gems", activity, "shop", null);

        // Four production verifiers answer, then the whole round is tried again.
        await(() -> server.received.stream().filter(request -> request.path.equals(RECEIPTS)).count() >= 8);
        // After at least eight requests, two rounds of four, the next answers are FAILURE, which
        // ends the purchase as RECEIPT_INVALID.
        server.receiptCode = "FAILURE";
        awaitEvent("onPurchaseFinished gems RECEIPT_INVALID");
    }

    @Test
    public void subscriptionCacheIsClearedOnlyWhenThePayloadChanges() {
        // Init must run before getInstance gives the cache.
        SubscriptionCache.Init(activity, false);
        SubscriptionCache cache = SubscriptionCache.getInstance();
        PayloadBuilder first = () -> Map.of("player", "a");
        cache.cacheSubscriptionExpirationTime("vip", 123L);

        // Neither the first check nor a repeat with the same payload clears anything, so the
        // cached 123 survives both.
        assertFalse(cache.resetSubscriptionCacheIfNecessary(first));
        assertFalse(cache.resetSubscriptionCacheIfNecessary(first));
        assertEquals(123L, cache.getCachedSubscriptionExpirationTime("vip"));

        // A different payload clears the cache and returns true, so vip's time reads back as 0.
        assertTrue(cache.resetSubscriptionCacheIfNecessary(() -> Map.of("player", "b")));
        assertEquals(0L, cache.getCachedSubscriptionExpirationTime("vip"));
    }

    @Test
    public void securityAcceptsOnlyTheKeysSignatureOfTheData() throws Exception {
        // Signs the UTF-8 bytes of "token-1gems" with SHA1withRSA, then Base64-encodes the
        // signature and the public key, the forms Security takes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("token-1gems".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(Security.verify(Security.generatePublicKey(publicKey), "token-1gems", signature));
        // The same signature fails once one character of the data changes.
        assertFalse(Security.verify(Security.generatePublicKey(publicKey), "token-1gemz", signature));
    }

    /** Builds the billing as BillingManagerFactory does, and waits until it has started. */
    private GoogleBillingV3 start(List<String> skuWhiteList) {
        // Typed as CustomPlayerIdProvider, this null means no custom player id unless a test sets
        // one later.
        CustomPlayerIdProvider noPlayer = null;
        GoogleBillingV3 billing = new GoogleBillingV3(activity, Arrays.asList("gems", "vip"), "publicKey",
                new BillingAnalytics(null), new RecordingListener(), new ReceiptVerifierServer(), skuWhiteList,
                "first-install-id", null, "model", noPlayer, false);
        // Waiting for both the start callback and the two catalog products lets a test read
        // products at once.
        awaitEvent("onBillingStarted true");
        await(() -> billing.getProductsList().size() == 2);
        return billing;
    }

    private void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    private void await(BooleanSupplier condition) {
        Await.until(condition, () -> events);
    }

    private class RecordingListener implements BillingListener {
        @Override
        public void onBillingStarted(boolean result) {
            events.add("onBillingStarted " + result);
        }

        @Override
        public void onProductsUpdateFinished(boolean result) {
            events.add("onProductsUpdateFinished " + result);
        }

        @Override
        public void onPurchasesUpdateFinished(boolean result) {
            events.add("onPurchasesUpdateFinished " + result);
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            // The line joins the SKU and the result with spaces, which is the form awaitEvent
            // matches exactly.
            events.add("onPurchaseFinished " + purchaseInfo.getSku() + " " + result);
        }

        @Override
        public void onConsumeFinished(String sku, boolean result) {
            events.add("onConsumeFinished " + sku + " " + result);
        }

        @Override
        public void onCancelProduct(String sku) {
            events.add("onCancelProduct " + sku);
        }

        @Override
        public void onRefundProduct(String sku) {
            events.add("onRefundProduct " + sku);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            events.add("onSubscriptionExpirationUpdated " + purchaseInfo.getSku());
        }

        @Override
        public void onException(Exception exception) {
            events.add("onException " + exception);
        }
    }
}
