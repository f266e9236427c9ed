/*
 * Fills the view inflated for the fourth layout type with just an image and a close button, each
 * only when the message supplies it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.View;

import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

/**
 * Initializes an In-App Message View with the given attributes {@link BaseLayout}
 */
public final class InAppLayout4 extends BaseLayout {
    public InAppLayout4(final Context context, final InAppDialogFragment
            dialogFragment, final InAppMessage message) {
        super(context, dialogFragment, message);
    }

    /**
     * Background, texts and buttons other than close are never applied here.
     */
    public final void populate(View layout) {
        if (null != message.getImage()) {
            applyImage(layout);
        }

        if (null != message.getCloseButton()) {
            applyCloseButton(layout);
        }
    }
}
