package com.dorderia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderia.tracking.EventReporter;
import com.dorderia.tracking.TaskQueue;

import dorderia.utils.DorderiaUtils;

/**
 * Started by a tapped push notification: reports the push opened, opens its action, or the app
 * when it has none, and closes. Opened by the mkto://add_test_device link, it registers this
 * device as a test device instead.
 */
public class DorderiaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An instance that is already running gets the new intent here, so it is routed the same
        // way.
        open(intent);
    }

    private void open(Intent intent) {
        Uri link = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && link != null
                && "mkto".equals(link.getScheme()) && "add_test_device".equals(link.getHost())) {
            final String munchkinId = DorderiaUtils.loadString(getApplicationContext(), "mkto.munchkinid");
            // addTestDevice waits for the server, so it runs on the report thread.
            TaskQueue.runOnReportThread(new Runnable() {
                @Override
                public void run() {
                    Dorderia.addTestDevice(DorderiaUtils.getDeviceName().toString(), munchkinId);
                }
            });
            finish();
        } else {
            openPush(intent);
        }
    }

    private void openPush(Intent intent) {
        // A missing campaign id extra is reported as campaign 0.
        EventReporter.getInstance(getApplicationContext()).reportPushOpenSafe(intent.getLongExtra("mkto.campaignId", 0));
        String action = intent.getStringExtra("mkto.primary");
        // With no primary action the app's own launch intent is used; that can be null, and the
        // null check below skips it.
        Intent target = TextUtils.isEmpty(action)
                ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        try {
            if (target != null) {
                startActivity(target);
            }
        } catch (Exception e) {
            // A target that no activity can open is only logged, and the activity still finishes.
            DorderiaUtils.logError("Failed to open push action " + action);
        }
        finish();
    }
}
