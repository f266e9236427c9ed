package com.dorderia.inapp.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;
import com.dorderia.events.EventStore;
import com.dorderia.inapp.controlers.InAppViewFactory;

import dorderia.utils.ImageCache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for In-App messages
 */
public final class InAppMessage implements Parcelable {

	public static final class Status {
		public static final int PAUSED           = 1;
		public static final int ACTIVE           = 2;
		public static final int STOPPED          = 3;
		private static final int[] VALUES = {PAUSED, ACTIVE, STOPPED};

		public static int[] values() {
			// A copy is returned so callers cannot change the shared VALUES array.
			return VALUES.clone();
		}
	}
	
	public enum DisplayFrequency {
		ONCE,
		EVERY_TIME,
		ONCE_PER_SESSION,
		EVERY_TIME_UNTIL_ACTION,
		ONCE_PER_SESSION_UNTIL_ACTION
	}
	
	private String campaignId;
	private String displayTrigger;
	private DisplayFrequency displayFrequency;
	private int version;
	
	/** timestamp in milliseconds - as string */
	private String endTime;
	private String startTime;
	private String rawJson;
	
	private int status;
	private Context context;
	
	private InAppViewFactory.LayoutType layoutType;

	InAppBackground background;
	InAppImage image;
	InAppCloseButton closeButton;
	InAppText primaryText;
	InAppText secondaryText;
	InAppButton primaryButton;
	InAppButton secondaryButton;
	
	public InAppMessage() {}
	
	/**
	 * Constructor of In-App message
	 *
	 *@param inappJSONObject contains In-App message in JSONObject
	 */
	public InAppMessage(JSONObject inappJSONObject, Context context) throws ParseException, JSONException {
	    // Null or empty JSON, or a null context, leaves every field at its default, with status 0,
	    // which matches no Status value. Keys read with get* throw JSONException when they are
	    // missing.
	    if (inappJSONObject != null && inappJSONObject.length() != 0 && context != null) {
            this.context = context;
            this.rawJson = inappJSONObject.toString();
            this.campaignId = inappJSONObject.getString("cid");
            
            String sts = inappJSONObject.getString("status");
            // The status match ignores case, but display_frequency below is matched
            // case-sensitively.
            if(sts.equalsIgnoreCase("pause")){
                status = Status.PAUSED;
            }else if(sts.equalsIgnoreCase("stop")){
                status = Status.STOPPED;
            }else if(sts.equalsIgnoreCase("active")){
                status = Status.ACTIVE;
            }else{
                throw new JSONException("'status' having invalid values");
            }
            // Pause and stop are applied to the EventStore right here in the constructor, before
            // any layout is parsed. Building the object therefore already changes stored campaign
            // state.
            if(status == Status.PAUSED){
                if(this.context != null){
                    EventStore.getInstance(this.context).pauseCampaign(campaignId);
                }
            }else if(status == Status.STOPPED){
                
                //On stop - delete the campaign and remove any associated image from the cache
                if(this.context != null){
                    EventStore.getInstance(this.context).deleteCampaign(campaignId);
                    // Assets are cached under the campaign id (see downloadAsset), so deleting by
                    // that prefix removes every image of the campaign.
                    ImageCache.getInstance(context.getPackageName()).deleteByPrefix(campaignId);
                }
            }
            
            // Only active messages get version, trigger, frequency, times and layout. For paused
            // or stopped ones these stay null, so persist does nothing and isNotExpired returns
            // false.
            if(status == Status.ACTIVE){
                this.version = inappJSONObject.getInt("version");
                this.displayTrigger = inappJSONObject.getString("display_trigger");
                
                String dFrequency = inappJSONObject.getString("display_frequency");
                if (dFrequency.equals("once")) {
                    displayFrequency = DisplayFrequency.ONCE;
                } else if (dFrequency.equals("everytime")) {
                    displayFrequency = DisplayFrequency.EVERY_TIME;
                } else if (dFrequency.equals("once_per_session")) {
                    displayFrequency = DisplayFrequency.ONCE_PER_SESSION;
                } else if (dFrequency.equals("everytime_until_cta")) {
                    displayFrequency = DisplayFrequency.EVERY_TIME_UNTIL_ACTION;
                } else if (dFrequency.equals("once_per_session_until_cta")) {
                    displayFrequency = DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION;
                } else {
                    throw new JSONException("'displayFrequency' having invalid values");
                }
                
                // The 'Z' is a quoted literal, not a zone pattern, so the zone must be set to GMT
                // explicitly. Otherwise the device's zone would shift the stored milliseconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Times are stored as the decimal string of epoch milliseconds, which is the form
                // isNotExpired reads back with Long.parseLong.
                startTime = String.valueOf(dateFormat.parse(inappJSONObject.getString("start_time")).getTime());
                endTime =  String.valueOf(dateFormat.parse(inappJSONObject.getString("end_time")).getTime());
                
                
                
                JSONObject layoutObject = inappJSONObject.getJSONObject("layout");
                String typeString = layoutObject.getString("type");
                
                if (typeString.equalsIgnoreCase("layout1")) {
                    layoutType = InAppViewFactory.LayoutType.LAYOUT_1;
                } else if (typeString.equalsIgnoreCase("layout2")) {
                    layoutType = InAppViewFactory.LayoutType.LAYOUT_2;
                } else if (typeString.equalsIgnoreCase("layout3")) {
                    layoutType = InAppViewFactory.LayoutType.LAYOUT_3;
                } else if (typeString.equalsIgnoreCase("layout4")) {
                    layoutType = InAppViewFactory.LayoutType.LAYOUT_4;
                } else if (typeString.equalsIgnoreCase("layout5")) {
                    layoutType = InAppViewFactory.LayoutType.LAYOUT_5;
                } else if (typeString.equalsIgnoreCase("layout6")) {
                    layoutType = InAppViewFactory.LayoutType.LAYOUT_6;
                } else {
                    throw new JSONException("'layout type' having invalid values");
                }
                
                // Each layout fills only the components it uses; the others stay null. The default
                // branch cannot be reached, because layoutType is always set above or an exception
                // is thrown.
                switch (layoutType) {
                    case LAYOUT_1:
                        background = parseBackground(layoutObject);
                        closeButton = parseCloseButton(layoutObject);
                        
                        image = parseImage(layoutObject);
                        primaryButton = parsePrimaryButton(layoutObject);
                        primaryText = parsePrimaryText(layoutObject);
                        secondaryText = parseSecondaryText(layoutObject);
                        
                        break;
                    case LAYOUT_2:
                        background = parseBackground(layoutObject);
                        
                        image = parseImage(layoutObject);
                        closeButton = parseCloseButton(layoutObject);
                        primaryButton = parsePrimaryButton(layoutObject);
                        break;
                    case LAYOUT_3:
                        
                        background = parseBackground(layoutObject);
                        closeButton = parseCloseButton(layoutObject);
                        primaryButton = parsePrimaryButton(layoutObject);
                        secondaryButton = parseSecondaryButton(layoutObject);
                        primaryText = parsePrimaryText(layoutObject);
                        secondaryText = parseSecondaryText(layoutObject);
                        break;
                    case LAYOUT_4:
                        background = parseBackground(layoutObject);
                        
                        image = parseImage(layoutObject);
                        closeButton = parseCloseButton(layoutObject);
                        
                        break;
                    case LAYOUT_5:
                        background = parseBackground(layoutObject);
                        image = parseImage(layoutObject);
                        closeButton = parseCloseButton(layoutObject);
                        primaryButton = parsePrimaryButton(layoutObject);
                        primaryText = parsePrimaryText(layoutObject);
                        secondaryText = parseSecondaryText(layoutObject);
                        break;
                    case LAYOUT_6:
                        background = parseBackground(layoutObject);
                        
                        image = parseImage(layoutObject);
                        closeButton = parseCloseButton(layoutObject);
                        primaryButton = parsePrimaryButton(layoutObject);
                        secondaryButton = parseSecondaryButton(layoutObject);
                        primaryText = parsePrimaryText(layoutObject);
                        secondaryText = parseSecondaryText(layoutObject);
                        break;
                    default:
                        break;
                }
            }
		}
	}
	
	public final InAppViewFactory.LayoutType getLayoutType() {
		return layoutType;
	}
	
	public final String getCampaignId() {
	    return campaignId;
	}
	
	
	/**
     * Save this In-App message
     *
     */
	public final synchronized void persist(){
		// Returns silently unless the message was built active from JSON with a context. Parceled
		// copies and paused or stopped messages are never saved.
		if(context == null || displayFrequency == null || rawJson == null || campaignId == null || displayTrigger == null || startTime == null || endTime == null){
			return;
		}
		EventStore store = EventStore.getInstance(context);
		store.saveInAppMessage(rawJson, campaignId, displayTrigger, startTime, endTime, displayFrequency.name());
	}
	
	public final void onActionTaken(){
		// Only the "until action" frequencies react to an action: the campaign is hidden, and the
		// in-app list is refreshed.
		if(context == null || (displayFrequency != DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION && displayFrequency != DisplayFrequency.EVERY_TIME_UNTIL_ACTION))
			return;
		EventStore store = EventStore.getInstance(context);
		store.hideCampaign(campaignId);
		Dorderia.updateInAppList(context);
	}
	
	public final void onDisplayed(){
		if(context == null)
			return;
		EventStore store = EventStore.getInstance(context);
		// Per-session frequencies disable the campaign and ONCE hides it. EVERY_TIME and
		// EVERY_TIME_UNTIL_ACTION change nothing, but the list is refreshed either way.
		if(displayFrequency == DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION || displayFrequency == DisplayFrequency.ONCE_PER_SESSION){
			store.disableCampaign(campaignId);
		}
		if(displayFrequency == DisplayFrequency.ONCE)
			store.hideCampaign(campaignId);
		Dorderia.updateInAppList(context);
	}
	
	public final void downloadAssets() throws UnsupportedEncodingException, ClientProtocolException, IOException, Exception,
			MktoException {
		// Asset URIs are read again from rawJson, not from the parsed components. Text entries are
		// not downloaded.
		JSONObject layout = new JSONObject(rawJson).getJSONObject("layout");
		if(!layout.isNull("background")){
			downloadAsset(layout.getJSONObject("background"));
		}
		if(!layout.isNull("image")){
			downloadAsset(layout.getJSONObject("image"));
		}
		if(!layout.isNull("primary_button")){
			downloadAsset(layout.getJSONObject("primary_button"));
		}
		if(!layout.isNull("secondary_button")){
			downloadAsset(layout.getJSONObject("secondary_button"));
		}
	}
	
	private void downloadAsset(JSONObject asset) throws UnsupportedEncodingException, ClientProtocolException, IOException,
			Exception, MktoException {
		if(asset == null)
			return;
		String uri = null;
		if(!asset.isNull("uri")){
			uri = asset.getString("uri");
		}
		// Only an entry with a non-null "uri" triggers a download, cached under campaignId.
		if(uri != null){
			ImageCache.getInstance(context.getPackageName()).getImage(uri, campaignId);
		}
	}
	
	public final boolean isNotExpired(){
		if(endTime == null)
			return false;
			
		if (TextUtils.isEmpty(endTime))
			return false;
		// endTime is numeric whenever it came from the constructor. Comparison is strict, so the
		// message counts as expired from the exact end millisecond on.
		Date expiresOn = new Date(Long.parseLong(endTime));
		Date now = new Date();
		
		return now.before(expiresOn);
	}
	
	public final InAppBackground getBackground() {
		return background;
	}
	
	public final InAppImage getImage() {
		return image;
	}
	
	public final InAppCloseButton getCloseButton() {
		return closeButton;
	}

	public final InAppText getPrimaryText() {
		return primaryText;
	}

	public final InAppButton getPrimaryButton() {
		return primaryButton;
	}

	public final InAppText getSecondaryText() {
		return secondaryText;
	}

	public final InAppButton getSecondaryButton() {
		return secondaryButton;
	}
	
	public final int getStatus(){
        return status;
    }

	
	private static InAppBackground parseBackground(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("background")) {
			// getJSONObject throws JSONException if the value is present but not an object.
			return new InAppBackground(layoutObject.getJSONObject("background"));
		}
		return null;
	}
	
	private static InAppImage parseImage(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("image")) {
			// optJSONObject returns null for a non-object value, and that null is passed on to the
			// constructor.
			return new InAppImage(layoutObject.optJSONObject("image"));
		}
		return null;
	}
	
	private static InAppCloseButton parseCloseButton(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("close_button")) {
			return new InAppCloseButton(layoutObject.getJSONObject("close_button"));
		}
		return null;
	}
	
	private static InAppButton parsePrimaryButton(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("primary_button")) {
			return new InAppButton(layoutObject.optJSONObject("primary_button"));
		}
		return null;
	}
	
	private static InAppButton parseSecondaryButton(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("secondary_button")) {
			return new InAppButton(layoutObject.optJSONObject("secondary_button"));
		}
		return null;
	}
	
	private static InAppText parsePrimaryText(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("primary_text")) {
			return new InAppText(layoutObject.optJSONObject("primary_text"));
		}
		return null;
	}

	private static InAppText parseSecondaryText(JSONObject layoutObject) throws JSONException {
		if (!layoutObject.isNull("secondary_text")) {
			return new InAppText(layoutObject.optJSONObject("secondary_text"));
		}
		return null;
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}

	/**
	 * The write order must match createFromParcel exactly. context, rawJson and status are never
	 * written, so a copy rebuilt from a Parcel has null context and rawJson and status 0.
	 */
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(version);
		
		dest.writeString(campaignId);
		dest.writeString(displayTrigger);
		dest.writeString(displayFrequency.name());
		dest.writeString(endTime);
		dest.writeString(startTime);
		dest.writeString(layoutType.name());
		
		// A null component, as left for layouts that lack it, is written as a null marker and read
		// back as null.
		dest.writeParcelable(background, 1);
		dest.writeParcelable(image, 1);
		dest.writeParcelable(closeButton, 1);
		dest.writeParcelable(primaryButton, 1);
		dest.writeParcelable(secondaryButton, 1);
		dest.writeParcelable(primaryText, 1);
		dest.writeParcelable(secondaryText, 1);
		
	}

	public static final Parcelable.Creator <InAppMessage> CREATOR = new Parcelable.Creator <InAppMessage>() {

		@Override
		public InAppMessage[] newArray(int size) {
			return new InAppMessage[size];
		}

		@Override
		public InAppMessage createFromParcel(Parcel source) {
			
			InAppMessage inApp = new InAppMessage();
			
			inApp.version = source.readInt();
			
			inApp.campaignId = source.readString();
			inApp.displayTrigger = source.readString();
			inApp.displayFrequency = DisplayFrequency.valueOf(source.readString());
			inApp.endTime = source.readString();
			inApp.startTime = source.readString();
			inApp.layoutType = InAppViewFactory.LayoutType.valueOf(source.readString());
			
			inApp.background = source.readParcelable(InAppBackground.class.getClassLoader());
			inApp.image = source.readParcelable(InAppImage.class.getClassLoader());
			inApp.closeButton = source.readParcelable(InAppCloseButton.class.getClassLoader());
			inApp.primaryButton = source.readParcelable(InAppButton.class.getClassLoader());
			inApp.secondaryButton = source.readParcelable(InAppButton.class.getClassLoader());
			inApp.primaryText = source.readParcelable(InAppText.class.getClassLoader());
			inApp.secondaryText = source.readParcelable(InAppText.class.getClassLoader());

			return inApp;
		}
	};
}
