/*
 * Models one button of an in-app message. It is built from a JSON object or from a Parcel, and
 * written back to a Parcel so it can pass between Android components. The JSON constructor takes
 * one of two shapes: a non-null "uri" gives a link button with no style, color, gradient or
 * border, and otherwise those style fields are read and url stays null. Both shapes read the text,
 * its size and color, the three text flags and an optional action. writeToParcel and the Parcel
 * constructor must keep the same field order for a round trip to restore the object.
 */
package com.dorderia.inapp.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppButton implements Parcelable {

    public enum Style {
        STYLE1,
        STYLE2,
        STYLE3
    }

    private final Style style;
    private final boolean gradient;
    private final boolean border;
    private final int size;
    private final String text;
    private final String url;
    private final boolean bold;
    private final boolean italic;
    private final boolean underline;
    private String color;
    private final String textColor;
    private final String action;


    public static final int DEFAULT_CORNER_RADIOUS = 12;
    public static final int DEFAULT_BORDERWIDTH = 2;
    public static final int DEFAULT_BORDERCOLOR = Color.WHITE;

    /**
     * Every required key is read with a throwing getter, so one missing key such as "bold" fails
     * the whole construction with JSONException instead of leaving a default.
     */
    public InAppButton(JSONObject buttonJSONObject) throws JSONException {


        // A "uri" key that is explicitly JSON null takes the styled branch, just as an absent key
        // does, so "style", "color", "gradient" and "border" then become required.
        if (buttonJSONObject.has("uri") && !buttonJSONObject.isNull("uri")) {
            this.url = buttonJSONObject.getString("uri");
            this.style = null;
            this.color = null;
            this.gradient = false;
            this.border = false;
        } else {
            this.url = null;
            this.style = parseStyle(buttonJSONObject.getString("style"));
            this.color = buttonJSONObject.getString("color");
            this.gradient = buttonJSONObject.getBoolean("gradient");
            this.border = buttonJSONObject.getBoolean("border");
        }

        this.text = buttonJSONObject.getString("text");
        this.size = buttonJSONObject.getInt("text_size");
        this.textColor = buttonJSONObject.getString("text_color");

        this.bold = buttonJSONObject.getBoolean("bold");
        this.italic = buttonJSONObject.getBoolean("italic");
        this.underline = buttonJSONObject.getBoolean("underline");
        // Only presence is checked, so an "action" value that is not an object, or has no
        // "android" entry, throws JSONException.
        if (buttonJSONObject.has("action")) {
            this.action = buttonJSONObject.getJSONObject("action").getString("android");
        } else {
            this.action = null;
        }
    }

    public String getColor() {
        return color;
    }

    public boolean isGradient() {
        return gradient;
    }

    public boolean getGradient() {
        return gradient;
    }

    public boolean isBorder() {
        return border;
    }

    public boolean getBorder() {
        return border;
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getSize() {
        return size;
    }

    public int getTextSize() {
        return size;
    }

    public Style getStyle() {
        return style;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean getItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean getUnderline() {
        return underline;
    }

    public String getAction() {
        return action;
    }


    /**
     * Matching ignores case, so "Style2" maps to STYLE2, while any other value, including an empty
     * string, throws and aborts construction.
     */
    private Style parseStyle(String style) throws JSONException {
        if (style.equalsIgnoreCase("style1")) {
            return Style.STYLE1;
        } else if (style.equalsIgnoreCase("style2")) {
            return Style.STYLE2;
        } else if (style.equalsIgnoreCase("style3")) {
            return Style.STYLE3;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }

    public InAppButton(Parcel source) {
        // Five slots match the five booleans written in writeToParcel, since the array must be
        // sized to the written length.
        boolean[] textStyles = new boolean[5];
        this.size = source.readInt();
        this.text = source.readString();
        this.color = source.readString();
        this.url = source.readString();
        this.textColor = source.readString();
        this.action = source.readString();
        String styleString = source.readString();
        // The enum name is stored, so renaming a Style constant makes previously written parcels
        // fail in valueOf; a null name restores a link button's null style.
        this.style = styleString != null ? Style.valueOf(styleString) : null;
        source.readBooleanArray(textStyles);
        this.bold = textStyles[0];
        this.italic = textStyles[1];
        this.underline = textStyles[2];
        this.gradient = textStyles[3];
        this.border = textStyles[4];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeString(this.text);
        dest.writeString(this.color);
        dest.writeString(this.url);
        dest.writeString(this.textColor);
        dest.writeString(this.action);
        dest.writeString(this.style != null ? this.style.name() : null);
        // The order bold, italic, underline, gradient, border is fixed, because the Parcel
        // constructor reads indexes 0 to 4 in that same order.
        dest.writeBooleanArray(new boolean[]{bold, italic, underline, gradient, border});
    }


    public static final Creator<InAppButton> CREATOR = new Creator<InAppButton>() {
        public InAppButton createFromParcel(Parcel source) {
            return new InAppButton(source);
        }

        public InAppButton[] newArray(int size) {
            return new InAppButton[size];
        }
    };
}
