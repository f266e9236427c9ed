package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background styling for an in-app view, built from JSON or restored from a Parcel. Exactly one of
 * uri and color is set; the other is null.
 */
public final class InAppBackground implements Parcelable {

    private final String uri;
    private final String color;
    private final String borderColor;
    private final String action;
    private final int radius;
    private final int borderWidth;

    public InAppBackground(JSONObject backgroundJsonObject) throws JSONException {
        //instantiating uri and color
        if (!backgroundJsonObject.isNull("uri")) {
            this.uri = backgroundJsonObject.getString("uri");
            this.color = null;
        } else {
            this.uri = null;
            this.color = backgroundJsonObject.getString("color");
        }
        this.radius = backgroundJsonObject.getInt("radius");
        this.borderColor = backgroundJsonObject.getString("border_color");
        this.borderWidth = backgroundJsonObject.getInt("border_width");
        // Only the "android" entry of the action object is kept; action stays null when the key is
        // absent.
        if (backgroundJsonObject.has("action")) {
            this.action = backgroundJsonObject.getJSONObject("action").getString("android");
        } else {
            this.action = null;
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them. Changing either order alone shifts
     * every later value.
     */
    public InAppBackground(Parcel in) {
        this.uri = in.readString();
        this.color = in.readString();
        this.borderColor = in.readString();
        this.action = in.readString();
        this.radius = in.readInt();
        this.borderWidth = in.readInt();
    }

    public final String getUri() {
        return uri;
    }

    public final String getColor() {
        return color;
    }

    public final String getAction() {
        return action;
    }

    public final String getBorderColor() {
        return borderColor;
    }

    public final int getRadius() {
        return radius;
    }

    public final int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(color);
        dest.writeString(borderColor);
        dest.writeString(action);
        dest.writeInt(radius);
        dest.writeInt(borderWidth);
    }

    public static final Parcelable.Creator<InAppBackground> CREATOR = new Parcelable.Creator<InAppBackground>() {
        public InAppBackground createFromParcel(Parcel in) {
            return new InAppBackground(in);
        }

        public InAppBackground[] newArray(int size) {
            return new InAppBackground[size];
        }
    };
}
