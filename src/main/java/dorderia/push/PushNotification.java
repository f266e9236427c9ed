/*
 * Holds the title, message and action of one push payload and posts it as a system notification
 * whose tap opens DorderiaActivity. The constructor reads these fields from the JSON. showForApp
 * then fills in the app label and icon and calls show. show builds the notification, applies any
 * notification config from Dorderia and posts it under the campaign id. Because setTitle only
 * writes while the title is empty, a title from the payload wins over the app label. Any failure
 * inside show is rethrown as MktoException.
 */
package dorderia.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActivity;
import com.dorderia.DorderiaConfig;
import com.dorderia.errors.MktoException;

import dorderia.utils.DorderiaUtils;

import org.json.JSONObject;

/**
 * Model to put information needed to show Push Notification and which shows
 * push notification.
 */
public class PushNotification {

    private String title;
    private String message;
    private String action;
    private long timestamp;

    // Default icon until the application icon is applied
    private int iconResId = android.R.drawable.sym_def_app_icon;

    /**
     * Creates a notification from the push payload
     *
     * @param data of JSONObject type
     */
    public PushNotification(JSONObject data) {
        // optString returns "" for a missing key, so a payload without a title leaves the title
        // empty, and showForApp can then supply the app label.
        setTitle(data.optString("title"));
        setMessage(data.optString("message"));
        setTimestamp(System.currentTimeMillis());
        setAction(data.optString("action"));
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setAction(String action) {
        this.action = action;
    }

    int getIconResId() {
        return iconResId;
    }

    /**
     * Set push notification icon
     *
     * @param iconResId Application Icon
     */
    void setIconResId(int iconResId) {
        // Zero or negative ids are ignored; ApplicationInfo.icon is 0 when the app declares no
        // icon.
        if (iconResId > 0) this.iconResId = iconResId;
    }

    String getTitle() {
        return title;
    }

    void setTitle(CharSequence title) {
        // The title is write-once: it changes only while it is null or empty, so the first
        // non-empty value stays. Payload "Sale" followed by label "Shop" keeps "Sale"; payload ""
        // followed by label "Shop" gives "Shop".
        if (TextUtils.isEmpty(this.title) && title != null) this.title = title.toString();
    }

    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    @SuppressLint("NewApi")
    private Notification buildNotification(Notification.Builder builder) {
        // Builder.build exists only from API 16, so older levels use getNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return builder.getNotification();
        } else {
            return builder.build();
        }
    }

    /**
     * Builds the tap intent for DorderiaActivity carrying the action under the given key and the
     * campaign id.
     */
    private PendingIntent createPendingIntent(Context context, String key, String action, long campaignId) {
        Intent intent = new Intent(context, DorderiaActivity.class);

        // The action extra is added only when the action is non-empty; the campaign id extra is
        // always added.
        if (!TextUtils.isEmpty(action)) {
            intent.putExtra(key, action);
        }

        intent.putExtra("mkto.campaignId", campaignId);
        intent.setAction("mkto.dummyAction");

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The campaign id, cast to int, is the request code, so each campaign gets its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one for the same campaign so that
        // the new extras take effect.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) campaignId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return contentIntent;
    }

    public void showForApp(Context context, long campaignId) throws MktoException {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

            // This runs after the constructor, so it only fills the title when the payload gave
            // none.
            this.setTitle(pm.getApplicationLabel(appInfo));
            this.setIconResId(appInfo.icon);

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the payload title and the default icon are kept and the
            // notification is still shown.
            DorderiaUtils.logError("Failed to get application info");
        }

        // The notification is shown only from API 11 up; older devices get just a log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            show(context, campaignId);
        } else {
            DorderiaUtils.logError("Dorderia SDK supports devices having Android Version ICE_CREAM_SANDWICH and Above.");
        }
    }

    /**
     * Construct Push notification payload to show as System Tray
     * Notification
     *
     * @param context used to get the notification service and configuration
     */
    @SuppressLint("NewApi")
    public void show(Context context, long campaignId) throws MktoException {
        try {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = createPendingIntent(context, "mkto.primary", action, campaignId);

            //Application intent
            Notification.Builder builder = new Notification.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent);

            //Show message in big view
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                // Big text style is applied only above API 16 (strictly greater), so API 16 itself
                // gets only the plain content text.
                Notification.BigTextStyle bigText = new Notification.BigTextStyle();
                bigText.bigText(getMessage());

                builder.setStyle(bigText);
            }

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (getTitle() != null) {
                builder.setContentTitle(getTitle());
                builder.setTicker(getTitle());
            }
            if (getMessage() != null) {
                builder.setContentText(getMessage());
            }

            // -1 means no configured icon and stays so when there is no notification config.
            int iconId = -1;

            DorderiaConfig.Notification notificationConfig = Dorderia.getInstance(context).getNotificationConfig();
            if (notificationConfig != null) {

                DorderiaUtils.logInfo("Applying notification configuration");

                iconId = notificationConfig.getNotificationSmallIcon();
                Bitmap largeIcon = notificationConfig.getNotificationLargeIcon();

                if (largeIcon != null) builder.setLargeIcon(largeIcon);
            }

            builder.setDefaults(Notification.FLAG_SHOW_LIGHTS
                    | Notification.DEFAULT_LIGHTS
                    | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_SOUND);

            // A configured small icon is used unless it is negative; otherwise the app icon, or
            // the platform default, is used.
            if (iconId < 0) iconId = getIconResId();

            builder.setSmallIcon(iconId);
            builder.setAutoCancel(true);

            //Construct Notification
            Notification notification = buildNotification(builder);
            // FLAG_AUTO_CANCEL is also set directly on the built notification's flags, alongside
            // setAutoCancel.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The same int-cast campaign id as the PendingIntent request code is used here, so a
            // later notification for the same campaign replaces the earlier one in the tray.
            notificationManager.notify((int) campaignId, notification);
            DorderiaUtils.logInfo("Push notification shown to the user.");

        } catch (Exception e) {
            // The original cause is not passed on; callers see only this fixed message.
            throw new MktoException("Failed to show push notification");
        }

    }
}
