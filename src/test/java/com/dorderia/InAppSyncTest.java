/*
 * Tests the in-app sync. Synced messages are stored with their images in the app's data directory,
 * and the next sync sends the stored lst and ETag back. Stop and pause statuses keep messages from
 * showing. Messages still sync and show under a locale that uses other digits.
 */
package com.dorderia;

import android.app.Activity;
import android.os.Environment;

import com.dorderia.stubs.ServerStandIn;
import com.dorderia.tracking.EventStore;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import dorderia.utils.DorderiaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InAppSyncTest extends InAppTestCase {

    private JSONObject layout4() throws Exception {
        return new JSONObject().put("type", "layout4").put("image", image()).put("close_button", closeButton("style1", "close"));
    }

    /**
     * Where a message's image is cached, named by its cid.
     */
    private File cachedImage(String cid) {
        return new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/ImageResource/" + cid + "_image.png");
    }

    /**
     * The stand-in's messages change, and the app comes back after the sync timeout.
     */
    private void syncAgain(JSONObject... entries) throws Exception {
        writeData(serverData(new JSONObject()).put("inapp", new JSONArray(entries)));
        // Sets the last sync, kept in nanoseconds, two hours back, so that the return counts as
        // past the timeout.
        DorderiaUtils.saveLong(app, "mkto.lastSync", TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)));
        // Pausing and stopping the old activity, then starting a new one, is the app coming back.
        activity.pause().stop();
        activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
    }

    @Test
    public void aSyncStoresEachMessageWithItsImageAndTheNextSyncAsksFromThere() throws Exception {
        syncMessages(message("1", "first", "everytime", layout4()), message("2", "second", "everytime", layout4()));

        assertTrue(cachedImage("1").exists());
        assertTrue(cachedImage("2").exists());
        // The sync leaves lst at 1 and a non-empty ETag in initETag, and both are sent with the
        // next sync.
        assertEquals(1, DorderiaUtils.loadLong(app, "lst", 0));
        String etag = DorderiaUtils.loadString(app, "initETag");
        assertFalse(etag.isEmpty());
        report("second");
        assertNotNull(shownInApp());

        syncAgain();
        List<ServerStandIn.Request> syncs = requestsTo("/api/v1/sync/");
        ServerStandIn.Request next = syncs.get(syncs.size() - 1);
        assertEquals("1", next.query.get("lst"));
        assertEquals(etag, next.headers.get("if-none-match"));

        // a new process: the store's first call finds the stored message
        resetSdk();
        assertNotNull(EventStore.getInstance(app).getInAppMessage("second"));
    }

    @Test
    public void pauseAndStopActOnStoredMessages() throws Exception {
        syncMessages(message("1", "stopped", "everytime", layout4()), message("10", "kept", "everytime", layout4()),
                message("2", "paused", "everytime", layout4()));

        // Updates with status stop for cid 1 and status pause for cid 2.
        syncAgain(new JSONObject().put("updated", 2).put("message", new JSONObject().put("cid", "1").put("status", "stop")),
                new JSONObject().put("updated", 2).put("message", new JSONObject().put("cid", "2").put("status", "pause")));

        report("stopped");
        assertNull(shownInApp());
        report("paused");
        assertNull(shownInApp());
        // A stopped message loses its cached image; cid 10, which starts with the same digit,
        // keeps its own.
        assertFalse(cachedImage("1").exists());
        assertTrue(cachedImage("10").exists());
        report("kept");
        assertNotNull(shownInApp());
    }

    @Test
    public void aMessageSyncedOnADeviceWithArabicDigitsShows() throws Exception {
        Locale locale = Locale.getDefault();
        // Under Arabic, locale-formatted numbers use Arabic-Indic digits, and these must not keep
        // the message from syncing or showing.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            syncMessages(message("3", "sale", "everytime", layout4()));
            report("sale");
            assertNotNull(shownInApp());
        } finally {
            // Restores the default so later tests run in their own locale.
            Locale.setDefault(locale);
        }
    }
}
