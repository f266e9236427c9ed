/*
 * Models one image of an in-app message, built from JSON or from a Parcel and written back to a
 * Parcel. The JSON constructor requires a non-null "uri" and throws otherwise. Scale type and
 * action are optional and stay null when absent, while margin, radius, border color and border
 * width are required. writeToParcel and the Parcel constructor share one order (url, scale name,
 * border color, action, radius, margin, border width), so the two must change together.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppImage implements Parcelable {
    public enum Scale {
        BOTH,
        WIDTH,
        HEIGHT
    }

    private final String url;
    private final Scale scaleType;
    private final int margin;
    private final int radius;
    private final String borderColor;
    private final int borderWidth;
    private final String action;

    public InAppImage(JSONObject imageViewJsonObject) throws JSONException {
        // isNull is true both for a missing key and for a JSON null value, so either case ends in
        // the exception below.
        if (!imageViewJsonObject.isNull("uri")) {
            this.url = imageViewJsonObject.getString("uri");
            if (imageViewJsonObject.has("scale_type")) {
                this.scaleType = parseScaleType(imageViewJsonObject.getString("scale_type"));
            } else {
                this.scaleType = null;
            }

            this.margin = imageViewJsonObject.getInt("margin");
            this.radius = imageViewJsonObject.getInt("radius");
            this.borderColor = imageViewJsonObject.getString("border_color");
            this.borderWidth = imageViewJsonObject.getInt("border_width");
            // Only presence is checked, so an "action" that is not an object, or lacks "android",
            // throws JSONException.
            if (imageViewJsonObject.has("action")) {
                this.action = imageViewJsonObject.getJSONObject("action").getString("android");
            } else {
                this.action = null;
            }
        } else {
            throw new JSONException("'uri' is null for the image view");
        }
    }

    /**
     * Case is ignored, so "WIDTH" and "width" both give WIDTH; any other string throws, which
     * aborts the whole image construction.
     */
    private Scale parseScaleType(String scale_type) throws JSONException {
        if (scale_type.equalsIgnoreCase("both")) {
            return Scale.BOTH;
        } else if (scale_type.equalsIgnoreCase("height")) {
            return Scale.HEIGHT;
        } else if (scale_type.equalsIgnoreCase("width")) {
            return Scale.WIDTH;
        } else {
            throw new JSONException("'scale_type' having invalid values");
        }
    }

    public InAppImage(Parcel source) {
        this.url = source.readString();
        String scaleString = source.readString();
        // Scale travels as its enum name, and the null written for a missing scale restores as
        // null.
        this.scaleType = scaleString != null ? Scale.valueOf(scaleString) : null;
        this.borderColor = source.readString();
        this.action = source.readString();
        // The ints follow the write order radius, margin, borderWidth rather than the declaration
        // order; all three are ints, so swapping two would silently exchange their values instead
        // of failing.
        this.radius = source.readInt();
        this.margin = source.readInt();
        this.borderWidth = source.readInt();
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return url;
    }

    public Scale getScaleType() {
        return scaleType;
    }

    public int getMargin() {
        return margin;
    }

    public int getRadius() {
        return radius;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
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
        dest.writeString(this.url);
        // The null branch keeps a string slot in the parcel, so the reads that follow stay aligned
        // whether or not a scale was set.
        if (null != scaleType) {
            dest.writeString(this.scaleType.name());
        } else {
            dest.writeString(null);
        }
        dest.writeString(this.borderColor);
        dest.writeString(this.action);
        dest.writeInt(this.radius);
        dest.writeInt(this.margin);
        dest.writeInt(this.borderWidth);
    }

    public static final Creator<InAppImage> CREATOR = new Creator<InAppImage>() {
        public InAppImage createFromParcel(Parcel source) {
            return new InAppImage(source);
        }

        public InAppImage[] newArray(int size) {
            return new InAppImage[size];
        }
    };
}
