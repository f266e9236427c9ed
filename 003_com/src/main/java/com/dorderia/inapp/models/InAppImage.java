package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image view styling. uri and scaleType may each be null, while margin, radius, border_color and
 * border_width are required.
 */
public final class InAppImage implements Parcelable {

    private final String uri;
    private final ScaleType scaleType;
    private final String borderColor;
    private final String action;
    private final int radius;
    private final int margin;
    private final int borderWidth;

    public enum ScaleType {
        BOTH,
        WIDTH,
        HEIGHT
    }

    public InAppImage(JSONObject imageViewJsonObject) throws JSONException {
        //instantiating uri and scale type
        if (!imageViewJsonObject.isNull("uri")) {
            this.uri = imageViewJsonObject.getString("uri");
        } else {
            this.uri = null;
        }
        // scale_type is optional and left null when absent. A present value other than both, width
        // or height, in any case, throws.
        if (imageViewJsonObject.has("scale_type")) {
            //checking for scale values
            String s = imageViewJsonObject.getString("scale_type");
            if (s.equalsIgnoreCase("both")) {
                this.scaleType = ScaleType.BOTH;
            } else if (s.equalsIgnoreCase("height")) {
                this.scaleType = ScaleType.HEIGHT;
            } else if (s.equalsIgnoreCase("width")) {
                this.scaleType = ScaleType.WIDTH;
            } else {
                throw new JSONException("'scale_type' having invalid values");
            }
        } else {
            this.scaleType = null;
        }
        this.margin = imageViewJsonObject.getInt("margin");
        this.radius = imageViewJsonObject.getInt("radius");
        this.borderColor = imageViewJsonObject.getString("border_color");
        this.borderWidth = imageViewJsonObject.getInt("border_width");

        //instantiating action
        if (imageViewJsonObject.has("action")) {
            this.action = imageViewJsonObject.getJSONObject("action").getString("android");
        } else {
            this.action = null;
        }
    }

    /**
     * Reads in the order writeToParcel writes: uri, scale type name, border color, action, then
     * radius, margin and border width.
     */
    public InAppImage(Parcel in) {
        this.uri = in.readString();
        String scaleTypeName = in.readString();
        // A null name stands for an absent scale type, which writeToParcel writes as null.
        this.scaleType = scaleTypeName == null ? null : ScaleType.valueOf(scaleTypeName);
        this.borderColor = in.readString();
        this.action = in.readString();
        this.radius = in.readInt();
        this.margin = in.readInt();
        this.borderWidth = in.readInt();
    }

    public final String getUri() {
        return uri;
    }

    public final ScaleType getScaleType() {
        return scaleType;
    }

    public final int getMargin() {
        return margin;
    }

    public final int getRadius() {
        return radius;
    }

    public final String getBorderColor() {
        return borderColor;
    }

    public final int getBorderWidth() {
        return borderWidth;
    }

    public final String getAction() {
        return action;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        // The enum name is written as a string so that a null scale type survives the round trip.
        if (scaleType != null)
            dest.writeString(scaleType.name());
        else
            dest.writeString(null);
        dest.writeString(borderColor);
        dest.writeString(action);
        dest.writeInt(radius);
        dest.writeInt(margin);
        dest.writeInt(borderWidth);
    }

    public static final Parcelable.Creator<InAppImage> CREATOR = new Parcelable.Creator<InAppImage>() {
        public InAppImage createFromParcel(Parcel in) {
            return new InAppImage(in);
        }

        public InAppImage[] newArray(int size) {
            return new InAppImage[size];
        }
    };
}
