/*
 * Tests what happens after an in-app message shows. A tap on its primary button opens the action's
 * URL and closes the message, while the close button only closes it. The frequency setting, or a
 * stored disable, decides whether the same event shows the message again. Reports are checked by
 * the cid that each inapp event carries for its subtype.
 */
package com.dorderia;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.dorderia.tracking.EventReporter;
import com.dorderia.tracking.EventStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InAppClickTest extends InAppTestCase {

    private static final String URL = "https://example.com/buy";

    /**
     * A layout1 message whose primary button opens URL; only the close button differs between
     * tests.
     */
    private JSONObject layout1(JSONObject closeButton) throws Exception {
        return new JSONObject().put("type", "layout1").put("background", background()).put("image", image())
                .put("close_button", closeButton).put("primary_text", text("Sale")).put("secondary_text", text("Today"))
                .put("primary_button", button("Buy", "style1", URL));
    }

    private void tap(int id) throws Exception {
        shownInApp().findViewById(id).performClick();
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> inAppReports(String subtype) throws Exception {
        List<String> cids = new ArrayList<>();
        for (JSONObject event : receivedEvents("inapp")) {
            if (subtype.equals(event.getJSONObject("inapp").getString("subtype"))) {
                cids.add(event.getJSONObject("inapp").getString("cid"));
            }
        }
        return cids;
    }

    @Test
    public void aTapOpensTheActionsUrlAndIsReported() throws Exception {
        // Registers a browser for the URL's view intent, so the intent resolves and the activity
        // can be started.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser);
        syncMessages(message("5", "sale", "everytime_until_cta", layout1(closeButton("style1", "close"))));
        report("sale");

        tap(R.id.layout_primary_button);

        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        assertNull(shownInApp());
        // Both the display and the tap are reported under cid 5.
        assertEquals("5", inAppReports("displayed").get(0));
        assertEquals("5", inAppReports("tapped").get(0));
        // shown until its action is taken
        report("sale");
        assertNull(shownInApp());
    }

    @Test
    public void theCloseButtonOnlyCloses() throws Exception {
        // A style2 close button with a null action.
        syncMessages(message("6", "sale", "everytime", layout1(closeButton("style2", null))));
        report("sale");

        tap(R.id.layout_close_button);

        assertNull(shownInApp());
        // Nothing was started, so the close opened no action.
        assertNull(shadowOf(activity.get()).getNextStartedActivity());
        assertEquals("6", inAppReports("displayed").get(0));
        assertTrue(inAppReports("tapped").isEmpty());
        // everytime: it shows again
        report("sale");
        assertNotNull(shownInApp());
    }

    @Test
    public void aOnceMessageShowsOnlyOnce() throws Exception {
        syncMessages(message("7", "sale", "once", layout1(closeButton("style1", "close"))));
        report("sale");
        assertNotNull(shownInApp());
        tap(R.id.layout_close_button);

        // A once message stays hidden even when it was only closed.
        report("sale");

        assertNull(shownInApp());
    }

    @Test
    public void aDisabledMessageStaysOffInTheNextSession() throws Exception {
        syncMessages(message("8", "sale", "once_per_session", layout1(closeButton("style1", "close"))));
        // Disabled before the new session; reportAppOpen then starts that session, in which
        // once_per_session alone would show the message again.
        EventStore.getInstance(app).setInAppMessageDisabled("8");

        EventReporter.getInstance(app).reportAppOpen();
        report("sale");

        assertNull(shownInApp());
    }
}
