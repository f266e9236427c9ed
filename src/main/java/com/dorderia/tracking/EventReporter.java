/*
 * Turns app lifecycle, checkpoints, push, in-app and user activity into JSON events, stores them
 * through EventStore and uploads the stored batch from the report thread. Most report methods
 * build an event with createEventJson, nest a sub-object, pass it through saveEvent and then call
 * sendPendingData, forced or not. Sessions use a start/stop depth counter and a map of nanoTime
 * start stamps, and the end is checked two seconds later on the event thread, so a quick
 * stop-then-start keeps one session. Checkpoints are also matched against triggerable in-app
 * messages, and a displayed message blocks further ones until setInAppSuppressed(false).
 */
package com.dorderia.tracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.controlers.ActionClickListener;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import dorderia.collector.MktoCollector;
import dorderia.utils.DorderiaApi;
import dorderia.utils.DorderiaUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporter {
    /**
     * Values written to each event's event_type; trimTable never deletes rows typed push, init or
     * user.
     */
    private static final String CHECKPOINT = "checkpoint";
    private static final String INIT = "init";
    private static final String PUSH = "push";
    private static final String USER = "user";
    private static final String INAPP = "inapp";
    final int sessionEndDelayMs = 2000;
    Context context;
    /**
     * Read on the calling thread in sendPendingData and written on the report thread, hence
     * volatile; while true, new calls return without queueing a task.
     */
    volatile boolean reporting = false;
    /**
     * Taken from the app's debuggable state; halves the minimum gap between unforced reports.
     */
    boolean fastReporting = false;
    /**
     * Set when an in-app message is displayed; while true, triggerInAppMessage returns at once.
     */
    private boolean inAppSuppressed = false;


    public boolean isInAppSuppressed() {
        return inAppSuppressed;
    }

    public void setInAppSuppressed(boolean inAppSuppressed) {
        this.inAppSuppressed = inAppSuppressed;
    }

    /**
     * Wall-clock millis of the last completed post; starting at 0 makes the first unforced report
     * due.
     */
    private long lastReportTime = 0;
    /**
     * Started minus stopped callbacks; the delayed end check only ends the session when this is
     * zero or below at the moment it runs.
     */
    private int sessionDepth = 0;
    /**
     * Session name to nanoTime at start; the presence of mkt_app_session is what marks an open app
     * session.
     */
    private ConcurrentHashMap<String, Long> sessionStartTimes = new ConcurrentHashMap<String, Long>();

    private static EventReporter instance;

    /**
     * Initialize the reportor with specified context.
     *
     * @param context
     */
    public EventReporter(Context context) {
        this.context = context;

        // Check if SDK is inDebug mode
        this.fastReporting = DorderiaUtils.isDebuggable(context);
    }

    /**
     * Creates the shared reporter on the first call with a non-null context; later contexts are
     * ignored, and a null context before any creation returns null.
     */
    public synchronized static EventReporter getInstance(Context context) {
        if (context != null && instance == null) {
            instance = new EventReporter(context);
        }
        return instance;
    }

    /**
     * Builds the {subtype, cid} object nested under push for delivered and opened events.
     */
    static JSONObject buildCampaignJson(long cid, String type) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("subtype", type);
        data.put("cid", cid);
        return data;
    }

    public boolean startAppSession() {
        // Also entered while onAppStarted holds this lock; Java monitors are reentrant, so it does
        // not block.
        synchronized (this) {
            try {
                if (sessionStartTimes.containsKey("mkt_app_session")) {
                    return false;
                }
                DorderiaUtils.logInfo("Starting app session");
                long sessionStartTime = System.nanoTime();
                sessionStartTimes.put("mkt_app_session", sessionStartTime);
                instance.reportAppOpen();
                return true;
            } catch (Exception e) {
                DorderiaUtils.logError("Failed to start app session");
            }
            return false;
        }
    }

    /**
     * The check removes the start stamp before saving the duration, so a second pending check,
     * from a second stop, finds no session and does nothing.
     */
    public void endAppSession() {
        // Delayed, so the session only ends if no activity has started in the meantime
        TaskQueue.runOnEventThreadDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sessionDepth <= 0 && sessionStartTimes != null && !sessionStartTimes
                            .isEmpty() && sessionStartTimes
                            .containsKey("mkt_app_session")) {
                        long sessionStartTime = sessionStartTimes.get("mkt_app_session");
                        sessionStartTimes.remove("mkt_app_session");
                        if (sessionStartTime > 0) {
                            saveSessionDuration("mkt_app_session", sessionStartTime, System.nanoTime());
                        }
                        DorderiaUtils.logInfo("Ending app session");
                    }

                } catch (Exception e) {
                    DorderiaUtils.logError("Failed to save session time");
                }
            }
        }, sessionEndDelayMs);
    }

    /**
     * Raises the depth before anything else, so a pending end check that runs later sees a live
     * session; a report is forced only when this start opened a new session.
     */
    public void onAppStarted() {
        synchronized (this) {
            boolean newSessionStarted;
            sessionDepth++;
            newSessionStarted = startAppSession();
            sendPendingData(newSessionStarted);
        }
    }

    /**
     * Lowers the depth and schedules the end check; pending data goes out only if the unforced gap
     * has passed.
     */
    public void onAppStopped() {
        synchronized (this) {
            sessionDepth--;
            endAppSession();
            sendPendingData(false);
        }
    }

    private void saveSessionDuration(String sessionName, long startTime, long endTime) {
        try {
            // convert truncates: 90700000000 ns gives 90 s, and anything under one second gives 0,
            // so no event is saved.
            long duration = TimeUnit.SECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);
            if (0 >= duration) {
                return;
            }
            JSONObject session = createEventJson("session");
            session.put("name", sessionName);
            session.put("duration", duration);
            session.put("type", "internal");
            saveEvent(session.toString());
            sendPendingData(false);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create session JSON Object");
        }
    }

    /**
     * Records the mkt_app_open checkpoint, then bumps a persisted open counter, for example 3 to
     * 4.
     */
    public void reportAppOpen() {
        ActionClickListener.flush(context);
        Dorderia.updateInAppList(context);
        saveCheckpoint("mkt_app_open", "internal", null);
        int count = DorderiaUtils.loadInt(context, "mkt_app_open", 0);
        DorderiaUtils.saveInt(context, "mkt_app_open", count + 1);
    }

    /**
     * The lock only covers queueing; the checkpoint is saved and an unforced report tried on the
     * event thread, or inline when TaskQueue runs tasks directly.
     */
    public void trackCustomEvent(final String eventName, final JSONObject eventMetadata) {
        synchronized (EventReporter.this) {

            // Execute the event in the event thread
            TaskQueue.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    saveCheckpoint(eventName, "custom", eventMetadata);
                    sendPendingData(false);
                }
            });
        }
    }

    /**
     * Forced, so the minimum gap is skipped, but a report already in progress still makes it
     * return early.
     */
    public void flushReports() {
        synchronized (EventReporter.this) {
            // Execute the event in the event thread
            TaskQueue.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    sendPendingData(true);
                }
            });
        }
    }

    /**
     * Builds {event_type, timestamp, name, metadata if given, type} and stores it before the
     * trigger check, so the event is kept even if showing a message fails.
     */
    public void saveCheckpoint(String checkpointName, String type, JSONObject metaData) {
        synchronized (this) {
            try {
                JSONObject checkpoint = createEventJson(CHECKPOINT);
                checkpoint.put("name", checkpointName);
                if (metaData != null) {
                    checkpoint.put("metadata", metaData);
                }
                checkpoint.put("type", type);
                saveEvent(checkpoint.toString());
                // We are also checking for Inapp to trigger
                triggerInAppMessage(checkpoint.toString());
                // A null type throws here after the event was saved and the trigger checked; the
                // catch only logs.
                if (type.equalsIgnoreCase("custom"))
                    DorderiaUtils.logInfo(checkpointName + " saved successfully.");
            } catch (Exception e) {
                DorderiaUtils.logError("Failed to create & save checkpoint");
            }
        }
    }

    /**
     * timestamp is whole seconds: 12345678 ms becomes 12345.
     */
    public JSONObject createEventJson(String type) throws JSONException {
        synchronized (this) {
            JSONObject event = new JSONObject();
            event.put("event_type", type);
            event.put("timestamp", System.currentTimeMillis() / 1000);
            return event;
        }
    }

    /**
     * Reads the name back from the serialized event; a missing name reads as an empty string. Any
     * failure is logged and swallowed, so saveCheckpoint goes on.
     */
    private void triggerInAppMessage(String event) {
        if (!Dorderia.isSDKInitalized() || isInAppSuppressed())
            return;

        try {
            final JSONObject eventJSON = new JSONObject(event);

            String eventName = eventJSON.optString("name");
            DorderiaUtils.logVerbose("Got Event " + eventName  + " as trigger. Checking for inAPP ");
            Dorderia dorderia = Dorderia
                    .getInstance(context);
            // A null map or a missing key means no message is tied to this event name.
            if (null != dorderia.getTriggerableInAppMessages() && dorderia.getTriggerableInAppMessages()
                    .containsKey(eventName)) {

                InAppMessage inAppMessage = dorderia.getTriggerableInAppMessages()
                        .get(eventName);
                if (null != inAppMessage) {
                    showInAppMessage(inAppMessage);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            DorderiaUtils.logError("Failed to show the InAppMessage\n");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showInAppMessage(final InAppMessage inAppMessage) {
        Activity activity = Dorderia.getInstance(context)
                .getCurrentActivity();
        // Without a current activity there is nowhere to attach the dialog, so nothing is shown or
        // reported.
        if (activity == null) {
            return;
        }
        FragmentTransaction ft = activity
                .getFragmentManager()
                .beginTransaction();
        // A dialog already shown under the same tag is removed in the same transaction, so the new
        // one replaces it.
        Fragment prev = activity.getFragmentManager()
                .findFragmentByTag("mkto_inapp_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        InAppDialogFragment newFragment = InAppDialogFragment
                .newInstance(inAppMessage);

        try {
            // onDisplayed and the displayed report run only after show returns; if show throws,
            // neither runs and messages stay unsuppressed.
            newFragment.show(ft, "mkto_inapp_dialog");
            inAppMessage.onDisplayed();
            reportInAppDisplayed(inAppMessage.getCid());

        } catch (IllegalStateException e) {
            // the dialog cannot be shown in the current activity state
        }
    }

    // Report device state once with first event

    public void reportDeviceState(final JSONObject json) {

        try {
            JSONObject user = createEventJson(INIT);
            user.put("device_state",json);
            // Writes straight to EventStore: saveEvent calls this method before setting
            // mkto.reported, so going through saveEvent would recurse without end.
            EventStore.getInstance(context).addEvent(user.toString());
        } catch (Exception e) {

            DorderiaUtils.logError("Failed to create user JSON Object");
        }

    }

    /**
     * Only devices flagged mkto.testDevice send this, and only with a non-empty token;
     * reportPushUnregistered passes an empty one, which just logs.
     */
    public void reportTestDevicePushToken(String pushToken) {
        try {
            if (!DorderiaUtils.loadBoolean(context, "mkto.testDevice", false)) {
                return;
            } else if (pushToken == null || pushToken.length() == 0) {
                DorderiaUtils
                        .logInfo("Updating test device push token is null or empty, not sending update_test_device event.");
                return;
            }

            JSONObject user = createEventJson("update_test_device");

            user.put("push_token", pushToken);

            saveEvent(user.toString());
            DorderiaUtils.logInfo("Updating test device push token.");
        } catch (Exception e) {
            DorderiaUtils.logError("failed to create user JSON Object");
        }
    }

    /**
     * Saves {push:{subtype init, push_token, gcm_project_number}}, queues the test-device update
     * where it applies and forces a report.
     */
    public void reportPushToken(final String pushToken,final String senderId) {
        try {
            JSONObject event = createEventJson(PUSH);
            JSONObject push = new JSONObject();
            push.put("subtype", "init");
            push.put("push_token", pushToken);
            push.put("gcm_project_number",senderId);
            event.put("push",push);
            saveEvent(event.toString());
            reportTestDevicePushToken(pushToken);
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create user JSON Object");
        }
    }

    /**
     * Suppression is set before the event is built, so it holds even if building or saving fails.
     */
    public void reportInAppDisplayed(final String cid) {
        try {
            // Set the flag for SDK, We can only display one in app at a time
            setInAppSuppressed(true);
            JSONObject event = createEventJson(INAPP);
            JSONObject inapp = new JSONObject();
            inapp.put("subtype", "displayed");
            inapp.put("cid", cid);
            event.put(INAPP,inapp);
            saveEvent(event.toString());
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create push JSON Object");
        }
    }

    /**
     * Same shape as the displayed event with subtype tapped; suppression is left unchanged.
     */
    public void reportInAppTapped(final String cid) {
        try {
            JSONObject event = createEventJson(INAPP);
            JSONObject inapp = new JSONObject();
            inapp.put("subtype", "tapped");
            inapp.put("cid", cid);
            event.put(INAPP,inapp);
            saveEvent(event.toString());
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create push open JSON Object");
        }
    }

    /**
     * Delivered and opened events share the buildCampaignJson shape and both force a report.
     */
    public void reportPushDelivered(long campaignId) {
        try {
            JSONObject event = createEventJson(PUSH);
            event.put(PUSH, buildCampaignJson(campaignId, "delivered"));
            saveEvent(event.toString());
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create push JSON Object");
        }
    }

    public void reportPushOpened(long campaignId) {
        try {
            JSONObject event = createEventJson(PUSH);
            event.put(PUSH, buildCampaignJson(campaignId, "opened"));
            saveEvent(event.toString());
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create push open JSON Object");
        }
    }

    /**
     * The caller's object is nested unchanged under user, one of the types trimTable keeps.
     */
    public void reportUserData(final JSONObject user) {
        try {
            JSONObject event = createEventJson(USER);
            event.put(USER, user);
            saveEvent(event.toString());
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create push JSON Object");
        }
    }

    /**
     * Checked on the event thread: a campaign id of 0 or below is logged and dropped, otherwise
     * the opened event is saved and a report forced.
     */
    public void reportPushOpenSafe(final long campaignId) {
        TaskQueue.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                if (campaignId <= 0) {
                    DorderiaUtils.logError("Invalid campaign id");
                    return;
                } else {
                    reportPushOpened(campaignId);
                }
            }
        });
    }

    /**
     * Sends pending event data to the server in a background task.
     */
    public void sendPendingData(final boolean force) {
        // If we are already sending data
        if (reporting) {
            DorderiaUtils.logVerbose("data reporting already in progress.");
            return;
        }
        // Every exit path resets reporting, including the early returns for an uninitialised SDK,
        // missing secure fields, an empty store and a report not yet due.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                reporting = true;
                // If DorderiaSDK is not initialized.
                if (!Dorderia.isSDKInitalized()) {
                    DorderiaUtils.logError("Failed to report data, DorderiaSDK is not initialized.");
                    reporting = false;
                    return;
                }

                // In secure mode, reporting needs a valid security token
                if (Dorderia.isSecureModeEnabled()) {

                    // All four stored values must be present; buildReportUrl reads the same keys
                    // again for the query string.
                    final String ak = DorderiaUtils.loadString(context, "mkto.accessKey");
                    final String sign = DorderiaUtils.loadString(context, "mkto.signature");
                    final String email = DorderiaUtils.loadString(context, "mkto.email");
                    final long ts = DorderiaUtils.loadLong(context, "mkto.timestamp", 0);
                    if (!DorderiaUtils.hasRequiredFields(ak, sign, ts, email)) {
                        DorderiaUtils.logError(
                                "App is in Secure mode but could not found valid Security Token" +
                                        " , Please set valid Security Signature using " +
                                        "setSecureSignature method.");
                        reporting = false;
                        return;
                    }
                }

                boolean reportDue = true;

                // A minimum delay between reports, unless forced
                if (!force) {
                    // Normal gap is 300000 ms; fast reporting makes it 150000 ms. Example: a post
                    // 200000 ms ago is too soon normally but due in fast mode.
                    int minimumGap = 5 * 60 * 1000 / (fastReporting ? 2 : 1);
                    reportDue = (lastReportTime < System.currentTimeMillis() - minimumGap);
                }

                if (reportDue) {
                    try {
                        // Get event from DB
                        final EventStore store = EventStore.getInstance(context);
                        final EventBatch batch = store.getPendingEvents();
                        // If no events present
                        if (batch == null || batch.ids.length == 0) {
                            DorderiaUtils.logVerbose("No enough data to report");
                            reporting = false;
                            return;
                        }

                        DorderiaUtils.logVerbose(batch.data);

                        final JSONObject result = DorderiaApi
                                .postAndParse(buildReportUrl(), batch.data, context);

                        // Only this batch's rows are removed, and only on success true, so events
                        // added during the post stay queued. On a false or missing success the
                        // rows stay, yet the report time still advances and holds back the next
                        // unforced try.
                        if (result.optBoolean("success")) {
                            store.removeEvents(batch.ids);
                        }
                        updateLastReportTime();
                        DorderiaUtils.logInfo("Submitted all data successfully");
                    } catch (MktoException me) {
                        DorderiaUtils.logVerbose("Failed to submit data");
                    } catch (Exception e) {
                        DorderiaUtils.logVerbose("Failed to submit data");
                    } finally {
                        reporting = false;
                    }
                }
                else {
                    DorderiaUtils.logVerbose("wait, it's too soon to report next batch of data");
                    reporting = false;
                }
            }

        };
        // Only queueing is locked; the task runs unlocked on the report thread.
        synchronized (EventReporter.this) {
            TaskQueue.runOnReportThread(task);
        }
    }

    /**
     * The signature and email are URL-encoded; ak is inserted as stored.
     */
    private String buildReportUrl() throws UnsupportedEncodingException {

        if (Dorderia.isSecureModeEnabled()) {
            final String ak = DorderiaUtils.loadString(context, "mkto.accessKey");
            final String sign = DorderiaUtils.loadString(context, "mkto.signature");
            final String email = DorderiaUtils.loadString(context, "mkto.email");
            final long ts = DorderiaUtils.loadLong(context, "mkto.timestamp", 0);

            String signature = URLEncoder.encode(sign, "UTF-8");
            // ts is the stored long written as decimal text; outside secure mode the path has no
            // query string.
            String report_url = String.format("/report/events/?ak=%s&sign=%s&ts=%s&email=%s", ak,
                    signature, ts, URLEncoder.encode(email, "UTF-8"));
            return report_url;

        } else {
            return "/report/events/";
        }
    }

    /**
     * Feeds the in-memory gap check and also persists the time under last_report.
     */
    private void updateLastReportTime() {
        synchronized (EventReporter.this) {
            lastReportTime = System.currentTimeMillis();
            DorderiaUtils.saveLong(context, "last_report", lastReportTime);
        }
    }

    /**
     * Before the first event saved while mkto.reported is false, an init event carrying the
     * collector's device profile is stored ahead of it, then the flag is set so this happens once.
     */
    private void saveEvent(final String event) {
        synchronized (EventReporter.this) {

            if (!DorderiaUtils.loadBoolean(context, "mkto.reported", false)) {
                instance.reportDeviceState(
                        MktoCollector.getProfile(context));
                DorderiaUtils.saveBoolean(context, "mkto.reported", true);
            }
            EventStore.getInstance(context).addEvent(event);
        }
    }


    /**
     * type tells whether the user or the SDK unregistered; the empty token passed on never
     * produces an update_test_device event.
     */
    public void reportPushUnregistered(boolean userUnregistered) {
        try {

            JSONObject event = createEventJson(PUSH);
            JSONObject push = new JSONObject();
            push.put("type", userUnregistered ? "user" : "internal");
            push.put("subtype", "unregister");
            event.put("push", push);
            saveEvent(event.toString());
            reportTestDevicePushToken("");
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create user JSON Object");
        }
    }

    public void reportInvalidDevice(String invalidDevice) {
        try {

            JSONObject event = createEventJson(PUSH);
            JSONObject push = new JSONObject();
            push.put("subtype", "invalid_device");
            push.put("invalid_device", invalidDevice);
            event.put("push", push);
            saveEvent(event.toString());
            sendPendingData(true);
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to create user JSON Object");
        }
    }
}
