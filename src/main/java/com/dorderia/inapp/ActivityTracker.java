/*
 * Tracks which activity is in the foreground by registering itself for the application's activity
 * lifecycle callbacks, and passes each start and stop on to the library's static onStart and
 * onStop hooks. The current activity and its class name are set on start and on resume and cleared
 * on every pause, so the reference is non-null only between a start or resume and the next pause.
 * setCurrentActivity lets callers seed the reference, but only while it is empty.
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

import dorderia.utils.DorderiaUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker implements Application.ActivityLifecycleCallbacks{


    private Activity currentActivity;
    private ArrayList<Object> items;
    private String currentActivityName;
    private Token token;


    /**
     * A null context skips registration, so the tracker then learns activities only through
     * setCurrentActivity; a context whose application context is not an Application is logged
     * instead of thrown.
     */
    public ActivityTracker(Context appContext){

        if(appContext != null){

             Context applicationContext= appContext.getApplicationContext();
            try {
                ((Application) applicationContext)
                        .registerActivityLifecycleCallbacks(this);
            } catch (ClassCastException e) {
                DorderiaUtils.logError("Failed to get Application from appContext");
            }
        }

        items = new ArrayList<Object>();
        token = new Token();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

        // The current activity is set on start, not on resume, and it is recorded before
        // Dorderia.onStart receives it.
        currentActivity = activity;
        currentActivityName = activity.getClass().getName();

        Dorderia.onStart(currentActivity);
        DorderiaUtils.logVerbose("onActivityStarted - " + activity.getClass().getName());

    }


    @Override
    public void onActivityResumed(Activity activity) {
        DorderiaUtils.logVerbose("onActivityResumed - " + activity.getClass().getName());
        // Resume records the activity again because the pause before it cleared the reference, and
        // a return from pause does not pass through start.
        currentActivity = activity;
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {

        DorderiaUtils.logVerbose("onActivityPaused - " + activity.getClass().getName());

        // A mismatch is only logged. The reference is cleared either way, so after any pause
        // getCurrentActivity returns null until the next resume or start.
        if (currentActivity != activity) {
            DorderiaUtils.logVerbose(
                    "How's this possible? some activity was paused but its not the " +
                            "same as current activity");
        }

        currentActivityName = null;
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {

        DorderiaUtils.logVerbose("onActivityStopped - " + activity.getClass().getName());
        // Stop leaves the tracked reference alone, since the preceding pause already cleared it.
        Dorderia.onStop(activity);


    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        DorderiaUtils.logVerbose("onActivitySaveInstance - " + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        DorderiaUtils.logVerbose("onActivityDestroyed - " + activity.getClass().getName());
    }

    public Activity getCurrentActivity(){

        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {

        // Seeding only fills an empty slot, so it never replaces an activity the callbacks
        // recorded, and a null argument is ignored.
        if(this.currentActivity == null && null != activity){
            this.currentActivity = activity;
        }
    }

    private class Token{

    }
}
