/*
 * Holds the title, message and action read from a push payload and turns them into a system
 * notification that opens DorderiaActivity when tapped. showNotification first fills the title
 * from the app label when the payload gave none and takes the app icon as the fallback small icon.
 * It then posts through showPushJellyBeanAndAbove, which builds the notification with
 * getNotification and notifies under the campaign id. getNotification reads a channel name
 * preference and the SDK notification config at build time.
 */
package dorderia.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActivity;
import com.dorderia.DorderiaConfig;
import com.dorderia.errors.MktoException;

import dorderia.utils.MktoUtils;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MktoPushMessage {
    //Different styles of Push Notifications.
    enum MktoPushStyle {
        NORMAL
    }
    //Different types of Push Notifications.
    enum MktoPushType {
        NORMALVIEW, BIGVIEW
    }
    /**
     * Replaced only by a positive resource id passed to setDefaultIcon.
     */
    private int defaultIcon = android.R.drawable.sym_def_app_icon;
    private String message;
    private String title;
    private long time;
    private String action;

    /**
     * optString returns an empty string for a missing key, so an absent title leaves room for the
     * app label set later. The time field is not what the notification shows; getNotification
     * stamps its own current time.
     */
    public MktoPushMessage (JSONObject pushDetails){
        setTitle(pushDetails.optString("title"));
        setMessage(pushDetails.optString("message"));
        setTime(System.currentTimeMillis());
        setAction(pushDetails.optString("action"));
    }

    long getTime() {
        return time;
    }

    void setTime (long time) {
        this.time = time;
    }

    public String getAction(){
        return action;
    }

    void setAction (String action){
        this.action = action;
    }

    int getDefaultIcon () {
        return defaultIcon;
    }

    void setDefaultIcon(int resourceId) {
        // Zero, which ApplicationInfo.icon holds for an app without an icon, keeps the previous
        // icon.
        if (resourceId > 0) {
            defaultIcon = resourceId;
        }
    }

    String getTitle () {
        return title;
    }

    void setTitle(CharSequence title) {
        // The first non-empty title wins: a payload title "Sale" survives the later app label,
        // while an empty payload title is replaced by it. Null arguments are ignored.
        if (TextUtils.isEmpty(this.title) && title != null) {
            this.title = title.toString();
        }
    }

    String getMessage () {
        return message;
    }

    void setMessage (String message) {
        this.message = message;
    }

    @SuppressLint("NewApi")
    private Notification runBuilder(Notification.Builder builder){
        Notification notification;
        // build() needs Jelly Bean; older builders only offer getNotification().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        return notification;
    }
    private PendingIntent getDorderiaActivityIntent(Context context, String primaryKey, String value,long campiagnID){
        Intent actIntent = new Intent(context,DorderiaActivity.class);
        if (!TextUtils.isEmpty(value)){
            actIntent.putExtra(primaryKey, value);
        }
        // The campaign id is always attached, even when no action value is.
        actIntent.putExtra("mkto.campaignId",campiagnID);
        actIntent.setAction("mkto.dummyAction");
        actIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the campaign id cast to int, so each campaign keeps its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same code.
        return PendingIntent.getActivity(context, (int) campiagnID, actIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }
    public void showNotification(Context context, long campaignId) throws MktoException {
        try {
            PackageManager appPackageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = appPackageManager.getApplicationInfo(context.getPackageName(),0);
            // Only takes effect when the payload title was empty.
            setTitle(appPackageManager.getApplicationLabel(applicationInfo));
            setDefaultIcon(applicationInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the payload title and the system default icon stay in place.
            MktoUtils.writeError("Failed to get application info");
        }
        // Below Honeycomb nothing is posted, only an error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            showPushJellyBeanAndAbove(context,campaignId);
        } else {
            MktoUtils.writeError("Dorderia SDK supports devices having Android Version ICE_CREAM_SANDWICH and Above.");
        }
    }

    @SuppressLint("NewApi")
    public void showPushJellyBeanAndAbove(Context context, long campiagnId) throws MktoException {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = getNotification(context, campiagnId);
            // Posting again for the same campaign id replaces the earlier notification.
            notificationManager.notify((int)campiagnId, notification);
            MktoUtils.writeInfo("Push notification shown to the user.");
        } catch (Exception ex) {
            // Any failure, including a null manager, surfaces as this exception without the
            // original cause.
            throw new MktoException("Failed to show push notification");
        }
    }

    @SuppressWarnings("deprecation")
    public Notification getNotification(Context context, long campaignId) {
        int defaultValues = 0;
        int smallIcon = -1;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingActivityIntent = getDorderiaActivityIntent(context, "mkto.primary", action, campaignId);

        // Used as is up to Android 7.1; newer versions replace it below with a channel-bound
        // builder carrying the same time and intent.
        Notification.Builder builder =
                new Notification.Builder(context)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingActivityIntent);
        String channelName = MktoUtils.readPreference(context, "mkto.channel_name");
        // An unset or empty preference falls back to this fixed name.
        if (TextUtils.isEmpty(channelName)){
            channelName = "MKTO";
        }
        MktoUtils.writeInfo("Push Notification Channel Name :- "+channelName);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String NOTIFICATION_CHANNEL_ID = "default";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // An existing channel with this id is kept rather than duplicated, so this runs on
            // every notification.
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingActivityIntent);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle().bigText(getMessage()));
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(uri);
        if (getTitle() != null) {
            builder.setContentTitle(getTitle());
            builder.setTicker(getTitle());
        }
        if (getMessage() != null) {
            builder.setContentText(getMessage());
        }

        DorderiaConfig.Notification notificationConfig = Dorderia.getInstance(context).getNotificationConfig();
        if (notificationConfig != null) {
            MktoUtils.writeInfo("Applying notification configuration");
            smallIcon = notificationConfig.getNotificationSmallIcon();
            Bitmap largeIcon = notificationConfig.getNotificationLargeIcon();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }
        defaultValues |= Notification.DEFAULT_LIGHTS;
        defaultValues |= Notification.DEFAULT_SOUND;
        defaultValues |= Notification.DEFAULT_VIBRATE;
        builder.setDefaults(defaultValues);

        // -1 acts as a sentinel: without a config, or with a negative configured icon, the app
        // icon is used.
        if (smallIcon < 0) {
            smallIcon = getDefaultIcon();
        }
        builder.setSmallIcon(smallIcon);
        builder.setAutoCancel(true);
        Notification notification = runBuilder(builder);
        // Auto-cancel is set on the builder and again as a flag, so a tap dismisses the
        // notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }
}
