/*
 * Fills the view inflated for the second layout type with background, image, close button and
 * primary button, each only when the message supplies it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.View;

import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

/**
 * Initializes an In-App Message View with the given attributes {@link BaseLayout}
 */
public final class InAppLayout2 extends BaseLayout {
    public InAppLayout2(final Context context, final InAppDialogFragment
            dialogFragment, final InAppMessage message) {
        super(context, dialogFragment, message);
    }

    /**
     * Texts and a secondary button are never applied here, even if the message carries them, so
     * their views keep the inflated defaults.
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
    }
}
