/*
 * Exercises NotificationWrapper end to end under Robolectric: delayed scheduling, replacement by
 * code, pictures from a resource or a URL, custom layouts from JSON, clearing, the remote-config
 * switch, analytics events on display, open and dismiss, and push registration. Time is advanced
 * through DisplayJobs, which fires due alarms and runs the display service on each display
 * broadcast. Results are read from the shadow notification manager, where each notification's id
 * is the hash of its code. StandInServer serves the drawable folder as pictures and records the
 * analytics and push requests.
 */
package com.eldatec.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingActivity;
import com.eldatec.libs.notifications.unity.NotificationWrapper;
import com.eldatec.libs.notifications.unity.R;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;
import com.eldatec.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationWrapperTest {

    private Application app;
    private StandInServer server;
    /**
     * Kept for the whole test because it counts the broadcasts it has already handled, so each
     * broadcast is run only once across calls.
     */
    private final DisplayJobs displayJobs = new DisplayJobs();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Auto-scheduling makes alarms set through AlarmManager fire once looper time passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        // Serving the drawable folder lets the URL picture test fetch a PNG under /pictures/.
        server = StandInServer.start(new File("src/main/res/drawable"));
        server.pointLibrariesHere();
        // The three wrapper statics are reset so each Init and the remote-config state start
        // fresh.
        NotificationWrapper.instance = null;
        RemoteConfigWrapper.instance = null;
        AnalyticsWrapper.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void displayLaterShowsAfterTheDelayAndTheSameCodeReplaces() {
        NotificationWrapper.Init(app, "My Game", "12345", false);

        NotificationWrapper.DisplayLater("daily", "Daily reward", "Come back", 10);
        // At 9 of the 10 seconds nothing is shown; the final second makes the alarm due.
        letSecondsPass(9);
        assertTrue(shown().isEmpty());
        letSecondsPass(1);
        assertEquals(1, shown().size());
        assertEquals("Daily reward", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown().get(0).extras.getString(Notification.EXTRA_TEXT));

        // The same code "daily" maps to the same notification id, so this 5 s schedule replaces
        // the shown notification instead of adding a second one. With no title given, the game
        // name from Init is used.
        NotificationWrapper.DisplayLater("daily", "Come back now", 5);
        letSecondsPass(5);
        assertEquals(1, shown().size());
        assertEquals("My Game", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back now", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void picturesGiveTheBigPictureStyleAndAMissingOneIsLeftOut() {
        NotificationWrapper.Init(app, "My Game", "12345", false);

        NotificationWrapper.DisplayLaterWithLocalPicture("local", "T", "X", 1, "ic_info_outline_white_18dp", "Subject", "Summary");
        NotificationWrapper.DisplayLaterWithUrlPicture("url", "T", "X", 1,
                server.address() + "/pictures/ic_info_outline_white_18dp.png", "Subject", "Summary");
        // A picture name with no matching resource still yields a notification, only without the
        // big picture.
        NotificationWrapper.DisplayLaterWithLocalPicture("missing", "T", "X", 1, "no_such_picture", "Subject", "Summary");
        letSecondsPass(1);

        assertNotNull(notification("local").extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Summary", notification("local").extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertNotNull(notification("url").extras.get(Notification.EXTRA_PICTURE));
        assertNull(notification("missing").extras.get(Notification.EXTRA_PICTURE));
        assertEquals("X", notification("missing").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void customNotificationInflatesTheBaseLayoutWithItsTextsAndColours() {
        NotificationWrapper.Init(app, "My Game", "12345", false);

        // Colours are given as "#RRGGBB" and reach the views as opaque ARGB, so "#FFEB3B" reads
        // back as 0xFFFFEB3B.
        NotificationWrapper.DisplayLaterWithCustomNotification("{\"tag\":\"event\",\"title\":\"Boss fight\","
                + "\"description\":\"Starts now\",\"titleColor\":\"#FFEB3B\",\"descriptionColor\":\"#FFFFFF\","
                + "\"backgroundImage\":\"\",\"backgroundIcon\":\"\",\"notificationIcon\":\"ic_info_outline_white_18dp\","
                + "\"delayInSeconds\":2}");
        letSecondsPass(2);

        View view = notification("event").contentView.apply(app, new FrameLayout(app));
        TextView title = view.findViewById(R.id.notification_title);
        TextView description = view.findViewById(R.id.notification_description);
        assertEquals("Boss fight", title.getText().toString());
        assertEquals(0xFFFFEB3B, title.getCurrentTextColor());
        assertEquals("Starts now", description.getText().toString());
        assertEquals(0xFFFFFFFF, description.getCurrentTextColor());

        // Leaving out the description and every image field still produces a content view.
        NotificationWrapper.DisplayLaterWithCustomNotification("{\"tag\":\"bare\",\"title\":\"No images\","
                + "\"titleColor\":\"#FFEB3B\",\"descriptionColor\":\"#FFFFFF\",\"delayInSeconds\":1}");
        letSecondsPass(1);
        assertNotNull(notification("bare").contentView);
    }

    @Test
    public void clearCancelsAScheduledNotification() {
        NotificationWrapper.Init(app, "My Game", "12345", false);

        NotificationWrapper.DisplayLater("later", "Soon", 10);
        // Clear drops the pending alarm, so nothing is shown once its time has passed.
        NotificationWrapper.Clear();
        letSecondsPass(10);

        assertTrue(shown().isEmpty());
    }

    @Test
    public void notificationsSwitchedOffByTheRemoteConfigAreNotShown() {
        RemoteConfigWrapper.Init(app);
        // Config set before NotificationWrapper.Init switches display off, so the scheduled
        // notification never shows.
        RemoteConfigWrapper.SetData("{\"notifications_enabled\":false}");
        NotificationWrapper.Init(app, "My Game", "12345", false);

        NotificationWrapper.DisplayLater("off", "Hidden", 1);
        letSecondsPass(1);

        assertTrue(shown().isEmpty());
    }

    @Test
    public void displayOpenAndDismissSendTheirEventsAndOpenLaunchesTheGame() throws Exception {
        // Analytics is initialised with a BillingActivity so the three notification events can be
        // posted.
        AnalyticsWrapper.Init(Robolectric.buildActivity(BillingActivity.class).setup().get(), "", false);
        NotificationWrapper.Init(app, "My Game", "12345", false);
        NotificationWrapper.DisplayLater("daily", "Daily reward", "Come back", 1);
        letSecondsPass(1);
        Notification notification = notification("daily");

        notification.contentIntent.send();
        notification.deleteIntent.send();
        // Idling the main looper lets both pending intents run before the events are awaited.
        shadowOf(Looper.getMainLooper()).idle();

        // Events arrive in the order display, open, dismiss, and the dismiss event carries the
        // notification code as Id.
        List<StandInServer.Request> events = server.await("/analytics/v1/events", 3, 5000);
        assertEquals("NotificationReceived", new JSONObject(events.get(0).body).getString("action"));
        assertEquals("NotificationAccepted", new JSONObject(events.get(1).body).getString("action"));
        JSONObject dismissed = new JSONObject(events.get(2).body);
        assertEquals("NotificationDismissed", dismissed.getString("action"));
        assertEquals("daily", dismissed.getJSONObject("params").getString("Id"));
        // Opening the notification starts BillingActivity.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), launched.getComponent().getClassName());
    }

    @Test
    public void pushIsEnabledForTheTopicsAndSentWithTheServerKey() throws Exception {
        NotificationWrapper.Init(app, "My Game", "12345", false);

        // EnablePush registers with the sender id from Init and subscribes to each topic; SendPush
        // then posts a message using the server key.
        NotificationWrapper.EnablePush("server-key-1", new String[]{"news", "events"});
        NotificationWrapper.SendPush("reward", "You got gems", Map.of("gems", "10"));

        // Only the send is waited for; the register and subscribe requests are expected to have
        // arrived by then, so they are read with a zero timeout.
        List<StandInServer.Request> sent = server.await("/push/gcm/send", 1, 5000);
        assertEquals("12345", new JSONObject(server.await("/push/register", 1, 0).get(0).body).getString("sender"));
        List<StandInServer.Request> subscriptions = server.await("/push/subscribe", 2, 0);
        assertEquals("/topics/news", new JSONObject(subscriptions.get(0).body).getString("topic"));
        assertEquals("/topics/events", new JSONObject(subscriptions.get(1).body).getString("topic"));
        // The server key is sent as "key=" plus the key in the Authorization header, and the data
        // block carries the type and the extras map.
        assertEquals("key=server-key-1", sent.get(0).headers.getFirst("Authorization"));
        JSONObject data = new JSONObject(sent.get(0).body).getJSONObject("data");
        assertEquals("reward", data.getString("type"));
        assertEquals("10", data.getString("gems"));
    }

    private void letSecondsPass(int seconds) {
        displayJobs.letSecondsPass(app, seconds);
    }

    private List<Notification> shown() {
        // Fully qualified because this package has its own NotificationManager class.
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private Notification notification(String code) {
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids are code.hashCode(), so "daily" finds the notification scheduled with the code
        // "daily".
        return shadowOf(manager).getNotification(code.hashCode());
    }
}
