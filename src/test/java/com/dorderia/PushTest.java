/*
 * Tests push handling on an initialized SDK: a registration that stores and reports a token, a
 * delivered push shown with the configured icons, a tap that opens the push's URL through
 * DorderiaActivity, and push being turned off. pushService answers registrations and delivers
 * messages. Outcomes are read from Robolectric's NotificationManager shadow and from the push
 * events the server received.
 */
package com.dorderia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dorderia.stubs.PushServiceStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import dorderia.utils.DorderiaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends SdkTestCase {

    private PushServiceStandIn pushService;
    private Dorderia sdk;

    @Before
    public void startServices() throws Exception {
        sdk = initializedSdk(new JSONObject());
        pushService = new PushServiceStandIn(app);
    }

    @Test
    public void registrationStoresTheTokenAndReportsIt() throws Exception {
        sdk.initializeDorderiaPush("12345");

        // Registration completes only when pushService answers; the drain then lets the SDK save
        // the token and upload the init event.
        String token = pushService.answerRegistrations();
        drain();

        assertNotNull(token);
        assertEquals(token, DorderiaUtils.loadString(app, "mkto.push_token"));
        // The init push event carries the token and the project number that was passed to
        // initializeDorderiaPush.
        JSONObject push = receivedEvents("push").get(0).getJSONObject("push");
        assertEquals("init", push.getString("subtype"));
        assertEquals(token, push.getString("push_token"));
        assertEquals("12345", push.getString("gcm_project_number"));
    }

    /**
     * Delivers one push and returns the single notification shown; the test fails when none or
     * more than one appears.
     */
    private Notification deliver(long campaignId, String action) throws Exception {
        pushService.deliver(campaignId, "Sale", "Shoes at half price", action);
        drain();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void aPushIsShownWithTheConfiguredIconsAndReportedDelivered() throws Exception {
        DorderiaConfig.Notification icons = new DorderiaConfig.Notification();
        icons.setNotificationSmallIcon(android.R.drawable.star_on);
        icons.setNotificationLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The icons are set before delivery so that the notification is built with them.
        sdk.setNotificationConfig(icons);

        Notification shown = deliver(42, "https://example.com/sale");

        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shoes at half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", shown.getChannelId());
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        JSONObject push = receivedEvents("push").get(0).getJSONObject("push");
        assertEquals("delivered", push.getString("subtype"));
        assertEquals(42, push.getLong("cid"));
    }

    @Test
    public void tappingThePushReportsItOpenedAndOpensItsAction() throws Exception {
        // The tap's intent is read from the notification's PendingIntent without firing it, and is
        // then used to start DorderiaActivity directly.
        Intent tap = shadowOf(deliver(43, "https://example.com/sale").contentIntent).getSavedIntent();
        assertEquals(DorderiaActivity.class.getName(), tap.getComponent().getClassName());

        DorderiaActivity opened = Robolectric.buildActivity(DorderiaActivity.class, tap).setup().get();
        drain();

        Intent view = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/sale", view.getDataString());
        // DorderiaActivity hands the URL to ACTION_VIEW and finishes, as these assertions require.
        assertTrue(opened.isFinishing());
        List<JSONObject> pushes = receivedEvents("push");
        // The last push event is taken because delivery already reported one earlier in this test.
        JSONObject push = pushes.get(pushes.size() - 1).getJSONObject("push");
        assertEquals("opened", push.getString("subtype"));
        assertEquals(43, push.getLong("cid"));
    }

    @Test
    public void pushOffRemovesTheTokenAndReportsIt() throws Exception {
        sdk.initializeDorderiaPush("12345");
        // Registration must complete before uninitializeDorderiaPush, so that there is a token to
        // remove.
        pushService.answerRegistrations();
        drain();

        sdk.uninitializeDorderiaPush();
        drain();

        // isPushRegistered is static and reads false once the unregister has been processed.
        assertFalse(Dorderia.isPushRegistered());
        List<JSONObject> pushes = receivedEvents("push");
        assertEquals("unregister", pushes.get(pushes.size() - 1).getJSONObject("push").getString("subtype"));
        // the app turned push off, not the user
        assertEquals("internal", pushes.get(pushes.size() - 1).getJSONObject("push").getString("type"));
    }
}
