package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppText implements Parcelable {
	
	private final String text;
	private int size;
	private final String color;
	private final String alignment;
	private final boolean bold;
	private final boolean italic;
	private final boolean underline;
	private final String action;
	
	/**
	 * Every key except "action" is required; a missing key or one of the wrong type throws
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
		// If "action" is present, it must be an object holding an "android" string; only that
		// entry is kept.
		if (textJsonObject.has("action")) {
			action = textJsonObject.getJSONObject("action").getString("android");
		} else {
			action = null;
		}
	}
	
	/**
	 * The read order must mirror writeToParcel: size, text, action, color, alignment, then the
	 * three flags.
	 */
	public InAppText(Parcel source) {
		// The array must already have length 3, the same length writeToParcel writes, because
		// readBooleanArray fills an existing array of matching size.
		boolean[] boolArray = new boolean[]{false, false, false};
		
		size = source.readInt();
		text = source.readString();
		action = source.readString();
		color = source.readString();
		alignment = source.readString();
		source.readBooleanArray(boolArray);
		
		bold = boolArray[0];
		italic = boolArray[1];
		underline = boolArray[2];
	}
	
	public final String getText() {
		return text;
	}
	
	public final int getSize() {
		return size;
	}
	
	public final String getColor() {
		return color;
	}
	
	public final String getAlignment() {
		return alignment;
	}
	
	public final boolean isItalic() {
		return italic;
	}
	
	public final boolean isBold() {
		return bold;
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
		dest.writeInt(size);
		dest.writeString(text);
		dest.writeString(action);
		
		dest.writeString(color);
		dest.writeString(alignment);
		
		dest.writeBooleanArray(new boolean[]{bold, italic, underline});
	}

	public static final Parcelable.Creator <InAppText> CREATOR = new Parcelable.Creator <InAppText>() {

		@Override
		public InAppText[] newArray(int size) {
			return new InAppText[size];
		}

		@Override
		public InAppText createFromParcel(Parcel source) {
			return new InAppText(source);
		}
	};
}
