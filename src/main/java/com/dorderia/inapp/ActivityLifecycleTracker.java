/*
 * Registers itself with the Application behind the given context so it hears each activity's
 * lifecycle, and keeps the most recently started activity and its class name until the next pause.
 * Start and stop events are forwarded to Dorderia.onStart and Dorderia.onStop, while getActivity
 * reads the held activity and setActivity can seed one when none is held.
 */
package com.dorderia.inapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dorderia.Dorderia;

import java.util.ArrayList;

import dorderia.utils.SdkUtils;

/**
 * Tracks activity lifecycle callbacks, and obtains first activity as the current activity.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Holds the started activity, which is null again after its onActivityPaused. The Dorderia
     * onStart/onStop calls below run once for every activity that starts or stops.
     */
    private Activity currentActivity;
    private ArrayList<Object> pendingObjects;
    private LifecycleMarker marker;
    private String currentActivityName;

    /**
     * With a null context, or an application context that is not an Application (logged as an
     * error), nothing is registered, so no callbacks arrive and only setActivity can fill the
     * current activity; the fields below are created in every case.
     */
    public ActivityLifecycleTracker(final Context appContext) {
        if (null != appContext) {
            android.content.Context context = appContext.getApplicationContext();
            try {
                ((android.app.Application) context).registerActivityLifecycleCallbacks(this);
            } catch (ClassCastException e) {
                SdkUtils.logError("Failed to get Application from appContext");
            }
        }
        pendingObjects = new ArrayList<>();
        marker = new LifecycleMarker();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start replaces whatever activity was held before.
        this.currentActivity = activity;
        this.currentActivityName = activity.getClass().getName();

        Dorderia.onStart(currentActivity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Both fields are cleared whichever activity pauses, so getActivity returns null from a
        // pause until the next start or setActivity call.
        currentActivityName = null;
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stopped activity itself is forwarded, since currentActivity may already be null
        // after a pause or may hold a different activity.
        Dorderia.onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public final Activity getActivity() {
        return this.currentActivity;
    }

    public final void setActivity(final Activity activity) {
        // A null argument is ignored and a held activity is never overwritten here; only the
        // lifecycle callbacks replace or clear it.
        if ((this.currentActivity == null) && (activity != null)
                ) {
            this.currentActivity = activity;
        }
    }

    private final class LifecycleMarker {
        private LifecycleMarker() {

        }
    }
}
