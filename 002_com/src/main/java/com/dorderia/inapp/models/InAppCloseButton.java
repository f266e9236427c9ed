package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "CanBeFinal"})
public final class InAppCloseButton implements Parcelable {

    public enum CloseButtonStyle {
        STYLE1, STYLE2, STYLE3, STYLE4, STYLE5
    }

    private final CloseButtonStyle style;
    private final String color;
    private final String action;
    private final String layoutAlignment;

    // style, color and layout_alignment are required. Unlike the other parts, a missing "action"
    // becomes an empty string, not null.
    public InAppCloseButton(JSONObject closeButtonJsonObject) throws JSONException {
        style = parseStyle(closeButtonJsonObject.getString("style"));
        color = closeButtonJsonObject.getString("color");
        if (closeButtonJsonObject.has("action"))
            action = closeButtonJsonObject.getJSONObject("action")
                    .getString("android");
        else
            action = "";
        layoutAlignment = closeButtonJsonObject.getString("layout_alignment");
    }

    // Reads in the order writeToParcel writes: layoutAlignment, color, action, style. style is
    // never null here, since parsing throws without it, so valueOf gets a name.
    public InAppCloseButton(Parcel parcel) {
        layoutAlignment = parcel.readString();
        color = parcel.readString();
        action = parcel.readString();
        style = CloseButtonStyle.valueOf(parcel.readString());
    }

    // Case-insensitive. Only style1 to style5 are accepted, and anything else throws
    // JSONException.
    private CloseButtonStyle parseStyle(String value) throws JSONException {
        if (value.equalsIgnoreCase("style1")) {
            return CloseButtonStyle.STYLE1;
        } else if (value.equalsIgnoreCase("style2")) {
            return CloseButtonStyle.STYLE2;
        } else if (value.equalsIgnoreCase("style3")) {
            return CloseButtonStyle.STYLE3;
        } else if (value.equalsIgnoreCase("style4")) {
            return CloseButtonStyle.STYLE4;
        } else if (value.equalsIgnoreCase("style5")) {
            return CloseButtonStyle.STYLE5;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }

    public CloseButtonStyle getStyle() {
        return style;
    }

    public String getColor() {
        return color;
    }

    public String getAction() {
        return action;
    }

    public String getLayoutAlignment() {
        return layoutAlignment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(layoutAlignment);
        parcel.writeString(color);
        parcel.writeString(action);
        // Safe to dereference, because the JSON constructor always sets style or throws.
        parcel.writeString(style.name());
    }

    public static final Creator<InAppCloseButton> CREATOR = new Creator<InAppCloseButton>() {
        @Override
        public InAppCloseButton createFromParcel(Parcel parcel) {
            return new InAppCloseButton(parcel);
        }

        @Override
        public InAppCloseButton[] newArray(int i) {
            return new InAppCloseButton[i];
        }
    };
}
