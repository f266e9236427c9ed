/*
 * Runs on the IntentService worker thread, one intent at a time, and branches on the push
 * service's action. A registration reply that has a token saves it under mkto.push_token and
 * reports it with the stored sender id; a reply without one logs the reply's error. A push builds
 * a JSON message from its extras, shows it, and reports the delivery only after showing it.
 */
package com.dorderia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorderia.errors.MktoException;
import com.dorderia.tracking.EventReporter;

import org.json.JSONObject;

import dorderia.push.MktoPushMessage;
import dorderia.utils.DorderiaUtils;

/**
 * Handles what DorderiaBroadcastReceiver receives: a registration reply stores the push token and
 * reports it; a push ("title", "message", "action" and its campaign id "cid") is shown as a
 * notification and reported delivered.
 */
public class DorderiaIntentService extends IntentService {

    public DorderiaIntentService() {
        super("DorderiaIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when the service is restarted, and then there is nothing to
        // handle.
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String token = intent.getStringExtra("registration_id");
            if (TextUtils.isEmpty(token)) {
                DorderiaUtils.logError("Push registration failed: " + intent.getStringExtra("error"));
                return;
            }
            DorderiaUtils.saveString(context, "mkto.push_token", token);
            EventReporter.getInstance(context).reportPushToken(token, DorderiaUtils.loadString(context, "mkto.sender_id"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            try {
                // A missing or non-numeric cid throws here, before anything is shown, and ends in
                // the generic handler below.
                long campaignId = Long.parseLong(intent.getStringExtra("cid"));
                JSONObject push = new JSONObject();
                push.put("title", intent.getStringExtra("title"));
                push.put("message", intent.getStringExtra("message"));
                push.put("action", intent.getStringExtra("action"));
                new MktoPushMessage(push).showNotification(context, campaignId);
                EventReporter.getInstance(context).reportPushDelivered(campaignId);
            } catch (MktoException e) {
                DorderiaUtils.logError(e.getMessage());
            } catch (Exception e) {
                DorderiaUtils.logError("Invalid push message");
            }
        }
    }
}
