package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button styling parsed from JSON. An image uri replaces the drawn style: with a uri, style and
 * color are null and gradient and border are false.
 */
public class InAppButton implements Parcelable {

    private final String uri;
    private final int textSize;
    private final String text;
    private final String textColor;
    private final ButtonStyle style;
    private final boolean bold;
    private final boolean italic;
    private final boolean underline;
    private final String action;
    private final boolean gradient;
    private final boolean border;
    private String color;

    public enum ButtonStyle {
        STYLE1,
        STYLE2,
        STYLE3
    }//end of enum

    public InAppButton(JSONObject buttonJSONObject) throws JSONException {
        //instatiating uri and style
        if (buttonJSONObject.has("uri") && !buttonJSONObject.isNull("uri")) {
            this.uri = buttonJSONObject.getString("uri");
            this.style = null;
            this.color = null;
            this.gradient = false;
            this.border = false;
        } else {
            this.uri = null;
            //checking for style values
            String s = buttonJSONObject.getString("style");
            if (s.equalsIgnoreCase("style1")) {
                this.style = ButtonStyle.STYLE1;
            } else if (s.equalsIgnoreCase("style2")) {
                this.style = ButtonStyle.STYLE2;
            } else if (s.equalsIgnoreCase("style3")) {
                this.style = ButtonStyle.STYLE3;
            } else {
                throw new JSONException("'style' having invalid values");
            }
            this.color = buttonJSONObject.getString("color");
            this.gradient = buttonJSONObject.getBoolean("gradient");
            this.border = buttonJSONObject.getBoolean("border");
        }
        this.text = buttonJSONObject.getString("text");
        this.textSize = buttonJSONObject.getInt("text_size");
        this.textColor = buttonJSONObject.getString("text_color");
        this.bold = buttonJSONObject.getBoolean("bold");
        this.italic = buttonJSONObject.getBoolean("italic");
        this.underline = buttonJSONObject.getBoolean("underline");
        //instantiating action
        if (buttonJSONObject.has("action")) {
            this.action = buttonJSONObject.getJSONObject("action").getString("android");
        } else {
            this.action = null;
        }
    }

    public InAppButton(Parcel source) {
        // The length must equal the five-element array that writeToParcel writes, since
        // Parcel.readBooleanArray throws on a length mismatch.
        boolean[] flags = new boolean[5];
        // This order mirrors writeToParcel, not the field declaration order.
        this.textSize = source.readInt();
        this.text = source.readString();
        this.color = source.readString();
        this.uri = source.readString();
        this.textColor = source.readString();
        this.action = source.readString();
        String temp = source.readString();
        // A null name marks a uri button with no style. valueOf throws for a name not in
        // ButtonStyle.
        this.style = temp == null ? null : ButtonStyle.valueOf(temp);
        source.readBooleanArray(flags);
        this.bold = flags[0];
        this.italic = flags[1];
        this.underline = flags[2];
        this.gradient = flags[3];
        this.border = flags[4];
    }

    public final String getColor() {
        return color;
    }

    public final boolean isGradient() {
        return gradient;
    }

    public final boolean isBorder() {
        return border;
    }

    public final String getUri() {
        return uri;
    }

    public final String getText() {
        return text;
    }

    public final String getTextColor() {
        return textColor;
    }

    public final int getTextSize() {
        return textSize;
    }

    public final ButtonStyle getStyle() {
        return style;
    }

    public final boolean isBold() {
        return bold;
    }

    public final boolean isItalic() {
        return italic;
    }

    public final boolean isUnderline() {
        return underline;
    }

    public final String getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textSize);
        dest.writeString(text);
        dest.writeString(color);
        dest.writeString(uri);
        dest.writeString(textColor);
        dest.writeString(action);
        dest.writeString(style != null ? style.name() : null);
        // Packed as bold, italic, underline, gradient, border. The Parcel constructor unpacks by
        // these indices.
        dest.writeBooleanArray(new boolean[]{bold, italic, underline, gradient, border});
    }

    public static final Creator<InAppButton> CREATOR = new Parcelable.Creator<InAppButton>() {
        @Override
        public InAppButton createFromParcel(Parcel source) {
            return new InAppButton(source);
        }

        @Override
        public InAppButton[] newArray(int size) {
            return new InAppButton[size];
        }
    };
}
