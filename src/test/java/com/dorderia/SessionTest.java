/*
 * Runs one activity through start and stop on an initialized SDK. It checks the app-open
 * checkpoint uploaded at start, the session event stored after the stop, and a second sync that
 * the stop causes.
 */
package com.dorderia;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dorderia.utils.DorderiaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SessionTest extends SdkTestCase {

    @Test
    public void anActivityStartAndStopMakeAnAppOpenAndASession() throws Exception {
        initializedSdk(new JSONObject().put("syncTimeOut", 3600));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
        // More than one second of real time passes, so the session's duration is at least 1.
        Thread.sleep(1100);
        // Starting the activity caused no sync of its own; the one request is initializeSDK's.
        assertEquals(1, requestsTo("/api/v1/sync/").size());
        // as if the last sync were two hours old, before a reboot: the stop's sync is due
        DorderiaUtils.saveLong(app, "mkto.lastSync", TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)));
        activity.pause().stop();
        drain();
        // the session ends 2 s after the stop, on Robolectric's clock
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // This drain lets the SDK threads finish what the session's end queued.
        drain();

        assertEquals("mkt_app_open", receivedEvents("checkpoint").get(0).getString("name"));
        List<JSONObject> stored = storedEvents();
        JSONObject session = stored.get(stored.size() - 1);
        assertEquals("session", session.getString("event_type"));
        assertEquals("mkt_app_session", session.getString("name"));
        assertTrue(session.getLong("duration") >= 1);
        assertEquals(2, requestsTo("/api/v1/sync/").size());
    }
}
