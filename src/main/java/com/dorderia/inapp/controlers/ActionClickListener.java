/*
 * Carries out the action attached to one tapped in-app element. An action of "close" (any case)
 * only dismisses the dialog; any other action is treated as a web address and opened through an
 * ACTION_VIEW intent, then marked taken on the message and reported with its cid. The dialog is
 * dismissed whatever happens. Two static helpers reset per-session in-app message and campaign
 * state in two different event stores.
 */
package com.dorderia.inapp.controlers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.dorderia.tracking.EventReporter;
import com.dorderia.tracking.EventStore;
import com.dorderia.inapp.models.InAppMessage;

import dorderia.utils.DorderiaUtils;

public class ActionClickListener implements View.OnClickListener{

    private final InAppDialogFragment dialog;
    private final InAppMessage message;
    String url = null;

    public ActionClickListener(String action, InAppMessage message, InAppDialogFragment dialog) {

        url = action;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onClick(View v) {


        // The click is dropped only when both the URL and the dialog are null.
        if (null == url && null == dialog) {
            DorderiaUtils.logError("Failed to perform Action because of null Value");
        } else {
            performAction(v);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void performAction(View view) {

        try {


            if (url.equalsIgnoreCase("close")) {
                //do not perform any thing
                // just close too
            } else {

                if (!url.contains("://")) {
                    url = "http://" + url;
                }

                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // The intent starts only if some activity can handle it, but the tap is marked and
                // reported either way.
                if (web.resolveActivity(dialog.getActivity().getPackageManager()) != null) {
                   dialog.getActivity().startActivity(web);
                }

                message.onActionTaken();
                EventReporter.getInstance(null).reportInAppTapped(message.getCid());
            }
        } catch (Exception exception) {
            DorderiaUtils.logError("Failed to perform action received from In-App Message.");

        } finally {
            // This sits in finally so the dialog closes after a close action, an opened link or a
            // caught exception alike.
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void flush(Context context){
      EventStore.getInstance(context).
              resetSessionInAppMessages();
    }

    /**
     * Resets the campaigns tracked for the current session.
     */
    public static void flushTracking(Context context) {
        com.dorderia.events.EventStore.getInstance(context).resetSessionCampaigns();
    }
}
