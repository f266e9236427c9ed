/*
 * A JSONObject subclass that an app fills through four string setters, each writing to one fixed
 * key. It is then passed to Dorderia.reportAction, which hands it to the session manager together
 * with the action name.
 */
package com.dorderia;

import dorderia.utils.DorderiaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta Data required for Action
 */
public class DorderiaActionMetaData extends JSONObject {

    public static final String KEY_ACTION_TYPE = "Action Type";
    public static final String KEY_ACTION_DETAILS = "Action Details";
    public static final String KEY_ACTION_METRIC = "Action Metric";
    public static final String KEY_ACTION_LENGTH = "Action Length";

    /**
     * putOpt does nothing when the value is null, so a null argument leaves any earlier value for
     * that key in place.
     */
    private void putField(String key, String value) {
        try {
            putOpt(key, value);
        } catch (JSONException e) {
            DorderiaUtils.logError("Value for Field " + key + " is a non-finite number.");
        }
    }
    /**
     * Value for Key "Action Type"
     */
    public void setActionType(String actionType) {
        putField(KEY_ACTION_TYPE, actionType);
    }

    /**
     * Value for Key "Action Details"
     */
    public void setActionDetails(String actionDetails) {
        putField(KEY_ACTION_DETAILS, actionDetails);
    }

    /**
     * Value for Key "Action Metric"
     */
    public void setActionMetric(String actionMetric) {
        putField(KEY_ACTION_METRIC, actionMetric);
    }

    /**
     * Value for Key "Action Length"
     */
    public void setActionLength(String actionLength) {
        putField(KEY_ACTION_LENGTH, actionLength);
    }
}
