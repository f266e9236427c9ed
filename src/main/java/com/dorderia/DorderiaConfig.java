/*
 * Holds plain settings objects for the SDK: Notification carries the push icons, and SecureMode
 * carries the values of a secure-mode signature. Neither class checks its values; each setter
 * stores what it gets, so the bitmap reference the caller passes is the one kept.
 */
package com.dorderia;

import android.graphics.Bitmap;

/**
 * Settings an app hands to the SDK.
 */
public final class DorderiaConfig {

    /**
     * Icons for push notifications, see Dorderia.setNotificationConfig. A small icon below 0 means
     * the app's own icon.
     */
    public static class Notification {
        /**
         * Starts at -1, so an app that never sets a small icon gets the app's own icon.
         */
        private int notificationSmallIcon = -1;
        private Bitmap notificationLargeIcon;

        public int getNotificationSmallIcon() {
            return notificationSmallIcon;
        }

        public void setNotificationSmallIcon(int notificationSmallIcon) {
            this.notificationSmallIcon = notificationSmallIcon;
        }

        public Bitmap getNotificationLargeIcon() {
            return notificationLargeIcon;
        }

        public void setNotificationLargeIcon(Bitmap notificationLargeIcon) {
            this.notificationLargeIcon = notificationLargeIcon;
        }
    }

    /**
     * The signature that uploads carry in secure mode, see Dorderia.setSecureSignature.
     */
    public static class SecureMode {
        /**
         * All four fields start as null or 0 until the app sets them.
         */
        private String accessKey;
        private String signature;
        private long timestamp;
        private String email;

        public String getAccessKey() {
            return accessKey;
        }

        public void setAccessKey(String accessKey) {
            this.accessKey = accessKey;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
