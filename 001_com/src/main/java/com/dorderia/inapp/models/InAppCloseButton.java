package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Close button spec. Style, color and layout_alignment are required in JSON, and a missing one
 * throws.
 */
public final class InAppCloseButton implements Parcelable {

    public enum Style {
        STYLE1,
        STYLE2,
        STYLE3,
        STYLE4,
        STYLE5
    }

    private final Style style;
    private final String color;
    private final String action;
    private final String layoutAlignment;


    public InAppCloseButton(JSONObject closeButtonJsonObject) throws JSONException {
        this.style = parseStyle(closeButtonJsonObject.getString("style"));
        this.color = closeButtonJsonObject.getString("color");
        if (closeButtonJsonObject.has("action")) {
            this.action = closeButtonJsonObject.getJSONObject("action").getString("android");
        } else {
            // Unlike the other models, a missing action becomes an empty string rather than null.
            this.action = "";
        }
        this.layoutAlignment = closeButtonJsonObject.getString("layout_alignment");

    }

    /**
     * Reads layoutAlignment, color, action, then the style name, in the same order writeToParcel
     * writes them.
     */
    public InAppCloseButton(Parcel source) {
        this.layoutAlignment = source.readString();
        this.color = source.readString();
        this.action = source.readString();
        // The style is never null here, because the JSON constructor either sets a valid style or
        // throws.
        this.style = Style.valueOf(source.readString());
    }

    private Style parseStyle(String style) throws JSONException {
        if (style.equalsIgnoreCase("style1")) {
            return Style.STYLE1;
        } else if (style.equalsIgnoreCase("style2")) {
            return Style.STYLE2;
        } else if (style.equalsIgnoreCase("style3")) {
            return Style.STYLE3;
        } else if (style.equalsIgnoreCase("style4")) {
            return Style.STYLE4;
        } else if (style.equalsIgnoreCase("style5")) {
            return Style.STYLE5;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }

    public Style getStyle() {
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

    /**
     * Always false; this model has no border setting.
     */
    public boolean isBorder() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.layoutAlignment);
        dest.writeString(this.color);
        dest.writeString(this.action);
        dest.writeString(this.style.name());

    }

    public static final Creator<InAppCloseButton> CREATOR = new Creator<InAppCloseButton>() {
        public InAppCloseButton createFromParcel(Parcel source) {
            return new InAppCloseButton(source);
        }

        public InAppCloseButton[] newArray(int size) {
            return new InAppCloseButton[size];
        }
    };
}
