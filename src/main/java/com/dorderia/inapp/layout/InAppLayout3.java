/*
 * Fills the view inflated for the third layout type with background, close button, both buttons
 * and both texts, each only when the message supplies it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.View;

import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

/**
 * Initializes an In-App Message View with the given attributes {@link BaseLayout}
 */
public final class InAppLayout3 extends BaseLayout {
    public InAppLayout3(final Context context, final InAppDialogFragment
            dialogFragment, final InAppMessage message) {
        super(context, dialogFragment, message);
    }

    /**
     * This layout never applies an image; a message image is ignored, and any absent element
     * leaves its view as inflated.
     */
    public final void populate(View layout) {
        if (null != message.getBackground()) {
            applyBackground(layout);
        }

        if (null != message.getCloseButton()) {
            applyCloseButton(layout);
        }

        if (null != message.getPrimaryButton()) {
            applyPrimaryButton(layout);
        }

        if (null != message.getSecondaryButton()) {
            applySecondaryButton(layout);
        }

        if (null != message.getPrimaryText()) {
            applyPrimaryText(layout);
        }

        if (null != message.getSecondaryText()) {
            applySecondaryText(layout);
        }
    }
}
