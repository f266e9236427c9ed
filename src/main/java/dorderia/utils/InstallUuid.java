/*
 * Provides two device identifiers, each cached in a static field and persisted in shared
 * preferences. One is a random per-install UUID. The other is a test-device ID taken from the
 * first usable of the system serial property, the secure ANDROID_ID and Build.SERIAL, each
 * MD5-hashed, with a random UUID as the last fallback. Once set, a value comes from memory and
 * then from preferences, so it stays stable across launches.
 */
package dorderia.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public final class InstallUuid {
  private static String uuid               = null;
  private static String testDeviceUuid     = null;

  /**
   * The constructor exists only for its side effect on the static uuid. It checks memory, then the
   * stored mkto.uuid, then creates a new random UUID and saves it.
   */
  private InstallUuid(Context context) {
    if (!TextUtils.isEmpty(uuid)) {
      return;
    }

    uuid = SdkUtils.getString(context, "mkto.uuid");
    if (!TextUtils.isEmpty(uuid)) {
      return;
    }

    if (TextUtils.isEmpty(uuid)) {

      uuid = UUID.randomUUID().toString();
      SdkUtils.storeString(context, "mkto.uuid", uuid);
    }
  }

  public static String getUuid(Context context) {
    new InstallUuid(context);
    return uuid;
  }

  public static String getTestDeviceUuid(Context context) {

    if (!TextUtils.isEmpty(testDeviceUuid)) {
      return testDeviceUuid;
    }

    testDeviceUuid = SdkUtils.getString(context, "mkto.test_device_uuid");
    if (!TextUtils.isEmpty(testDeviceUuid)) {
      return testDeviceUuid;
    }

    if (TextUtils.isEmpty(testDeviceUuid)) {
      testDeviceUuid = getSystemSerial();
    }

    if (TextUtils.isEmpty(testDeviceUuid)) {
      String androidId = null;
      if (context != null) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      testDeviceUuid = isValidId(androidId) ? SdkUtils.md5(androidId) : null;
    }

    if (TextUtils.isEmpty(testDeviceUuid)) {
      testDeviceUuid = getBuildSerial();
    }

    if (TextUtils.isEmpty(testDeviceUuid)) {
      testDeviceUuid = UUID.randomUUID().toString();
    }

    // Reached only when a new ID had to be derived, so later calls stop at the cache or
    // preferences and return the same value.
    SdkUtils.storeString(context, "mkto.test_device_uuid", testDeviceUuid);

    return testDeviceUuid;
  }

  private static String getSystemSerial() {
    String serial = null;

    try {
      Class<?> systemPropertiesClass;
      systemPropertiesClass = Class.forName("android.os.SystemProperties");
      // SystemProperties is a hidden platform class, so it is reached by reflection. Any failure
      // yields null, which falls through to the next source.
      Method getMethod = systemPropertiesClass.getMethod("get", new Class[] { String.class });
      serial = (String) getMethod.invoke(systemPropertiesClass, new Object[] { "ro.serialno" });
      serial = isValidId(serial) ? SdkUtils.md5(serial) : null;
    } catch (Exception e) {
      serial = null;
    }
    return serial;
  }

  private static String getBuildSerial() {
    String serial = null;
    try {
      Class<?> buildClass;
      buildClass = Class.forName("android.os.Build");
      Field field = buildClass.getDeclaredField("SERIAL");
      serial = (String) field.get(null);
      serial = isValidId(serial) ? SdkUtils.md5(serial) : null;
    } catch (Exception e) {
      serial = null;
    }

    return serial;
  }

  /**
   * Rejects null, strings shorter than 4, unknown in any case, one fixed literal, and strings made
   * of one repeated character. For example, 0000 gives sum 4, equal to its length, so false; 0001
   * gives sum 3, so true.
   */
  private static boolean isValidId(String id) {

    if (id == null) {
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

    int first = 0;
    int sum = 0;
    for (int i = 0; i < id.length(); i++) {
      int curr = id.codePointAt(i);
      if (i == 0) {
        first = curr;
      }

      if (first == curr) {
        sum++;
      }
    }
    if (sum != id.length()) {
      return true;
    }

    return false;
  }
}
