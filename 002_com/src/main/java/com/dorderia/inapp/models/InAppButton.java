package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "CanBeFinal"})

public class InAppButton implements Parcelable {


    public enum ButtonStyle {STYLE1, STYLE2, STYLE3};

    private String color;
    private final boolean gradient;
    private final boolean border;
    private final String uri;
    private final String text;
    private final String textColor;
    private final int textSize;
    private final ButtonStyle style;
    private final boolean bold;
    private final boolean italic;
    private final boolean underline;
    private final String action;


    // A missing or null "uri" means a styled button, which needs style, color, gradient and
    // border. With a uri, style and color stay null and gradient and border are false. text,
    // text_size, text_color, bold, italic and underline are required either way.
    public InAppButton(JSONObject inAppButtonJSONObject) throws JSONException {

        if (!inAppButtonJSONObject.has("uri") || inAppButtonJSONObject.isNull("uri")) {

            uri = null;
            style = parseStyle(inAppButtonJSONObject.getString("style"));
            color = inAppButtonJSONObject.getString("color");
            gradient = inAppButtonJSONObject.getBoolean("gradient");
            border = inAppButtonJSONObject.getBoolean("border");

        } else {

            uri = inAppButtonJSONObject.getString("uri");
            style = null;
            color = null;
            gradient = false;
            border = false;
        }
        text = inAppButtonJSONObject.getString("text");
        textSize = inAppButtonJSONObject.getInt("text_size");
        textColor = inAppButtonJSONObject.getString("text_color");
        bold = inAppButtonJSONObject.getBoolean("bold");
        italic = inAppButtonJSONObject.getBoolean("italic");
        underline = inAppButtonJSONObject.getBoolean("underline");
        // "action" is optional. When present it must be an object holding an "android" string, or
        // the constructor throws.
        if (inAppButtonJSONObject.has("action"))
            action = inAppButtonJSONObject.getJSONObject("action")
                .getString("android");
        else
            action = null;
    }

    // The field order and the five-slot boolean layout mirror writeToParcel. The array length here
    // must equal the written length, because readBooleanArray rejects a mismatch.
    public InAppButton(Parcel parcel) {
        boolean[] booleans = new boolean[]{false, false, false, false, false};
        textSize = parcel.readInt();
        text = parcel.readString();
        color = parcel.readString();
        uri = parcel.readString();
        textColor = parcel.readString();
        action = parcel.readString();
        String styleString = parcel.readString();
        // style is null for uri buttons. The writer stores null in that case, and valueOf is only
        // called on a real name.
        style = styleString != null ? ButtonStyle.valueOf(styleString) : null;
        parcel.readBooleanArray(booleans);
        bold = booleans[0];
        italic = booleans[1];
        underline = booleans[2];
        gradient = booleans[3];
        border = booleans[4];
    }

    public String getColor() {
        return color;
    }


    public boolean getGradient() {
        return gradient;
    }


    public boolean getBorder() {
        return border;
    }

    public String getUri() {
        return uri;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public ButtonStyle getStyle() {
        return style;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getItalic() {
        return italic;
    }

    public boolean getUnderline() {
        return underline;
    }

    public String getAction() {
        return action;
    }

    // Matching is case-insensitive, so "Style2" maps to STYLE2. Any other value throws and fails
    // the whole message parse.
    private ButtonStyle parseStyle(String value) throws JSONException {
        if (value.equalsIgnoreCase("style1")) {
            return ButtonStyle.STYLE1;
        } else if (value.equalsIgnoreCase("style2")) {
            return ButtonStyle.STYLE2;
        } else if (value.equalsIgnoreCase("style3")) {
            return ButtonStyle.STYLE3;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(textSize);
        parcel.writeString(text);
        parcel.writeString(color);
        parcel.writeString(uri);
        parcel.writeString(textColor);
        parcel.writeString(action);
        parcel.writeString(style != null ? style.name() : null);
        // The slot order here (bold, italic, underline, gradient, border) is the order the parcel
        // constructor indexes.
        parcel.writeBooleanArray(new boolean[]{bold, italic, underline, gradient, border});
    }

    public static final Creator<InAppButton> CREATOR = new Creator<InAppButton>() {
        @Override
        public InAppButton createFromParcel(Parcel parcel) {
            return new InAppButton(parcel);
        }

        @Override
        public InAppButton[] newArray(int i) {
            return new InAppButton[i];
        }
    };
}
