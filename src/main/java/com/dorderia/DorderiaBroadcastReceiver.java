/*
 * Forwards every broadcast to DorderiaIntentService as a copy of the intent with only the target
 * class changed, so the action and extras reach the service unchanged.
 */
package com.dorderia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's broadcasts, the registration reply and the pushes, and hands each
 * to DorderiaIntentService, which handles it off the main thread.
 */
public class DorderiaBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, DorderiaIntentService.class));
    }
}
