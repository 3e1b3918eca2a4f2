package com.eldatec.libs.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/**
 * Plays Android for the notifications: lets time pass, so due alarms fire and the receiver runs,
 * then runs NotificationDisplayService on each display the receiver enqueued, as the job
 * scheduler would.
 */
public final class DisplayJobs {

    /**
     * getBroadcastIntents returns every broadcast so far. This index makes each one handled only
     * once across calls, so one instance is kept per test.
     */
    private int broadcastsHandled;

    public void letSecondsPass(Application app, int seconds) {
        // Moving the clock fires the alarms that fall due, provided alarm auto-scheduling is on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsHandled < broadcasts.size(); broadcastsHandled++) {
            Intent broadcast = broadcasts.get(broadcastsHandled);
            // Other broadcasts are skipped but still counted as handled.
            if (NotificationManager.ACTION_DISPLAY.equals(broadcast.getAction())) {
                // A fresh service runs for each display, as the job scheduler would.
                Robolectric.buildService(NotificationDisplayService.class).create().get().onHandleWork(broadcast);
            }
        }
    }
}
