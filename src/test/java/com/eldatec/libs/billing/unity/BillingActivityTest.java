/*
 * Checks two BillingActivity paths under Robolectric. Deep links from the launch intent and from
 * later new intents are held until DeepLinkWrapper reports a live receiver, and are then sent to
 * Unity. An activity result that arrives while no BillingWrapper exists is reported to analytics.
 * Each test starts from reset static state, because these statics outlive a single test in the
 * same run.
 */
package com.eldatec.libs.billing.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.testing.Await;
import com.eldatec.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Before
    public void setUp() {
        // Both DeepLinkSender statics and the recorded Unity messages are reset, so a link
        // buffered or a listener flag set by an earlier test cannot leak into this one.
        DeepLinkSender.bufferedDeepLink = "";
        DeepLinkSender.deepLinkListenerIsInitialized = false;
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void deepLinksFromLaunchAndNewIntentsReachUnityOnceItListens() {
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://reward/7"))).setup();
        // Until the receiver reports it is alive, the launch link stays buffered and nothing
        // reaches Unity.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        DeepLinkWrapper.DeepLinkReceiverIsAlive();
        assertEquals("game://reward/7", Await.unityMessage("onDeepLinkReceived", ""));

        // Cleared so that the next await can only match the message from the new intent, not the
        // earlier launch link.
        UnityPlayer.sentMessages.clear();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop")));
        assertEquals("game://shop", Await.unityMessage("onDeepLinkReceived", ""));
    }

    @Test
    public void activityResultBeforeBillingInitIsCounted() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            server.pointLibrariesHere();
            // Dropping the instance makes both results below arrive before any billing init.
            BillingWrapper.instance = null;
            BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
            AnalyticsWrapper.Init(activity, "", false);

            // 5621 is the request code the Cafe Bazaar purchase screen uses, as BillingWrapperTest
            // checks. The test waits 3 s for two events but gets one, which shows the result with
            // code 1234 produces no event.
            activity.onActivityResult(5621, Activity.RESULT_CANCELED, null);
            activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);

            List<StandInServer.Request> events = server.await("/analytics/v1/events", 2, 3000);
            assertEquals(1, events.size());
            JSONObject event = new JSONObject(events.get(0).body);
            assertEquals("IAP_00_TMP_NullCheckHit", event.getString("action"));
            assertEquals(String.valueOf(Activity.RESULT_CANCELED), event.getJSONObject("params").getString("resultCode"));
        } finally {
            server.stop();
        }
    }
}
