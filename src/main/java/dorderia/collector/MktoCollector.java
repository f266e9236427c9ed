/*
 * Builds JSON descriptions of the device for reporting. getProfile collects the top-level fields
 * and calls the short getHWProfile(Context, Resources), which reads the Configuration from the
 * given Resources. The fuller getHWProfile(Configuration, DisplayMetrics) adds font scale,
 * mcc/mnc, screen metrics, keyboard, navigation, orientation and touch. Every method is static and
 * no state is shared. getScreenSize and getDeviceType both read the same masked screenLayout bits,
 * so the two values always describe the same size bucket.
 */
package dorderia.collector;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import dorderia.utils.MktoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MktoCollector {
    /**
     * A null context gives an empty object. Any failure partway through is logged, not thrown, and
     * the keys already put are kept.
     */
    public static JSONObject getProfile(Context mCtx){
        // The object is created before the null check, so callers get a non-null result even when
        // no context is given.
        JSONObject profile = new JSONObject();
        if (mCtx != null){
            try {
                // Resources is fetched once and handed to the short hardware profile, which reads
                // its Configuration from it.
                Resources res = mCtx.getResources();
                profile.put("manufacturer", Build.MANUFACTURER);
                profile.put("model", Build.MODEL);
                // The nested object holds only a "screen" object with the size bucket and device
                // type.
                profile.put("hardware", getHWProfile(mCtx, res));
                profile.put("software",MktoUtils.getBuildInfo());
                profile.put("network_info", MktoUtils.haveInternet(mCtx));
                profile.put("location", MktoUtils.getLocationJSON(mCtx));
                // A missing preference reads as false.
                profile.put("new_install", MktoUtils.readPreference(mCtx, "mkto.newuser",false));
            } catch (Exception e) {
                // Only a fixed message is written; the exception itself is not passed on, so its
                // cause does not reach the log.
                MktoUtils.writelog("Failed to capture device state");
            }
        }
        return profile;
    }

    /**
     * Short hardware profile with only screen size and device type.
     */
    private static JSONObject getHWProfile(Context mCtx, Resources res) throws JSONException{
        // The outer object wraps a single "screen" object and adds no other hardware keys.
        JSONObject hw = new JSONObject();
        JSONObject screen  = new JSONObject();
        Configuration config = res.getConfiguration();
        // For an xlarge layout this gives "xlarge", and the next line gives "android_tablet" from
        // the same bits.
        screen.put("screen-size", getScreenSize(config));
        screen.put("device_type", getDeviceType(config));
        hw.put("screen", screen);
        return hw;

    }

    public static String getScreenSize(Configuration config){
        String screenSize = "";
        // The mask isolates the size bits from the other screenLayout flags. Undefined or unlisted
        // sizes give "".
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "xlarge";
                break;
        }
        return screenSize;
    }
    
    /**
     * Fuller hardware profile. mcc and mnc are left out when they are 0.
     */
    static JSONObject getHWProfile(Configuration config, DisplayMetrics displayMetrics) throws Exception {
        JSONObject hw = new JSONObject();
        // fontScale is stored as a number, for example 1.15 when the user picks larger text.
        hw.put("fontScale", config.fontScale);
        if (config.mcc != 0) {
            hw.put("mcc", config.mcc);
        }
        if (config.mnc != 0)
            hw.put("mnc", config.mnc);
        JSONObject screen = new JSONObject();
        screen.put("screen-size", getScreenSize(config));
        screen.put("diagonal-length", getDiagonalLength(displayMetrics));
        // The dpi values are stored as strings from Double.toString, so 400.0f becomes "400.0",
        // unlike the two-decimal diagonal.
        screen.put("xdpi", Double.toString(displayMetrics.xdpi));
        screen.put("ydpi", Double.toString(displayMetrics.ydpi));
        screen.put("pixel-density", getScreenDensity(displayMetrics));
        hw.put("screen", screen);
        // KEYBOARD_UNDEFINED and the default branch both give "unknown", so the "keyboard" key is
        // always present.
        switch (config.keyboard) {
            case Configuration.KEYBOARD_12KEY:
                hw.put("keyboard", "12key");
                break;
            case Configuration.KEYBOARD_QWERTY:
                hw.put("keyboard", "qwerty");
                break;
            case Configuration.KEYBOARD_NOKEYS:
                hw.put("keyboard", "nokeys");
                break;
            case Configuration.KEYBOARD_UNDEFINED:
                hw.put("keyboard", "unknown");
                break;
            default:
                hw.put("keyboard", "unknown");
        }
        // As with the keyboard, every path puts a value, so "nav" is always present and falls back
        // to "unknown".
        switch (config.navigation) {
            case Configuration.NAVIGATION_DPAD:
                hw.put("nav", "dpad");
                break;
            case Configuration.NAVIGATION_NONAV:
                hw.put("nav", "nonav");
                break;
            case Configuration.NAVIGATION_TRACKBALL:
                hw.put("nav", "trackball");
                break;
            case Configuration.NAVIGATION_UNDEFINED:
                hw.put("nav", "unknown");
                break;
            case Configuration.NAVIGATION_WHEEL:
                hw.put("nav", "wheel");
                break;
            default:
                hw.put("nav", "unknown");
        }
        // ORIENTATION_SQUARE and unmatched values add no "orientation" key at all.
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                hw.put("orientation", "landscape");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                hw.put("orientation", "portrait");
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                hw.put("orientation", "unknown");
                break;
        }
        // "touch" is always present, because getTouchMech starts from "unknown".
        hw.put("touch", getTouchMech(config));
        return hw;
    }

    private static String getDiagonalLength(DisplayMetrics displayMetrics) {
        double x;
        double y;
        double diagonalInches;
        // Physical inches are pixels over dpi: 1200/400=3 and 1600/400=4 give a diagonal of 5,
        // reported as "5.00".
        x = displayMetrics.widthPixels / displayMetrics.xdpi;
        // The pixel counts are ints and the dpi values are floats, so this is float division. A
        // dpi of 0 gives infinity, and the formatted result becomes "Infinity".
        y = displayMetrics.heightPixels / displayMetrics.ydpi;
        // The diagonal is the hypotenuse of the physical width and height in inches.
        diagonalInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%1$.2f", diagonalInches);
    }

    private static String getScreenDensity(DisplayMetrics displayMetrics) {
        String pixelDensity = "";
        // Densities not listed here return "".
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_TV:
                pixelDensity = "tvdpi";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                pixelDensity = "mdpi";
                break;
            case DisplayMetrics.DENSITY_LOW:
                pixelDensity = "ldpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                pixelDensity = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                pixelDensity = "xhdpi";
                break;
        }
        return pixelDensity;
    }

    public static String getTouchMech(Configuration config) {
        // TOUCHSCREEN_UNDEFINED and any value not matched below keep this "unknown" default.
        String mech = "unknown";
        switch (config.touchscreen) {
            case Configuration.TOUCHSCREEN_FINGER:
                mech = "finger";
                break;
            case Configuration.TOUCHSCREEN_NOTOUCH:
                mech = "notouch";
                break;
            case Configuration.TOUCHSCREEN_STYLUS:
                mech = "stylus";
                break;
        }
        return mech;
    }

    /**
     * Classification is by size bucket only: large still counts as a phone, only xlarge counts as
     * a tablet, and unmatched values stay "unknown".
     */
    public static String getDeviceType(Configuration config){
        String screenSize = "unknown";
        // Masking works as in getScreenSize, so other screenLayout flags such as long-screen or
        // layout direction do not change the bucket.
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "android_phone";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "android_tablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                screenSize = "unknown";
                break;
        }
        return screenSize;
    }
}
