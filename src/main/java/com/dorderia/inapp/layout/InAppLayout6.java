/*
 * Fills the view inflated for the sixth layout type with image, close button, both texts and both
 * buttons, each only when the message supplies it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.View;

import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

/**
 * Initializes an In-App Message View with the given attributes {@link BaseLayout}
 */
public final class InAppLayout6 extends BaseLayout {
    public InAppLayout6(final Context context, final InAppDialogFragment
            dialogFragment, final InAppMessage message) {
        super(context, dialogFragment, message);
    }

    /**
     * Background is the one element this layout never applies; absent elements are skipped and
     * keep their inflated state.
     */
    public final void populate(View layout) {
        if (null != message.getImage()) {
            applyImage(layout);
        }

        if (null != message.getCloseButton()) {
            applyCloseButton(layout);
        }

        if (null != message.getPrimaryText()) {
            applyPrimaryText(layout);
        }

        if (null != message.getSecondaryText()) {
            applySecondaryText(layout);
        }

        if (null != message.getPrimaryButton()) {
            applyPrimaryButton(layout);
        }

        if (null != message.getSecondaryButton()) {
            applySecondaryButton(layout);
        }
    }
}
