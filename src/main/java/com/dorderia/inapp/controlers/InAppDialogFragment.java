/*
 * Shows one in-app message as a title-less dialog themed with InAppTheme. newInstance stores the
 * message as a parcelable argument under "inapp", onCreate reads it back, and onCreateView has
 * LayoutFactory build the view for the message's layout type. Dismissal clears the reporter's
 * in-app suppression flag.
 */
package com.dorderia.inapp.controlers;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorderia.R;
import com.dorderia.tracking.EventReporter;
import com.dorderia.inapp.models.InAppMessage;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InAppDialogFragment extends DialogFragment {

    InAppMessage message;


    public static InAppDialogFragment newInstance(InAppMessage inAppMessage){
        InAppDialogFragment dialog = new InAppDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("inapp",inAppMessage);
        // Arguments, unlike a plain field, are restored when the system recreates the fragment, so
        // onCreate can read the message back.
        dialog.setArguments(args);
        dialog.setStyle(STYLE_NO_TITLE,R.style.InAppTheme);
        return dialog;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getParcelable("inapp");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Can return null when the factory fails to build a view.
        return LayoutFactory.createLayoutView(this.getActivity(), inflater, this, message);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventReporter.getInstance(null).setInAppSuppressed(false);

    }

}
