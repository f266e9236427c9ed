/*
 * Inflates layout5 and binds the image, close button, both texts and primary button, skipping the
 * background and secondary button even when the message has them.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

public final class Layout5 extends BaseLayout {

    public Layout5(Context context, InAppDialogFragment dialog, InAppMessage inAppMessage) {
        super(context, dialog, inAppMessage);
    }

    public View inflate(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout5, null);

        bindViews(view);

        return view;
    }

    /**
     * Unlike layouts 1 to 3, a STYLE5 close button here is pinned to the parent, not to the
     * content view.
     */
    public void bindViews(View view) {

        if(null != message.getImage())
            applyImage(view);

        if(null != message.getCloseButton())
            applyCloseButton(view);

        if(null != message.getPrimaryText())
            applyPrimaryText(view);

        if(null != message.getSecondaryText())
            applySecondaryText(view);

        if(null!= message.getPrimaryButton())
            applyPrimaryButton(view);

    }
}
