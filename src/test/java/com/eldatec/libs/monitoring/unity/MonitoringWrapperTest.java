/*
 * Checks that MonitoringWrapper posts each event to the monitoring path of StandInServer with the
 * sender "Unity", a version, the event name and its params. It also checks that an event sent
 * while monitoring is switched off is not among the requests received.
 */
package com.eldatec.libs.monitoring.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldatec.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MonitoringWrapperTest {

    @Test
    public void eventsArriveWithSenderNameAndVersionOnlyWhileEnabled() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            server.pointLibrariesHere();
            MonitoringWrapper.Init(RuntimeEnvironment.getApplication());

            MonitoringWrapper.send("Boot", Map.of("k", "v"));
            // Switching off is read back through IsEnable before the event that should be dropped
            // is sent.
            MonitoringWrapper.SetEnable(false);
            assertFalse(MonitoringWrapper.IsEnable());
            MonitoringWrapper.send("Dropped");
            MonitoringWrapper.SetEnable(true);
            MonitoringWrapper.send("After");

            // The two requests received are "Boot" and then "After", so "Dropped" is not among
            // them, even though monitoring was switched back on afterwards.
            List<StandInServer.Request> got = server.await("/monitoring/v1/events", 2, 5000);
            assertEquals(2, got.size());
            JSONObject first = new JSONObject(got.get(0).body);
            assertEquals("Unity", first.getString("sender"));
            assertEquals("1.0.5", first.getString("version"));
            assertEquals("Boot", first.getString("event"));
            assertEquals("v", first.getJSONObject("params").getString("k"));
            assertEquals("After", new JSONObject(got.get(1).body).getString("event"));
        } finally {
            server.stop();
        }
    }
}
