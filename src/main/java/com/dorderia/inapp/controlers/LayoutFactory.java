/*
 * Chooses, inflates and binds the view for an in-app message by its layout type, with one LayoutN
 * class for each enum constant. Any exception raised while inflating or binding is logged at debug
 * level and turned into a null result, so callers get either a bound view or null.
 */
package com.dorderia.inapp.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.inapp.layout.Layout1;
import com.dorderia.inapp.layout.Layout2;
import com.dorderia.inapp.layout.Layout3;
import com.dorderia.inapp.layout.Layout4;
import com.dorderia.inapp.layout.Layout5;
import com.dorderia.inapp.layout.Layout6;
import com.dorderia.inapp.models.InAppMessage;

import dorderia.utils.DorderiaUtils;

public class LayoutFactory {

    /**
     * Each constant pairs with the LayoutN class of the same number in createLayoutView.
     */
    public static enum LayoutType {
        LAYOUT_1,
        LAYOUT_2,
        LAYOUT_3,
        LAYOUT_4,
        LAYOUT_5,
        LAYOUT_6
    }



    public static View createLayoutView(Context context, LayoutInflater inflater, InAppDialogFragment dialog, InAppMessage inAppMessage) {


        // A null context returns null before the message is even read.
        if (null == context)
            return null;


        View view = null;
        try {

            // A null layout type makes the switch throw, and the catch below turns that into null
            // as well.
            switch (inAppMessage.getLayoutType()) {
                case LAYOUT_1:
                    view = new Layout1(context, dialog, inAppMessage).inflate(inflater);
                    break;
                case LAYOUT_2:
                    view = new Layout2(context, dialog, inAppMessage).inflate(inflater);
                    break;

                case LAYOUT_3:
                    view = new Layout3(context, dialog, inAppMessage).inflate(inflater);
                    break;

                case LAYOUT_4:
                    view = new Layout4(context, dialog, inAppMessage).inflate(inflater);
                    break;

                case LAYOUT_5:
                    view = new Layout5(context, dialog, inAppMessage).inflate(inflater);
                    break;

                case LAYOUT_6:
                    view = new Layout6(context, dialog, inAppMessage).inflate(inflater);
                    break;
            }
        }catch (Exception e){
            // Only the exception message is logged, with no stack trace.
            DorderiaUtils.logDebug(e.getMessage());
        }


        return view;
    }
}
