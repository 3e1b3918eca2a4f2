package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.eldatec.libs.core.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about this install. The first install id lives in a record in shared external storage,
 * which uninstalling the app does not erase, so a reinstall finds it; whether this install found
 * it is kept in the app's own preferences.
 */
public class AnalyticsInfoRetriever {

    /**
     * A path under the external storage root, shared by every install on the device.
     */
    private static final String INSTALL_RECORD = ".eldatec/first_install_id";
    private static final String FIRST_INSTALL_ID_KEY = "first_install_id";
    private static final String FIRST_INSTALL_KEY = "first_install";
    private static final String ACTIVATION_DATE_KEY = "activation_date";

    /**
     * True during the first session after this install.
     */
    public static boolean isFirstRun(Context context) {
        String sessions = preferences(context).getString(AnalyticsInfo.SESSION_COUNT.name(), "0");
        // Sessions are counted when opened, so the count is 1 during the first session and 0
        // before any session opens.
        return Integer.parseInt(sessions) <= 1;
    }

    public static boolean isFirstInstall(Context context) {
        // readInstallRecord always stores this flag, so the default is never reached.
        return readInstallRecord(context).getBoolean(FIRST_INSTALL_KEY, true);
    }

    public static String getFirstInstallId(Context context) {
        return readInstallRecord(context).getString(FIRST_INSTALL_ID_KEY, null);
    }

    /**
     * The day this install was first asked for it, as yyyy-MM-dd.
     */
    public static synchronized String getActivationDate(Context context) {
        SharedPreferences preferences = preferences(context);
        String date = preferences.getString(ACTIVATION_DATE_KEY, null);
        // The check and the store are synchronized together, so only one date is ever kept.
        if (date == null) {
            // Uses the default time zone's local date. Locale.US keeps the digits ASCII.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            preferences.edit().putString(ACTIVATION_DATE_KEY, date).apply();
        }
        return date;
    }

    /**
     * Blocks on Google Play services, so it must be called off the main thread; null where they
     * are missing.
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.warn(AnalyticsInfoRetriever.class, "Advertising id unavailable: %s", e.toString());
            return null;
        }
    }

    /**
     * The first time this install asks, reads the shared record, making it when there is none.
     */
    private static synchronized SharedPreferences readInstallRecord(Context context) {
        SharedPreferences preferences = preferences(context);
        // The record is read once per install. After that the stored id and flag stand, even if
        // the file changes or disappears.
        if (!preferences.contains(FIRST_INSTALL_ID_KEY)) {
            File record = new File(Environment.getExternalStorageDirectory(), INSTALL_RECORD);
            String id = read(record);
            // An existing record means an earlier install left it, so this install is not the
            // first.
            boolean firstInstall = id == null;
            if (firstInstall) {
                id = UUID.randomUUID().toString();
                // A failed write is only logged. The id is still kept in preferences, but a later
                // install will not find it.
                write(record, id);
            }
            preferences.edit().putString(FIRST_INSTALL_ID_KEY, id).putBoolean(FIRST_INSTALL_KEY, firstInstall).apply();
        }
        return preferences;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(AnalyticsManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String read(File record) {
        if (!record.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(record)) {
            // The whole file is read in one read. An empty or blank file counts as no record.
            byte[] content = new byte[(int) record.length()];
            int length = in.read(content);
            String id = new String(content, 0, Math.max(length, 0), StandardCharsets.UTF_8).trim();
            return id.isEmpty() ? null : id;
        } catch (IOException e) {
            Logger.warn(AnalyticsInfoRetriever.class, e);
            return null;
        }
    }

    private static void write(File record, String id) {
        record.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(record)) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(AnalyticsInfoRetriever.class, e);
        }
    }
}
