package com.dorderia.inapp.controlers;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorderia.R;
import com.dorderia.events.SessionReporter;
import com.dorderia.inapp.models.InAppMessage;

/**
 * DialogFragment to show an In-App Message.
 */
@TargetApi(11)
public final class InAppDialogFragment extends DialogFragment {

    InAppMessage message;

    /**
     * The message goes into the fragment arguments under "inapp", so it is still there when the
     * system recreates the fragment.
     */
    public static InAppDialogFragment newInstance(InAppMessage inAppImageDialog) {
        InAppDialogFragment dialog = new InAppDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("inapp", inAppImageDialog);
        dialog.setArguments(args);
        dialog.setStyle(STYLE_NO_TITLE, R.style.InAppTheme);
        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This key must match the one written in newInstance.
        message = getArguments().getParcelable("inapp");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return InAppViewFactory.createView(getActivity(), inflater, this, message);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Every dismissal clears the in-app flag, whether it comes from a listener, the back key
        // or a touch outside.
        super.onDismiss(dialog);
        /* Clearing the In-App Message flag */
        SessionReporter.getInstance((Context) null).clearInAppFlag();
    }
}
