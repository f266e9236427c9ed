/*
 * Holds one styled piece of in-app text (its string, size, color, alignment, bold, italic and
 * underline flags, and an optional Android action), built from a JSON object or from a Parcel. The
 * Parcel constructor must read fields in the same order writeToParcel writes them, with the three
 * style flags packed into one boolean array.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppText implements Parcelable {

    private final String text;

    private final String action;

    private final String color;

    private final boolean underline;

    private final boolean bold;

    private final boolean italic;

    private final String alignment;

    private int size;

    /**
     * Every key except action is required; a missing or wrongly typed one makes its getter throw
     * JSONException.
     */
    public InAppText(JSONObject textJsonObject) throws JSONException {
        text = textJsonObject.getString("text");

        size = textJsonObject.getInt("size");

        color = textJsonObject.getString("color");

        alignment = textJsonObject.getString("alignment");

        bold = textJsonObject.getBoolean("bold");

        italic = textJsonObject.getBoolean("italic");

        underline = textJsonObject.getBoolean("underline");

        // Only the android string inside the nested action object is kept; without that object
        // getAction returns null.
        if (textJsonObject.has("action")) {
            action = textJsonObject.getJSONObject("action").getString("android");
        } else {
            action = null;
        }
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public String getColor() {
        return color;
    }

    public String getAlignment() {
        return alignment;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public String getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writes in the order size, text, action, color, alignment, flags; the Parcel constructor
        // reads in this same order, so change both together.
        dest.writeInt(size);

        dest.writeString(text);

        dest.writeString(action);

        dest.writeString(color);

        dest.writeString(alignment);

        // Flags go in as bold, italic, underline, and the reader unpacks them by these indexes.
        dest.writeBooleanArray(new boolean[]{bold, italic, underline});
    }

    public static final Creator<InAppText> CREATOR = new Creator<InAppText>() {
        @Override
        public InAppText createFromParcel(Parcel source) {

            return new InAppText(source);
        }

        @Override
        public InAppText[] newArray(int size) {
            return new InAppText[size];
        }
    };


    public InAppText(Parcel source) {

        // Three slots to match the written array, which readBooleanArray fills in place.
        boolean styleFlags[] = {false, false, false};

        size = source.readInt();

        text = source.readString();

        action = source.readString();

        color = source.readString();

        alignment = source.readString();

        source.readBooleanArray(styleFlags);

        bold = styleFlags[0];

        italic = styleFlags[1];

        underline = styleFlags[2];
    }
}
