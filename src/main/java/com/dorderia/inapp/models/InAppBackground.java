/*
 * Holds the background settings of an in-app message layout, built either from a JSON object or
 * from a Parcel. The JSON constructor keeps either an image uri or a color, never both, and leaves
 * the other null. The Parcel constructor and writeToParcel move the six fields in one fixed order,
 * so changing either one alone breaks the round trip.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "CanBeFinal"})
public final class InAppBackground implements Parcelable {

    private final String uri;
    private final String color;
    private final String action;
    private final String borderColor;

    private final int radius;
    private final int borderWidth;

    public InAppBackground(JSONObject backgroundJsonObject) throws JSONException {
        // A non-null "uri" wins; otherwise "color" must be present, or getString throws
        // JSONException.
        if (!backgroundJsonObject.isNull("uri")) {

            this.uri = backgroundJsonObject.getString("uri");
            this.color = null;
        } else {
            this.uri = null;
            this.color = backgroundJsonObject.getString("color");
        }
        // "radius", "border_color" and "border_width" are required, and any missing key throws
        // JSONException.
        radius = backgroundJsonObject.getInt("radius");
        borderColor = backgroundJsonObject.getString("border_color");
        borderWidth = backgroundJsonObject.getInt("border_width");
        // Only the "android" string of the action object is kept; an action lacking it throws.
        if (backgroundJsonObject.has("action"))
            action = backgroundJsonObject.getJSONObject("action")
                    .getString("android");
        else
            action = null;

    }

    // Reads the fields in the exact order that writeToParcel writes them.
    public InAppBackground(Parcel parcel) {
        this.uri = parcel.readString();
        this.color = parcel.readString();
        this.borderColor = parcel.readString();
        this.action = parcel.readString();
        this.radius = parcel.readInt();
        this.borderWidth = parcel.readInt();
    }

    // Returns the same field as getUri.
    public String getUrl() {
        return uri;
    }

    public String getUri() {
        return uri;
    }

    public String getColor() {
        return color;
    }

    public String getAction() {
        return action;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getRadius() {
        return radius;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uri);
        parcel.writeString(color);
        parcel.writeString(borderColor);
        parcel.writeString(action);
        parcel.writeInt(radius);
        parcel.writeInt(borderWidth);
    }

    public static final Creator<InAppBackground> CREATOR = new Creator<InAppBackground>() {
        @Override
        public InAppBackground createFromParcel(Parcel parcel) {
            return new InAppBackground(parcel);
        }

        @Override
        public InAppBackground[] newArray(int i) {
            return new InAppBackground[i];
        }
    };
}
