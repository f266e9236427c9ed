package dorderia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dorderia utils
 */
public class MktoUtils {

    final static String TAG = "MKTO";
    /**
     * Every preference helper shares this file, so renaming it loses all stored values, including
     * blocked flags and the ETag.
     */
    final static String MKTOPREF = "com.mkto.mobile";
    /**
     * null means the support library has not been probed yet; after the first call this holds the
     * cached result.
     */
    protected static Boolean supportAvailable = null;

    /**
     * Wrapper function
     * @param message message to be logged
     */
    public static void writeDebugLog(String message) {
        Log.d(TAG, message);
    }

    /**
     * Wrapper function
     * @param ex exception to be logged
     */
    public static void writeDebugStrace(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Wrapper function
     * @param message msg to be logged
     */
    public static void writelog(String message) {
        Log.w(TAG, message);
    }

    /**
     * Wrapper function
     * @param message error to be logged
     */
    public static void writeError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Wrapper function
     * @param message warning to be logged
     */
    public static void writeWarning(String message) {
        Log.w(TAG, message);
    }

    /**
     * Wrapper function
     * @param message info log
     */
    public static void writeInfo(String message) {
        Log.i(TAG, message);
    }

    /**
     *
     * @param context app context
     * @param key key
     */
    public static void clearPreference(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) return;
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, and its result is ignored.
        SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Utility to store preference
     * @param context application context
     * @param key preference upon which association is required
     * @param value value to store against preference
     */
    public static void writePreference(Context context, String key, String value) {
        // A null value or an empty key is ignored rather than stored; use clearPreference to
        // remove a key.
        if (context == null || TextUtils.isEmpty(key) || value == null)  return;
        SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     *
     * @param context context
     * @param key key
     * @return String value
     */
    public static String readPreference(Context context, String key) {
        String ret = null;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
            try {
                // Returns "" for a missing key. It returns null only when context is null or the
                // stored value is not a String.
                ret = settings.getString(key, "");
            } catch (ClassCastException e) { }
        }
        return ret;
    }

    /**
     * Utility to store preference
     * @param context application context
     * @param key preference to store
     * @param value value to store
     */
    public static void writePreference(Context context, String key, boolean value) {
        if (context == null || TextUtils.isEmpty(key)) return;
        SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * @param context context
     * @param key preference to get
     * @param defaultValue value to return by default
     */
    public static boolean readPreference(Context context, String key, boolean defaultValue) {
        boolean ret = defaultValue;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
            try {
                // If the key holds another type, the resulting ClassCastException is swallowed and
                // defaultValue is returned.
                ret = settings.getBoolean(key, defaultValue);
            } catch (ClassCastException e) { }
        }
        return ret;
    }

    /**
     * @param context context
     * @param key preference to get
     * @param defaultValue value to return in case of null
     */
    public static int readPreferenceInt(Context context, String key, int defaultValue) {
        int ret = defaultValue;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
            try {
                ret = settings.getInt(key, defaultValue);
            } catch (ClassCastException e) { }
        }
        return ret;
    }

    /**
     *
     * @param context context
     * @param key key to write
     * @param value value to write
     */
    public static void writePreference(Context context, String key, int value) {
        if (context == null || TextUtils.isEmpty(key)) return;
        SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     *
     * @param context context
     * @param key key to read
     * @param defaultValue value to fallback to
     * @return value
     */
    public static long readPreferenceLong(Context context, String key, long defaultValue) {
        long ret = defaultValue;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
            try {
                ret = settings.getLong(key, defaultValue);
            } catch (ClassCastException e) { }
        }
        return ret;
    }

    /**
     *
     * @param context context
     * @param key key to write
     * @param value value to write
     */
    public static void writePreferenceLong(Context context, String key, long value) {
        if (context == null || TextUtils.isEmpty(key)) return;
        SharedPreferences settings = context.getSharedPreferences(MKTOPREF, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /*
     * Utility to get hash of any string
     * @param text text to hash
     */
    static String getHash(String text) {
        // Returns the MD5 of the UTF-8 bytes as lowercase hex, or null if MD5 or UTF-8 is
        // unavailable. A null text throws instead of returning null.
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            byte[] sourceTextBytes;
            sourceTextBytes = text.getBytes("UTF-8");

            if (sourceTextBytes != null)
                digest.update(sourceTextBytes, 0, sourceTextBytes.length);

            byte[] md5sum = digest.digest();
            return bytesToHex(md5sum);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     *
     * @param data byte array
     * @return String representation
     */
    static String bytesToHex(byte[] data) {
        // Produces two lowercase hex digits per byte, high nibble first. For example, {0x0F,
        // (byte) 0xA0} gives "0fa0", and a 16-byte MD5 sum gives 32 characters.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            // A byte is sign-extended to int before shifting, so (byte) 0xA0 >>> 4 is a large
            // number. The mask keeps only the low four bits, 0xA.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();

    }

    /**
     *
     * @param context context object
     * @return app name
     */
    public static String getAppName(Context context) {
        String app_name = "unknown";
        if (context != null) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInformation;
            try {
                applicationInformation = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                applicationInformation = null;
            }
            // Falls back to "unknown" when the package info cannot be found.
            app_name = (String)(applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "unknown");
        }

        return app_name;
    }

    /**
     * @param context context object
     * @return app version
     */
    public static String getAppVersion(Context context) {
        String app_ver = "unknown";
        if (context != null) {
            try {
                app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                writelog("VersionNotFoundException");
            }
        }

        return app_ver;
    }

    /**
     * @param context context object
     * @return app version code
     */
    public static String getAppVersionCode(Context context) {
        String versionCode = "unknown";
        if (context != null) {
            try {
                // Any failure, not only a missing package, leaves "unknown".
                int verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                versionCode = Integer.toString(verCode);
            } catch (Exception e) {
                writelog("VersionNotFoundException");
            }
        }

        return versionCode;
    }

    /**
     * If current OS is Jelly Bean or above
     * @return true OR false
     */
    public static boolean isJellyBeanAndAbove() {
        // API level 16.
        return getVersion() >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * IF current OS is honeycomb or above
     * @return true OR false
     */
    public static boolean isHoneyCombAndAbove() {
        // API level 11.
        return getVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Helper function to get the build descriptions
     */
    public static JSONObject getBuildInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put("brand", android.os.Build.BRAND);
            object.put("product", android.os.Build.PRODUCT);
            object.put("sdk", android.os.Build.VERSION.RELEASE);
            object.put("api-level", android.os.Build.VERSION.SDK_INT);
            object.put("build", android.os.Build.ID);

            Locale locale = Locale.getDefault();
            if (locale != null) {
                object.put("locale", locale.toString());
                object.put("language", locale.getLanguage());
                object.put("locale_country", locale.getCountry());
                object.put("language_variant", locale.getVariant());
                object.put("locale_iso3_country", locale.getISO3Country());
                object.put("locale_iso3_language", locale.getISO3Language());
            }

        } catch (Exception e) {
            writelog("Failed to get build information");
        }

        return object;
    }

    /**
     * Get current network operator
     * @param mCtx context object
     * @return network operator
     */
    public static String getNetworkOperator(Context mCtx) {
        // mCtx must be non-null.
        TelephonyManager manager = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getNetworkOperatorName();
        }
        return "n/a";
    }

    /**
     * Get current network connectivity details
     * @return JSONObject containing the network connectivity details
     */
    public static JSONObject haveInternet(Context context) {
        // Never returns null. The keys present depend on how far the steps got before an
        // exception.
        JSONObject object = new JSONObject();

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneType = MktoUtils.getPhoneType(manager.getPhoneType());
            object.put("service_provider", getNetworkOperator(context));
            object.put("phone_type", phoneType);

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                object.put("availability", info.isAvailable());
                object.put("on_roaming", info.isRoaming());
                object.put("is_connected", info.isConnected());
                // The type name is given only while connected; otherwise it is an empty string.
                object.put("connection_type", info.isConnected() ? info.getTypeName() : "");
            } else {
                object.put("availability", false);
                object.put("is_connected", false);
                object.put("on_roaming", false);
                MktoUtils.writelog("unable to find network connection");
            }
        } catch (JSONException e) {

        } catch (Exception e) {
            writelog("Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
        }

        return object;
    }

    /**
     * @param phone_type numeric representation
     * @return string representation of phone type
     */
    static String getPhoneType(int phone_type) {
        String ret;
        switch (phone_type) {
            // Values not listed, such as SIP, map to "UNKNOWN".
            case TelephonyManager.PHONE_TYPE_NONE:
                ret = "NONE"; break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                ret = "CDMA"; break;
            case TelephonyManager.PHONE_TYPE_GSM:
                ret = "GSM"; break;
            default:
                ret = "UNKNOWN";
        }

        return ret;
    }

    /**
     * Launch url to app
     * @param url any url
     * @return status
     */
    public static boolean launchUrl(Activity activity, String url) {
        // Only ActivityNotFoundException is caught, so activity and url must be non-null. trim
        // drops surrounding whitespace before parsing.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url.trim()));
            activity.startActivity(i);
            return true;
        } catch (ActivityNotFoundException exception) {
            MktoUtils.writelog("Failed to update to new version");
            return false;
        }
    }

    /**
     * Utility to know if permission or not
     * @param context context object
     * @param permission string representation of permission
     * @return true OR false
     */
    public static boolean permissionLookup(Context context, String permission) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else
            return false;
    }

    /**
     * Get the current OS version
     * @return OS version in int format
     */
    public static int getVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Get the location of the device
     * @param mContext context object
     * @return latitude and longitude in Location object
     */
    public static Location getLocation(Context mContext) {
        Location location = null;
        // Either location permission is enough. Only the network provider's last known fix is
        // read, so the result can be null and no new fix is requested.
        if (MktoUtils.permissionLookup(mContext, "android.permission.ACCESS_FINE_LOCATION") ||
                MktoUtils.permissionLookup(mContext, "android.permission.ACCESS_COARSE_LOCATION")) {
            try {
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                String locationProvider = LocationManager.NETWORK_PROVIDER;
                location = locationManager.getLastKnownLocation(locationProvider);
            } catch (Exception e) {
                MktoUtils.writeError("Failed to get location");
            }
        }
        return location;
    }

    /**
     * Helper function to get device location information
     */
    public static JSONObject getLocationJSON(Context context) {
        JSONObject locationObj = new JSONObject();
        try {
            Location location = getLocation(context);
            if (location != null) {
                locationObj.put("latitude",location.getLatitude());
                locationObj.put("longitude", location.getLongitude());
            } else {
                // Callers get null, not an empty object, when no location is known or an error
                // occurs.
                return null;
            }
        } catch (Exception e) {
            MktoUtils.writeError("Error getting location");
            return null;
        }
        return locationObj;
    }

    /**
     * Truncate the string if length is more than expected
     * @param s string to be truncated
     * @param length maximum allowed length
     * @return truncated string
     */
    public static String truncate(String s, int length) {
        // Null or empty input returns null, even for "". The length check applies only to
        // non-empty input.
        if (!TextUtils.isEmpty(s)) {
            if (length <= 3) throw new IllegalArgumentException();
            // When truncated, the result is exactly length characters long, with "..." counted in.
            // For example, truncate("abcdefgh", 6) gives "abc...".
            return (s.length() > length ? s.substring(0, length -3) + "..." : s);
        } else
            return null;
    }

    /**
     *
     * @param ctx context
     */
    public static void checkBlockResponse(Context ctx, JSONObject response) {
        // response must not be null. A missing or non-boolean "blocked" field counts as not
        // blocked.
        boolean blocked = response.optBoolean("blocked", false);
        if (blocked) {
            String versionCode = getAppVersionCode(ctx);
            // The flag is keyed by version code, for example "42blocked", so a new app build
            // starts out unblocked. If the code cannot be read, the key becomes "unknownblocked".
            writePreference(ctx, versionCode + "blocked", true);
        }
    }

    /**
     *
     * @param ctx context
     */
    public static boolean checkIfIsBlocked(Context ctx, String currVersion) {
        // currVersion must have the same form as getAppVersionCode, or the key written by
        // checkBlockResponse will never match.
        return readPreference(ctx, currVersion + "blocked", false);
    }

    /**
     * @param emailAddress string
     * @return true OR false
     */
    public static boolean validateEmail(String emailAddress) {
        if (!TextUtils.isEmpty(emailAddress)) {
            String EMAIL_PATTERN = "^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(emailAddress);
            return matcher.matches();
        } else return false;
    }

    /**
     * @param activity current activity
     * @param fileName file name without the path
     * @return true OR false
     */
    public static boolean InstallFile(Activity activity, String fileName) {
        try {
            // The file is looked up under a "Vessel" folder at the external storage root, and
            // fileName is appended as given. Any failure, including no activity able to handle the
            // package archive, returns false.
            File file = new File(Environment.getExternalStorageDirectory() + "/Vessel/" + fileName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param onetime one instance of time
     * @param anothertime another instance of time
     * @return true if on the same day else false
     */
    public static boolean isSameDay(long onetime, long anothertime) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(onetime);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(anothertime);

        // Compares calendar days in the default time zone. The era check keeps the same year
        // number in different eras from matching.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return current time in seconds
     */
    public static long getDate () {
        // Seconds, unlike tick, which returns milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @param context current context
     * @return true IF app is in debug mode
     */
    public static boolean isInDebugMode(Context context) {

        boolean retVal = false;

        if (context != null) {
            retVal = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        return retVal;
    }

    /**
     * @param dp The dp value you want to convert to pixels.
     * @return Output in pixels.
     */
    public static float dpToPx(int dp) {
        // Uses the system display density and is not rounded. At density 2.0, 16 dp gives 32.0 px.
        return (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * @param visibility input the android visibility constant here.
     * @return returns the human readable string
     */
    public static String getVisibility(int visibility) {
        // Values other than the three View constants give "".
        if (View.VISIBLE == visibility)
            return "visible";
        else if (View.INVISIBLE == visibility)
            return "invisible";
        else if (View.GONE == visibility)
            return "gone";
        else
            return "";
    }

    public static void showToastMessage(final Activity activity, final String message) {

        if (activity == null || TextUtils.isEmpty(message)) return;

        // Posting to the UI thread lets this be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets headers on the given connection and returns that same object. It must run before the
     * connection is opened, because request properties cannot be changed once connected.
     */
    static HttpsURLConnection setHeaders(Context context, boolean forInitialReq, HttpsURLConnection urlConnection) {

        //Add Headers
        urlConnection.setRequestProperty("p", "android");
        // Taken from the stored "mkto.secretkey" preference. The value is "" when nothing is
        // stored and null when context is null.
        urlConnection.setRequestProperty("sec", readPreference(context, "mkto.secretkey"));
        urlConnection.setRequestProperty("sdkvr", Integer.toString(7));
        urlConnection.setRequestProperty("appbd", getAppVersionCode(context));
        urlConnection.setRequestProperty("appver", getAppVersion(context));
        urlConnection.setRequestProperty("uuid", MktoDeviceIdentifier.getOrCreateUUID(context));
        urlConnection.setRequestProperty("tduuid", MktoDeviceIdentifier.getTestDeviceIdentifier(context));
        urlConnection.setRequestProperty("tz", getCurrentTimeZone());
        urlConnection.setRequestProperty("lc", getCurrentLocal());

        // Only the initial request sends the stored "initETag", so the server can answer that
        // nothing changed. The value is "" if no ETag was saved.
        if (forInitialReq) {
            String etag = readPreference(context, "initETag");
            urlConnection.setRequestProperty("If-None-Match", etag);
        }

        return urlConnection;
    }

    public static CharSequence getDeviceName() {
        // Parts are joined with "_", in the order brand, manufacturer, model.
        return Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL;
    }

    /**
     * @return true or false depending upon availability of support package
     */
    public static boolean isSupportLibraryAvailable() {

        // The class lookup runs only once; later calls return the cached answer.
        if (supportAvailable != null) {
            return supportAvailable;
        } else {
            try {
                Class.forName("android.support.v4.view.ViewPager");
                supportAvailable = true;
            } catch (ClassNotFoundException e) {
                supportAvailable = false;
            }
            return supportAvailable;
        }
    }

    /**
     * @return Timestamp as Long
     */
    public static long tick() {
        return System.currentTimeMillis();
    }

    public static void tock(long startTime, String message) {
        // startTime must come from tick so both values are in milliseconds.
        final long elapsedTime = MktoUtils.tick() - startTime;
        MktoUtils.writeWarning("Elapsed milliseconds: " + elapsedTime + " [" + message + "]");
    }

    /**
     * Method to validate the email address
     * @param target The email address
     * @return True if email matches the pattern & we can continue, else False
     */
    public static final boolean isValidEmail(CharSequence target) {
        // Uses the platform address pattern, which is looser than validateEmail.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Method to validate security tokens
     * @param accesskey access key
     * @param signature signature
     * @param tstamp timestamp
     * @param email email address
     * @return true only if none of the tokens are empty
     */
    public static boolean isValidSecurityTokens(String accesskey, String signature, long tstamp, String email) {
        // A timestamp of 0 counts as missing; negative values pass.
        return (!TextUtils.isEmpty(accesskey) && !TextUtils.isEmpty(signature) && tstamp != 0 && !TextUtils.isEmpty(email));
    }

    /**
     * @return Current Time zone value
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * @return Current Locale
     */
    public static String getCurrentLocal(){
        Locale locale = Locale.getDefault();
        // Gives only the language, for example "en", not "en_US".
        return locale.getLanguage();
    }
}
