/*
 * Inflates the layout1 resource and binds the background, image, close button, primary button and
 * both texts, applying each part only when the message supplies it.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

public final class Layout1 extends BaseLayout {


    public Layout1(Context context, InAppDialogFragment dialog, InAppMessage inAppMessage) {
        super(context,dialog,inAppMessage);
    }

    public View inflate(LayoutInflater inflater) {

    // With a null root, the inflated view is not attached to any parent here.
    View view = inflater.inflate(R.layout.layout1,null);
        bindViews(view);




        return view;}

    /**
     * Each step is skipped when its model part is null, which leaves that view as the resource
     * defines it.
     */
    public void bindViews(View view) {
       if(null != message.getBackground())
        applyBackground(view);

        if(null != message.getImage())
            applyImage(view);

        if(null!= message.getCloseButton())
            applyCloseButton(view);

        if(null != message.getPrimaryButton())
            applyPrimaryButton(view);

        if(null != message.getPrimaryText())
            applyPrimaryText(view);

        if(null != message.getSecondaryText())
            applySecondaryText(view);
    }


}
