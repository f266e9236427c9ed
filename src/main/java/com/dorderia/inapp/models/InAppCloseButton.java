/*
 * Immutable description of a close button's style, color, action and layout alignment, built
 * either from a JSON object or from a Parcel. The JSON constructor checks the style name and fills
 * in a default action, while the Parcel constructor and writeToParcel must read and write the four
 * fields in the same order for a round trip to work.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppCloseButton implements Parcelable {

    private final String layoutAlignment;
    private final CloseButtonStyle style;
    private final String color;
    private final String action;

    public enum CloseButtonStyle {
        STYLE1,
        STYLE2,
        STYLE3,
        STYLE4,
        STYLE5
    }

    public InAppCloseButton(JSONObject closeButtonJsonObject) throws JSONException {
        String s = closeButtonJsonObject.getString("style");
        // Matching ignores case, so "Style3" gives STYLE3; any other value throws, so style is
        // never left null.
        if (s.equalsIgnoreCase("style1")) {
            this.style = CloseButtonStyle.STYLE1;
        } else if (s.equalsIgnoreCase("style2")) {
            this.style = CloseButtonStyle.STYLE2;
        } else if (s.equalsIgnoreCase("style3")) {
            this.style = CloseButtonStyle.STYLE3;
        } else if (s.equalsIgnoreCase("style4")) {
            this.style = CloseButtonStyle.STYLE4;
        } else if (s.equalsIgnoreCase("style5")) {
            this.style = CloseButtonStyle.STYLE5;
        } else {
            throw new JSONException("'style' having invalid values");
        }
        // getString throws JSONException when a key is missing, so "color" and "layout_alignment"
        // are required.
        this.color = closeButtonJsonObject.getString("color");
        //instantiating action
        if (closeButtonJsonObject.has("action")) {
            // Reads a nested object such as {"action":{"android":"..."}}; throws if the nested
            // object or its "android" key is missing.
            this.action = closeButtonJsonObject.getJSONObject("action").getString("android");
        } else {
            // Without an action the close button only closes.
            this.action = "close";
        }
        this.layoutAlignment = closeButtonJsonObject.getString("layout_alignment");
    }

    public InAppCloseButton (Parcel in){
        // Order must match writeToParcel: alignment, color, action, then style name.
        this.layoutAlignment = in.readString();
        this.color = in.readString();
        this.action = in.readString();
        // The name written by style.name() maps back to the same constant; an unknown name makes
        // valueOf throw IllegalArgumentException.
        this.style = CloseButtonStyle.valueOf(in.readString());

    }

    public final CloseButtonStyle getStyle() {
        return style;
    }

    public final String getColor() {
        return color;
    }

    public final String getAction() {
        return action;
    }

    public final String getLayoutAlignment() {
        return layoutAlignment;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(layoutAlignment);
        dest.writeString(color);
        dest.writeString(action);
        dest.writeString(style.name());
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<InAppCloseButton> CREATOR = new Parcelable.Creator<InAppCloseButton>() {
        public InAppCloseButton createFromParcel(Parcel in) {
            return new InAppCloseButton(in);
        }

        public InAppCloseButton[] newArray(int size) {
            return new InAppCloseButton[size];
        }
    };
}
