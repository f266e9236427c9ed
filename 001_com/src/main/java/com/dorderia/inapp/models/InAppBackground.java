package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable background spec, unmarshalled from JSON or a Parcel. It holds either an image url or a
 * color, never both.
 */
public final class InAppBackground implements Parcelable {

    private final String url;
    private final String color;
    private final int radius;
    private final String borderColor;
    private final int borderWidth;
    private final String action;

    public InAppBackground(JSONObject backgroundJsonObject) throws JSONException {

        // isNull is also true when "uri" is absent. So a missing or null uri falls through to
        // "color", which is then required.
        if (!backgroundJsonObject.isNull("uri")) {
            this.url = backgroundJsonObject.getString("uri");
            this.color = null;
        } else {
            this.url = null;
            this.color = backgroundJsonObject.getString("color");
        }

        this.radius = backgroundJsonObject.getInt("radius");
        this.borderColor = backgroundJsonObject.getString("border_color");
        this.borderWidth = backgroundJsonObject.getInt("border_width");
        // "action" is optional. When present it must be an object with an "android" string, or a
        // JSONException is thrown.
        if (backgroundJsonObject.has("action")) {
            this.action = backgroundJsonObject.getJSONObject("action").getString("android");
        } else {
            this.action = null;
        }
    }

    public String getUrl() {
        return url;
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

    /**
     * The read order must match writeToParcel exactly: four strings (url, color, borderColor,
     * action), then radius and borderWidth.
     */
    public InAppBackground(Parcel source) {
        this.url = source.readString();
        this.color = source.readString();
        this.borderColor = source.readString();
        this.action = source.readString();
        this.radius = source.readInt();
        this.borderWidth = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.color);
        dest.writeString(this.borderColor);
        dest.writeString(this.action);
        dest.writeInt(this.radius);
        dest.writeInt(this.borderWidth);
    }

    public static final Creator<InAppBackground> CREATOR = new Creator<InAppBackground>() {
        public InAppBackground createFromParcel(Parcel source) {
            return new InAppBackground(source);
        }

        public InAppBackground[] newArray(int size) {
            return new InAppBackground[size];
        }
    };

}
