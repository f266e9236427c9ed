/*
 * Fills the view inflated for the first layout type with background, image, close button, primary
 * button, primary text and secondary text, each only when the message supplies it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.View;

import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

/**
 * Initializes an In-App Message View with the given attributes {@link BaseLayout}
 */
public final class InAppLayout1 extends BaseLayout {
    public InAppLayout1(final Context context, final InAppDialogFragment
            dialogFragment, final InAppMessage message) {
        super(context, dialogFragment, message);
    }

    /**
     * A message with none of these elements leaves the view as inflated; a secondary button is
     * never applied by this layout even when the message has one.
     */
    public final void populate(View layout) {
        if (null != message.getBackground()) {
            applyBackground(layout);
        }

        if (null != message.getImage()) {
            applyImage(layout);
        }

        if (null != message.getCloseButton()) {
            applyCloseButton(layout);
        }

        if (null != message.getPrimaryButton()) {
            applyPrimaryButton(layout);
        }

        if (null != message.getPrimaryText()) {
            applyPrimaryText(layout);
        }

        if (null != message.getSecondaryText()) {
            applySecondaryText(layout);
        }
    }
}
