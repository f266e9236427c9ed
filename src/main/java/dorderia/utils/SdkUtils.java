/*
 * Groups the helpers the SDK's other classes share: logging under the MKTO tag, typed reads and
 * writes on one private shared-preferences file, MD5 hex hashing, and collectors of app, build,
 * network and location details as JSON. buildHeaders ties them together, putting the stored secret
 * key and ETag, the app version and both InstallUuid identifiers into the header list that
 * HttpRequests sends. Preference getters fall back to a default instead of throwing when the
 * context is null or the stored value has another type. Setters silently skip a null context or an
 * empty key.
 */
package dorderia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {

  protected static Boolean cachedBoolean = null;

  public static void logDebug(String message) {
    Log.d("MKTO", message);
  }

  public static void logError(String message) {
    Log.e("MKTO", message);
  }

  public static void logWarn(String message) {
    Log.w("MKTO", message);
  }

  public static void logInfo(String message) {
    Log.i("MKTO", message);
  }

  public static void removePref(Context context, String key) {
    if (context != null && !TextUtils.isEmpty(key)) {
      // Every preference helper opens the same com.mkto.mobile file. commit writes synchronously,
      // so the change is on disk before the call returns.
      SharedPreferences.Editor editor = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE).edit();
      editor.remove(key);
      editor.commit();
    }
  }

  public static void storeString(Context context, String key, String value) {
    // A null value is ignored rather than stored, so this cannot clear a key; removePref does
    // that.
    if (context != null && !TextUtils.isEmpty(key) && value != null) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE).edit();
      editor.putString(key, value);
      editor.commit();
    }
  }

  public static String getString(Context context, String key) {
    String result = null;
    if (context != null) {
      SharedPreferences settings = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE);
      try {
        // A missing key yields an empty string, while a null context or a non-String value under
        // the key yields null. Callers test with TextUtils.isEmpty to cover both.
        result = settings.getString(key, "");
      } catch (ClassCastException ex) {
        result = null;
      }
    }
    return result;
  }

  public static void storeBoolean(Context context, String key, boolean value) {
    if (context != null && !TextUtils.isEmpty(key)) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE).edit();
      editor.putBoolean(key, value);
      editor.commit();
    }
  }

  public static boolean getBoolean(Context context, String key) {
    boolean result = false;
    if (context != null) {
      SharedPreferences settings = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE);
      try {
        result = settings.getBoolean(key, false);
      } catch (ClassCastException ex) {
        result = false;
      }
    }
    return result;
  }

  public static int getInt(Context context, String key) {
    int result = 0;
    if (context != null) {
      SharedPreferences settings = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE);
      try {
        result = settings.getInt(key, 0);
      } catch (ClassCastException ex) {
        result = 0;
      }
    }
    return result;
  }

  public static void storeInt(Context context, String key, int value) {
    if (context != null && !TextUtils.isEmpty(key)) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE).edit();
      editor.putInt(key, value);
      editor.commit();
    }
  }

  /**
   * Unlike the other getters, the fallback here is the caller's defValue, returned for a null
   * context, a missing key or a value of the wrong type.
   */
  public static long getLong(Context context, String key, long defValue) {
    long result = defValue;
    if (context != null) {
      SharedPreferences settings = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE);
      try {
        result = settings.getLong(key, defValue);
      } catch (ClassCastException ex) {
        result = defValue;
      }
    }
    return result;
  }

  public static void storeLong(Context context, String key, long value) {
    if (context != null && !TextUtils.isEmpty(key)) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.mkto.mobile", Activity.MODE_PRIVATE).edit();
      editor.putLong(key, value);
      editor.commit();
    }
  }

  /**
   * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of text, or null if the digest
   * or encoding is unavailable. A null text throws NullPointerException from getBytes.
   */
  static String md5(String text) {
    String md5Str = null;
    MessageDigest digest = null;
    int ln = 0;
    try {
      digest = MessageDigest.getInstance("MD5");
      byte[] textData = text.getBytes("UTF-8");
      if (textData != null) {
        ln = textData.length;
        digest.update(textData, 0, ln);
      }
      byte[] md5 = digest.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < md5.length; ++i) {
        // high nibble first, then low nibble
        int halfByte = (md5[i] >>> 4) & 0x0F;
        int two_halfs_count = 0;
        do {
          if (halfByte >= 0 && halfByte <= 9) {
            hexString.append((char) ('0' + halfByte));
          } else {
            hexString.append((char) ('a' + (halfByte - 10)));
          }
          halfByte = md5[i] & 0x0F;
        } while (two_halfs_count++ <= 0);
      }
      md5Str = hexString.toString();
    } catch (NoSuchAlgorithmException ex) {
      md5Str = null;
    } catch (UnsupportedEncodingException ex) {
      md5Str = null;
    }
    return md5Str;
  }

  /**
   * Falls back to unknown when the context is null or the package is not found.
   */
  private static String getVersionName(Context context) {
    String versionName = "unknown";
    if (context != null) {
      try {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        SdkUtils.logDebug("VersionNotFoundException");
      }
    }
    return versionName;
  }

  /**
   * versionCode is converted to text, e.g. 12 becomes "12". checkBlocked also uses this string as
   * the prefix of its flag key.
   */
  public static String getVersionCode(Context context) {
    String versionCode = "unknown";
    if (context != null) {
      try {
        versionCode = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
      } catch (Exception e) {
        SdkUtils.logDebug("VersionNotFoundException");
      }
    }
    return versionCode;
  }

  /**
   * Any exception stops filling but keeps the keys already added. getISO3Country and
   * getISO3Language can throw for locales with no three-letter code, and placing them last keeps
   * the other locale keys when they do.
   */
  public static JSONObject getBuildInfo() {
    JSONObject buildInfo = new JSONObject();
    try {
      buildInfo.put("brand", Build.BRAND);
      buildInfo.put("product", Build.PRODUCT);
      buildInfo.put("sdk", Build.VERSION.RELEASE);
      buildInfo.put("api-level", Build.VERSION.SDK_INT);
      buildInfo.put("build", Build.ID);

      Locale locale = Locale.getDefault();
      if (locale != null) {
        buildInfo.put("locale", locale.toString());
        buildInfo.put("language", locale.getLanguage());
        buildInfo.put("locale_country", locale.getCountry());
        buildInfo.put("language_variant", locale.getVariant());
        buildInfo.put("locale_iso3_country", locale.getISO3Country());
        buildInfo.put("locale_iso3_language", locale.getISO3Language());
      }

    } catch (Exception e) {
      logDebug("Failed to get build information");
    }

    return buildInfo;
  }

  /**
   * A null context or a missing permission throws inside the try and is caught by the generic
   * branch. That branch logs a permission hint and returns whatever keys were put so far, possibly
   * none.
   */
  public static JSONObject getNetworkInfo(Context context) {
    JSONObject networkInfo = new JSONObject();
    try {
      String phoneType = "";
      TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
      switch (telephonyManager.getPhoneType()) {
        case TelephonyManager.PHONE_TYPE_NONE:
          phoneType = "NONE";
          break;

        case TelephonyManager.PHONE_TYPE_GSM:
          phoneType = "GSM";
          break;

        case TelephonyManager.PHONE_TYPE_CDMA:
          phoneType = "CDMA";
          break;
        default:
          phoneType = "UNKNOWN";
          break;
      }

      networkInfo.put("service_provider", (telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "n/a"));
      networkInfo.put("phone_type", phoneType);

      ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
      if (activeNetwork != null) {
        networkInfo.put("availability", activeNetwork.isAvailable());
        networkInfo.put("on_roaming", activeNetwork.isRoaming());
        networkInfo.put("is_connected", activeNetwork.isConnected());
        // connection_type is empty when the active network is not connected, and absent altogether
        // when there is no active network.
        networkInfo.put("connection_type", activeNetwork.isConnected() ? activeNetwork.getTypeName() : "");
      } else {
        networkInfo.put("availability", false);
        networkInfo.put("is_connected", false);
        networkInfo.put("on_roaming", false);
        SdkUtils.logDebug("unable to find network connection");
      }
    } catch (JSONException e) {
    } catch (Exception e) {
      SdkUtils.logDebug("Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
    }
    return networkInfo;
  }

  public static boolean hasPermission(Context context, String permission) {
    boolean hasPermission = false;
    if (context != null) {
      if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        hasPermission = true;
      } else {
        hasPermission = false;
      }
    }
    return hasPermission;
  }

  public static int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  private static Location getLastLocation(Context context) {
    // Either location permission is enough. Only the network provider's last fix is read, so the
    // result may be null or stale even with permission.
    if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
      Location loc = null;
      try {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      } catch (Exception e) {
        Log.e("MKTO", "Failed to get location");
      }
      return loc;
    }
    return null;
  }

  public static JSONObject getLocationJson(Context context) {
    JSONObject params = new JSONObject();
    try {
      Location loc = getLastLocation(context);
      // No fix returns null rather than an empty object.
      if (loc == null) {
        return null;
      }
      params.put("latitude", loc.getLatitude());
      params.put("longitude", loc.getLongitude());
    } catch (Exception ex) {
      Log.e("MKTO", "Error getting location");
      return null;
    }

    return params;
  }

  /**
   * Stores the flag under the app's version code plus blocked, e.g. 12blocked, so a new app
   * version starts unblocked. A false or missing blocked value leaves any earlier flag in place.
   */
  public static void checkBlocked(Context context, JSONObject json) {
    boolean blocked = json.optBoolean("blocked", false);
    if (blocked) {
      String versionCode = getVersionCode(context);
      SdkUtils.storeBoolean(context, versionCode + "blocked", true);
    }
  }

  /**
   * Reads the key formed from the given string plus blocked, so it matches checkBlocked only when
   * passed the version code string.
   */
  public static boolean isBlocked(Context context, String uuid) {
    return SdkUtils.getBoolean(context, uuid + "blocked");
  }

  public static long currentTimeSeconds() {
    // Integer division truncates, so 1999 ms counts as 1 second.
    return (System.currentTimeMillis() / 1000);
  }

  public static boolean isDebuggable(Context context) {
    if (context != null) {
      // Tests FLAG_DEBUGGABLE in the application's flags, which reflects how the app was built,
      // not whether a debugger is attached.
      return (0 != ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
    } else {
      return false;
    }
  }

  public static float dpToPx(int dp) {
    // Uses the system display density, so 10 dp at density 2.0 returns 20.0 px. The result is not
    // rounded.
    return dp * Resources.getSystem().getDisplayMetrics().density;
  }

  public static List<Header> buildHeaders(Context context, boolean includeEtag) {
    List<Header> headers = new ArrayList<Header>(10);
    headers.add(new BasicHeader("p", "android"));
    // If no secret key is stored, this header carries an empty string; if context is null, it
    // carries null.
    headers.add(new BasicHeader("sec", SdkUtils.getString(context, "mkto.secretkey")));
    headers.add(new BasicHeader("sdkvr", Integer.toString(6)));
    headers.add(new BasicHeader("appbd", SdkUtils.getVersionCode(context)));
    headers.add(new BasicHeader("appver", SdkUtils.getVersionName(context)));
    // Both InstallUuid getters may create and persist a new ID on first use, so building headers
    // can write to preferences.
    headers.add(new BasicHeader("uuid", InstallUuid.getUuid(context)));
    headers.add(new BasicHeader("tduuid", InstallUuid.getTestDeviceUuid(context)));
    headers.add(new BasicHeader("tz", TimeZone.getDefault().getID()));
    headers.add(new BasicHeader("lc", Locale.getDefault().getLanguage()));

    if (includeEtag) {
      // An unset ETag sends If-None-Match with an empty value.
      String etag = SdkUtils.getString(context, "initETag");
      headers.add(new BasicHeader("If-None-Match", etag));
    }

    return headers;
  }

  public static CharSequence getDeviceName() {
    // Joins brand, manufacturer and model with underscores into one string.
    return "" + android.os.Build.BRAND + "_" + android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
  }

  public static final boolean isValidEmail(CharSequence target) {
    if (TextUtils.isEmpty(target)) {
      return false;
    } else {
      // Empty or null input is rejected before matching; otherwise the whole sequence must match
      // the platform's email pattern.
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  public static boolean hasRequiredFields(String secureAccessKey, String secureSignature, long secureTimestamp, String secureEmail) {
    // A secureTimestamp of 0 counts as missing.
    if (TextUtils.isEmpty(secureAccessKey) || TextUtils.isEmpty(secureSignature) || secureTimestamp == 0 || TextUtils.isEmpty(secureEmail)) {
      return false;
    }
    return true;
  }
}
