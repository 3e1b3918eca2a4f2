/*
 * Exposes analytics as static calls for a Unity host. Init or InitAmazon must run first: both go
 * through InitCommon, which saves the application context and configures the builder. They then
 * store the built manager in instance and attach AnalyticsFragment to the activity. The event and
 * header modifiers read extraData and header each time they run, so SetExtraData and SetHeader
 * take effect whenever they are called, before or after init.
 */
package com.eldatec.libs.analytics.unity;

import android.app.Activity;
import android.content.Context;

import com.localytics.android.Constants;
import com.localytics.android.SupportedPlatforms;
import com.eldatec.libs.analytics.AnalyticsEventModifier;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;

import java.util.Map;

public class AnalyticsWrapper {

    /**
     * Null until Init or InitAmazon finishes; LogEvent, TrackScreen and the Get methods that read
     * info then throw NullPointerException.
     */
    public static AnalyticsManager instance;
    /**
     * Application context saved by InitCommon for the AnalyticsInfoRetriever calls below.
     */
    private static Context context;

    private static Map<String, String> extraData;
    private static Map<String, String> header;

    public static void Init(Activity context, String analyticsKeys, boolean isDebug) {

        AnalyticsManager.Builder builder = InitCommon(context, analyticsKeys, isDebug);
        instance = builder.finishInit();

        AnalyticsFragment.attach(context);
    }

    /**
     * Same as Init but with the Amazon platform set on the builder before finishInit.
     */
    public static void InitAmazon(Activity context, String analyticsKeys, boolean isDebug) {

        AnalyticsManager.Builder builder = InitCommon(context, analyticsKeys, isDebug);
        instance = builder
                .withPlatform(SupportedPlatforms.AMAZON)
                .finishInit();

        AnalyticsFragment.attach(context);
    }

    /**
     * Returns the builder unfinished so each caller can add platform options before calling
     * finishInit.
     */
    public static AnalyticsManager.Builder InitCommon(Activity context, String analyticsKeys, boolean isDebug) {

        // Holding the application context rather than the activity keeps this static field from
        // retaining the activity.
        Context appContext = context.getApplicationContext();
        AnalyticsWrapper.context = appContext;

        AnalyticsManager.Builder builder = AnalyticsManager
                .init(appContext, GDPRHelperWrapper.instance)
                .withTopaz(true)
                .withFlurry(analyticsKeys)
                .withDebug(isDebug)
                .withModifier(new AnalyticsEventModifier() {
                    @Override
                    public void editParameters(String action, Map<String, String> params) {
                        if (extraData != null) {
                            // putAll overwrites keys that are already in the event's params, so
                            // extraData wins on a clash.
                            params.putAll(extraData);
                        }
                    }
                })
                .withModifier(new AnalyticsHeaderModifier() {
                    @Override
                    public void editHeader(Map<String, String> headers) {
                        if (header != null) {
                            // As above, a key set through SetHeader replaces a header of the same
                            // name.
                            headers.putAll(header);
                        }
                    }
                });

        if (isDebug) {
            Logger.setEnabled(true);
            Constants.IS_LOGGABLE = !isDebug;
        }

        return builder;
    }

    /**
     * With once true the call goes to sendEventOnce instead of sendEvent.
     */
    public static void LogEvent(String action, Map<String, String> params, boolean once) {
        if (once)
            instance.sendEventOnce(action, params);
        else
            instance.sendEvent(action, params);
    }

    public static void TrackScreen(String screenName) {
        instance.trackScreen(screenName);
    }

    public static boolean IsRooted() {
        return false;
    }

    public static boolean IsFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    public static boolean IsReinstall() {
        // True when the retriever reports that this is not the first install.
        return !AnalyticsInfoRetriever.isFirstInstall(context);
    }

    public static String GetActivationDate() {
        return AnalyticsInfoRetriever.getActivationDate(context);
    }

    public static int GetSessionCount() {
        // The stored value is parsed with Integer.valueOf, with "0" passed as the fallback; text
        // that is not a number throws NumberFormatException.
        return Integer.valueOf(instance.getInfo(AnalyticsInfo.SESSION_COUNT, "0"));
    }

    public static String GetFirstInstallId() {
        return AnalyticsInfoRetriever.getFirstInstallId(context);
    }

    public static int GetFirstInstallAppVersion() {
        return Integer.valueOf(instance.getInfo(AnalyticsInfo.FIRST_INSTALL_APP_VERSION, "0"));
    }

    /**
     * Stores the caller's map as it is; the header modifier reads it on later calls.
     */
    public static void SetHeader(Map<String, String> header) {
        AnalyticsWrapper.header = header;
    }

    public static void SetExtraData(Map<String, String> extraData) {
        AnalyticsWrapper.extraData = extraData;
    }
}
