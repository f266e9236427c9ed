/*
 * Provides two identifiers that persist in preferences and are cached in static fields after first
 * use. getUuid returns a random UUID stored under "mkto.uuid", which the private constructor
 * creates only when neither memory nor storage already has one. getTestDeviceUuid stores under
 * "mkto.test_device_uuid" the first usable value among an MD5 of the system serial property, of
 * ANDROID_ID and of Build.SERIAL, falling back to a random UUID. isValidId decides which
 * candidates are usable.
 */
package dorderia.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceUuid {

    // Internal cache of the UUID
    private static String cachedUuid = null;
    private static String cachedTestUuid = null;

    /**
     * Create a device uuid, This value is maintained till app uninstalled
     *
     * @param context app context
     */
    private DeviceUuid(Context context) {

        // The constructor only fills the static cache; every instance reads the same cachedUuid.
        if (!TextUtils.isEmpty(cachedUuid)) {
            //Cache already created in memory
            return;
        }

        cachedUuid = DorderiaUtils.loadString(context, "mkto.uuid");

        if (!TextUtils.isEmpty(cachedUuid)) {
            //Cache already loaded from disk cache
            return;
        }

        // Reached only when loading returned null or empty.
        if (TextUtils.isEmpty(cachedUuid)) {
            cachedUuid = generateUuid();

            // Save the uuid to SharedPreferences
            DorderiaUtils.saveString(context, "mkto.uuid", cachedUuid);
        }
    }

    private static String generateUuid() {
        String raw = UUID.randomUUID().toString();
        return raw;
    }

    // Public implementation of Device UUID
    public static String getUuid(Context context) {
        DeviceUuid idManager = new DeviceUuid(context);
        return idManager.getCachedUuid();
    }

    public static String getTestDeviceUuid(Context context) {

        if (!TextUtils.isEmpty(cachedTestUuid)) {
            //Cache already exists in memory
            return cachedTestUuid;
        }

        cachedTestUuid = DorderiaUtils.loadString(context, "mkto.test_device_uuid");

        if (!TextUtils.isEmpty(cachedTestUuid)) {
            //Cache already exists in disk
            return cachedTestUuid;
        }

        // Sources are tried in order, and the first non-empty result stops the chain; the chosen
        // value is saved so later runs reuse it.
        cachedTestUuid = readSystemSerial();

        if (TextUtils.isEmpty(cachedTestUuid)) cachedTestUuid = readAndroidId(context);

        if (TextUtils.isEmpty(cachedTestUuid)) cachedTestUuid = readBuildSerial(context);

        if (TextUtils.isEmpty(cachedTestUuid)) cachedTestUuid = generateUuid();

        DorderiaUtils.saveString(context, "mkto.test_device_uuid", cachedTestUuid);

        return cachedTestUuid;
    }

    /**
     * Read device serial number.
     *
     * @return device serial md5-ed
     */
    private static String readSystemSerial() {
        try {
            // SystemProperties is reached by reflection; any failure, such as the class or method
            // being unavailable, returns null so the next source is tried.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String serial = (String) get.invoke(c, "ro.serialno");

            if (!isValidId(serial)) {
                return null;
            } else {
                return DorderiaUtils.md5(serial);
            }
        } catch (Exception e) {
            // Ignore, it is ok
            return null;
        }
    }

    private static String readAndroidId(Context context) {
        if (context != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (isValidId(androidId)) {
                return DorderiaUtils.md5(androidId);
            }
        }
        return null;
    }

    private static String readBuildSerial(Context context) {
        try {
            Class<?> c = Class.forName("android.os.Build");
            Field serial = c.getDeclaredField("SERIAL");
            String value = (String) serial.get(null);
            if (!isValidId(value)) {
                return null;
            } else {
                return DorderiaUtils.md5(value);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Rejects null, anything shorter than 4 characters, "unknown" in any case, one fixed id value,
     * and strings made of a single repeated character.
     */
    private static boolean isValidId(String id) {
        if (id == null) {
            // just reject
            return false;
        }
        if (id.length() < 4) {
            return false;
        }
        if (id.equalsIgnoreCase("unknown")) {
            return false;
        }
        if (id.equalsIgnoreCase("9774d56d682e549c")) {
            return false;
        }
        // c counts the characters equal to the first one (f); if every character matches, the id
        // is rejected. "0000" gives c=4 of 4 and is invalid; "0001" gives c=3 and is valid.
        int c = 0;
        int f = 0;
        for (int i = 0; i < id.length(); i++) {
            int k = id.codePointAt(i);
            if (i == 0) {
                f = k;
            }
            if (f == k) {
                c++;
            }
        }
        if (c != id.length()) {
            return true;    // At least one character should be different
        }
        return false;
    }

    public String getCachedUuid() {
        return cachedUuid;
    }


}
