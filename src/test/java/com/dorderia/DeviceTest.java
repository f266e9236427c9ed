package com.dorderia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorderia.stubs.ServerStandIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dorderia.utils.DorderiaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DeviceTest extends SdkTestCase {

    @Test
    public void theDeviceIdIsTheUuidThatRequestsCarry() throws Exception {
        Dorderia sdk = initializedSdk(new JSONObject());

        String deviceId = sdk.getDeviceId();

        // Every request made during initialization must carry that same id in its uuid header.
        for (ServerStandIn.Request request : server.getRequests()) {
            assertEquals(deviceId, request.headers.get("uuid"));
        }
        // A fresh instance after the restart must return the same id.
        restartProcess();
        assertEquals(deviceId, Dorderia.getInstance(app).getDeviceId());
    }

    @Test
    public void addTestDeviceRegistersTheDevice() throws Exception {
        initializedSdk(new JSONObject());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkto://add_test_device"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the link through the manifest, so the test fails if no activity is declared for
        // it.
        ResolveInfo opens = app.getPackageManager().resolveActivity(link, 0);
        link.setClassName(app, opens.activityInfo.name);

        DorderiaActivity opened = Robolectric.buildActivity(DorderiaActivity.class, link).setup().get();
        drain();

        assertTrue(opened.isFinishing());
        Map<String, String> device = server.getTestDevices().get(0);
        assertEquals(DorderiaUtils.getDeviceName().toString(), device.get("name"));
        assertEquals(MUNCHKIN_ID, device.get("token"));
        assertEquals("android_phone", device.get("device_type"));
        assertTrue(DorderiaUtils.loadBoolean(app, "mkto.testDevice", false));
    }

    @Test
    public void theCurrentActivityIsTheStartedOneUntilItPauses() throws Exception {
        Dorderia sdk = Dorderia.getInstance(app);
        ActivityController<Activity> started = Robolectric.buildActivity(Activity.class).setup();
        Activity other = Robolectric.buildActivity(Activity.class).get();

        // While a started activity is still resumed, setting another one does not replace it.
        sdk.setPhonegapCurrentActivity(other);
        assertSame(started.get(), sdk.getCurrentActivity());

        // Pausing clears the current activity; only after that does the set one take over.
        started.pause();
        assertNull(sdk.getCurrentActivity());
        sdk.setPhonegapCurrentActivity(other);
        assertSame(other, sdk.getCurrentActivity());
    }
}
