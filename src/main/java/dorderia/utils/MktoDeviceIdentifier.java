/*
 * Supplies two device identifiers, each cached in a static field and saved through MktoUtils
 * preferences, so later calls and later runs see the same value. The general id is filled into the
 * shared sID by the private constructor, and getOrCreateUUID reads it back through get. The
 * test-device id comes from the first usable source: a system property serial, then the secure
 * Android id, then the build serial. Each source is screened by checkSerial and hashed, and a
 * random UUID is the last resort.
 */
package dorderia.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class MktoDeviceIdentifier {

    private static final String MKTO_DEVICE_ID = "mkto.uuid";
    private static final String MKTO_TEST_DEVICE_ID = "mkto.test_device_uuid";
    /**
     * Shared by all instances; once it is set, the constructor returns at once without reading
     * preferences.
     */
    private static String sID = null;
    private static String testDeviceIdentifier = null;

    private MktoDeviceIdentifier(Context context) {
        if(!TextUtils.isEmpty(sID)) {
            return;
        }
        sID = MktoUtils.readPreference(context, MKTO_DEVICE_ID);
        if(!TextUtils.isEmpty(sID)) {
            return;
        }

        if (TextUtils.isEmpty(sID)) {
            sID = createRandomSerial();
            MktoUtils.writePreference(context, MKTO_DEVICE_ID, sID);
        }
    }

    private static String createRandomSerial() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds a throwaway instance only to run the constructor's load-or-create step, then logs and
     * returns the shared id.
     */
    public static String getOrCreateUUID(Context context){
        MktoDeviceIdentifier deviceIdentifier = new MktoDeviceIdentifier(context);
        MktoUtils.writeDebugLog(deviceIdentifier.get());
        return deviceIdentifier.get();
    }

    public static String getTestDeviceIdentifier(Context mCtx) {
        if(!TextUtils.isEmpty(testDeviceIdentifier)) {
            return testDeviceIdentifier;
        }
        testDeviceIdentifier = MktoUtils.readPreference(mCtx, MKTO_TEST_DEVICE_ID);
        if(!TextUtils.isEmpty(testDeviceIdentifier)) {
            return testDeviceIdentifier;
        }
        // Reached only when neither memory nor preferences hold a value; the winning source is
        // written back below, so later calls stop at the preference read above.
        testDeviceIdentifier = getDeviceSerial();
        if(TextUtils.isEmpty(testDeviceIdentifier)) {
            testDeviceIdentifier = getDeviceId(mCtx);
        }
        if(TextUtils.isEmpty(testDeviceIdentifier)) {
            testDeviceIdentifier = getBuildSerial(mCtx);
        }
        if(TextUtils.isEmpty(testDeviceIdentifier)) {
            testDeviceIdentifier = createRandomSerial();
        }
        MktoUtils.writePreference(mCtx, MKTO_TEST_DEVICE_ID, testDeviceIdentifier);

        return testDeviceIdentifier;
    }

    private static final String getDeviceSerial() {
        try{
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored; any
            // reflection failure falls through to the null return.
            String s = (String) get.invoke(c, "ro.serialno");
            if(!checkSerial(s)) {
                return null;
            }
            return MktoUtils.getHash(s);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    private static final String getDeviceId(Context context){
        if(context != null) {
            String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(checkSerial(s)) {
                return MktoUtils.getHash(s);
            }
        }
        return null;
    }

    private static final String getBuildSerial(Context context){
        try {
            Class<?> c = Class.forName("android.os.Build");
            Field field = c.getDeclaredField("SERIAL");
            String s =  (String) field.get(null);
            if(!checkSerial(s)) {
                return null;
            }
            return MktoUtils.getHash(s);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Rejects null, strings shorter than four characters, "unknown" in any case, the listed id,
     * and strings made of one repeated character. For example, "0000" counts four matches of its
     * first code point and fails, while "0001" counts three and passes.
     */
    private static boolean checkSerial(String s) {
        if (s == null || s.length() < 4) {
            return false;
        }
        if (s.equalsIgnoreCase("unknown")) {
            return false;
        }
        // Android id in some devices
        if (s.equalsIgnoreCase("9774d56d682e549c")) {
            return false;
        }
        // if all chars are the same
        int firstCodePoint = 0;
        int counter = 0;
        for (int i = 0; i < s.length(); i++) {
            int codePoint = s.codePointAt(i);
            if(i == 0) {
                firstCodePoint = codePoint;
            }
            if(firstCodePoint == codePoint) {
                counter++;
            }
        }
        return counter != s.length();
    }

    /**
     * Returns the static sID, so every instance gives the same value.
     */
    public String get() {
        return sID;
    }
}
