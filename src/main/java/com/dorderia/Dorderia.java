/*
 * A process-wide singleton fronts the SDK: apps get it with getInstance, call initializeSDK once,
 * and forward activity onStart and onStop. Initialization runs on the report thread. It checks the
 * credentials, compares them and the app build number with values kept in preferences, and then
 * either fetches a sync response from the server or only reloads stored in-app messages.
 * handleSyncResponse stores config flags in preferences and posts parsing of received in-app
 * messages to the in-app thread; a reload of the triggerable map is posted there afterwards.
 * Session starts and stops run on the event thread and call syncInAppMessages, which is throttled
 * by the stored last-sync time and syncTimeOut.
 */
package com.dorderia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorderia.errors.MktoException;
import com.dorderia.inapp.ActivityTracker;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.tracking.EventReporter;
import com.dorderia.tracking.EventStore;
import com.dorderia.tracking.TaskQueue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import dorderia.collector.MktoCollector;
import dorderia.push.GcmRegistrar;
import dorderia.utils.DeviceUuid;
import dorderia.utils.DorderiaApi;
import dorderia.utils.DorderiaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Dorderia SDK. This is the primary access point to the dorderia sdk.
 */
public final class Dorderia {

    /**
     * Feeds SDK_VERSION, the string logged when initialization starts, succeeds or fails.
     */
    public static final String SDK_VERSION_CODE = "0.7.4";
    public static final int SDK_VERSION_INT = 6;

    /**
     * Current Version of SDK.
     */
    public static final String SDK_VERSION = "DorderiaSDK " + SDK_VERSION_CODE;
    /**
     * Guards only the creation of the singleton in getInstance; the other synchronized blocks lock
     * on the instance itself.
     */
    private static final Object LOCK = new Object();

    /**
     * Singleton instance.
     */
    private static Dorderia instance;
    /**
     * Set true on the report thread while a sync runs; syncInAppMessages reads it first and
     * returns without posting anything while it is true.
     */
    private volatile boolean syncing = false;
    /**
     * The same guard for registerTestDevice: it is true while a test-device request is in
     * progress.
     */
    private volatile boolean addingTestDevice = false;
    /**
     * Set in the constructor; getSessionManager falls back to EventReporter.getInstance only if
     * this is null.
     */
    private EventReporter sessionManager = null;
    /**
     * In seconds: 1 * 60 * 60 = 3600, one hour. It is used when no "mkto.syncTimeOut" is stored
     * and when a sync config lacks "syncTimeOut".
     */
    private static long defaultSyncTimeout = 1 * 60 * 60;
    private Context context;
    /**
     * Set once a sync fetch returns, or on the path that skips the fetch; blanked by
     * cleanDorderiaAppSecret. isSDKInitalized and the duplicate check in validateInitParams both
     * read it.
     */
    private String appSecretKey;
    private String munchkinId;
    /**
     * Stays null until setNotificationConfig is given a non-null value.
     */
    private DorderiaConfig.Notification notificationConfig = null;
    /**
     * Static, so setNetworkTimeout changes it for every caller; 10 * 1000 = 10000.
     */
    private static int networkTimeout = 10 * 1000;
    // Contains all the triggerable in app messages
    private HashMap<String, InAppMessage> triggerableInAppMessages;
    /**
     * Keeps the current activity, which getCurrentActivity and setPhonegapCurrentActivity read and
     * write.
     */
    private ActivityTracker activityTracker;


    /**
     * Creates the SDK instance for the given context.
     */
    private Dorderia(Context context) {
        // Only the context from the first non-null getInstance call is kept; contexts passed later
        // are ignored.
        this.context = context;
        sessionManager = EventReporter.getInstance(context);
        activityTracker = new ActivityTracker(context);
    }

    /**
     * Return the singleton instance of the {@link Dorderia} class, creating it
     * on first use. Returns the current instance unchanged if the context is null.
     */
    public static Dorderia getInstance(Context context) {
        // With a null context nothing is created, so this returns null if the SDK was never set
        // up.
        if (context == null) {
            DorderiaUtils.logError("Invalid or Null application context");
            return instance;
        }
        // The null check and the creation both happen under LOCK, so concurrent first calls
        // produce a single instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new Dorderia(context);
            }
        }
        return instance;
    }

    public static boolean isSDKInitalized() {
        // Initialized means a non-empty secret key. cleanDorderiaAppSecret sets it to "", which
        // makes this false again.
        return instance != null && !TextUtils.isEmpty(instance.appSecretKey);
    }

    /**
     * Prefers the field; the context argument is used only when the field is null.
     */
    private EventReporter getSessionManager(Context context) {
        if (this.sessionManager != null) {
            return sessionManager;
        } else {
            return EventReporter.getInstance(context);
        }
    }

    /**
     * Static setter, so the change applies process-wide even before an instance exists.
     */
    public static void setNetworkTimeout(int networkTimeout) {
        Dorderia.networkTimeout = networkTimeout;
    }

    public void setTriggerableInAppMessages(HashMap<String, InAppMessage> triggerableInAppMessages) {
        // Copies the entries into a new map, so later changes to the caller's map do not reach the
        // SDK's copy.
        this.triggerableInAppMessages = new HashMap<String, InAppMessage>();
        this.triggerableInAppMessages.putAll(triggerableInAppMessages);
    }

    /**
     * Returns the live map, which is null until the first reload and is cleared in place by the
     * next reload.
     */
    public HashMap<String, InAppMessage> getTriggerableInAppMessages() {
        return this.triggerableInAppMessages;
    }

    /**
     * Clears stored secure signature details.
     */
    public void removeSecureSignature() {
        // Works on the singleton's context; once an instance exists, this is that same object.
        if (instance != null && instance.context != null) {
            DorderiaUtils.removePreference(instance.context, "mkto.accessKey");
            DorderiaUtils.removePreference(instance.context, "mkto.signature");
            DorderiaUtils.removePreference(instance.context, "mkto.timestamp");
            DorderiaUtils.removePreference(instance.context, "mkto.email");
        } else {
            DorderiaUtils.logError("Can not remove SecureSignature before DorderiaSDK is initialized ");
        }
    }

    public static boolean isSecureModeEnabled() {
        if (instance == null || instance.context == null) {
            return false;
        }

        // "mkto.smode" is written by handleSyncResponse from the config's "secure_mode"; false if
        // it was never written.
        return DorderiaUtils.loadBoolean(instance.context, "mkto.smode", false);
    }

    /**
     * Stores the secure signature details and sends pending data.
     * <p/>
     * If secure signature is already provided it overwrites the old one.
     *
     * @param accessDetails is an access secure details
     */
    public void setSecureSignature(DorderiaConfig.SecureMode accessDetails) {

        // All four fields must pass hasRequiredFields; if any fails, nothing is stored.
        if (instance == null || instance.context == null || !DorderiaUtils.hasRequiredFields(accessDetails.getAccessKey(), accessDetails.getSignature(), accessDetails.getTimestamp(), accessDetails.getEmail())) {
            DorderiaUtils.logError("DorderiaSDK is not initialized or invalid parameters");
            return;
        }

        DorderiaUtils.saveString(instance.context, "mkto.accessKey", accessDetails.getAccessKey());
        DorderiaUtils.saveString(instance.context, "mkto.signature", accessDetails.getSignature());
        DorderiaUtils.saveLong(instance.context, "mkto.timestamp", accessDetails.getTimestamp());
        DorderiaUtils.saveString(instance.context, "mkto.email", accessDetails.getEmail());

        // Runs only after all four values are saved, with true as its argument.
        getSessionManager(instance.context).sendPendingData(true);
    }

    public String getDeviceId() {
        if (null == instance || null == instance.context) {
            DorderiaUtils.logError("Can not get DeviceID before DorderiaSDK is initialized.");
            return null;
        }
        // Returns null, after logging, when there is no instance or context.
        return DeviceUuid.getUuid(instance.context);
    }

    public static int getNetworkTimeout() {
        return networkTimeout;
    }


    /**
     * Returns null if the SDK is not initialized or registerTestDevice throws; otherwise it
     * returns the response JSON text, or the error message of a failed request.
     */
    static String addTestDevice(String deviceName, String munchkinId) {
        String response = null;
        if (!isSDKInitalized()) {
            return response;
        }

        try {
            response = instance.registerTestDevice(deviceName, munchkinId);
        } catch (Exception ex) {
            DorderiaUtils.logError("Error whiles starting app session");
        }

        return response;
    }

    /**
     * Registers a action and its respective metadata for further processing.
     *
     * @param actionName     name of this action.
     * @param actionMetaData data relevant to this action.
     */
    public static void reportAction(String actionName, DorderiaActionMetaData actionMetaData) {
        // Needs both a non-empty action name and a live instance; otherwise it only logs.
        if (!TextUtils.isEmpty(actionName) && instance != null && instance.context != null) {
            instance.getSessionManager(instance.context).trackCustomEvent(actionName, actionMetaData);
        } else {
            DorderiaUtils.logError("DorderiaSDK is not initialized or invalid checkpoint name");
        }
    }

    /**
     * Reports any registered actions to the server for further processing.
     */
    public static void reportAll() {
        if (instance == null || instance.context == null) {
            DorderiaUtils.logError("DorderiaSDK is not initialized");
            return;
        }

        // Sends whatever the session manager has queued from reportAction.
        instance.getSessionManager(instance.context).flushReports();
    }

    /**
     * Checks run in order: empty values, a repeat of the current credentials (compared
     * case-insensitively), a blocked build, the INTERNET permission, then an empty build number.
     * For example, after "ABC"/"key" succeeds, a later "abc"/"KEY" is rejected as already
     * initialized; after a failed sync the key is "", so a retry passes.
     */
    private boolean validateInitParams(Context context, String appSecret, String munchkinId) {

        if (TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(munchkinId)) {
            DorderiaUtils.logError("Invalid appSecretKey or munchkinId, failed to initialize.");
            return false;
        }

        if (appSecret.equalsIgnoreCase(this.appSecretKey) && munchkinId.equalsIgnoreCase(this.munchkinId)) {
            DorderiaUtils.logWarning("Already initalized.");
            return false;
        }

        // The build number is read once and used both for the block check and for the empty check
        // below.
        String versionCode = DorderiaUtils.getAppBuildNumber(context);
        if (DorderiaUtils.isBlocked(context, versionCode)) {
            DorderiaUtils.logError("Current version is blocked. Please contact support.");
            return false;
        }

        if (!DorderiaUtils.hasPermission(context, Manifest.permission.INTERNET)) {
            DorderiaUtils.logError("Please add " + Manifest.permission.INTERNET + " in manifest file, failed to initialize DorderiaSDK.");
            return false;
        }

        if (TextUtils.isEmpty(versionCode)) {
            DorderiaUtils.logError("Invalid versionCode, failed to initialize DorderiaSDK.");
            return false;
        }

        return true;
    }

    /**
     * The lock covers only posting the task; validation, preference writes and any network call
     * happen later on the report thread.
     */
    public void initializeSDK(final String munchkinId, final String appSecretKey) {
        synchronized (this) {
            if (context == null) {
                return;
            }
            TaskQueue.runOnReportThread(new Runnable() {
                @Override
                public void run() {

                    DorderiaUtils.logInfo("Initializing " + SDK_VERSION);
                    // Validation reads this.appSecretKey, so it runs on the report thread, in the
                    // same order as earlier initialization tasks.
                    if (!validateInitParams(context, appSecretKey, munchkinId)) {
                        return;
                    }

                    Dorderia.this.munchkinId = munchkinId;

                    // The ID and the secret are joined in the same order as the stored pair below.
                    // For example, "123-ABC" + "s3cret" gives "123-ABCs3cret".
                    String munch_key = munchkinId + appSecretKey;

                    String buildVersion = DorderiaUtils.getAppBuildNumber(context);
                    String old_build_version = DorderiaUtils.loadString(context, "version_code");
                    String old_munch_key = DorderiaUtils.loadString(context, "mkto.munchkinid") + DorderiaUtils.loadString(context, "mkto.secretkey");
                    // Saved only once the stored ID has been read back as the old one above.
                    DorderiaUtils.saveString(context, "mkto.munchkinid", Dorderia.this.munchkinId);

                    /* Check for a previous initialization with the same credentials */
                    if (!TextUtils.isEmpty(old_build_version) && old_munch_key.equalsIgnoreCase(munch_key)) {
                        /* Check for the build version change */
                        if (!old_build_version.equalsIgnoreCase(buildVersion)) {
                            // Same credentials but a new app build: the user is not new, but a
                            // full sync runs, and the new build number is stored once it succeeds.
                            DorderiaUtils.saveBoolean(context, "mkto.newuser", false);
                            getInAppMessagesForDevice(true, buildVersion, appSecretKey);
                        } else {
                            // Same credentials and same build: getInAppMessagesForDevice makes no
                            // network request and only sets the key and reloads stored messages.
                            DorderiaUtils.saveBoolean(context, "mkto.newuser", false);
                            getInAppMessagesForDevice(false, buildVersion, appSecretKey);
                        }

                    } else {
                        // First run or changed credentials. The stored secret is removed and saved
                        // again only after a sync that does not throw. The install time is
                        // recorded in seconds, and the device is marked as a new user.
                        DorderiaUtils.removePreference(context, "mkto.secretkey");
                        DorderiaUtils.saveLong(context, "mkto_install_date", DorderiaUtils.getCurrentTimeSeconds());
                        DorderiaUtils.saveBoolean(context, "mkto.newuser", true);
                        getInAppMessagesForDevice(true, buildVersion, appSecretKey);
                    }
                }
            });
        }
    }

    /**
     * Set configurations for displaying notification.
     *
     * @param notificationConfig Notification configuration object.
     */
    public void setNotificationConfig(DorderiaConfig.Notification notificationConfig) {
        // A null argument keeps whatever config was set before.
        if (notificationConfig != null) {
            this.notificationConfig = notificationConfig;
        } else {
            DorderiaUtils.logError("Invalid configuration");
        }

    }

    public DorderiaConfig.Notification getNotificationConfig() {
        return notificationConfig;
    }

    /**
     * Returns the path for the sync api request containing the app token
     * and the stored lst value.
     */
    private String buildSyncUrl(String appToken) {
        // "lst" defaults to 0 and is written by the in-app task in handleSyncResponse. For
        // example, token "k" with no stored lst gives "/api/v1/sync/k?lst=0".
        long lstTime = DorderiaUtils.loadLong(context, "lst", 0L);
        return String.format("/api/v1/sync/%s?lst=%s",
                appToken, lstTime);
    }

    /**
     * Synchronized on this, so calls from initialization and any other caller run one at a time.
     * With initialize false, no request is made.
     */
    public void getInAppMessagesForDevice(final boolean initialize, final String versionCode, final String secretKey) {
        if (context == null) {
            return;
        }
        synchronized (this) {
            if (initialize) {
                try {
                    JSONObject response = DorderiaApi.fetchJson(buildSyncUrl(secretKey), context);
                    // The key is set as soon as the fetch returns; any exception after this point
                    // reaches a catch, which blanks it again so isSDKInitalized reports false.
                    this.appSecretKey = secretKey;
                    handleSyncResponse(context, response);
                    // Saved only after the response is handled; syncInAppMessages later reads the
                    // secret from this preference, not from the field.
                    DorderiaUtils.saveString(context, "mkto.secretkey", secretKey);
                    reloadInAppMessagesAfterSync();
                    // Stamps the sync time, so onStart or onStop within syncTimeOut does not sync
                    // again.
                    updateLastSync();
                    // Saved last, and only on success. After a failed first sync, the next launch
                    // again finds no stored build and takes the new-install path.
                    DorderiaUtils.saveString(context, "version_code", versionCode);
                    DorderiaUtils.logInfo("initialized " + SDK_VERSION + " successfully");
                } catch (MktoException e) {
                    // Both catches do the same thing: blank the key and log the message.
                    cleanDorderiaAppSecret();
                    DorderiaUtils.logError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
                } catch (Exception e) {
                    cleanDorderiaAppSecret();
                    DorderiaUtils.logError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
                }
            } else {
                // The key is taken as valid without contacting the server; messages come from
                // EventStore.
                this.appSecretKey = secretKey;
                DorderiaUtils.logInfo("initialized " + SDK_VERSION + " successfully");
                reloadInAppMessages(context);

            }
        }
    }

    public void cleanDorderiaAppSecret() {
        // An empty string, not null: isSDKInitalized then reports false, and validateInitParams
        // lets the same credentials be used again.
        this.appSecretKey = "";
    }

    /**
     * Returns at once if a sync is already running; otherwise it posts one to the report thread.
     */
    private void syncInAppMessages() {

        if (syncing) {
            return;
        }

        synchronized (this) {
            TaskQueue.runOnReportThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the due and initialized checks, and each early return
                    // clears it again.
                    syncing = true;
                    if (!isSyncDue()) {
                        syncing = false;
                        return;
                    }
                    if (!Dorderia.isSDKInitalized()) {
                        syncing = false;
                        return;
                    }
                    // Stamped before the fetch, so a failed fetch still waits a full syncTimeOut
                    // before the next attempt.
                    updateLastSync();

                    try {
                        DorderiaUtils.logVerbose("SYNCNOW:Syncing now for a new InApps");
                        // Uses the persisted secret, which only a successful initialization sync
                        // writes.
                        JSONObject response = DorderiaApi.fetchJson(buildSyncUrl(DorderiaUtils.loadString(context, "mkto.secretkey")), context);
                        handleSyncResponse(context, response);
                        reloadInAppMessagesAfterSync();
                    } catch (MktoException e) {
                        // Only MktoException is caught here; the finally block clears the flag in
                        // every case.
                        DorderiaUtils.logError("Failed to update configuration " + e.getMessage());

                    } finally {
                        DorderiaUtils.logVerbose("SYNCNOW:Done releasing lock");
                        syncing = false;
                    }
                }
            });
        }

    }

    private void updateLastSync() {

        synchronized (this) {
            if (context != null) {
                // The wall clock in nanoseconds, which a reboot does not reset. isSyncDue
                // subtracts this stored value from a later reading of the same clock.
                DorderiaUtils.saveLong(context, "mkto.lastSync", TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Due when the build is debuggable, no sync was ever stamped, or more whole seconds than
     * syncTimeOut have passed. With 3600: 3599 s is not due, exactly 3600 is not due, and 3601 is
     * due.
     */
    private boolean isSyncDue() {
        synchronized (this) {

            // debuggable builds always sync
            if (DorderiaUtils.isDebuggable(context)) {
                return true;
            }
            long lastSyncInNanos = DorderiaUtils.loadLong(context, "mkto.lastSync", 0L);

            // 0 is the default for a missing value, meaning no sync has been stamped yet.
            if (lastSyncInNanos == 0) {
                return true;
            }
            long elapsedNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - lastSyncInNanos;
            // Conversion truncates to whole seconds, so 3600.9 s counts as 3600.
            long elapsedSincePreviousSync = TimeUnit.SECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);

            return elapsedSincePreviousSync > DorderiaUtils.loadLong(context, "mkto.syncTimeOut", defaultSyncTimeout);
        }
    }


    /**
     * Returns null without a request if another registration is running; the flag is cleared in
     * finally even when the request fails.
     */
    private String registerTestDevice(final String deviceName, final String munchkinId) {
        String response = null;
        if (addingTestDevice) {
            return null;
        }

        synchronized (this) {
            try {
                addingTestDevice = true;
                // The push token is read from preferences and sent only if push is registered.
                String url = buildTestDeviceUrl(deviceName, getPushToken(), munchkinId);
                DorderiaUtils.logVerbose("adding a new test device " + url);
                JSONObject json = DorderiaApi.fetchJson(url, context);
                handleSyncResponse(context, json);
                // These are written after handleSyncResponse, so "mkto.testDevice" ends up true
                // even if the config's "test_device" set it false.
                DorderiaUtils.saveString(context, "mkto.devicename", deviceName);
                DorderiaUtils.saveBoolean(context, "mkto.testDevice", true);
                response = json.toString();

            } catch (MktoException e) {
                // On failure the caller receives the exception's message instead of JSON.
                response = e.getMessage();
                DorderiaUtils.logError("Failed to update configuration " + e.getMessage());

            } finally {
                DorderiaUtils.logVerbose("ADDING_TEST_DEVICE:Adding ended releasing lock");
                addingTestDevice = false;
            }
        }
        return response;
    }

    /**
     * Null when there is no instance; otherwise whatever is stored under "mkto.push_token".
     */
    private String getPushToken() {
        String pushToken = null;
        if (instance != null && instance.context != null) {
            pushToken = DorderiaUtils.loadString(instance.context, "mkto.push_token");
        }
        return pushToken;
    }

    /**
     * The munchkin ID is sent as the token parameter. Every value is URL-encoded as UTF-8, so a
     * name like "My Phone" becomes "My+Phone".
     */
    private String buildTestDeviceUrl(final String deviceName, final String pushToken, final String munchkinId) throws MktoException {
        String deviceType = MktoCollector.getDeviceType(instance.context.getResources().getConfiguration());
        try {
            // push_token is added only when push is registered and the token is non-null;
            // otherwise the three-parameter form is used.
            if (isPushRegistered() && pushToken != null) {
                return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s&push_token=%s",
                        URLEncoder.encode(deviceName, "UTF-8"),
                        URLEncoder.encode(munchkinId, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"),
                        URLEncoder.encode(pushToken, "UTF-8"));
            } else {
                return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s",
                        URLEncoder.encode(deviceName, "UTF-8"),
                        URLEncoder.encode(munchkinId, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            DorderiaUtils.logError("Unable to encode url");
            // Turns the encoding error into MktoException, which registerTestDevice catches and
            // reports as its response.
            throw new MktoException("Error while encodeing url");
        }
    }

    /**
     * Applies the configuration of a sync response and schedules processing
     * of the received in-app messages. Returns the "response" object.
     */
    private synchronized JSONObject handleSyncResponse(Context ctx, final JSONObject json) {

        if (json == null) {
            return null;
        }

        try {
            // Blocked state is applied from every non-null response, whether or not it carries a
            // config.
            DorderiaUtils.applyBlockedState(ctx, json);

            final JSONObject configs = json.optJSONObject("config");
            if (configs != null) {
                // Stored in seconds for isSyncDue; a config without "syncTimeOut" resets it to
                // 3600.
                DorderiaUtils.saveLong(ctx, "mkto.syncTimeOut", configs.optLong("syncTimeOut", defaultSyncTimeout));

                // optBoolean yields false when the key is missing, so a config without
                // "secure_mode" turns secure mode off.
                final boolean isSecure = configs.optBoolean("secure_mode");
                final boolean oldSecureState = DorderiaUtils.loadBoolean(ctx, "mkto.smode", false);

                DorderiaUtils.saveBoolean(ctx, "mkto.smode", isSecure);
                // Logs only on an off-to-on change; turning it off is silent.
                if (!oldSecureState && isSecure) {
                    DorderiaUtils.logInfo("Enabling a secure communication mode on this device.");
                }

                final boolean oldTestModeState = DorderiaUtils.loadBoolean(ctx, "mkto.testDevice", false);
                final boolean isTestDevice = configs.optBoolean("test_device");

                DorderiaUtils.saveBoolean(ctx, "mkto.testDevice", isTestDevice);

                // On an off-to-on change, the stored push token is reported, and it may be null if
                // push was never registered.
                if (!oldTestModeState && isTestDevice) {
                    DorderiaUtils.logInfo("Enabling test device functionality on the device.");
                    sessionManager.reportTestDevicePushToken(getPushToken());
                }
            }
            if (json.has("etag")) {
                // Written with the instance's context rather than ctx.
                DorderiaUtils.saveString(context, "initETag", json.optString("etag"));
            }

            final JSONArray inApps = json.optJSONArray("inapp");

            if (null == inApps || inApps.length() == 0) {
                // With no in-app list nothing is posted, so "lst" is not updated for this
                // response.
                return json.optJSONObject("response");
            }
            DorderiaUtils.logDebug("Received " + inApps.length() + " inApps");
            // Runs later on the in-app thread, before the reload that the caller posts there.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Each entry is parsed on its own; null entries are skipped, and a failure is
                    // logged without stopping the loop. Only messages that are not expired and not
                    // STOP get their assets cached and are registered.
                    for (int i = 0; i < inApps.length(); i++) {
                        JSONObject inAppJson = inApps.optJSONObject(i);
                        if (null == inAppJson) {
                            continue;
                        }

                        try {
                            InAppMessage inAppMessage = new InAppMessage(inAppJson, context);
                            if (inAppMessage.isNotExpired() && inAppMessage.getStatus() != InAppMessage.Status.STOP) {
                                inAppMessage.cacheAssets();
                                inAppMessage.register();
                            }
                        } catch (JSONException e) {
                            DorderiaUtils.logError("Failed to parse the response." + e.getMessage() + e.getLocalizedMessage());
                        } catch (ParseException e) {
                            DorderiaUtils.logError("Failed to parse the response." + e.getMessage() + e.getLocalizedMessage());
                        } catch (UnsupportedEncodingException e) {
                            DorderiaUtils.logError("UnsupportedEncodingException" + e.getMessage() + e.getLocalizedMessage());
                        } catch (IOException e) {
                            DorderiaUtils.logError("IOException" + e.getMessage() + e.getLocalizedMessage());
                        } catch (MktoException e) {
                            DorderiaUtils.logError(e.getMessage());
                        } catch (Exception e) {
                            DorderiaUtils.logError("Failed to parse the response." + e.getMessage() + e.getLocalizedMessage());
                        }
                    }
                    // Refreshes the triggerable map right after registering, and only then stores
                    // the response's "lst" for the next sync URL.
                    Dorderia.updateInAppList(context);
                    //Saves lst
                    if (json.has("lst")) {
                        DorderiaUtils.saveLong(context, "lst", json.optLong("lst", 0));
                    }
                }
            };
            synchronized (this) {
                TaskQueue.runOnInAppThread(runnable);
            }
            // Returns before the posted task runs, so callers must not expect the new messages to
            // be registered yet.
            return json.optJSONObject("response");

        } catch (Exception ex) {
            // Covers only work done here; exceptions inside the posted task are caught there.
            DorderiaUtils.logError("Failed to parse the response.");
            return null;
        }
    }

    /**
     * Reloads on the in-app thread, so the map is read after the messages that
     * handleSyncResponse posted there have been applied.
     */
    private void reloadInAppMessagesAfterSync() {
        TaskQueue.runOnInAppThread(new Runnable() {
            @Override
            public void run() {
                // Posted after handleSyncResponse's task, so it reads the map after the new
                // messages are registered.
                reloadInAppMessages(context);
            }
        });
    }

    private void reloadInAppMessages(Context context) {
        // Clearing empties the old map in place, which also affects any reference a caller got
        // earlier from getTriggerableInAppMessages.
        if (null != this.getTriggerableInAppMessages() && !this.getTriggerableInAppMessages().isEmpty()) {
            this.getTriggerableInAppMessages().clear();
        }
        // Replaces the map with a copy of everything EventStore holds.
        this.setTriggerableInAppMessages(EventStore.getInstance(context).getAllInAppMessages());
    }

    /**
     * Registers the device for push messages unless it is already registered.
     *
     * @param projectNumber push project id
     */
    public void initializeDorderiaPush(String projectNumber) {
        // Checks run in order: context, a non-empty project number, GcmRegistrar.checkSetup, and
        // then an existing token; any failure returns without registering.
        if (context == null) {
            DorderiaUtils.logError("Failed to initialize Dorderia push.");
            return;
        }

        if (TextUtils.isEmpty(projectNumber)) {
            DorderiaUtils.logError("Invalid projectId");
            return;
        }

        if (!GcmRegistrar.checkSetup(context)) {
            return;
        }

        // Registered means a non-empty stored token, so registration is skipped until
        // uninitializeDorderiaPush removes it.
        if (isPushRegistered()) {
            return;
        }

        GcmRegistrar.register(context, projectNumber);
    }

    public void uninitializeDorderiaPush() {
        if (context == null) {
            DorderiaUtils.logError("Failed to initialize Dorderia push.");
            return;
        }

        DorderiaUtils.logInfo("Unregistered device from GCM");
        DorderiaUtils.removePreference(context, "mkto.push_token");
        // Removing the token first makes isPushRegistered false before the unregistration is
        // reported.
        EventReporter.getInstance(context).reportPushUnregistered(false);
    }

    public static boolean isPushRegistered() {
        if (instance == null || instance.context == null) {
            return false;
        }
        // Logs each time it finds a token, so frequent calls produce repeated log lines.
        String gcmRegId = DorderiaUtils.loadString(instance.context, "mkto.push_token");
        if (!TextUtils.isEmpty(gcmRegId)) {
            DorderiaUtils.logInfo("Dorderia push is active on this device.");
            return true;
        }
        return false;
    }

    public void associateLead(final DorderiaLead lead) {
        if (lead == null || context == null) {
            return;
        }
        // Reporting happens on the event thread; a null lead or context drops the call.
        TaskQueue.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                getSessionManager(context).reportUserData(lead);
            }
        });
    }

    /**
     * The catch covers only posting the task. Once the session start is reported,
     * syncInAppMessages posts a second task to the report thread.
     */
    private void startAppSession(final Activity activity) {
        try {
            TaskQueue.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    getSessionManager(activity).onAppStarted();
                    syncInAppMessages();
                }
            });
        } catch (Exception ex) {
            DorderiaUtils.logError("Error whiles starting app session");
        }
    }

    private void stopAppSession(final Activity activity) {
        try {
            // Same as startAppSession, but onAppStopped is reported before the sync check.
            synchronized (this) {
                TaskQueue.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        getSessionManager(activity).onAppStopped();
                        syncInAppMessages();
                    }
                });
            }
        } catch (Exception ex) {
            DorderiaUtils.logError("Error whiles stopping app session");
        }
    }

    public static void onStop(Activity activity) {
        // The activity is passed on as the context for getSessionManager, which uses it only when
        // sessionManager is null.
        if (activity == null || instance == null || instance.context == null) {
            DorderiaUtils.logError("Dorderia SDK not yet initialized");
            return;
        }
        instance.stopAppSession(activity);
    }

    public static void onStart(Activity activity) {
        // Without an instance the start is only logged, so calls before getInstance are lost.
        if (activity == null || instance == null || instance.context == null) {
            DorderiaUtils.logError("Invalid activity or Dorderia is not initialized yet");
            return;
        }
        instance.startAppSession(activity);
    }

    public static void updateInAppList(Context context) {
        // Goes through getInstance, so with a null context it uses the existing instance.
        getInstance(context).reloadInAppMessages(context);
    }

    public Activity getCurrentActivity() {
        // Delegates to the tracker, which setPhonegapCurrentActivity can override.
        return activityTracker.getCurrentActivity();
    }

    public void setPhonegapCurrentActivity(Activity activity)
    {
        // Replaces the tracker's current activity with the one given.
        activityTracker.setCurrentActivity(activity);
    }
}
