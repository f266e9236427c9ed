/*
 * Answers GCM registrations and delivers pushes synchronously, so a test sees their effects when
 * the call returns. The constructor must run before the app looks up the REGISTER service.
 * answerRegistrations takes every started service from the queue, answers only the GMS REGISTER
 * ones, and gives the same token each time a sender string repeats. broadcast idles the main
 * looper so the receiver runs, then runs each service that the receiver started, through create,
 * handleIntent and destroy.
 */
package com.dorderia.stubs;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google's push service (GCM), for the tests, in an app that Robolectric runs. It
 * resolves as the REGISTER service of com.google.android.gms, answers the registrations that the
 * app starts with a token per sender, and delivers pushes; both reach the app as the broadcasts
 * that its receiver handles. As the device would, it then runs the services that the receiver
 * started.
 */
public final class PushServiceStandIn {

    private static final String GMS = "com.google.android.gms";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private final Application app;
    private final Map<String, String> tokens = new HashMap<>();

    public PushServiceStandIn(Application app) {
        this.app = app;
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = GMS;
        service.serviceInfo.name = GMS + ".gcm.GcmRegistrationService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(REGISTER), service);
    }

    /**
     * Answers the registration requests that the app started, each with the token of its sender.
     * Returns the last token given, or null when there was no request.
     */
    public String answerRegistrations() throws Exception {
        String token = null;
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            if (request.getComponent() == null || !GMS.equals(request.getComponent().getPackageName())
                    || !REGISTER.equals(request.getAction())) {
                continue;
            }
            PendingIntent sender = request.getParcelableExtra("app");
            String senderIds = request.getStringExtra("sender");
            if (!tokens.containsKey(senderIds)) {
                tokens.put(senderIds, UUID.randomUUID().toString());
            }
            token = tokens.get(senderIds);
            broadcast(sender.getCreatorPackage(), new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .putExtra("registration_id", token));
        }
        return token;
    }

    /**
     * Delivers a push to the app: its campaign id, title, message and action.
     */
    public void deliver(long campaignId, String title, String message, String action) throws Exception {
        broadcast(app.getPackageName(), new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("cid", String.valueOf(campaignId)).putExtra("title", title)
                .putExtra("message", message).putExtra("action", action));
    }

    private void broadcast(String packageName, Intent intent) throws Exception {
        app.sendBroadcast(intent.setPackage(packageName).addCategory(packageName));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> service = Class.forName(started.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
        }
    }
}
