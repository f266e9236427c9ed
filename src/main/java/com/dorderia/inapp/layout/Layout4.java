/*
 * Inflates layout4 and binds only the image and the close button; no background, text or button
 * from the message is applied.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

public final class Layout4 extends  BaseLayout{

    public Layout4(Context context,InAppDialogFragment dialog ,InAppMessage inAppMessage) {
        super(context, dialog ,inAppMessage);
    }


    public View inflate(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.layout4,null);

        bindViews(view);

        return view;
    }

    /**
     * With neither an image nor a close button in the message, the view comes back as the resource
     * defines it.
     */
    public void bindViews(View view) {

        if(null != message.getImage())
            applyImage(view);

        if(null != message.getCloseButton())
            applyCloseButton(view);
    }
}
