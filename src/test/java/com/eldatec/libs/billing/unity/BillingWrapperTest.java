/*
 * Drives BillingWrapper through Google Play, Amazon, Xiaomi and Cafe Bazaar against the StandIn
 * store classes and a local StandInServer. For each store it checks start-up, the product list,
 * purchase, lookup and consume as reported through Unity messages. A purchase succeeds only after
 * the test pays for it through the store's makePurchase; before that, each store returns its own
 * failure code. Further tests cover the paying-user mark, the single-instance rule, a malformed
 * Xiaomi product string and Xiaomi sign-in. setUp clears the static wrapper instances and Unity
 * messages and builds a fresh activity, so each test starts with no store chosen.
 */
package com.eldatec.libs.billing.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.StandInAmazonAppstore;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInPlayStore;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.testing.Await;
import com.eldatec.standin.StandInServer;
import com.farsitel.bazaar.StandInBazaarBillingService;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {

    /**
     * Empty product list shared by the tests that need no products.
     */
    private static final String[] NONE = new String[0];

    private StandInServer server;
    private BillingActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointLibrariesHere();
        // Clearing both static instances lets each test's Init create a new wrapper;
        // onlyTheFirstInitCounts shows that a leftover instance would make Init do nothing.
        BillingWrapper.instance = null;
        AnalyticsWrapper.instance = null;
        UnityPlayer.sentMessages.clear();
        activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void googleStoreSellsOnlyWhatATestPaidFor() {
        StandInPlayStore.reset();
        StandInPlayStore.addProduct(BillingClient.SkuType.INAPP, "gems", "Gems", "$0.99", 990000, "USD");
        StandInPlayStore.addProduct(BillingClient.SkuType.SUBS, "vip", "VIP", "$4.99", 4990000, "USD");

        BillingWrapper.Init(activity, "publicKey", new String[]{"gems"}, new String[]{"vip"}, false);

        assertEquals("true", Await.unityMessage("onBillingStarted", ""));
        // Product details load asynchronously, so the test waits until the list holds the "|" that
        // separates entries, meaning at least two products have arrived.
        Await.until(() -> BillingWrapper.GetProductsList().contains("|"), BillingWrapper::GetProductsList);
        // Entries are "title;sku;price" joined by "|". With Google the subscription comes before
        // the in-app product, whereas the Amazon, Xiaomi and Cafe Bazaar lists put the in-app
        // product first.
        assertEquals("VIP;vip;$4.99|Gems;gems;$0.99", BillingWrapper.GetProductsList());
        assertEquals("Gems;gems;$0.99", BillingWrapper.GetProduct("gems"));
        buyConsumeAndCheck("gems", "USER_CANCELED", () -> StandInPlayStore.makePurchase("gems"));
    }

    @Test
    public void amazonStoreSellsOnlyWhatATestPaidFor() {
        StandInAmazonAppstore.reset();
        StandInAmazonAppstore.addProduct("coins", "Coins", "$1.99");
        StandInAmazonAppstore.addProduct("vip", "VIP", "$4.99");

        BillingWrapper.InitAmazon(activity, new String[]{"coins"}, new String[]{"vip"}, false);

        assertEquals("true", Await.unityMessage("onBillingStarted", ""));
        Await.until(() -> BillingWrapper.GetProductsList().contains("|"), BillingWrapper::GetProductsList);
        assertEquals("Coins;coins;$1.99|VIP;vip;$4.99", BillingWrapper.GetProductsList());
        // Turns true only after the successful purchase inside buyConsumeAndCheck, as checked just
        // after it.
        assertFalse(BillingWrapper.IsPayingUser());
        buyConsumeAndCheck("coins", "FAILED", () -> StandInAmazonAppstore.makePurchase("coins"));
        assertTrue(BillingWrapper.IsPayingUser());

        // Paying before buying makes the subscription succeed on the first attempt, so no unpaid
        // attempt is checked here.
        StandInAmazonAppstore.makePurchase("vip");
        BillingWrapper.BuySubscription(activity, "vip", "shop", Map.of());
        String subscribed = Await.unityMessage("onPurchaseFinished", "vip;");
        assertTrue(subscribed, subscribed.endsWith(";SUCCESS"));
    }

    @Test
    public void xiaomiStoreSellsTheDescribedProductsOnlyWhenATestPaid() {
        MiCommplatform.reset();

        // Xiaomi takes its products as ready "title;sku;price" strings at init, so the list below
        // is read without waiting for any load.
        BillingWrapper.InitWithXiaomi(activity, "app-1", "key-1", new String[]{"Gems;gems;0.99"},
                new String[]{"VIP;vip;4.99"}, false);

        assertEquals("true", Await.unityMessage("onBillingStarted", ""));
        assertEquals("Gems;gems;0.99|VIP;vip;4.99", BillingWrapper.GetProductsList());
        buyConsumeAndCheck("gems", "USER_CANCELED", () -> MiCommplatform.makePurchase("gems"));
    }

    @Test
    public void cafeBazaarPurchaseReturnsThroughTheActivityResult() throws Exception {
        StandInBazaarBillingService.reset();
        StandInBazaarBillingService.addProduct("inapp", "gems", "Gems", "9000");
        StandInBazaarBillingService.addProduct("subs", "vip", "VIP", "49000");
        // Registers the Bazaar bind intent, so the wrapper's bindService connects to the binder of
        // StandInBazaarBillingService.
        Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", StandInBazaarBillingService.class.getName()),
                Robolectric.buildService(StandInBazaarBillingService.class).create().get().onBind(bind));

        BillingWrapper.InitWithCafeBazaar(activity, StandInBazaarBillingService.publicKey(), new String[]{"gems"}, new String[]{"vip"}, false);

        assertEquals("true", Await.unityMessage("onBillingStarted", ""));
        Await.until(() -> BillingWrapper.GetProductsList().contains("|"), BillingWrapper::GetProductsList);
        assertEquals("Gems;gems;9000|VIP;vip;49000", BillingWrapper.GetProductsList());
        // Bazaar shows its own purchase screen. Idling the main looper lets the wrapper launch it,
        // the launch must carry request code 5621, and the screen's result is handed back through
        // onActivityResult the way Android would deliver it.
        Runnable storeScreen = () -> {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5621, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            Intent screen = StandInBazaarBillingService.purchaseScreenResult();
            activity.onActivityResult(5621, screen.getIntExtra("resultCode", 0), screen);
        };
        buyConsumeAndCheck("gems", "USER_CANCELED", () -> StandInBazaarBillingService.makePurchase("gems"), storeScreen);

        // The stand-in receipt verifier never finds a subscription's receipt valid.
        StandInBazaarBillingService.makePurchase("vip");
        BillingWrapper.BuySubscription(activity, "vip", "shop", Map.of());
        storeScreen.run();
        String subscribed = Await.unityMessage("onPurchaseFinished", "vip;");
        assertTrue(subscribed, subscribed.endsWith(";RECEIPT_INVALID"));
    }

    @Test
    public void payingUserIsKeptForANewManager() {
        StandInAmazonAppstore.reset();
        BillingWrapper.InitAmazon(activity, NONE, NONE, false);
        assertFalse(BillingWrapper.IsPayingUser());

        BillingWrapper.MarkPayingUser();
        // Dropping the instance and initialising again shows that the paying-user mark outlives
        // the wrapper that set it.
        BillingWrapper.instance = null;
        BillingWrapper.InitAmazon(activity, NONE, NONE, false);

        assertTrue(BillingWrapper.IsPayingUser());
    }

    @Test
    public void onlyTheFirstInitCounts() {
        StandInAmazonAppstore.reset();
        BillingWrapper.InitAmazon(activity, NONE, NONE, false);
        Object first = BillingWrapper.instance;

        // A second Init, even for another store, leaves the first instance in place.
        BillingWrapper.Init(activity, "publicKey", NONE, NONE, false);

        assertSame(first, BillingWrapper.instance);
    }

    @Test
    public void xiaomiInitRejectsAMalformedProductString() {
        // "Gems;gems" has two fields where "title;sku;price" needs three. Init fails with
        // ExceptionInInitializerError and leaves no instance behind.
        assertThrows(ExceptionInInitializerError.class, () ->
                BillingWrapper.InitWithXiaomi(activity, "app-1", "key-1", new String[]{"Gems;gems"}, NONE, false));
        assertNull(BillingWrapper.instance);
    }

    @Test
    public void logOnMiCenterSignsInToXiaomi() {
        BillingWrapper.InitWithXiaomi(activity, "app-1", "key-1", NONE, NONE, true);

        BillingWrapper.logOnMiCenter();

        // Sign-in finishes asynchronously, so the test polls the XiaomiBilling log for the line
        // whose uid ends with the app id passed to init.
        Await.until(() -> ShadowLog.getLogsForTag("XiaomiBilling").stream()
                .anyMatch(log -> log.msg.equals("Logged on Mi center; uid=local-player-app-1")),
                () -> ShadowLog.getLogsForTag("XiaomiBilling"));
    }

    /**
     * An unpaid purchase fails as the store says; once the test pays, the purchase reaches Unity,
     * GetPurchase finds it, and Consume uses it up. storeScreen plays what the store's own screen
     * returns, where it has one.
     */
    private void buyConsumeAndCheck(String sku, String unpaidResult, Runnable pay, Runnable storeScreen) {
        BillingWrapper.BuyProduct(activity, sku, "shop", Map.of());
        storeScreen.run();
        // An unpaid attempt reports the sku, then null, null, false and 0, then the store's
        // failure code; for Google this is "gems;null;null;false;0;USER_CANCELED".
        assertEquals(sku + ";null;null;false;0;" + unpaidResult, Await.unityMessage("onPurchaseFinished", sku + ";"));
        // Cleared so that the next await cannot match this failed message a second time.
        UnityPlayer.sentMessages.clear();

        pay.run();
        BillingWrapper.BuyProduct(activity, sku, "shop", Map.of());
        storeScreen.run();
        String bought = Await.unityMessage("onPurchaseFinished", sku + ";");
        assertTrue(bought, bought.endsWith(";SUCCESS"));
        // GetPurchase returns the sku followed by the message's second and third fields; for
        // "gems;A;B;...;SUCCESS" it gives "gems;A;B".
        String[] purchase = bought.split(";");
        assertEquals(sku + ";" + purchase[1] + ";" + purchase[2], BillingWrapper.GetPurchase(sku));

        // Consume reports "sku;true" to Unity and removes the purchase from what GetPurchase
        // finds.
        BillingWrapper.Consume(sku);
        assertEquals(sku + ";true", Await.unityMessage("onConsumeFinished", sku + ";"));
        assertNull(BillingWrapper.GetPurchase(sku));
    }

    private void buyConsumeAndCheck(String sku, String unpaidResult, Runnable pay) {
        // Stores without their own purchase screen need nothing played between buying and awaiting
        // the result.
        buyConsumeAndCheck(sku, unpaidResult, pay, () -> { });
    }
}
