/*
 * Checks Logger's switch and formatting. Nothing is logged while it is disabled. Once enabled, the
 * tag is the simple class name whether a class or an instance is passed. A message without
 * arguments is logged as is, so "100%" survives, and arguments are formatted into the message.
 */
package com.eldatec.libs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void logPrintsOnlyOnceEnabledAndFormatsOnlyWithArguments() {
        Logger.setEnabled(false);
        Logger.log(LoggerTest.class, "hidden");
        assertTrue(ShadowLog.getLogsForTag("LoggerTest").isEmpty());

        Logger.setEnabled(true);
        Logger.log(this, "price 100% off");
        Logger.log(LoggerTest.class, "count=%d", 3);
        Logger.warn(this, "warned %s", "always");

        assertEquals("price 100% off", ShadowLog.getLogsForTag("LoggerTest").get(0).msg);
        assertEquals("count=3", ShadowLog.getLogsForTag("LoggerTest").get(1).msg);
        assertEquals("warned always", ShadowLog.getLogsForTag("LoggerTest").get(2).msg);
        // Turned back off so the static switch does not carry over into other tests.
        Logger.setEnabled(false);
    }
}
