/*
 * Robolectric tests of AnalyticsWrapper's static entry points against a StandInServer that records
 * each request it receives. Before each test, the server starts, the extra data and headers left
 * by an earlier test are cleared, and an activity is set up and the wrapper initialized. The tests
 * then check event bodies and headers, once-only events, session counting and the install record.
 */
package com.eldatec.libs.analytics.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.eldatec.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {

    private static final String EVENTS = "/analytics/v1/events";

    private StandInServer server;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointLibrariesHere();
        // The wrapper's static state outlives a test, so it is reset before Init.
        AnalyticsWrapper.SetExtraData(null);
        AnalyticsWrapper.SetHeader(null);
        activity = Robolectric.buildActivity(Activity.class).setup();
        AnalyticsWrapper.Init(activity.get(), "", false);
        // Runs whatever is queued on the main looper, so each test starts from a settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logEventReachesServerWithExtraDataOverParamsAndHeaders() throws Exception {
        AnalyticsWrapper.SetExtraData(Map.of("level", "7", "source", "extra"));
        AnalyticsWrapper.SetHeader(Map.of("X-Game-Id", "g1"));

        AnalyticsWrapper.LogEvent("Level_Start", Map.of("level", "1", "a", "b"), false);

        List<StandInServer.Request> got = server.await(EVENTS, 1, 5000);
        assertEquals(1, got.size());
        JSONObject event = new JSONObject(got.get(0).body);
        assertEquals("Level_Start", event.getString("action"));
        assertEquals("ANDROID", event.getString("platform"));
        JSONObject params = event.getJSONObject("params");
        // The call gave level 1, but 7 arrives, because extra data overrides a param with the same
        // key. The keys a and source, each found on only one side, both arrive.
        assertEquals("7", params.getString("level"));
        assertEquals("b", params.getString("a"));
        assertEquals("extra", params.getString("source"));
        // The values passed to SetHeader go out as HTTP headers of the event request.
        assertEquals("g1", got.get(0).headers.getFirst("X-Game-Id"));
    }

    @Test
    public void onceEventIsSentOnlyTheFirstTimeEvenAfterANewInit() throws Exception {
        AnalyticsWrapper.LogEvent("Tutorial_Done", Map.of(), true);
        AnalyticsWrapper.LogEvent("Tutorial_Done", Map.of(), true);
        // The repeated once-only event is not sent, so only one request arrives.
        assertEquals(1, server.await(EVENTS, 1, 5000).size());

        AnalyticsWrapper.Init(activity.get(), "", false);
        AnalyticsWrapper.LogEvent("Tutorial_Done", Map.of(), true);
        AnalyticsWrapper.LogEvent("Marker", Map.of(), false);

        // Waiting for two requests means the first one plus one more. Marker being the second
        // shows that the once-only event was skipped again after the new Init, so its record
        // outlives a reinit.
        List<StandInServer.Request> got = server.await(EVENTS, 2, 5000);
        assertEquals(2, got.size());
        assertEquals("Marker", new JSONObject(got.get(1).body).getString("action"));
    }

    @Test
    public void sessionCountFollowsTheActivityAndEndsTheFirstRun() {
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
        assertTrue(AnalyticsWrapper.IsFirstRun());

        // Leaving and returning to the activity starts a second session, which also ends the first
        // run.
        activity.pause().stop();
        activity.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, AnalyticsWrapper.GetSessionCount());
        assertFalse(AnalyticsWrapper.IsFirstRun());
    }

    @Test
    public void reinstallKeepsTheFirstInstallId() {
        assertFalse(AnalyticsWrapper.IsReinstall());
        String firstInstallId = AnalyticsWrapper.GetFirstInstallId();
        assertNotNull(firstInstallId);

        // Uninstalling erases the app's own data; the shared install record stays.
        activity.get().getSharedPreferences("com.eldatec.libs.analytics", Context.MODE_PRIVATE).edit().clear().commit();

        // With the app's own data gone, the wrapper reports a reinstall but still returns the id
        // kept in the shared record.
        assertTrue(AnalyticsWrapper.IsReinstall());
        assertEquals(firstInstallId, AnalyticsWrapper.GetFirstInstallId());
    }
}
