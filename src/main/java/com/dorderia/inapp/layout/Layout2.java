/*
 * Inflates layout2 and binds only the background, image, close button and primary button; any
 * texts or secondary button in the message are ignored by this layout.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.models.InAppMessage;

public final class Layout2 extends BaseLayout {

    public Layout2(Context context, InAppDialogFragment dialog, InAppMessage inAppMessage) {
        super(context,dialog,inAppMessage);
    }

    public View inflate(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.layout2,null);

        bindViews(view);

        return view;

    }

    /**
     * A part missing from the message leaves its view as the resource defines it.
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
    }


}
