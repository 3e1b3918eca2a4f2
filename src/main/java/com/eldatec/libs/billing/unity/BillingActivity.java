/*
 * Unity player activity that forwards activity results to the billing manager and passes deep
 * links to DeepLinkSender. Activity results reach BillingWrapper.instance once a BillingWrapper
 * Init method has set it. Before that, results carrying the CafeBazaar request code are counted in
 * a persisted counter and reported to analytics. Deep links come from the launching intent in
 * onCreate and from later intents in onNewIntent.
 */
package com.eldatec.libs.billing.unity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.cafebazaar.CafeBazaarBilling;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends UnityPlayerActivity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, data);
        // Until an Init method has run there is no manager to consume the result, so it is only
        // logged and then dropped.
        if (BillingWrapper.instance != null) {
            BillingWrapper.instance.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn(this, "Billing not initialized yet - ignoring activity result!");
            // Only the purchase flow's request code is counted for analytics; other unhandled
            // results are just logged.
            if (requestCode == CafeBazaarBilling.REQUEST_CODE) {
                trackNullCheckHit(resultCode);
            }
        }
    }

    /**
     * Sends an analytics event when an activity result arrives before billing is initialized.
     * A persisted counter stops sending events once the threshold has been passed.
     */

    private void trackNullCheckHit(int resultCode) {
        // Without an analytics instance nothing is sent and the stored counter is left unchanged.
        if (AnalyticsWrapper.instance == null) {
            return;
        }
        try {
            final int COUNT_THRESHOLD = 50;
            SharedPreferences preferences = getSharedPreferences("_tmp_counter", Context.MODE_PRIVATE);
            int count = preferences.getInt("nullCheckCounter", 0);
            // Events go out while the stored count is 0 through 50, so 51 in total, and the count
            // keeps rising afterwards. For example, a stored 50 sends and saves 51, while a stored
            // 51 only saves 52.
            if (count <= COUNT_THRESHOLD) {
                Map<String, String> eventData = new HashMap<>();
                eventData.put("resultCode", String.valueOf(resultCode));
                AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", eventData);
            }
            preferences.edit().putInt("nullCheckCounter", ++count).apply();
        } catch (Exception e) {
            // Tracking only; failures are logged and otherwise ignored
            Logger.warn(this, "Couldn't track null check hit");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a cold start the link that launched the activity is in its starting intent.
        Uri deeplink = getIntent().getData();
        if (deeplink != null) {
            DeepLinkSender.NotifyReceivedDeepLink(deeplink);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Links delivered to the activity while it is already running arrive here rather than in
        // onCreate.
        super.onNewIntent(intent);
        Uri deeplink = intent.getData();
        if (deeplink != null) {
            DeepLinkSender.NotifyReceivedDeepLink(deeplink);
        }
    }
}
