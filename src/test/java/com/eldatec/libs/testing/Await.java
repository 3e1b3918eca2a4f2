/*
 * Polls a condition on the test thread, draining the main looper between checks so that callbacks
 * posted there can run. It fails with a dump of the given state after ten seconds. unityMessage
 * builds on it to wait for a matching entry in UnityPlayer.sentMessages.
 */
package com.eldatec.libs.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Waits for work on background threads, running the main looper meanwhile as Android would.
 */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier condition, Supplier<Object> state) {
        // The deadline is ten seconds of wall-clock time from the call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Runs the tasks already queued on the main looper, such as handler callbacks, which
            // this thread has to drive itself.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // The state supplier is only called here, on timeout; fail throws AssertionError,
                // which ends the loop.
                fail("Timed out; state: " + state.get());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure; the thread's interrupt flag is not set
                // again.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for this Unity message and returns its text. */
    public static String unityMessage(String method, String startingWith) {
        until(() -> find(method, startingWith) != null, () -> UnityPlayer.sentMessages);
        // Searches again rather than keeping a result from the wait, and returns the first match
        // in list order.
        return find(method, startingWith);
    }

    private static String find(String method, String startingWith) {
        for (UnityPlayer.Message message : UnityPlayer.sentMessages) {
            if (message.method.equals(method) && message.message.startsWith(startingWith)) {
                return message.message;
            }
        }
        return null;
    }
}
