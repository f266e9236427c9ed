/*
 * Starts GCM registration and checks that the host app's manifest is ready for it. register joins
 * the sender ids, stores them under "mkto.sender_id" and sends a REGISTER intent carrying an
 * immutable PendingIntent and the sender string. From API 21 on, resolveGcmService must first turn
 * that implicit intent into an explicit one aimed at the com.google.android.gms service.
 * checkSetup runs checkApiLevel and then checkManifestPermissions, which stops at the first
 * missing permission or receiver, logs a warning plus a manifest hint from buildManifestSnippet,
 * and returns false. The class holds no fields; every lookup goes through PackageManager on each
 * call.
 */
package dorderia.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorderia.utils.DorderiaUtils;

public class GcmRegistrar {

    /**
     * Returns a copy of registrationIntent made explicit for the first resolved service whose
     * package equals com.google.android.gms, ignoring case. It returns null when nothing resolves
     * or no entry matches, and the caller's intent is left untouched. For example, if the query
     * yields services from two packages and only the second is that package, the copy targets the
     * second entry's class.
     */
    public static Intent resolveGcmService(Context context, Intent registrationIntent) {
        List<ResolveInfo> resolvedServices =
                context.getPackageManager().queryIntentServices(registrationIntent, 0);

        ComponentName receiver = null;

        // A null or empty query result means no installed service handles the action.
        if (resolvedServices == null || resolvedServices.size() == 0) {
            return null;
        }

        for (ResolveInfo resolvedService : resolvedServices) {
            String packageName = resolvedService.serviceInfo.packageName;
            String className = resolvedService.serviceInfo.name;
            // Entries with an empty package name are skipped rather than compared.
            if (!TextUtils.isEmpty(packageName)) {
                if (packageName.equalsIgnoreCase("com.google.android.gms")) {
                    receiver = new ComponentName(packageName, className);
                    break;
                }
            }
        }

        if (receiver == null) {
            return null;
        }

        // The copy keeps the action and extras, including the "app" PendingIntent and "sender",
        // and only adds the component.
        Intent intent = new Intent(registrationIntent);
        intent.setComponent(receiver);
        return intent;
    }

    /**
     * Stores the sender ids and starts the GCM registration service.
     */
    public static void register(Context context, String... senderIds) {
        // Joining comes first so the check below covers a null or empty array and a single empty
        // id alike; ("12", "34") gives "12,34".
        String senderId = joinSenderIds(senderIds);

        // Nothing is stored or sent without a context and a non-empty sender string.
        if (context == null || TextUtils.isEmpty(senderId)) return;

        try {
            // The sender string is saved before the intent is sent, so it stays stored even if
            // starting the service fails afterwards.
            DorderiaUtils.saveString(context, "mkto.sender_id", senderId);
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // set the pending intent
            intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            // set the sender name
            intent.putExtra("sender", senderId);

            // Below API 21 the implicit service intent is started as is; from API 21 on,
            // startService rejects implicit intents, so the intent is resolved to an explicit one
            // first.
            if (DorderiaUtils.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                //Start registration directly below API Level 21
                context.startService(intent);
            } else {
                //Support for L and up
                Intent explicitIntent = resolveGcmService(context, intent);
                if (explicitIntent != null) context.startService(explicitIntent);
                else
                    DorderiaUtils.logError("Failed to start push notification service on Android L and above");
            }

        } catch (Exception e) {
            // Any exception from storing or starting the service is logged and swallowed, so the
            // caller gets no signal that registration did not start.
            DorderiaUtils.logError("Failed to start GCM registration " + e.getMessage());
        }
    }

    /**
     * Joins GCM sender IDs for being used on REGISTER intent.
     *
     * @param senderIds list of gcm sender ids
     * @return String with gcm sender ids joined by comma
     */
    static String joinSenderIds(String... senderIds) {
        // verify valid case, joins sender ids with comma
        if (senderIds == null || senderIds.length == 0) {
            // Null or empty input yields null, which register treats as nothing to do.
            return null;
        }
        // Seeding with the first id and prefixing each later id with a comma avoids a trailing
        // separator: ["a","b","c"] builds "a", then "a,b", then "a,b,c".
        StringBuilder builder = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            builder.append(',').append(senderIds[i]);
        }
        return builder.toString();
    }

    /**
     * Logs the SDK level and returns false when it is below API 8, the lowest level these checks
     * accept.
     */
    static boolean checkApiLevel() {
        // Check that the version of the SDK is not smaller than API level 8
        int sdkVersion = DorderiaUtils.getSdkVersion();
        if (sdkVersion < Build.VERSION_CODES.FROYO) {
            DorderiaUtils.logError("Device must be at least API Level 8 (instead of " + sdkVersion + ")");
            return false;
        }

        return true;
    }

    /**
     * Checks in a fixed order and returns false at the first problem, so one call logs at most one
     * issue. The app's own C2D_MESSAGE permission must be declared. RECEIVE, INTERNET,
     * GET_ACCOUNTS (only below API 14) and WAKE_LOCK must be granted. At least one receiver must
     * be guarded by the SEND permission. Every receiver matching REGISTRATION or RECEIVE must be
     * one of the guarded ones.
     */
    static boolean checkManifestPermissions(Context context) {

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // Check if C2DM Permission is defined in the Manifest.xml
        String perm = packageName + ".permission.C2D_MESSAGE";
        try {
            // getPermissionInfo throws NameNotFoundException when the permission is not declared;
            // only whether it throws matters here.
            packageManager.getPermissionInfo(perm, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: " + perm);
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<permission " + "android:name=\"" + packageName + ".permission.C2D_MESSAGE\" " + "android:protectionLevel=\"signature\" />\n" + "<uses-permission " + "android:name=\"" + packageName + ".permission.C2D_MESSAGE\" />");
            return false;
        }
        // Check if C2DM Receive Permission is defined in the Manifest.xml
        if (PackageManager.PERMISSION_GRANTED != packageManager.checkPermission("com.google.android.c2dm.permission.RECEIVE", packageName)) {
            DorderiaUtils.logWarning("Please check manifest file." + "Application package does not have permission " + "com.google.android.c2dm.permission.RECEIVE");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + "com.google.android.c2dm.permission.RECEIVE" + "\" />");
            return false;
        }
        // Check if Internet Permission is defined in the Manifest.xml
        if (PackageManager.PERMISSION_GRANTED != packageManager.checkPermission("android.permission.INTERNET", packageName)) {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: android.permission.INTERNET");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.INTERNET\" />");
            return false;
        }
        // Check if GetAccounts Permission is defined in the Manifest.xml below API level 14
        if (DorderiaUtils.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH && PackageManager.PERMISSION_GRANTED != packageManager.checkPermission("android.permission.GET_ACCOUNTS", packageName)) {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: android.permission.GET_ACCOUNTS");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.GET_ACCOUNTS\" />");
            return false;
        }
        // Check if WakeLock Permission is defined in the Manifest.xml
        if (PackageManager.PERMISSION_GRANTED != packageManager.checkPermission("android.permission.WAKE_LOCK", packageName)) {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: android.permission.WAKE_LOCK");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.WAKE_LOCK\" />");
            return false;
        }

        // Check if BroadcastReceiver Permission is defined in the Manifest.xml
        PackageInfo receiversInfo;
        try {
            // GET_RECEIVERS makes receiversInfo.receivers hold the receivers declared in the
            // manifest.
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            DorderiaUtils.logError("Could not get receivers for package " + packageName);
            return false;
        }
        ActivityInfo[] receivers = receiversInfo.receivers;
        // A package that declares no receivers fails here; the logged hint shows the expected
        // receiver and service entries.
        if (receivers == null || receivers.length == 0) {
            DorderiaUtils.logWarning("No receiver found for the package " + packageName);
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + buildManifestSnippet(packageName));
            DorderiaUtils.logError("No receiver for package " + packageName);
            return false;
        }

        // Collects the names of receivers that require com.google.android.c2dm.permission.SEND
        // from their senders; checkReceivers compares against these names.
        Set<String> guardedReceivers = new HashSet<String>();
        for (ActivityInfo receiver : receivers) {
            // Calling equals on the constant means a receiver with no permission (null) simply
            // does not match.
            if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                guardedReceivers.add(receiver.name);
            }
        }
        if (guardedReceivers.isEmpty()) {
            DorderiaUtils.logWarning("No receiver allowed to receive " + "com.google.android.c2dm.permission.SEND");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + buildManifestSnippet(packageName));
            return false;
        }
        // Both actions must pass; the RECEIVE check runs only when the REGISTRATION check
        // succeeds.
        return checkReceivers(context, guardedReceivers, "com.google.android.c2dm.intent.REGISTRATION")
                && checkReceivers(context, guardedReceivers, "com.google.android.c2dm.intent.RECEIVE");
    }

    /**
     * Returns false if the API level is too low or any manifest check fails, and true otherwise;
     * the manifest checks are skipped when the level check fails.
     */
    public static boolean checkSetup(Context context) {
        if (!checkApiLevel()) {
            return false;
        }

        if (!checkManifestPermissions(context)) {
            return false;
        }

        return true;

    }

    /**
     * Queries this app's receivers for the action and fails if none match or if any matching
     * receiver is missing from guardedReceivers. For example, with guarded set {A} and receivers A
     * and B both handling RECEIVE, B makes it return false.
     */
    private static boolean checkReceivers(Context context, Set<String> guardedReceivers, String action) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intentToCheck = new Intent(action);
        // Limiting the query to this package keeps other apps' receivers for the same action out
        // of the check.
        intentToCheck.setPackage(packageName);
        List<ResolveInfo> receivers_action = packageManager.queryBroadcastReceivers(intentToCheck, PackageManager.GET_INTENT_FILTERS);
        if (receivers_action.isEmpty()) {
            DorderiaUtils.logWarning("No receivers for action " + action);
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + buildManifestSnippet(packageName));
            return false;
        }

        for (ResolveInfo receiver : receivers_action) {
            String name = receiver.activityInfo.name;
            if (!guardedReceivers.contains(name)) {
                DorderiaUtils.logError("Receiver " + name + " is not set with permission " + "com.google.android.c2dm.permission.SEND");
                DorderiaUtils.logError("Please add the attribute 'android:permission=\"" + "com.google.android.c2dm.permission.SEND" + "\"' to your <receiver> tag");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the receiver and service XML that is logged as a hint; only the category takes the
     * given package name, and the rest is fixed text.
     */
    private static String buildManifestSnippet(String packageName) {
        StringBuilder builder = new StringBuilder();
        builder.append("<receiver android:name=\"com.dorderia.DorderiaBroadcastReceiver\"\n").append("          android:permission=\"").append("com.google.android.c2dm.permission.SEND").append("\" >\n").append("   <intent-filter>\n").append("       <action android:name=\"").append("com.google.android.c2dm.intent.RECEIVE").append("\" />\n").append("       <action android:name=\"").append("com.google.android.c2dm.intent.REGISTRATION").append("\" />\n").append("       <category android:name=\"").append(packageName).append("\" />\n").append("    </intent-filter>\n").append("</receiver>\n").append("<service android:name=\"com.dorderia.DorderiaIntentService\" />");

        return builder.toString();
    }
}
