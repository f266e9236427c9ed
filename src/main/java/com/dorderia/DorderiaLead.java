package com.dorderia;

import org.json.JSONObject;

/**
 * A lead's fields, put as JSON, sent as the "user" of a user event by Dorderia.associateLead.
 */
public class DorderiaLead extends JSONObject {
}
