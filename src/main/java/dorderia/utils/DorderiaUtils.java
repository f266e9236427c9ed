package dorderia.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dorderia.Dorderia;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings live in one private SharedPreferences file, PREF_NAME, shared by every save and
 * load helper below.
 */
public class DorderiaUtils {

    private final static String PREF_NAME = "com.mkto.mobile";
    protected static Boolean cachedFlag = null;

    // Verbose logging is disabled.
    public static void logVerbose(String data) {
    }

    public static void logDebug(String data) {
        Log.d("MKTO", data);
    }

    public static void logError(String data) {
        Log.e("MKTO", data);
    }

    public static void logWarning(String data) {
        Log.w("MKTO", data);
    }

    public static void logInfo(String data) {
        Log.i("MKTO", data);
    }

    public static void removePreference(Context cx, String name) {

        // A null context or an empty name makes this a no-op.
        if (cx == null || TextUtils.isEmpty(name) ) return;

        SharedPreferences.Editor editor = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE).edit();
        editor.remove(name);
        editor.commit();
    }

    /*
       Save String for [name]. If value is null, just return.
     */
    public static void saveString(Context cx, String name, String value) {

        // A null value is ignored, not removed; use removePreference to clear a key.
        if (cx == null || TextUtils.isEmpty(name) || value == null) return;

        // commit writes synchronously and returns only once stored, so a load right after sees the
        // value. Its boolean result is ignored.
        SharedPreferences.Editor editor = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.commit();
    }

    /*
       Returns the value associated with the given key, or an empty string if
       no mapping exists for the given key.
     */
    public static String loadString(Context cx, String name) {
        if (cx == null ) {
            return null; // doesn't need to log
        }

        SharedPreferences prefs = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE);
        String value = null;

        // That name might have been tied to a different type in a previous call.
        try {
            // A missing key yields "", but a key stored as another type yields null because value
            // keeps its initial null. Callers must handle both.
            value = prefs.getString(name, "");

        } catch (ClassCastException cce) {
            // do nothing
        }
        return value;
    }    /*
       Save Boolean for [name].
     */
    public static void saveBoolean(Context cx, String name, boolean value) {

        if (cx == null || TextUtils.isEmpty(name)) return;

        SharedPreferences.Editor editor = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE).edit();
        editor.putBoolean(name, value);
        editor.commit();
    }    public static boolean loadBoolean(Context cx, String name, boolean defaultValue) {

        boolean properValue = defaultValue;

        // With a null context the default is returned. If the key holds another type, the
        // ClassCastException is swallowed and the default is returned too.
        if (cx == null ) return properValue; // doesn't need to log

        SharedPreferences prefs = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE);

        // That name might have been tied to a different type in a previous call.
        try {
            properValue = prefs.getBoolean(name, defaultValue);

        } catch (ClassCastException cce) {
            // do nothing
        }
        return properValue;
    }    public static int loadInt(Context cx, String name, int defaultValue) {

        int properValue = defaultValue;

        if (cx == null ) return properValue; // doesn't need to log

        SharedPreferences prefs = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE);

        // That name might have been tied to a different type in a previous call.
        try {
            // Same fallback as loadBoolean: a missing or wrongly typed key gives defaultValue.
            properValue = prefs.getInt(name, defaultValue);

        } catch (ClassCastException cce) {
            // do nothing
        }
        return properValue;
    }    public static void saveInt(Context cx, String name, int value) {

        if (cx == null || TextUtils.isEmpty(name)) return;

        SharedPreferences.Editor editor = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE).edit();
        editor.putInt(name, value);
        editor.commit();
    }    /*
       Load Long for [name], or defaultValue if it can't be read.
     */
    public static long loadLong(Context cx, String name, long defaultValue) {

        long properValue = defaultValue;

        if (cx == null ) return properValue; // doesn't need to log

        SharedPreferences prefs = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE);

        // That name might have been tied to a different type in a previous call.
        try {
            // Same fallback as loadBoolean: a missing or wrongly typed key gives defaultValue.
            properValue = prefs.getLong(name, defaultValue);

        } catch (ClassCastException cce) {
            // do nothing
        }
        return properValue;
    }    public static void saveLong(Context cx, String name, long value) {

        if (cx == null || TextUtils.isEmpty(name)) return;

        SharedPreferences.Editor editor = cx.getSharedPreferences(PREF_NAME, cx.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.commit();
    }


    // Calculate MD5 digest and return value as a 32 character hex string.
    static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null input throws NullPointerException, which is not caught. Only the two checked
            // exceptions turn into a null return.
            byte[] inputBytes = input.getBytes("UTF-8");
            if (inputBytes != null) {
                digest.update(inputBytes, 0, inputBytes.length);
            }
            return toHex(digest.digest());

        } catch (NoSuchAlgorithmException nsae) {
        } catch (UnsupportedEncodingException uee) {
        }
        return null;
    }

    // Given an array of bytes, return a hex string.
    static String toHex(byte[] buffer) {
        StringBuffer s = new StringBuffer();

        // Go through the bytes, with 4 bits per hex digit
        for (int i = 0; i < buffer.length; i++) {
            // Bytes are sign-extended when promoted to int, so the mask is needed. For 0xAB (-85)
            // the shift gives 0x0FFFFFFA, and masking leaves 0xA, giving "ab" for the byte.
            int hexDigit = (buffer[i] >>> 4) & 0x0f;
            int pass = 0;
            do {
                if (0 <= hexDigit && hexDigit <= 9) {
                    // Easy case, digit is in the range 0-9
                    s.append((char)('0' + hexDigit));
                } else {
                    // Other case, digit is 10-15 and we use letters from the alphabet.
                    // The value will need to range from 'a' to 'f'.
                    s.append((char)('a' + (hexDigit - 10)));
                }
                // The high nibble is written first, then the low one. The loop runs exactly twice
                // (pass 0 and 1), so each byte gives two characters and a 16-byte MD5 digest gives
                // 32.
                hexDigit = buffer[i] & 0x0f;
            } while (pass++ < 1);
        }
        return s.toString();
    }

    /**
     * Get the release version of this app
     *
     * @param context This application's context
     * @return A string describing the app version, or "unknown" if version can't be detected
     */
    public static String getAppVersion(Context context) {
        String version = "unknown";

        if (context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // versionName can be null when the manifest sets none, so this can return null
                // rather than "unknown".
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                logDebug("VersionNotFoundException");
            }
        }
        return version;
    }

    public static String getAppBuildNumber(Context cx) {
        String buildNumber = "unknown";
        if (cx != null) {
            try {
                PackageManager manager = cx.getPackageManager();
                PackageInfo info = manager.getPackageInfo(cx.getPackageName(), 0);
                // Any exception, not only NameNotFoundException, leaves "unknown".
                buildNumber = Integer.toString(info.versionCode);
            } catch (Exception e) {
                logDebug("VersionNotFoundException");
            }
        }
        return buildNumber;
    }

    public static JSONObject getBuildInfo() {
        JSONObject buildInfo = new JSONObject();

        try {
            buildInfo.put("brand", Build.BRAND);
            buildInfo.put("product", Build.PRODUCT);
            buildInfo.put("sdk", Build.VERSION.RELEASE);
            buildInfo.put("api-level", Build.VERSION.SDK_INT);
            buildInfo.put("build", Build.ID);

            // Pick up the user's locale
            Locale locale = Locale.getDefault();
            if (locale != null) {
                buildInfo.put("locale", locale.toString());
                buildInfo.put("language", locale.getLanguage());
                buildInfo.put("locale_country", locale.getCountry());
                buildInfo.put("language_variant", locale.getVariant());
                // getISO3Country and getISO3Language throw MissingResourceException when the
                // locale has no three-letter code. The catch below then returns the object with
                // only the keys put so far.
                buildInfo.put("locale_iso3_country", locale.getISO3Country());
                buildInfo.put("locale_iso3_language", locale.getISO3Language());
            }

        } catch (Exception e) {
            logDebug("Failed to get build information");
        }

        return buildInfo;
    }


    /**
     * If phone with given [context] has a telephone manager available for getting
     * the connection/network status, return the network operator name.
     *
     * @param context
     * @return network operator name, or "n/a" if unable to get it
     */
    public static String getCarrierName(Context context) {
        // context must be non-null here, since it is dereferenced before any check.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        } else {
            return "n/a";
        }
    }

    public static JSONObject getNetworkInfo(Context context) {
        JSONObject connection = new JSONObject();

        // Any failure here, including a null context or a missing TelephonyManager, ends in the
        // generic catch. The result is then an empty or partial object, never null, and the logged
        // message blames the permission whatever the cause.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any other type, such as SIP, maps to "UNKNOWN".
            String phoneType = phoneTypeName(telephonyManager.getPhoneType());
            connection.put("service_provider", getCarrierName(context));
            connection.put("phone_type", phoneType);

            // ACCESS_NETWORK_STATE must be in Android manifest
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                connection.put("availability", networkInfo.isAvailable());
                connection.put("on_roaming", networkInfo.isRoaming());
                connection.put("is_connected", networkInfo.isConnected());
                connection.put("connection_type", networkInfo.isConnected() ? networkInfo.getTypeName() : "");
            } else {
                connection.put("availability", false);
                connection.put("is_connected", false);
                connection.put("on_roaming", false);
                logDebug("unable to find network connection");
            }
        } catch (JSONException jsone) {
            // no logging for this type of error
        } catch (Exception e) {
            logDebug("Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
        }

        return connection;
    }

    /**
     * Any other type, such as SIP, maps to "UNKNOWN".
     */
    static String phoneTypeName(int ptype) {
        switch (ptype) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * @param context      this application's context
     * @param requestType  if context is non-null, query the permission manager with this
     *                     permission request type.
     * @return boolean determination of permission provided
     */
    public static boolean hasPermission(Context context, String requestType) {
        if (context != null) {
            return (context.getPackageManager().checkPermission(requestType,context.getPackageName()) ==
                    PackageManager.PERMISSION_GRANTED);
        } else {
            return false;
        }
    }

    /**
     * @return the device's SDK version
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return A device location if available, or null
     */
    public static Location getLastLocation(Context context) {
        Location mostCurrent = null;

        // A null context fails both checks, so null is returned without touching the location
        // service.
        if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            try {
                LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only the network provider is queried, so a fix held only by GPS is not returned.
                mostCurrent = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                logError("Failed to get location");
            }
        }

        return mostCurrent;
    }


    /**
     * Get the last known latitude-longitude as JSON
     *
     * @param cx Application or Activity context for reading the location
     * @return a JSON object with lat-long data, or null if unavailable
     */
    //  lat-long in decimal degrees
    public static JSONObject getLocationJson(Context cx) {
        JSONObject location = new JSONObject();

        try {
            Location l = getLastLocation(cx);
            // Returns null, not an empty object, when no location is known or on any error.
            if ( l == null ) return null;
            location.put("latitude", l.getLatitude());
            location.put("longitude", l.getLongitude());
        } catch (Exception e) {
            logError("Error getting location");
            return null;
        }
        return location;
    }

    public static void applyBlockedState(Context context, JSONObject userData) {

        // userData must be non-null. The flag is stored under the build number from
        // getAppBuildNumber followed by "blocked", for example "42blocked".
        if (userData.optBoolean("blocked", false)) {
            String versionCode = getAppBuildNumber(context);
            DorderiaUtils.saveBoolean(context, versionCode + "blocked", true);

        }
    }

    /**
     *  Blocked flags are maintained on a per app version basis.  So, we tack this is the version in the front
     * @param context
     * @param uuid
     * @return
     */
    public static boolean isBlocked(Context context, String uuid) {
        // Reads the key formed as uuid followed by "blocked". An absent or unreadable key counts
        // as not blocked.
        boolean isBlocked = loadBoolean(context, uuid + "blocked", false);

        return isBlocked;
    }

    /**
     * @return current seconds since Unix epoch
     */
    public static long getCurrentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1 second.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isDebuggable(Context context) {
        // A null context counts as not debuggable.
        if (context != null && 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ))
            return true;
        return false;
    }

    static public float dpToPixels(int dp) {
        // Uses the system display density, not an activity's. At density 2.0, 16 dp gives 32.0 px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Add custom request properties to an HttpsURLConnection.
     * There is an optional ETag.
     * @param cx
     * @param includeETag
     * @param connection
     * @return the HTTPS connection with app-specific special headers attached
     */
    static HttpsURLConnection applyRequestHeaders(Context cx, boolean includeETag, HttpsURLConnection connection) {
        connection.setRequestProperty("p", "android");
        // A missing key sends "", and a non-string stored value sends null. Headers can only be
        // set before the connection is opened, so this must run before connect or any stream
        // access.
        connection.setRequestProperty("sec", DorderiaUtils.loadString(cx, "mkto.secretkey"));
        // The SDK version header is the constant 6.
        connection.setRequestProperty("sdkvr", Integer.toString(Dorderia.SDK_VERSION_INT));
        connection.setRequestProperty("appbd", DorderiaUtils.getAppBuildNumber(cx));
        connection.setRequestProperty("appver", DorderiaUtils.getAppVersion(cx));
        connection.setRequestProperty("uuid", DeviceUuid.getUuid(cx));
        connection.setRequestProperty("tduuid", DeviceUuid.getTestDeviceUuid(cx));
        connection.setRequestProperty("tz", getTimeZoneId());
        connection.setRequestProperty("lc", getLanguageCode());
        if (includeETag) {
            // With a matching stored ETag, the server may answer 304 Not Modified instead of a
            // body, and the caller must handle that.
            connection.setRequestProperty("If-None-Match", DorderiaUtils.loadString(cx, "initETag"));
        }

        return connection;
    }

    public static CharSequence getDeviceName() {
        return Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL;
    }

    public static final boolean isValidEmail(CharSequence target) {
        // A null or empty target is rejected before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean hasRequiredFields(String secureAccessKey, String secureSignature, long secureTimestamp, String secureEmail) {
        // A secureTimestamp of 0 counts as missing, just like an empty string.
        return !TextUtils.isEmpty(secureAccessKey)
                && !TextUtils.isEmpty(secureSignature)
                && secureTimestamp != 0
                && !TextUtils.isEmpty(secureEmail);
    }

    /**
     * Return the ID string associated with the timezone of the device.
     *
     * @return
     */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
