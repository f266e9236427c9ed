package com.dorderia.inapp.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.controlers.LayoutFactory;
import com.dorderia.tracking.EventStore;
import dorderia.utils.ImageCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess", "CanBeFinal", "unused"})
public final class InAppMessage implements Parcelable {

    private int version;

    private String cid;

    private String displayTrigger;

    private DisplayFrequency displayFrequency;

    private String startTime; // Epoch milliseconds

    private String endTime; // Epoch milliseconds

    private LayoutFactory.LayoutType layoutType;

    private String json;

    // context is not written to the parcel. Instances built by CREATOR have a null context, so
    // register, pause, stop, onActionTaken and onDisplayed return early on them.
    private Context context;

    private Status status;

    InAppBackground background;
    InAppImage image;
    InAppCloseButton closeButton;
    InAppButton primaryButton;
    InAppButton secondaryButton;
    InAppText primaryText;
    InAppText secondaryText;

    public enum Status {
        PAUSE, ACTIVE, STOP
    }

    public enum DisplayFrequency {
        ONCE, EVERY_TIME, ONCE_PER_SESSION, EVERY_TIME_UNTIL_ACTION, ONCE_PER_SESSION_UNTIL_ACTION
    }

    public enum Frequency {
        ONCE, EVERY_TIME, ONCE_PER_SESSION, EVERY_TIME_UNTIL_ACTION, ONCE_PER_SESSION_UNTIL_ACTION
    }

    public InAppMessage() {
    }

    // A null or empty object, or a null context, leaves every field null. Only an ACTIVE status
    // goes on to parse version, trigger, frequency, times and layout. PAUSE and STOP messages keep
    // just cid, json and status.
    public InAppMessage(JSONObject inAppMessage, Context context) throws ParseException, JSONException {

        if (null == inAppMessage || inAppMessage.length() == 0 || context == null) return;

        this.context = context;

        json = inAppMessage.toString();
        cid = inAppMessage.getString("cid");
        status = parseStatus(inAppMessage.getString("status"));
        // This must follow the context and cid assignments, because pause and stop use both to
        // update the store.
        applyStatus(status);
        if (status == Status.ACTIVE) {

            version = inAppMessage.getInt("version");
            displayTrigger = inAppMessage.getString("display_trigger");
            displayFrequency = parseDisplayFrequency(inAppMessage.getString("display_frequency"));
            // The trailing 'Z' is a literal, not a zone pattern. The zone is set explicitly so the
            // time is read as GMT, not device time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Times are kept as epoch-millisecond strings, e.g. "1970-01-01T00:00:01Z" becomes
            // "1000". A value not matching the pattern throws ParseException.
            startTime = String.valueOf(simpleDateFormat.parse(inAppMessage.getString("start_time")).getTime());
            endTime = String.valueOf(simpleDateFormat.parse(inAppMessage.getString("end_time")).getTime());
            JSONObject jsonObject = inAppMessage.getJSONObject("layout");
            layoutType = parseLayoutType(jsonObject.getString("type"));
            // Runs only after layoutType is known, since it decides which parts are parsed.
            parseLayout(layoutType, jsonObject);
        }

    }

    /**
     * Maps the layout 'type' value to its layout type.
     *
     * @param value InApp layout type value
     * @throws JSONException Invalid JSON structure
     */
    private LayoutFactory.LayoutType parseLayoutType(String value) throws JSONException {
        if (value.equalsIgnoreCase("layout1")) {
            return LayoutFactory.LayoutType.LAYOUT_1;
        } else if (value.equalsIgnoreCase("layout2")) {
            return LayoutFactory.LayoutType.LAYOUT_2;
        } else if (value.equalsIgnoreCase("layout3")) {
            return LayoutFactory.LayoutType.LAYOUT_3;
        } else if (value.equalsIgnoreCase("layout4")) {
            return LayoutFactory.LayoutType.LAYOUT_4;
        } else if (value.equalsIgnoreCase("layout5")) {
            return LayoutFactory.LayoutType.LAYOUT_5;
        } else if (value.equalsIgnoreCase("layout6")) {
            return LayoutFactory.LayoutType.LAYOUT_6;
        } else {
            throw new JSONException("'layout type' having invalid values");
        }
    }


    public LayoutFactory.LayoutType getLayoutType() {
        return layoutType;
    }

    // Layouts 1 to 3 need a background with either a cached uri or a non-empty color. Every layout
    // except 3 needs an image whose uri is cached. Buttons are checked only when they carry a uri.
    // A part absent from the JSON stays null and fails here.
    public boolean isValid() {
        if (layoutType == LayoutFactory.LayoutType.LAYOUT_1 || layoutType == LayoutFactory.LayoutType.LAYOUT_2 || layoutType == LayoutFactory.LayoutType.LAYOUT_3) {
            if (null == background) return false;
            if (!TextUtils.isEmpty(background.getUri())) {
                if (!isAssetCached(background.getUri())) return false;

            } else {
                if (TextUtils.isEmpty(background.getColor())) return false;
            }
        }

        if (layoutType == LayoutFactory.LayoutType.LAYOUT_1 || layoutType == LayoutFactory.LayoutType.LAYOUT_2 || layoutType == LayoutFactory.LayoutType.LAYOUT_4 || layoutType == LayoutFactory.LayoutType.LAYOUT_5 || layoutType == LayoutFactory.LayoutType.LAYOUT_6) {
            if (null == image) return false;
            if (TextUtils.isEmpty(image.getUri())) return false;
            if (!isAssetCached(image.getUri())) return false;
        }

        if (null != primaryButton && !TextUtils.isEmpty(primaryButton.getUri()) && !isAssetCached(primaryButton.getUri())) {
            return false;
        }

        if (null != secondaryButton && !TextUtils.isEmpty(secondaryButton.getUri()) && !isAssetCached(secondaryButton.getUri())) {
            return false;
        }

        return true;
    }

    public boolean isAssetsAvailable() {
        return isValid();
    }

    // The cache is looked up per package name and per cid, so the same uri in two messages counts
    // separately.
    private boolean isAssetCached(String uri) {
        return ImageCache.getInstance(context.getPackageName()).hasImage(uri, cid);
    }

    /**
     * Parses the parts used by the given layout type from the layout object.
     *
     * @param layoutType In-App layout type.
     * @param jsonObject Layout json object.
     * @throws JSONException Invalid JSON structure
     */
    private void parseLayout(LayoutFactory.LayoutType layoutType, JSONObject jsonObject) throws JSONException {
        // Each case parses only the parts its layout uses, and the other fields stay null. A key
        // that is missing or null also yields a null part rather than an error.
        switch (layoutType) {
            case LAYOUT_1:

                background = parseBackground(jsonObject);
                closeButton = parseCloseButton(jsonObject);
                image = parseImage(jsonObject);
                primaryButton = parsePrimaryButton(jsonObject);
                primaryText = parsePrimaryText(jsonObject);
                secondaryText = parseSecondaryText(jsonObject);

                break;

            case LAYOUT_2:

                background = parseBackground(jsonObject);
                image = parseImage(jsonObject);
                closeButton = parseCloseButton(jsonObject);
                primaryButton = parsePrimaryButton(jsonObject);

                break;

            case LAYOUT_3:

                background = parseBackground(jsonObject);
                closeButton = parseCloseButton(jsonObject);
                primaryButton = parsePrimaryButton(jsonObject);
                secondaryButton = parseSecondaryButton(jsonObject);
                primaryText = parsePrimaryText(jsonObject);
                secondaryText = parseSecondaryText(jsonObject);

                break;
            case LAYOUT_4:

                background = parseBackground(jsonObject);
                image = parseImage(jsonObject);
                closeButton = parseCloseButton(jsonObject);

                break;
            case LAYOUT_5:

                background = parseBackground(jsonObject);
                image = parseImage(jsonObject);
                closeButton = parseCloseButton(jsonObject);
                primaryButton = parsePrimaryButton(jsonObject);
                primaryText = parsePrimaryText(jsonObject);
                secondaryText = parseSecondaryText(jsonObject);

                break;

            case LAYOUT_6:

                background = parseBackground(jsonObject);
                image = parseImage(jsonObject);
                closeButton = parseCloseButton(jsonObject);
                primaryButton = parsePrimaryButton(jsonObject);
                secondaryButton = parseSecondaryButton(jsonObject);
                primaryText = parsePrimaryText(jsonObject);
                secondaryText = parseSecondaryText(jsonObject);

                break;
        }
    }

    // Case-insensitive. Any value other than pause, stop or active throws and aborts construction.
    private Status parseStatus(String value) throws JSONException {
        if (value.equalsIgnoreCase("pause")) {
            return Status.PAUSE;
        } else if (value.equalsIgnoreCase("stop")) {
            return Status.STOP;
        } else if (value.equalsIgnoreCase("active")) {
            return Status.ACTIVE;
        } else {
            throw new JSONException("'status' having invalid values");
        }
    }

    // ACTIVE needs no store change here. It is stored later through register.
    private void applyStatus(Status status) {
        switch (status) {
            case PAUSE:
                pause();
                break;
            case STOP:
                stop();
                break;
        }
    }

    public String getCid() {
        return cid;
    }

    public String getCampaignId() {
        return cid;
    }

    /**
     * Parse the display frequency
     *
     * @param value value
     * @return the matching display frequency
     * @throws JSONException JSON parsing exception
     */
    public DisplayFrequency parseDisplayFrequency(String value) throws JSONException {
        // Unlike the other parsers this match is exact and case-sensitive. Note that "everytime"
        // has no underscore.
        if (value.equals("once")) {
            return DisplayFrequency.ONCE;
        } else if (value.equals("everytime")) {
            return DisplayFrequency.EVERY_TIME;
        } else if (value.equals("once_per_session")) {
            return DisplayFrequency.ONCE_PER_SESSION;
        } else if (value.equals("everytime_until_cta")) {
            return DisplayFrequency.EVERY_TIME_UNTIL_ACTION;
        } else if (value.equals("once_per_session_until_cta")) {
            return DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION;
        } else {
            throw new JSONException("'displayFrequency' having invalid values");
        }
    }

    // Does nothing unless every stored field is set. This skips PAUSE and STOP messages and
    // parcel-restored copies, which have a null context.
    public synchronized void register() {
        if (null == context || null == displayFrequency || null == json || null == cid || null == displayTrigger || null == startTime || null == endTime) {
            return;
        }
        EventStore eventStore = EventStore.getInstance(context);
        eventStore.saveInAppMessage(json, cid, displayTrigger, startTime, endTime, 1, 0, displayFrequency.name());
    }

    public void pause() {
        if (null == context) return;
        EventStore eventStore = EventStore.getInstance(context);
        eventStore.pauseInAppMessage(cid);
    }

    // Removes the stored message and also the cached images saved under its cid.
    public void stop() {
        if (null == context) return;
        EventStore eventStore = EventStore.getInstance(context);
        eventStore.deleteInAppMessage(cid);
        // Delete assets refs
        ImageCache.getInstance(context.getPackageName()).deleteImages(cid);
    }

    // Only the "until action" frequencies are disabled after an action. Other frequencies leave
    // the store unchanged.
    public void onActionTaken() {
        if (null == context) {
            return;
        }
        // Handle display frequency
        if (displayFrequency == DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION || displayFrequency == DisplayFrequency.EVERY_TIME_UNTIL_ACTION) {
            EventStore eventStore = EventStore.getInstance(context);
            eventStore.setInAppMessageDisabled(cid);
            Dorderia.updateInAppList(context);
        }
    }

    // Per-session frequencies become inactive, ONCE becomes disabled, and EVERY_TIME is left as
    // is. The in-app list is refreshed in every case.
    public void onDisplayed() {
        if (null == context) {
            return;
        }
        EventStore eventStore = EventStore.getInstance(context);

        if (displayFrequency == DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION || displayFrequency == DisplayFrequency.ONCE_PER_SESSION) {
            eventStore.setInAppMessageInactive(cid);
        }
        if (displayFrequency == DisplayFrequency.ONCE) eventStore.setInAppMessageDisabled(cid);
        Dorderia.updateInAppList(context);
    }


    /**
     * Cache this in-app message assets.
     */
    public void cacheAssets() throws Exception, MktoException {

        // Works from the stored JSON, not the parsed parts, so every uri in the layout is fetched
        // whatever the layout type. The JSON must contain "layout", which is only guaranteed for
        // ACTIVE messages.
        JSONObject jsonObject = new JSONObject(json).getJSONObject("layout");
        if (!jsonObject.isNull("background"))
            cacheAsset(jsonObject.getJSONObject("background"));
        if (!jsonObject.isNull("image"))
            cacheAsset(jsonObject.getJSONObject("image"));
        if (!jsonObject.isNull("primary_button"))
            cacheAsset(jsonObject.getJSONObject("primary_button"));
        if (!jsonObject.isNull("secondary_button"))
            cacheAsset(jsonObject.getJSONObject("secondary_button"));
    }

    // A part without a uri, such as a color background, fetches nothing.
    private void cacheAsset(JSONObject jsonObject) throws Exception, MktoException {
        if (jsonObject != null) {
            String uri = null;
            if (!jsonObject.isNull("uri")) {
                uri = jsonObject.getString("uri");
            }
            if (null != uri) {
                ImageCache.getInstance(context.getPackageName()).getImage(uri, cid);
            }
        }
    }

    /**
     * Check if the In App message is expired or not.
     *
     * @return boolean value whether is not expired or not
     */
    public boolean isNotExpired() {
        // A missing or empty end time counts as expired. The end instant itself is already
        // expired, since before() is strict.
        if (null == endTime) return false;
        if (TextUtils.isEmpty(endTime)) return false;
        Date endDate = new Date(Long.parseLong(endTime));
        Date currentDate = new Date();
        return currentDate.before(endDate);
    }


    /**
     * To get the value of the In App background as an InAppBackground object.
     *
     * @return InApp background.
     */
    public InAppBackground getBackground() {
        return background;
    }

    /**
     * To get the value of the In App image as an InAppImage object.
     *
     * @return InApp image.
     */
    public InAppImage getImage() {
        return image;
    }

    public InAppImage getInAppImage() {
        return image;
    }

    /**
     * To get the value of the In App close button as an InAppCloseButton object.
     *
     * @return InApp close button.
     */
    public InAppCloseButton getCloseButton() {
        return closeButton;
    }

    /**
     * To get  the value of the In App primary text as an InAppText object.
     *
     * @return primary text.
     */
    public InAppText getPrimaryText() {
        return primaryText;
    }

    /**
     * To get the value of the In App primary button as an InAppButton object.
     *
     * @return primary button.
     */
    public InAppButton getPrimaryButton() {
        return primaryButton;
    }

    /**
     * To get the value of the In App secondary text as an InAppText object.
     *
     * @return secondary text.
     */
    public InAppText getSecondaryText() {
        return secondaryText;
    }

    /**
     * To get  the value of the In App secondary button as an InAppButton object.
     *
     * @return secondary button.
     */
    public InAppButton getSecondaryButton() {
        return secondaryButton;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * To parse the 'background' object and put its objects in the InAppBackground object.
     *
     * @param jsonObject layout json object.
     * @return the inApp background object
     * @throws JSONException Invalid JSON structure
     */
    private InAppBackground parseBackground(JSONObject jsonObject) throws JSONException {
        InAppBackground inAppBackground = null;
        if (!jsonObject.isNull("background")) {
            inAppBackground = new InAppBackground(jsonObject.getJSONObject("background"));
        }
        return inAppBackground;
    }

    /**
     * To parse the 'image' object and put its objects in the InAppImage object.
     *
     * @param jsonObject layout json object
     * @return the inApp image
     * @throws JSONException Invalid JSON structure
     */
    private InAppImage parseImage(JSONObject jsonObject) throws JSONException {
        InAppImage inAppImage = null;
        if (!jsonObject.isNull("image")) {
            inAppImage = new InAppImage(jsonObject.optJSONObject("image"));
        }
        return inAppImage;
    }

    /**
     * To parse the 'close_button' object and put its objects in the InAppCloseButton object.
     *
     * @param jsonObject layout json object
     * @return the inApp close button
     * @throws JSONException Invalid JSON structure
     */
    private InAppCloseButton parseCloseButton(JSONObject jsonObject) throws JSONException {
        InAppCloseButton inAppCloseButton = null;
        if (!jsonObject.isNull("close_button")) {
            inAppCloseButton = new InAppCloseButton(jsonObject.getJSONObject("close_button"));
        }
        return inAppCloseButton;
    }

    /**
     * To parse the 'primary_button' object and put its objects in the InAppButton object.
     *
     * @param jsonObject layout json object
     * @return the inApp primary button
     * @throws JSONException Invalid JSON structure
     */
    private InAppButton parsePrimaryButton(JSONObject jsonObject) throws JSONException {
        InAppButton inAppPrimaryButton = null;
        if (!jsonObject.isNull("primary_button")) {
            inAppPrimaryButton = new InAppButton(jsonObject.optJSONObject("primary_button"));
        }
        return inAppPrimaryButton;
    }

    /**
     * To parse the 'secondary_button' object and put its objects in the InAppButton object.
     *
     * @param jsonObject layout json object
     * @return the inApp secondary button
     * @throws JSONException Invalid JSON structure
     */
    private InAppButton parseSecondaryButton(JSONObject jsonObject) throws JSONException {
        InAppButton inAppSecondaryButton = null;
        if (!jsonObject.isNull("secondary_button")) {
            inAppSecondaryButton = new InAppButton(jsonObject.optJSONObject("secondary_button"));
        }
        return inAppSecondaryButton;
    }

    /**
     * To parse the 'primary_text' object and put its objects in the InAppText object.
     *
     * @param jsonObject layout json object
     * @return the inApp primary text
     * @throws JSONException Invalid JSON structure
     */
    private InAppText parsePrimaryText(JSONObject jsonObject) throws JSONException {
        InAppText inAppPrimaryText = null;
        if (!jsonObject.isNull("primary_text")) {
            inAppPrimaryText = new InAppText(jsonObject.optJSONObject("primary_text"));
        }
        return inAppPrimaryText;
    }

    /**
     * To parse the 'secondary_text' object and put its objects in the InAppText object.
     *
     * @param jsonObject layout json object
     * @return the inApp secondary text
     * @throws JSONException Invalid JSON structure
     */
    private InAppText parseSecondaryText(JSONObject jsonObject) throws JSONException {
        InAppText inAppSecondaryText = null;
        if (!jsonObject.isNull("secondary_text")) {
            inAppSecondaryText = new InAppText(jsonObject.optJSONObject("secondary_text"));
        }
        return inAppSecondaryText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match CREATOR, including endTime before startTime. displayFrequency and
        // layoutType are dereferenced, so only ACTIVE messages can be written. json, status and
        // context are not written.
        dest.writeInt(version);
        dest.writeString(cid);
        dest.writeString(displayTrigger);
        dest.writeString(displayFrequency.name());
        dest.writeString(endTime);
        dest.writeString(startTime);
        dest.writeString(layoutType.name());
        // writeParcelable accepts null, so parts a layout does not use round-trip as null.
        dest.writeParcelable(background, 1);
        dest.writeParcelable(image, 1);
        dest.writeParcelable(closeButton, 1);
        dest.writeParcelable(primaryButton, 1);
        dest.writeParcelable(secondaryButton, 1);
        dest.writeParcelable(primaryText, 1);
        dest.writeParcelable(secondaryText, 1);
    }


    public static final Parcelable.Creator<InAppMessage> CREATOR = new Parcelable.Creator<InAppMessage>() {
        @Override
        public InAppMessage createFromParcel(Parcel in) {
            InAppMessage inAppMessage = new InAppMessage();
            inAppMessage.version = in.readInt();
            inAppMessage.cid = in.readString();
            inAppMessage.displayTrigger = in.readString();
            // valueOf throws on an unknown or null name, so the reader relies on writeToParcel
            // having written a real name.
            inAppMessage.displayFrequency = DisplayFrequency.valueOf(in.readString());
            inAppMessage.endTime = in.readString();
            inAppMessage.startTime = in.readString();
            inAppMessage.layoutType = LayoutFactory.LayoutType.valueOf(in.readString());
            inAppMessage.background = in.readParcelable(InAppBackground.class.getClassLoader());
            inAppMessage.image = in.readParcelable(InAppImage.class.getClassLoader());
            inAppMessage.closeButton = in.readParcelable(InAppCloseButton.class.getClassLoader());
            inAppMessage.primaryButton = in.readParcelable(InAppButton.class.getClassLoader());
            inAppMessage.secondaryButton = in.readParcelable(InAppButton.class.getClassLoader());
            inAppMessage.primaryText = in.readParcelable(InAppText.class.getClassLoader());
            inAppMessage.secondaryText = in.readParcelable(InAppText.class.getClassLoader());

            return inAppMessage;
        }

        @Override
        public InAppMessage[] newArray(int size) {
            return new InAppMessage[size];
        }
    };
}
