/*
 * Inflates layout6 and binds the image, close button, both texts and both buttons, each only when
 * present; the message's background is never applied.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

public final class Layout6 extends BaseLayout {

    public Layout6(Context context, InAppDialogFragment dialog, InAppMessage inAppMessage) {
        super(context, dialog, inAppMessage);

    }

    public View inflate(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout6, null);

        bindViews(view);

        return view;
    }

    /**
     * Besides Layout3, this is the only layout that binds the secondary button, and the only one
     * that binds it together with an image.
     */
    public void bindViews(View view) {

        if (null != message.getImage())
            applyImage(view);

        if (null != message.getCloseButton())
            applyCloseButton(view);

        if (null != message.getPrimaryText())
            applyPrimaryText(view);

        if (null != message.getSecondaryText())
            applySecondaryText(view);

        if (null != message.getPrimaryButton())
            applyPrimaryButton(view);

        if (null != message.getSecondaryButton())
            applySecondaryButton(view);
    }
}
