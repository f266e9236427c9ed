package com.dorderia.inapp.controlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorderia.events.EventStore;
import com.dorderia.events.SessionReporter;
import com.dorderia.inapp.models.InAppMessage;

import dorderia.utils.SdkUtils;

/**
 * ClickListener for InAppMessage View elements.
 * By default tracks InAppMessage clicks as interactions.
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * One listener is bound to one view of one message. The dialog is dismissed after every click
     * that passes the null check.
     */
    private final InAppDialogFragment dialog;
    String url;
    private final InAppMessage message;

    /**
     * Constructs an ActionClickListener with given parameters.
     *
     * @param url     The URL which should open when the click event initiated over a View.
     * @param message InAppMessage instance to track User interactions
     * @param dialog  DialogFragment, which should dismiss when the Click happens over a View having Close Action.
     */
    public ActionClickListener(String url, InAppMessage message, InAppDialogFragment dialog) {
        this.url = url;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onClick(final View view) {
        // This returns early only when both are null. The call to dismiss in the finally block
        // below is skipped too.
        if (null == url && null == dialog) {
            SdkUtils.logError("Failed to perform Action because of null Value");
            return;
        }

        try {
            // "close", in any case, opens and tracks nothing. The finally block still dismisses
            // the dialog.
            if (url.equalsIgnoreCase("close")) {
                return;
            }

            if (!url.contains("://")) {
                url = "http://" + url;
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setData(Uri.parse(url));
            // The activity starts only if something on the device can handle the intent. The
            // action and tap are recorded either way.
            if (intent.resolveActivity(dialog.getActivity().getPackageManager()) != null) {
                dialog.getActivity().startActivity(intent);
            }
            message.onActionTaken();
            SessionReporter.getInstance((Context) null).trackInAppTap(message.getCampaignId());
        } catch (final Exception e) {
            SdkUtils.logError("Failed to perform action received from In-App Message.");
        } finally {
            // This runs on success, on "close" and after any caught exception, so the dialog
            // always closes.
            this.dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Resets the campaigns tracked for the current session.
     */
    public static void flushTracking(Context context) {
        EventStore.getInstance(context).resetSessionCampaigns();
    }
}
