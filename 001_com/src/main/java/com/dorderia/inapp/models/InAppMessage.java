package com.dorderia.inapp.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.ab.MktoDataManager;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.controlers.InAppMessageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dorderia.utils.MktoIOManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of one in-app message built from its campaign JSON. It can be passed as a Parcelable, and
 * it records its display state through MktoDataManager and its files through MktoIOManager.
 */
public final class InAppMessage implements Parcelable {

    public static final int ENABLED = 1;

    public static final int DISABLED = 0;

    public static final int PERMANENT_DISABLED = -1;

    /**
     * PAUSED has the same value as ENABLED; the two are separate names for one number.
     */
    public static final int PAUSED = 1;

    private static final int ACTIVE = 0;

    public enum  Frequency {ONCE, EVERY_TIME, ONCE_PER_SESSION, EVERY_TIME_UNTIL_ACTION, ONCE_PER_SESSION_UNTIL_ACTION};

    public enum Status {PAUSE, ACTIVE, STOP};

    //Inappmessage properties
    private InAppMessageView.LayoutType type;

    private Context context;

    private int version;

    private String campaignId;

    private String displayTrigger;

    private Frequency displayFrequency;

    private String startTime;

    private String endTime;

    private Status status;

    //End

    //Layout Properties
    InAppBackground background;

    InAppImage inAppImage;

    InAppCloseButton closeButton;

    InAppButton primaryButton;

    InAppText primaryText;

    InAppButton secondaryButton;

    InAppText secondaryText;

    private String inAppJsonString;

    public InAppMessage() {
    }

    /**
     * On null or empty JSON or a null context this returns with every field null. Later calls then
     * do nothing or need their inputs set first.
     */
    public InAppMessage(JSONObject inAppMessage, Context context) throws ParseException, JSONException {

        if (null == inAppMessage || inAppMessage.length() == 0 || context == null)
            return;

        // context and campaignId must be set before setStatus, because pausing and deleting use
        // both.
        this.context = context;

        inAppJsonString = inAppMessage.toString();

        campaignId = inAppMessage.getString("cid");

        //data status
        status = parseStatus(inAppMessage.getString("status"));

        //set status
        setStatus(status);

        // Only an ACTIVE message gets its trigger, frequency, times and layout. For PAUSE or STOP
        // they stay null, so saveInAppMessageInDB skips it and writeToParcel cannot be used on it.
        if (status == Status.ACTIVE) {
            version = inAppMessage.getInt("version");

            displayTrigger = inAppMessage.getString("display_trigger");

            displayFrequency = getDisplayFrequency(inAppMessage.getString("display_frequency"));

            //date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

            // The 'Z' in the pattern is a quoted literal, not a zone marker, so the zone must be
            // forced here. Without it the time would be read in the device zone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Times are kept as epoch milliseconds in string form, e.g. "1970-01-01T00:00:10Z"
            // becomes "10000".
            startTime = String.valueOf(sdf.parse(inAppMessage.getString("start_time")).getTime());

            endTime = String.valueOf(sdf.parse(inAppMessage.getString("end_time")).getTime());

            //InAppMessage Layout
            JSONObject layout = inAppMessage.getJSONObject("layout");

            //LayoutType
            type = getLayoutType(layout.getString("type"));

            parseLayout(type, layout);
        }
    }

    /**
     * Matching ignores case. Any other value throws, which makes the whole constructor fail.
     */
    private InAppMessageView.LayoutType getLayoutType(String layout) throws JSONException {
        if (layout.equalsIgnoreCase("layout1")) {
            return InAppMessageView.LayoutType.LAYOUT_1;
        } else if (layout.equalsIgnoreCase("layout2")) {
            return InAppMessageView.LayoutType.LAYOUT_2;
        } else if (layout.equalsIgnoreCase("layout3")) {
            return InAppMessageView.LayoutType.LAYOUT_3;
        } else if (layout.equalsIgnoreCase("layout4")) {
            return InAppMessageView.LayoutType.LAYOUT_4;
        } else if (layout.equalsIgnoreCase("layout5")) {
            return InAppMessageView.LayoutType.LAYOUT_5;
        } else if (layout.equalsIgnoreCase("layout6")) {
            return InAppMessageView.LayoutType.LAYOUT_6;
        } else {
            throw new JSONException("'layout type' having invalid values");
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public InAppMessageView.LayoutType getType() {
        return type;
    }

    /**
     * Layouts 1–3 need a background that is either a downloaded image or a color. Layouts 1, 2, 4,
     * 5 and 6 need a downloaded image. A button only blocks display if it has a URL whose file is
     * not stored yet.
     */
    public boolean isAssetsAvailable() {
        if (type == InAppMessageView.LayoutType.LAYOUT_1 || type == InAppMessageView.LayoutType.LAYOUT_2 || type == InAppMessageView.LayoutType.LAYOUT_3) {
            if (null == background) {
                return false;
            } else {
                if (!TextUtils.isEmpty(background.getUrl())) {
                    if (!checkIfFileAvailable(background.getUrl())) {
                        return false;
                    }
                } else if (TextUtils.isEmpty(background.getColor())) {
                    return false;
                }
            }
        }
        if (type == InAppMessageView.LayoutType.LAYOUT_1 || type == InAppMessageView.LayoutType.LAYOUT_2 || type == InAppMessageView.LayoutType.LAYOUT_4 || type == InAppMessageView.LayoutType.LAYOUT_5 || type == InAppMessageView.LayoutType.LAYOUT_6) {
            if (null == inAppImage) {
                return false;
            } else {
                if (TextUtils.isEmpty(inAppImage.getUrl())) {
                    return false;
                } else {
                    if (!checkIfFileAvailable(inAppImage.getUrl())) {
                        return false;
                    }
                }
            }
        }

        if (null != primaryButton) {
            if (!TextUtils.isEmpty(primaryButton.getUrl()) && !checkIfFileAvailable(primaryButton.getUrl())) {
                return false;
            }
        }

        if (null != secondaryButton) {
            if (!TextUtils.isEmpty(secondaryButton.getUrl()) && !checkIfFileAvailable(secondaryButton.getUrl())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Files are looked up by URL within the campaign's own storage. This needs a non-null context.
     */
    private boolean checkIfFileAvailable(String url) {
        return MktoIOManager.getIOManager(context.getPackageName()).isFileAvailable(url, campaignId);
    }

    /**
     * Each layout reads only its own components; the rest stay null. A key that is missing or null
     * in the JSON also leaves its component null.
     */
    private void parseLayout(InAppMessageView.LayoutType type, JSONObject layout) throws JSONException {
        switch (type) {
            case LAYOUT_1:
                background = setBackground(layout);

                closeButton = setCloseButton(layout);

                inAppImage = setImageView(layout);

                primaryButton = setPrimaryButton(layout);

                primaryText = setPrimaryText(layout);

                secondaryText = setSecondaryText(layout);

                break;

            case LAYOUT_2:

                background = setBackground(layout);

                inAppImage = setImageView(layout);

                closeButton = setCloseButton(layout);

                primaryButton = setPrimaryButton(layout);

                break;

            case LAYOUT_3:

                background = setBackground(layout);

                closeButton = setCloseButton(layout);

                primaryButton = setPrimaryButton(layout);

                secondaryButton = setSecondaryButton(layout);

                primaryText = setPrimaryText(layout);

                secondaryText = setSecondaryText(layout);

                break;

            case LAYOUT_4:

                background = setBackground(layout);

                inAppImage = setImageView(layout);

                closeButton = setCloseButton(layout);

                break;

            case LAYOUT_5:

                background = setBackground(layout);

                inAppImage = setImageView(layout);

                closeButton = setCloseButton(layout);

                primaryButton = setPrimaryButton(layout);

                primaryText = setPrimaryText(layout);

                secondaryText = setSecondaryText(layout);

                break;

            case LAYOUT_6:

                background = setBackground(layout);

                inAppImage = setImageView(layout);

                closeButton = setCloseButton(layout);

                primaryButton = setPrimaryButton(layout);

                secondaryButton = setSecondaryButton(layout);

                primaryText = setPrimaryText(layout);

                secondaryText = setSecondaryText(layout);

                break;
        }
    }

    /**
     * Matching ignores case, while display_frequency must match exactly.
     */
    private Status parseStatus(String status) throws JSONException {
        if (status.equalsIgnoreCase("pause")) {
            return Status.PAUSE;
        } else if (status.equalsIgnoreCase("stop")) {
            return Status.STOP;
        } else if (status.equalsIgnoreCase("active")) {
            return Status.ACTIVE;
        } else {
            throw new JSONException("'status' having invalid values");
        }
    }

    /**
     * ACTIVE needs no storage change here.
     */
    private void setStatus(Status status) {
        switch (status) {
            case PAUSE:

                pauseInApp();

                break;

            case STOP:

                deleteInApp();

                break;
        }
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Matching is exact and case-sensitive. Any other value throws JSONException.
     */
    public Frequency getDisplayFrequency(String displayFrequency) throws JSONException {
        if (displayFrequency.equals("once")) {
            return Frequency.ONCE;
        } else if (displayFrequency.equals("everytime")) {
            return Frequency.EVERY_TIME;
        } else if (displayFrequency.equals("once_per_session")) {
            return Frequency.ONCE_PER_SESSION;
        } else if (displayFrequency.equals("everytime_until_cta")) {
            return Frequency.EVERY_TIME_UNTIL_ACTION;
        } else if (displayFrequency.equals("once_per_session_until_cta")) {
            return Frequency.ONCE_PER_SESSION_UNTIL_ACTION;
        } else {
            throw new JSONException("'displayFrequency' having invalid values");
        }
    }

    /**
     * Saves only a fully parsed ACTIVE message that has a context. It is stored with the ENABLED
     * and DISABLED flags and the frequency's enum name.
     */
    public synchronized void saveInAppMessageInDB() {
        if (null != context &&
                null != displayFrequency &&
                null != inAppJsonString &&
                null != campaignId &&
                null != displayTrigger &&
                null != startTime &&
                null != endTime) {

            MktoDataManager mktoDataManager = MktoDataManager.getSharedInstance(context);

            mktoDataManager.saveInAppMessage(inAppJsonString, campaignId, displayTrigger, startTime, endTime, ENABLED, DISABLED, displayFrequency.name());
        }
    }

    public void pauseInApp() {
        if (null != context) {
            MktoDataManager mktoDataManager = MktoDataManager.getSharedInstance(context);

            mktoDataManager.pauseInApp(campaignId);
        }
    }

    public void deleteInApp() {
        if (null != context) {
            MktoDataManager mktoDataManager = MktoDataManager.getSharedInstance(context);

            mktoDataManager.deleteInApp(campaignId);

            MktoIOManager.getIOManager(context.getPackageName()).clearAllFilesOfCampaign(campaignId);
        }
    }

    /**
     * Only the "until action" frequencies end on a user action. That disables the message
     * permanently, and the in-app list is then refreshed.
     */
    public void updateStateOnInAppAction() {
        if (null != context && (displayFrequency == Frequency.ONCE_PER_SESSION_UNTIL_ACTION || displayFrequency == Frequency.EVERY_TIME_UNTIL_ACTION)) {
            MktoDataManager mktoDataManager = MktoDataManager.getSharedInstance(context);

            mktoDataManager.markInAppPermanentDisable(campaignId);

            Dorderia.updateInAppList(context);
        }
    }

    /**
     * Once-per-session frequencies are disabled through markInAppDisable, and ONCE is disabled
     * permanently. EVERY_TIME is left as is, but the list is still refreshed.
     */
    public void updateStateOnInAppShown() {
        if (null != context) {
            MktoDataManager mktoDataManager = MktoDataManager.getSharedInstance(context);

            if (displayFrequency == Frequency.ONCE_PER_SESSION_UNTIL_ACTION || displayFrequency == Frequency.ONCE_PER_SESSION) {
                mktoDataManager.markInAppDisable(campaignId);
            }

            if (displayFrequency == Frequency.ONCE) {
                mktoDataManager.markInAppPermanentDisable(campaignId);
            }

            Dorderia.updateInAppList(context);
        }
    }

    //fetch all image related to message
    public void fetchFiles() throws Exception, MktoException {

        JSONObject inAppMessage = new JSONObject(inAppJsonString);

        JSONObject layout = inAppMessage.getJSONObject("layout");

        if (!layout.isNull("background")) {
            //background
            fetchFile(layout.getJSONObject("background"));
        }

        if (!layout.isNull("image")) {
            //image
            fetchFile(layout.getJSONObject("image"));
        }

        if (!layout.isNull("primary_button")) {
            //primary button
            fetchFile(layout.getJSONObject("primary_button"));
        }

        if (!layout.isNull("secondary_button")) {
            //secondary button
            fetchFile(layout.getJSONObject("secondary_button"));
        }
    }

    /**
     * Only the "uri" entry is fetched. A missing or null "uri" is skipped.
     */
    private void fetchFile(JSONObject jsonObject) throws Exception, MktoException {
        if (jsonObject != null) {
            String url = null;

            if (!jsonObject.isNull("uri")) {
                url = jsonObject.getString("uri");
            }

            if (null != url) {
                MktoIOManager.getIOManager(context.getPackageName()).getFileFromLocal(url, campaignId);
            }
        }
    }

    /**
     * Returns false when there is no end time, as for a non-active or unparcelled-without-time
     * message. Otherwise it compares the current time with the stored epoch milliseconds.
     */
    public boolean isBeforeEndDateRange() {

        if (null == endTime) {
            return false;
        }

        if (TextUtils.isEmpty(endTime)) {
            return false;
        }

        // endTime is stored in milliseconds
        Date endDate = new Date(Long.parseLong(endTime));
        Date date = new Date();

        return date.before(endDate);
    }

    public InAppBackground getBackground() {
        return background;
    }

    public InAppImage getInAppImage() {
        return inAppImage;
    }

    public InAppCloseButton getCloseButton() {
        return closeButton;
    }

    public InAppText getPrimaryText() {
        return primaryText;
    }

    public InAppButton getPrimaryButton() {
        return primaryButton;
    }

    public InAppText getSecondaryText() {
        return secondaryText;
    }

    public InAppButton getSecondaryButton() {
        return secondaryButton;
    }

    public Status getStatus() {
        return status;
    }

    private InAppBackground setBackground(JSONObject layout) throws JSONException {
        if (!layout.isNull("background")) {
            return new InAppBackground(layout.getJSONObject("background"));
        }
        return null;
    }

    private InAppImage setImageView(JSONObject layout) throws JSONException {
        if (!layout.isNull("image")) {
            return new InAppImage(layout.optJSONObject("image"));
        }
        return null;
    }

    private InAppCloseButton setCloseButton(JSONObject layout) throws JSONException {
        if (!layout.isNull("close_button")) {
            return new InAppCloseButton(layout.getJSONObject("close_button"));
        }
        return null;
    }

    private InAppButton setPrimaryButton(JSONObject layout) throws JSONException {
        if (!layout.isNull("primary_button")) {
            return new InAppButton(layout.optJSONObject("primary_button"));
        }
        return null;
    }

    private InAppButton setSecondaryButton(JSONObject layout) throws JSONException {
        if (!layout.isNull("secondary_button")) {
            return new InAppButton(layout.optJSONObject("secondary_button"));
        }
        return null;
    }

    private InAppText setPrimaryText(JSONObject layout) throws JSONException {
        if (!layout.isNull("primary_text")) {
            return new InAppText(layout.optJSONObject("primary_text"));
        }
        return null;
    }

    private InAppText setSecondaryText(JSONObject layout) throws JSONException {
        if (!layout.isNull("secondary_text")) {
            return new InAppText(layout.optJSONObject("secondary_text"));
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel exactly. displayFrequency and type must be
     * non-null. context, status and the JSON string are not written, so a restored copy needs
     * setContext before any storage call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(version);

        dest.writeString(campaignId);

        dest.writeString(displayTrigger);

        // Enums are written by name and restored with valueOf, so renaming a constant breaks
        // reading a Parcel written with the old name.
        dest.writeString(displayFrequency.name());

        dest.writeString(endTime);

        dest.writeString(startTime);

        dest.writeString(type.name());

        dest.writeParcelable(background, 1);

        dest.writeParcelable(inAppImage, 1);

        dest.writeParcelable(closeButton, 1);

        dest.writeParcelable(primaryButton, 1);

        dest.writeParcelable(secondaryButton, 1);

        dest.writeParcelable(primaryText, 1);

        dest.writeParcelable(secondaryText, 1);
    }

    public static final Creator<InAppMessage> CREATOR = new Creator<InAppMessage>() {
        @Override
        public InAppMessage createFromParcel(Parcel source) {

            InAppMessage inAppMessage = new InAppMessage();

            inAppMessage.version = source.readInt();

            inAppMessage.campaignId = source.readString();

            inAppMessage.displayTrigger = source.readString();

            inAppMessage.displayFrequency = Frequency.valueOf(source.readString());

            // endTime is read before startTime because that is the order they were written in.
            inAppMessage.endTime = source.readString();

            inAppMessage.startTime = source.readString();

            inAppMessage.type = InAppMessageView.LayoutType.valueOf(source.readString());

            inAppMessage.background = source.readParcelable(InAppBackground.class.getClassLoader());

            inAppMessage.inAppImage = source.readParcelable(InAppImage.class.getClassLoader());

            inAppMessage.closeButton = source.readParcelable(InAppCloseButton.class.getClassLoader());

            inAppMessage.primaryButton = source.readParcelable(InAppButton.class.getClassLoader());

            inAppMessage.secondaryButton = source.readParcelable(InAppButton.class.getClassLoader());

            inAppMessage.primaryText = source.readParcelable(InAppText.class.getClassLoader());

            inAppMessage.secondaryText = source.readParcelable(InAppText.class.getClassLoader());

            return inAppMessage;
        }

        @Override
        public InAppMessage[] newArray(int size) {
            return new InAppMessage[size];
        }
    };
}
