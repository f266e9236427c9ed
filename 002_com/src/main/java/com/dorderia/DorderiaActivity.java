package com.dorderia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderia.tracking.EventReporter;

import dorderia.utils.DorderiaUtils;

/**
 * Started by a tapped push notification: reports the push opened, opens its action, or the app
 * when it has none, and closes.
 */
public class DorderiaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPush(intent);
    }

    private void openPush(Intent intent) {
        EventReporter.getInstance(getApplicationContext()).reportPushOpenSafe(intent.getLongExtra("mkto.campaignId", 0));
        String action = intent.getStringExtra("mkto.primary");
        Intent target = TextUtils.isEmpty(action)
                ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        try {
            if (target != null) {
                startActivity(target);
            }
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to open push action " + action);
        }
        finish();
    }
}
