/*
 * Inflates layout3 and binds a message with no image: the background, close button, both buttons
 * and both texts, each only when the message has it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

public final class Layout3 extends  BaseLayout{

    public Layout3(Context context, InAppDialogFragment dialog, InAppMessage inAppMessage) {
        super(context,dialog,inAppMessage);
    }

    public View inflate(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.layout3,null);

        bindViews(view);

        return view;
    }

    /**
     * This is one of the three layout types for which closeButtonLayoutParams pins a STYLE5 close
     * button to the content view instead of the parent.
     */
    public void bindViews(View view) {

        if(null != message.getBackground())
            applyBackground(view);

        if(null!= message.getCloseButton())
            applyCloseButton(view);

        if(null != message.getPrimaryButton())
            applyPrimaryButton(view);

        if(null != message.getSecondaryButton())
            applySecondaryButton(view);

        if(null != message.getPrimaryText())
            applyPrimaryText(view);

        if(null != message.getSecondaryText())
            applySecondaryText(view);

    }


}
