package com.dorderia.events;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.controlers.ActionClickListener;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import dorderia.collector.MktoCollector;
import dorderia.utils.HttpRequests;
import dorderia.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records SDK events, stores them locally and reports them to the server.
 */
public final class SessionReporter {

    final int reportIntervalMs = 2000;
    Context context;
    /**
     * Volatile so that a flag set on the reporter thread is seen by flushEvents callers on other
     * threads.
     */
    volatile boolean reporting = false;
    boolean testDevice = false;

    /**
     * Number of started activities
     */
    int sessionDepth = 0;
    /**
     * Holds the session start time in nanoTime under "mkt_app_session". While the key is present,
     * a session is running.
     */
    ConcurrentHashMap<String, Long> sessionTimes = new ConcurrentHashMap<>();
    /**
     * Blocks any further in-app display until clearInAppFlag is called.
     */
    private boolean inAppShowing = false; // Set the status of the currently shown InApp
    /**
     * Starts at 0 in each process, so the first unforced flush is never throttled.
     */
    private long lastReportTime = 0;
    private static SessionReporter instance;

    /**
     * Constructor
     *
     * @param context
     */
    private SessionReporter(Context context) {
        this.context = context;
        testDevice = SdkUtils.isDebuggable(context);
    }


    /**
     * Returns null if every call so far passed a null context.
     */
    public static synchronized SessionReporter getInstance(Context context) {
        if (context != null) {
            if (instance == null) {
                instance = new SessionReporter(context);
            }
        }

        return instance;
    }

    /**
     * Push events carry cid as a number, while in-app events carry it as a string.
     */
    private static JSONObject buildSubtypeJson(long id, String subtype) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("subtype", subtype);
        json.put("cid", id);
        return json;
    }

    /**
     * Start app session.
     * return true when app session start successfully, otherwise false.
     *
     * @return true when app session start successfully, otherwise false.
     */
    private boolean startAppSession() {
        // Does work only on the first start of a session. nanoTime is monotonic, so changes to the
        // wall clock do not distort the duration.
        synchronized (this) {
            try {
                // Check for session running or not
                if (sessionTimes.containsKey("mkt_app_session")) {
                    return false;
                }
                // Start session time
                SdkUtils.logInfo("Starting app session");
                sessionTimes.put("mkt_app_session", System.nanoTime());
                ActionClickListener.flushTracking(instance.context);
                // update the in-app messages when app session starts
                Dorderia.updateInAppList(instance.context);
                // Log mkt_app_open only when the first activity starts
                instance.saveCheckpoint("mkt_app_open", "internal", null);

                int session = SdkUtils.getInt(instance.context, "mkt_app_open");
                // A persistent counter of app opens.
                SdkUtils.storeInt(instance.context, "mkt_app_open", ++session);
                return true;
            } catch (Exception e) {
                SdkUtils.logError("Failed to start app session");
            }

            return false;
        }

    }

    /**
     * Called when User has started some activity
     * Start the tracking session with first activity start
     */
    public final void onActivityStarted() {
        synchronized (this) {
            // Counts started minus stopped activities. A positive value means some activity is
            // visible.
            sessionDepth++;
            // A new session forces a flush that ignores the report interval.
            flushEvents(startAppSession());
        }

    }

    /**
     * Called when User has stopped some activity
     * Save the session time  into the database and save all session events to the server.
     */
    public final void onActivityStopped() {
        synchronized (this) {
            sessionDepth--;
            // Runs 2 s later. If another activity has started by then, the depth is above zero
            // again and the session goes on.
            TaskDispatcher.postDelayedToEventLogger(new Runnable() {
                public final void run() {
                    // Under the lock, no activity start comes between the depth check and the
                    // removal of the session key.
                    synchronized (SessionReporter.this) {
                        try {
                            // we had one start, and now it's been stopped so we've reached zero!
                            if (sessionDepth <= 0 && sessionTimes != null && !sessionTimes.isEmpty() &&
                                    sessionTimes.containsKey("mkt_app_session")) {
                                // we detected that the last activity stopped
                                // track that
                                long startTime = sessionTimes.get("mkt_app_session");
                                sessionTimes.remove("mkt_app_session");

                                if (startTime > 0) {
                                    //create session JsonObject
                                    try {
                                        // Truncated to whole seconds; for example, 2.9e9 ns becomes 2
                                        // s. Sessions shorter than one second are not recorded.
                                        long seconds = TimeUnit.SECONDS.convert(System.nanoTime() -
                                                startTime, TimeUnit.NANOSECONDS);
                                        if (seconds > 0) {
                                            JSONObject ret = newEventJson("session");
                                            ret.put("name", "mkt_app_session");
                                            ret.put("duration", seconds);
                                            ret.put("type", "internal");
                                            // Save session event in database
                                            saveEvent(ret.toString());
                                            // Submit data to server
                                            flushEvents(false);
                                        }

                                    } catch (Exception e) {
                                        SdkUtils.logError("Failed to create session JSON Object");
                                    }


                                }

                                SdkUtils.logInfo("Ending app session");
                            }

                        } catch (Exception e) {
                            SdkUtils.logError("Failed to save session time");
                        }
                    }
                }
            });

            // Submit data to server in last
            flushEvents(false);

        }


    }

    /**
     * Track Custom events
     * @param custom_event
     * @param metadata JSONObject (optional)
     */
    public final void trackCustomEvent(final String custom_event, final JSONObject metadata) {
        synchronized (this) {
            // Runs on the event logger thread, so the caller never touches the database.
            TaskDispatcher.postToEventLogger(new Runnable() {
                public final void run() {
                    saveCheckpoint(custom_event, "custom", metadata);
                    flushEvents(false);
                }
            });
        }
    }

    /**
     * Save checkpoint
     *
     * @param checkpointName
     * @param type
     */
    public final void saveCheckpoint(final String checkpointName, String type, JSONObject metadata) {
        synchronized (this) {
            try {
                JSONObject ret = newEventJson("checkpoint");
                ret.put("name", checkpointName);
                if (metadata != null) {
                    ret.put("metadata", metadata);
                }
                ret.put("type", type);
                saveEvent(ret.toString());

                // try to make an activity derived page to show in-app
                if (Dorderia.isSDKInitalized() && !inAppShowing) {
                    try {

                        String event_name = new JSONObject(ret.toString()).optString("name");
                        Dorderia sdk = Dorderia.getInstance(context);
                        InAppMessage inAppMessage = null;
                        if (null != sdk.getTriggerableInAppMessages() &&
                                sdk.getTriggerableInAppMessages().containsKey(event_name)) {
                            inAppMessage = sdk.getTriggerableInAppMessages().get(event_name);
                        }


                        if (inAppMessage != null) {

                            final Activity activity = Dorderia.getInstance(this.context).getCurrentActivity();
                            // don't do anything without a current activity
                            if (null != activity) {

                                FragmentManager fragmentManager = activity.getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // Using a single tag keeps at most one in-app dialog. The previous
                                // one is removed in the same transaction.
                                Fragment prev = activity.getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
                                if (prev != null) {
                                    // Remove any existing Dialog before showing another message now
                                    fragmentTransaction.remove(prev);
                                }

                                // Lets the back button dismiss the dialog.
                                fragmentTransaction.addToBackStack(null);
                                InAppDialogFragment inAppDialogFragment =
                                        InAppDialogFragment.newInstance(inAppMessage);
                                try {
                                    // If the activity state is already saved, this throws. The
                                    // message is then neither marked displayed nor reported, and
                                    // inAppShowing stays false.
                                    inAppDialogFragment.show(fragmentTransaction, "mkto_inapp_dialog");
                                    inAppMessage.onDisplayed();
                                    String campId = inAppMessage.getCampaignId();

                                    // Send in-app shown from here
                                    inAppShowing = true;

                                    try {

                                        JSONObject response = newEventJson("inapp");

                                        JSONObject inAppJson = new JSONObject();
                                        inAppJson.put("subtype", "displayed");
                                        inAppJson.put("cid", campId);
                                        response.put("inapp", inAppJson);
                                        saveEvent(response.toString());
                                        // Forced so that the display is reported without waiting
                                        // for the interval.
                                        flushEvents(true);
                                    } catch (Exception e) {
                                        SdkUtils.logError("Failed to create push JSON Object");
                                    }

                                } catch (java.lang.IllegalStateException iex) {
                                    // the dialog cannot be shown in the current activity state
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SdkUtils.logError("Failed to show the InAppMessage\n");
                    }
                }

                // A null type throws here after the event is already saved. The outer catch logs
                // it.
                if (type.equalsIgnoreCase("custom")) {
                    SdkUtils.logInfo(checkpointName + " saved successfully.");
                }

            } catch (Exception e) {
                SdkUtils.logError("Failed to create & save checkpoint");
            }

        }
    }

    /**
     * Called on in-app disapper, will let it flush asap
     */
    public final void clearInAppFlag() {
        // Left unsynchronized; after this, the next checkpoint may show an in-app.
        inAppShowing = false;
    }

    /**
     * Create new event with given type
     *
     * @param eventType
     * @return new JSONObject
     * @throws JSONException
     */
    private JSONObject newEventJson(String eventType) throws JSONException {
        synchronized (this) {
            JSONObject json = new JSONObject();
            json.put("event_type", eventType);
            // Stored in seconds. For example, 1234567 ms becomes 1234.
            json.put("timestamp", System.currentTimeMillis() / 1000L);
            return json;
        }
    }

    /**
     * Update test device Push Token
     *
     * @param pushToken
     */
    private void updateTestDevice(String pushToken) {
        try {

            // Sent only when the test-device flag is set in preferences. Null or empty tokens are
            // skipped, so trackPushUnregister never sends an update.
            if (!SdkUtils.getBoolean(context, "mkto.testDevice")) {
                return;
            }

            if (pushToken == null || pushToken.length() == 0) {
                SdkUtils.logInfo("Updating test device push token is null or empty, not sending update_test_device event.");
                return;
            }
            JSONObject updateJson = newEventJson("update_test_device");
            updateJson.put("push_token", pushToken);
            saveEvent(updateJson.toString());
            SdkUtils.logInfo("Updating test device push token.");
        } catch (Exception e) {
            SdkUtils.logError("failed to create user JSON Object");
        }
    }

    /**
     * Save Push Token
     *
     * @param pushToken
     * @param senderId
     */
    public final void trackPushRegistration(String pushToken, String senderId) {
        try {
            JSONObject userJson = newEventJson("push");
            JSONObject pushJson = new JSONObject();
            pushJson.put("subtype", "init");
            pushJson.put("push_token", pushToken);
            pushJson.put("gcm_project_number", senderId);
            userJson.put("push", pushJson);
            saveEvent(userJson.toString());
            updateTestDevice(pushToken);
            flushEvents(true);
        } catch (Exception e) {
            SdkUtils.logError("Failed to create user JSON Object");
        }
    }

    /**
     * Track INAPP taped
     *
     * @param campaignId
     */
    public final void trackInAppTap(String campaignId) {
        try {
            JSONObject pushJson = newEventJson("inapp");
            JSONObject inAppJson = new JSONObject();
            inAppJson.put("subtype", "tapped");
            inAppJson.put("cid", campaignId);
            pushJson.put("inapp", inAppJson);
            saveEvent(pushJson.toString());
            flushEvents(true);
        } catch (Exception ex) {
            SdkUtils.logError("Failed to create push open JSON Object");
        }
    }


    /**
     * Save Push Delivered events when Dorderia SDK receive Push Notification
     *
     * @param campaignId
     */
    public final void trackPushDelivered(long campaignId) {
        try {
            JSONObject userJson = newEventJson("push");
            userJson.put("push", buildSubtypeJson(campaignId, "delivered"));
            saveEvent(userJson.toString());
            flushEvents(true);
        } catch (Exception e) {
            SdkUtils.logError("Failed to create push JSON Object");
        }
    }

    /**
     * Save Push Open events when user swipped push Notification
     *
     * @param campaignId
     */
    public final void trackPushOpened(long campaignId) {
        try {
            JSONObject userJson = newEventJson("push");
            userJson.put("push", buildSubtypeJson(campaignId, "opened"));
            saveEvent(userJson.toString());
            flushEvents(true);
        } catch (Exception e) {
            SdkUtils.logError("Failed to create push open JSON Object");
        }
    }

    /**
     * Save user information
     *
     * @param user
     */
    public final void trackUser(JSONObject user) {
        try {
            JSONObject userJson = newEventJson("user");
            userJson.put("user", user);
            saveEvent(userJson.toString());
            flushEvents(true);
        } catch (Exception e) {
            SdkUtils.logError("Failed to create push JSON Object");
        }
    }


    /**
     * Async Call to Mark push tracking
     *
     * @param campaignId
     */
    public final void trackPushOpenedAsync(final long campaignId) {

        TaskDispatcher.postToEventLogger(new Runnable() {
            @Override
            public void run() {
                // Checked on the logger thread; no event is saved for an id of 0 or less.
                if (campaignId <= 0) {
                    SdkUtils.logError("Invalid campaign id");
                    return;
                }

                trackPushOpened(campaignId);
            }
        });
    }


    /**
     * Report all events to server
     *
     * @param force
     */
    public final void flushEvents(boolean force) {
        // The flag is set only once the runnable starts, so calls made before then still queue.
        // Queued runs execute one at a time on the reporter thread.
        if (reporting) {
            return;
        }

        Runnable reporter = new Runnable() {
            @Override
            public void run() {
                reporting = true;

                // check if sdk has been initalized correctly, can only run once that's done happened
                if (!Dorderia.isSDKInitalized()) {
                    SdkUtils.logError("Failed to report data, DorderiaSDK is not initialized.");
                    // Every early return clears the flag; otherwise no later flush would ever run.
                    reporting = false;
                    return;
                }

                // check if app is in secure mode but dont have access key , signature , timestamp , email
                if (Dorderia.isSecureModeEnabled()) {
                    // get access key for secure mode
                    String accessKey = SdkUtils.getString(context, "mkto.accessKey");
                    String signature = SdkUtils.getString(context, "mkto.signature");
                    String email = SdkUtils.getString(context, "mkto.email");
                    long timeStamp = SdkUtils.getLong(context, "mkto.timestamp", 0L);

                    if (!SdkUtils.hasRequiredFields(accessKey, signature, timeStamp, email)) {
                        SdkUtils.logError("App is in Secure mode but could not found valid Security Token , " +
                                "Please set valid Security Signature using setSecureSignature method.");
                        reporting = false;
                        return;
                    }
                }

                // 300000 ms is 5 minutes, and 150000 ms (2.5 minutes) on debuggable builds. Forced
                // flushes skip this check.
                long reportInterval = 300000L;


                if (!force) {
                    if (testDevice) {
                        reportInterval = 150000L;
                    }

                    // For example, after a report at time T, an unforced flush runs only after T +
                    // 300000.
                    boolean shouldRun = lastReportTime < System.currentTimeMillis() -
                            reportInterval;
                    if (!shouldRun) {
                        reporting = false;
                        return;
                    }
                }

                try {
                    EventStore store = EventStore.getInstance(context);
                    EventBatch batch = store.getPendingEvents();

                    if (batch == null || batch.ids.length == 0) {
                        reporting = false;
                        return;
                    }

                    String eventsUrl;
                    // Post Event with Secure mode
                    if (Dorderia.isSecureModeEnabled()) {
                        // get access key for secure mode
                        String accessKey = SdkUtils.getString(context, "mkto.accessKey");
                        String signature = SdkUtils.getString(context, "mkto.signature");
                        String email = SdkUtils.getString(context, "mkto.email");
                        long timeStamp = SdkUtils.getLong(context, "mkto.timestamp", 0L);
                        // The signature and email are URL-encoded. The access key goes in as
                        // stored.
                        eventsUrl = String.format("/report/events/?ak=%s&sign=%s&ts=%s&email=%s",
                                accessKey, URLEncoder.encode(signature, "UTF-8"), timeStamp,
                                URLEncoder.encode(email, "UTF-8"));
                    } else {
                        eventsUrl = "/report/events/";
                    }

                    JSONObject jsonObject = HttpRequests.postJson(eventsUrl, batch.events, context);
                    // Rows are deleted only when the server reports success. Otherwise they are
                    // sent again on a later flush.
                    if (jsonObject.optBoolean("success")) {
                        // Remove all events from local database
                        store.removeEvents(batch.ids);
                    }
                    // Update last report time
                    synchronized (SessionReporter.this) {
                        lastReportTime = System.currentTimeMillis();
                        SdkUtils.storeLong(context, "last_report", lastReportTime);
                    }
                    SdkUtils.logInfo("Submitted all data successfully");
                } catch (MktoException uploadError) {
                    // the events stay stored and are reported on a later attempt
                } catch (Exception e) {
                    // the events stay stored and are reported on a later attempt
                } finally {
                    reporting = false;
                }
            }
        };

        synchronized (this) {
            TaskDispatcher.postToReporter(reporter);
        }

    }

    /**
     * Save event into the database; the first time the device state is saved before it.
     *
     * @param event
     */
    final void saveEvent(String event) {
        synchronized (this) {
            // The first event ever saved is preceded by an init event carrying the device state.
            // The flag is set even if building that event failed, so this is tried only once.
            if (!SdkUtils.getBoolean(context, "mkto.reported")) {
                JSONObject deviceState = MktoCollector.getProfile(context);
                try {
                    SessionReporter reporter = instance;
                    JSONObject userJson = reporter.newEventJson("init");
                    userJson.put("device_state", deviceState);
                    EventStore.getInstance(reporter.context).addEvent(userJson.toString());
                } catch (Exception e) {
                    SdkUtils.logError("Failed to create user JSON Object");
                }
                SdkUtils.storeBoolean(context, "mkto.reported", true);
            }

            EventStore.getInstance(context).addEvent(event);
        }
    }

    /**
     * Track Push Unregister when app does not want to receive Push Notification
     */
    public final void trackPushUnregister() {
        try {
            JSONObject userJson = newEventJson("push");
            JSONObject pushJson = new JSONObject();
            pushJson.put("subtype", "unregister");
            userJson.put("push", pushJson);
            saveEvent(userJson.toString());
            updateTestDevice("");
            flushEvents(true);
        } catch (Exception e) {
            SdkUtils.logError("Failed to create user JSON Object");
        }
    }

}
