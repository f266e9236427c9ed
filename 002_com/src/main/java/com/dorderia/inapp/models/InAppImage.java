package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "CanBeFinal"})
public final class InAppImage implements Parcelable {

    public enum ScaleType {
        BOTH, WIDTH, HEIGHT
    }

    private final String uri;
    private final ScaleType scaleType;
    private final String borderColor;
    private final String action;
    private final int radius;
    private final int margin;
    private final int borderWidth;

    // An image part requires a non-null "uri", and a missing key counts as null and throws.
    // margin, radius, border_color and border_width are required. scale_type and action are
    // optional and default to null.
    public InAppImage(JSONObject imageViewJsonObject) throws JSONException {

        if (!imageViewJsonObject.isNull("uri")) {
            this.uri = imageViewJsonObject.getString("uri");
            if (imageViewJsonObject.has("scale_type"))
                scaleType = parseScaleType(imageViewJsonObject.getString("scale_type"));
            else
                scaleType = null;
            margin = imageViewJsonObject.getInt("margin");
            radius = imageViewJsonObject.getInt("radius");
            borderColor = imageViewJsonObject.getString("border_color");
            borderWidth = imageViewJsonObject.getInt("border_width");
            if (imageViewJsonObject.has("action"))
                action = imageViewJsonObject.getJSONObject("action")
                        .getString("android");
            else
                action = null;
        } else {
            throw new JSONException("'uri' is null for the image view");
        }
    }

    // Case-insensitive. The enum order differs from the check order, which does not matter because
    // each value maps by name.
    private ScaleType parseScaleType(String value) throws JSONException {
        if (value.equalsIgnoreCase("both")) {
            return ScaleType.BOTH;
        } else if (value.equalsIgnoreCase("height")) {
            return ScaleType.HEIGHT;
        } else if (value.equalsIgnoreCase("width")) {
            return ScaleType.WIDTH;
        } else {
            throw new JSONException("'scale_type' having invalid values");
        }
    }


    // Reads in the order writeToParcel writes: uri, scale type name, borderColor, action, radius,
    // margin, borderWidth. A null scale name restores a null scaleType.
    public InAppImage(Parcel parcel) {
        uri = parcel.readString();
        String scaleTypeName = parcel.readString();
        scaleType = scaleTypeName != null ? ScaleType.valueOf(scaleTypeName) : null;
        borderColor = parcel.readString();
        action = parcel.readString();
        radius = parcel.readInt();
        margin = parcel.readInt();
        borderWidth = parcel.readInt();
    }


    public String getUri() {
        return uri;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    @SuppressWarnings("SameReturnValue")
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
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uri);
        // scaleType is optional, so null is written as a null string to keep the reader's field
        // order aligned.
        if (null != scaleType) {
            parcel.writeString(scaleType.name());
        } else {
            parcel.writeString(null);
        }
        parcel.writeString(borderColor);
        parcel.writeString(action);
        parcel.writeInt(radius);
        parcel.writeInt(margin);
        parcel.writeInt(borderWidth);
    }

    public static final Creator<InAppImage> CREATOR = new Creator<InAppImage>() {
        @Override
        public InAppImage createFromParcel(Parcel parcel) {
            return new InAppImage(parcel);
        }

        @Override
        public InAppImage[] newArray(int i) {
            return new InAppImage[i];
        }
    };
}
